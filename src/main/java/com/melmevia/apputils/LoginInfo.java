/*
 * Holds the signed-in user's session and profile, backed by a private SharedPreferences file, and
 * runs the account network calls. The public methods login, loginThird, register and checkLogin
 * hand the HTTP work to the inner NormLogin and ThirdLogin helpers. Those helpers parse the server
 * reply into the shared UserModel under its lock and persist it. Success sets hasLogined through
 * setLogin, which queues a message so that handleMessage tells each registered OnLoginListener.
 * initialize should run first to load the stored model; updateLoginInfo then refreshes profile
 * fields, and its threaded variant reports the result code to a single update listener through the
 * same handler.
 */
package com.melmevia.apputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.melmevia.utils.AppUtils;
import com.melmevia.utils.HandlerUtil;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.PlatformWrapper;
import com.melmevia.utils.network.HttpUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginInfo extends HttpRequest implements HandlerUtil.Callback {

    public final String TAG = LoginInfo.class.getSimpleName();

    /**
     * 第三方登录平台标识
     */
    public enum PlatformID {
        UNKNOWN,
        FACEBOOK,
        TWITTER,
        GOOGLEPLUS
    }

    /**
     * Message codes that handleMessage switches on; they only need to differ from each other.
     */
    private final int MSG_UPDATE_LOGININFO_END = 1001;
    private final int MSG_USER_LOGIN = 1002;

    /**
     * Name of the preferences file that holds the persisted UserModel fields and the last user
     * name; logout clears every key in it except lastuser.
     */
    private static final String NORM_LOGIN_PARAM_CONFIG = "user_normal_login";

    private static final String SECTION_LAST_USERNAME = "lastuser";

    // user model
    private final UserModel userModel = new UserModel();

    /**
     * Session flag read by isLogined; only setLogin changes it.
     */
    private boolean hasLogined = false;

    /**
     * Result of the latest login or loginThird call: 0 for success, the server's code on refusal,
     * or -1 when the request failed or the reply could not be used. logout resets it to -1.
     */
    private int loginCode = -1;

    /**
     * Result code of the latest register or requestVerifyCode call, with the same meaning as
     * loginCode.
     */
    private int regCode = -1;

    /**
     * Result code of the latest profile refresh. Each updateLoginInfo sets it to -1 first and
     * parseJson sets it to the server code, so shouldRefresh stays true until a refresh succeeds.
     */
    private int upCode = -1;

    // Normal Login Manager
    private class NormLogin {
        // 账号登录
        private int mLoginCode, mRegCode;
        /**
         * Set only after a successful login or register and cleared by logout; LoginInfo tracks
         * the overall session separately in hasLogined.
         */
        private boolean isNormalLogined;

        boolean isNormalLogined() {
            return isNormalLogined;
        }

        /**
         * Posts the credentials plus the device fields from fillUserParam, then lets
         * parseLoginResult fill mLoginCode and the user model. Returns 0 on success, the server's
         * code on refusal, or -1 for an I/O failure or an unusable reply.
         */
        int login(String username, String password) {
            String url = Index.URL_USER_NORM_LOGIN;
            HashMap<String, String> postparams = new HashMap<>();
            postparams.put("username", username);
            postparams.put("password", password);
            fillUserParam(postparams);
            String httpResponse;
            try {
                // Run the POST request
                httpResponse = HttpUtils.doPost(url, postparams, null);
                Log.d("login", "login response length = " + (httpResponse == null ? 0 : httpResponse.length()));
                parseLoginResult(httpResponse);
                if (mLoginCode == 0)
                    isNormalLogined = true;
                return mLoginCode;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1; // means IOException
        }

        // 用户注册
        // 返回值为错误码 0-成功
        int register(String username, String password, String mobile, String verifyCode) {
            String url = Index.URL_USER_NORM_REGISTER;
            HashMap<String, String> postparams = new HashMap<>();
            postparams.put("username", username);
            postparams.put("password", password);
            // Mobile number and SMS code are optional and are sent only when non-empty.
            if (!TextUtils.isEmpty(mobile))
                postparams.put("mobile", mobile);
            if (!TextUtils.isEmpty(verifyCode))
                postparams.put("sms_code", verifyCode);
            fillUserParam(postparams);
            String httpResponse;
            try {
                // Run the POST request
                httpResponse = HttpUtils.doPost(url, postparams, null);
                // parseRegResult handles the reply like a login reply, so a successful
                // registration also loads the user model and leaves the user logged in.
                parseRegResult(httpResponse);
                if (mRegCode == 0)
                    isNormalLogined = true;
                return mRegCode;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1; // means IOException
        }

        /**
         * Asks the server to send a registration verification code. Returns the code from the
         * reply, or -1 when the request fails, or when the reply is empty, malformed or has no
         * result object. No device fields are added here.
         */
        int requestVerifyCode(String mobile, String email) {
            String url = Index.URL_USER_NORM_REGISTE_VERIFY;
            HashMap<String, String> mapParams = new HashMap<>();
            mapParams.put("mobile", mobile);
            mapParams.put("email", email);
            int iResult = -1;
            try {
                String sResponse = HttpUtils.doPost(url, mapParams, null);
                if (TextUtils.isEmpty(sResponse))
                    return iResult;
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(sResponse);
                    JSONObject jsonResult = JsonUtil.getJSONObject(jsonObj, "result");
                    if (jsonResult != null) {
                        iResult = JsonUtil.getInt(jsonResult, "code", -1);
                    }
                    return iResult;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return iResult;
            }
            return iResult;
        }

        boolean logout() {
            isNormalLogined = false;
            return true;
        }

        /**
         * Resets mLoginCode to -1 first, so a stale success never survives a failed parse. Code 0
         * counts as success only when a data object is present and loadJson accepts it as a valid
         * session; a nonzero code is passed through unchanged.
         */
        void parseLoginResult(String response) {
            mLoginCode = -1;
            if (response == null || response.isEmpty())
                return;
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(response);

                // 存储当前货币单位
                ResponseParams params = new ResponseParams();
                // Currency details are taken from the envelope before the result code is checked,
                // so they are stored even for a refused login.
                params.parseJson(jsonObj);
                params.checkAndSetCurrency();
                JSONObject jsonResult = JsonUtil.getJSONObject(jsonObj, "result");
                if (jsonResult != null) {
                    int code = JsonUtil.getInt(jsonResult, "code", -1);
                    if (code == 0) {
                        JSONObject jsonData = JsonUtil.getJSONObject(jsonResult, "data");
                        if (jsonData == null)
                            return;
                        // userModel is shared with the public getters, which read it under the
                        // same lock.
                        synchronized (userModel) {
                            if (userModel.loadJson(jsonData, true)) {
                                mLoginCode = 0;
                            }
                        }
                    } else {
                        mLoginCode = code;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }

        /**
         * Same parsing rules as parseLoginResult, but the result goes into mRegCode.
         */
        void parseRegResult(String response) {
            mRegCode = -1;
            if (response == null || response.isEmpty())
                return;
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(response);
                // 存储当前货币单位
                ResponseParams params = new ResponseParams();
                params.parseJson(jsonObj);
                params.checkAndSetCurrency();
                JSONObject jsonResult = JsonUtil.getJSONObject(jsonObj, "result");
                if (jsonResult != null) {
                    int code = JsonUtil.getInt(jsonResult, "code", -1);
                    if (code == 0) {
                        JSONObject jsonData = JsonUtil.getJSONObject(jsonResult, "data");
                        if (jsonData == null)
                            return;
                        synchronized (userModel) {
                            if (userModel.loadJson(jsonData, true)) {
                                mRegCode = 0;
                            }
                        }
                    } else {
                        mRegCode = code;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Third-Part Login Manager
    private class ThirdLogin {
        /**
         * Set only after a successful token login; logout clears it together with mPlatformId.
         */
        boolean isThirdLogined = false;
        PlatformID mPlatformId = PlatformID.UNKNOWN;

        boolean isThirdLogined() {
            return isThirdLogined;
        }

        /**
         * Sends only the platform token plus the device fields. platformId is not posted; it is
         * recorded locally on success.
         */
        int login(PlatformID platformId, String token) {
            String url = Index.URL_USER_NORM_LOGIN;
            HashMap<String, String> postparams = new HashMap<>();
            postparams.put("token", token);
            fillUserParam(postparams);

            // Run the POST request
            try {
                String httpResponse = HttpUtils.doPost(url, postparams, null);
                Log.d("login", "login response length = " + (httpResponse == null ? 0 : httpResponse.length()));
                int result = parseLoginResult(httpResponse);
                if (result == 0) {
                    isThirdLogined = true;
                    mPlatformId = platformId;
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Returns the code instead of storing it, and, unlike the account path, reads no currency
         * data. Returns -1 for an empty or malformed reply, a missing result or data object, or a
         * model that fails isValid.
         */
        int parseLoginResult(String response) {
            int ret = -1;
            if (response == null || response.isEmpty())
                return ret;
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(response);
                JSONObject jsonResult = JsonUtil.getJSONObject(jsonObj, "result");
                if (jsonResult == null)
                    return ret;

                int code = JsonUtil.getInt(jsonResult, "code", -1);
                if (code == 0) {
                    JSONObject jsonData = JsonUtil.getJSONObject(jsonResult, "data");
                    if (jsonData == null)
                        return ret;

                    synchronized (userModel) {
                        if (userModel.loadJson(jsonData, true))
                            ret = 0;
                    }
                } else {
                    ret = code;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            return ret;
        }

        /**
         * Revokes the platform authorization through PlatformWrapper, resets the platform to
         * UNKNOWN and removes all WebView cookies.
         */
        boolean logout() {
            PlatformWrapper.getInstance().UnAuthorize();

            isThirdLogined = false;
            mPlatformId = PlatformID.UNKNOWN;
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                // API 21 added the asynchronous removeAllCookies with a callback; older releases
                // only have the synchronous removeAllCookie.
                if (Build.VERSION.SDK_INT >= 21) {
                    cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                            Log.d(TAG, "Cookie removed: " + value);
                        }
                    });
                } else
                    cookieManager.removeAllCookie();
            }
            return true;
        }
    }

    // 普通账号管理
    private NormLogin mNormLogin;

    // 第三方平台登录
    private ThirdLogin mThirdLogin;

    /**
     * Only one update listener is kept; each call to updateLoginInfo(listener) replaces it.
     */
    private onLoginInfoUpdateListener mUpInfoListener;

    // Listener List
    private final ArrayList<OnLoginListener> mLoginListeners;

    /**
     * Handler built with this object as its callback. setLogin and the background refresh post
     * messages to it, so listener calls happen in handleMessage rather than inline.
     */
    private Handler mHandler;

    public LoginInfo() {

        mNormLogin = new NormLogin();
        mThirdLogin = new ThirdLogin();
        mLoginListeners = new ArrayList<>();
        mHandler = new HandlerUtil.WeakReferenceHandler(this);
    }

    public boolean isLogined() {
        return hasLogined;
    }

    /**
     * Updates the flag and queues MSG_USER_LOGIN, with arg1 set to 1 for logged in and 0 for
     * logged out; listeners are told when the handler processes the message.
     */
    private void setLogin(boolean hasLogin, PlatformID platformId) {
        Log.d(TAG, "setLogin = " + hasLogin);
        hasLogined = hasLogin;
        Message msg = new Message();
        msg.what = MSG_USER_LOGIN;
        msg.arg1 = hasLogined ? 1 : 0;
        mHandler.sendMessage(msg);
    }

    /**
     * Removing before adding keeps each listener in the list only once and moves a re-added one to
     * the end of the notification order.
     */
    public void addLoginListener(OnLoginListener listener) {
        if (listener != null) {
            synchronized (mLoginListeners) {
                mLoginListeners.remove(listener);
                mLoginListeners.add(listener);
            }
        }
    }

    public void removeLoginListener(OnLoginListener listener) {
        if (listener != null) {
            synchronized (mLoginListeners) {
                mLoginListeners.remove(listener);
            }
        }
    }

    public String getUserEmail() {
        synchronized (userModel) {
            return userModel.userEmail;
        }
    }

    public String getUserAccount() {
        return getUserEmail();
    }

    public String getUserId() {
        synchronized (userModel) {
            return userModel.userId;
        }
    }

    public boolean hasUmengId() {
        synchronized (userModel) {
            return userModel.hasUmengId;
        }
    }

    /**
     * Falls back to the e-mail address when no nickname is set.
     */
    public String getNickName() {
        synchronized (userModel) {
            return !TextUtils.isEmpty(userModel.nickName) ? userModel.nickName : userModel.userEmail;
        }
    }

    public void setNickName(String newNickName) {
        synchronized (userModel) {
            userModel.nickName = newNickName;
        }
    }

    public String getAvatarUrl() {
        synchronized (userModel) {
            return userModel.avatarUrl;
        }
    }

    public String getCachedIcon() {
        synchronized (userModel) {
            return userModel.cachedIcon;
        }
    }

    /**
     * Updates the in-memory icon path and writes it to the preferences file straight away.
     */
    public void setCachedIcon(String cachedIcon) {
        synchronized (userModel) {
            userModel.updateCachedIcon(
                    AppUtils.getContext().getSharedPreferences(NORM_LOGIN_PARAM_CONFIG, Context.MODE_PRIVATE),
                    cachedIcon);
        }
    }

    public String getOptToken() {
        synchronized (userModel) {
            return userModel.optToken;
        }
    }

    public int getRemainMoney() {
        synchronized (userModel) {
            return userModel.remainMoney;
        }
    }

    public int getLoginCode() {
        return loginCode;
    }

    public int getRegCode() {
        return regCode;
    }

    /**
     * True until the most recent profile refresh returns code 0.
     */
    public boolean shouldRefresh() {
        return upCode != 0;
    }

    /**
     * Initializes the platform SDK and loads the persisted model from the preferences file; expiry
     * is recomputed against the current clock during the load.
     */
    public boolean initialize(Context context) {
        // init platform SDK
        PlatformWrapper.getInstance().InitPlatformSDK(context);

        // init user info
        userModel.load(context.getSharedPreferences(NORM_LOGIN_PARAM_CONFIG, Context.MODE_PRIVATE));
        return true;
    }

    /**
     * Called from UserModel.loadJson and updateJson while the caller already holds the userModel
     * lock; Java monitors are reentrant, so the nested lock does not block.
     */
    boolean saveUserModel() {
        synchronized (userModel) {
            return userModel.save(AppUtils.getContext().getSharedPreferences(NORM_LOGIN_PARAM_CONFIG, Context.MODE_PRIVATE));
        }
    }

    /**
     * Restores a session from the stored model, which counts only if it has a user id, a token and
     * a deadline that has not passed. On success it notifies listeners and calls updateLoginInfo
     * on the calling thread.
     */
    public boolean checkLogin() {
        synchronized (userModel) {
            if (!userModel.isValid())
                return false;
        }
        setLogin(true, null);
        updateLoginInfo();
        return true;
    }

    /**
     * On success it records the account e-mail as the last user name, notifies listeners and
     * uploads the locally stored shopping cart.
     */
    public boolean login(String username, String password) {
        loginCode = mNormLogin.login(username, password);
        if (loginCode == 0) {
            setLastUserName(getUserEmail());
            setLogin(true, null);
            syncCartToServer();
        }
        return loginCode == 0;
    }

    // 适用于第三方登录
    public boolean loginThird(PlatformID platformId, String token) {
        // Third-party logins do not update the last user name.
        loginCode = mThirdLogin.login(platformId, token);
        if (loginCode == 0) {
            setLogin(true, platformId);
            syncCartToServer();
        }
        return loginCode == 0;
    }

    /**
     * Same success path as login; a nonzero regCode leaves the session untouched.
     */
    public boolean register(String username, String password, String mobileNum, String smsVerifyCode) {
        regCode = mNormLogin.register(username, password, mobileNum, smsVerifyCode);

        if (regCode == 0) {
            setLastUserName(getUserEmail());
            setLogin(true, null);
            syncCartToServer();
        }
        return regCode == 0;
    }

    /**
     * Stores the verification result in regCode, so getRegCode afterwards reports this request
     * rather than the last registration.
     */
    public boolean requestVerifyCode(String mobileNum, String email) {
        regCode = mNormLogin.requestVerifyCode(mobileNum, email);
        return regCode == 0;
    }

    /**
     * Does nothing and returns false when no session is active. Otherwise it clears memory and the
     * preferences file, signs out of both login paths, notifies listeners and empties the cached
     * shopping cart.
     */
    public boolean logout(Context context) {
        boolean bRet = false;
        if (isLogined()) {
            userModel.clear();
            loginCode = -1;
            regCode = -1;
            SharedPreferences sp =
                    context.getSharedPreferences(NORM_LOGIN_PARAM_CONFIG, Context.MODE_PRIVATE);
            // The last user name is read before clear() wipes the whole file and is then written
            // back, so it survives logout while every other stored field is removed.
            String lastUserName = sp.getString(SECTION_LAST_USERNAME, "");
            sp.edit().clear().commit();
            if (!lastUserName.isEmpty())
                sp.edit().putString(SECTION_LAST_USERNAME, lastUserName).commit();
            mNormLogin.logout();
            // Both helpers are reset whichever of them logged in, so the ThirdLogin platform
            // un-authorization and cookie removal run on every logout.
            mThirdLogin.logout();
            setLogin(false, null);

            // 去除购物车中记录
            SharedPreferences spShoppingCart = context.getSharedPreferences("shoppingCart", Context.MODE_PRIVATE);
            ShoppingCart shoppingCart = new ShoppingCart();
            shoppingCart.clearCartCache(spShoppingCart);

            bRet = true;
        }
        return bRet;
    }

    /**
     * Reads the cart saved in the shoppingCart preferences file and uploads it; login, loginThird
     * and register call it after success.
     */
    void syncCartToServer() {
        ShoppingCart shoppingCart = new ShoppingCart();
        SharedPreferences preferences = AppUtils.getContext().getSharedPreferences("shoppingCart", Context.MODE_PRIVATE);
        shoppingCart.readFromFile(preferences);
        shoppingCart.SyncToServer(null);
    }

    public String getLastUserName() {
        SharedPreferences sp = AppUtils.getContext().getSharedPreferences(NORM_LOGIN_PARAM_CONFIG, Context.MODE_PRIVATE);
        return sp != null ? sp.getString(SECTION_LAST_USERNAME, "") : "";
    }

    /**
     * Ignores an empty name, so an account whose e-mail came back empty keeps the previous last
     * user name.
     */
    private void setLastUserName(String name) {
        SharedPreferences sp = AppUtils.getContext().getSharedPreferences(NORM_LOGIN_PARAM_CONFIG, Context.MODE_PRIVATE);
        if (sp == null || name.isEmpty())
            return;
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(SECTION_LAST_USERNAME, name);
        edit.commit();
    }

    /**
     * Runs only when logged in with a non-empty user id, which replaces the {uid} placeholder in
     * the realtime-info URL. Returns the result of request, or false when no request is made.
     * Resetting upCode to -1 first means a skipped or failed refresh leaves shouldRefresh true.
     */
    public boolean updateLoginInfo() {
        upCode = -1;
        if (isLogined() && !TextUtils.isEmpty(userModel.userId)) {
            String sUrl = Index.URL_USER_REALTIME_INFO;
            sUrl = sUrl.replace("{uid}", userModel.userId);
            return request(sUrl);
        }
        return false;
    }

    /**
     * Runs the refresh on a new thread and returns true at once. Locking on this LoginInfo keeps
     * two background refreshes from overlapping. The end message is sent even when the refresh
     * throws, so the listener still receives upCode, which is -1 if no result code was parsed.
     */
    public boolean updateLoginInfo(onLoginInfoUpdateListener listener) {
        mUpInfoListener = listener;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (LoginInfo.this) {
                        updateLoginInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 广播更新结束
                Message msg = new Message();
                msg.what = MSG_UPDATE_LOGININFO_END;
                mHandler.sendMessage(msg);
            }
        });
        thread.start();
        return true;
    }

    // 保存新返回的user info
    @Override
    public boolean parseJson(JSONObject jsonObj) {
        boolean ret = false;
        if (jsonObj == null)
            return ret;

        // Stores the server's result code in upCode. Only code 0 changes the profile, through
        // updateJson, which also persists it; a missing data object makes it return false.
        JSONObject jsonResult = JsonUtil.getJSONObject(jsonObj, "result");
        if (jsonResult != null) {
            upCode = JsonUtil.getInt(jsonResult, "code", -1);
            if (upCode == 0) {
                JSONObject jsonData = JsonUtil.getJSONObject(jsonResult, "data");
                synchronized (userModel) {
                    ret = userModel.updateJson(jsonData, true);
                }
                return ret;
            }
        }
        return ret;
    }

    /**
     * Adds device identification fields to a request map and skips any that are empty; the device
     * name is URL-encoded with the platform default charset before it goes into the map.
     */
    protected void fillUserParam(HashMap<String, String> postparams) {
        String uuid = AppUtils.getSystemInfo().getAppUUID();
        if (!uuid.isEmpty())
            postparams.put("app_uuid", uuid);

        String imei = AppUtils.getSystemInfo().getIMEI();
        if (!imei.isEmpty())
            postparams.put("imei", imei);

        String imsi = AppUtils.getSystemInfo().getIMSI();
        if (!imsi.isEmpty())
            postparams.put("imsi", imsi);

        String os_version = AppUtils.getSystemInfo().getOsVersion();
        if (!TextUtils.isEmpty(os_version))
            postparams.put("os_ver", os_version);

        String deviceName = AppUtils.getSystemInfo().getDeviceName();
        if (!TextUtils.isEmpty(deviceName)) {
            postparams.put("dev_name", URLEncoder.encode(deviceName));
        }

        // 加入umeng信息
        String umeng_token = "0000000000000000";
        if (!umeng_token.isEmpty()) {
            postparams.put("umeng_id", umeng_token);
            Log.d("login", "device token = " + umeng_token);
        } else {
            Log.e("login", "no device token");
        }
    }

    /**
     * Session and profile fields, mirrored to the preferences file by load and save under keys
     * such as uid, token and expiredtime.
     */
    private class UserModel {
        /*
        * 用户ID
        * 用户邮箱
        * 用户昵称
        * 口令
        * 口令过期时间
        * 头像url地址
        * 用户余额
        * 是否有友盟ID
        * */
        private String userId, userEmail;
        private String nickName, optToken;
        private long expiredTime;
        private String avatarUrl;
        private String cachedIcon;
        private int remainMoney;
        private boolean hasUmengId;
        /**
         * Not stored itself; it is derived from expiredTime on every load, so after a restart it
         * is checked against the current clock.
         */
        private boolean isExpired;

        public UserModel() {
            clear();
        }

        public void clear() {
            userEmail = "";
            userId = "";
            nickName = "";
            optToken = "";
            avatarUrl = "";
            cachedIcon = "";
            remainMoney = 0;
            expiredTime = 0;
            isExpired = true;
            hasUmengId = false;
        }

        /**
         * Missing keys fall back to empty strings and zero. The deadline is kept in seconds and
         * compared with the clock in seconds: a stored deadline of 1000 with a clock of 1500000 ms
         * gives 1500 s, so the session counts as expired.
         */
        public boolean load(SharedPreferences sp) {
            boolean ret = false;
            if (sp == null)
                return ret;
            userEmail = sp.getString("email", "");
            userId = sp.getString("uid", "");
            nickName = sp.getString("nickname", "");
            optToken = sp.getString("token", "");
            avatarUrl = sp.getString("avatar", "");
            cachedIcon = sp.getString("cachedicon", "");
            remainMoney = sp.getInt("money", 0);
            // The flag is stored as the int 1 or 0 to match save.
            hasUmengId = (sp.getInt("umengid", 0) > 0);
            expiredTime = sp.getLong("expiredtime", 0);
            isExpired = (expiredTime < System.currentTimeMillis() / 1000);
            ret = true;
            return ret;
        }

        public boolean save(SharedPreferences sp) {
            boolean ret = false;
            if (sp == null)
                return ret;
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("email", userEmail);
            edit.putString("uid", userId);
            edit.putString("nickname", nickName);
            edit.putString("token", optToken);
            edit.putString("avatar", avatarUrl);
            edit.putString("cachedicon", cachedIcon);
            edit.putInt("money", remainMoney);
            edit.putInt("umengid", hasUmengId ? 1 : 0);
            edit.putLong("expiredtime", expiredTime);
            edit.commit();
            ret = true;
            return ret;
        }

        /**
         * Refresh path: replaces only e-mail, nickname, balance and the avatar (read from "photo")
         * and leaves id, token and deadline alone, so the session stays valid. Saves when asked
         * and returns true for any non-null object.
         */
        public boolean updateJson(JSONObject jsonObj, boolean bSave) {
            boolean ret = false;
            if (jsonObj == null)
                return ret;

            userEmail = JsonUtil.getString(jsonObj, "username", "");
            nickName = JsonUtil.getString(jsonObj, "nickname", "");
            remainMoney = JsonUtil.getInt(jsonObj, "money", 0);
            avatarUrl = JsonUtil.getString(jsonObj, "photo", "");
            if (bSave)
                saveUserModel();
            ret = true;
            return ret;
        }

        /**
         * Login path: replaces the whole session, reading the avatar from "faceUrl" and the
         * deadline in seconds from "deadline". Returns isValid, and saves only when the session is
         * valid, so a rejected reply is not written to disk even though the in-memory fields have
         * already changed.
         */
        public boolean loadJson(JSONObject jsonObj, boolean bSave) {
            boolean ret = false;
            if (jsonObj == null)
                return ret;

            userId = JsonUtil.getString(jsonObj, "user_id", "");
            userEmail = JsonUtil.getString(jsonObj, "username", "");
            nickName = JsonUtil.getString(jsonObj, "nickname", "");
            optToken = JsonUtil.getString(jsonObj, "token", "");

            remainMoney = JsonUtil.getInt(jsonObj, "money", 0);
            avatarUrl = JsonUtil.getString(jsonObj, "faceUrl", "");
            hasUmengId = (JsonUtil.getInt(jsonObj, "has_umeng_id", 0) > 0);
            expiredTime = JsonUtil.getLong(jsonObj, "deadline", 0);
            isExpired = (expiredTime < System.currentTimeMillis() / 1000);
            ret = isValid();
            if (bSave && ret)
                saveUserModel();
            return ret;
        }

        /**
         * An empty or null path leaves the in-memory value unchanged but is still written to
         * preferences.
         */
        public void updateCachedIcon(SharedPreferences sp, String cachedUrl) {
            if (!TextUtils.isEmpty(cachedUrl))
                this.cachedIcon = cachedUrl;

            if (sp == null)
                return;
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("cachedicon", cachedUrl);
            edit.commit();
        }

        /**
         * A session is usable only with a user id, a token and a deadline that has not yet passed.
         */
        public boolean isValid() {
            return !userId.isEmpty() && !optToken.isEmpty() && !isExpired;
        }
    }

    /**
     * Called on every login state change: true after a login, false after logout.
     */
    public interface OnLoginListener {
        void onLogin(boolean bSuccess);
    }

    /**
     * Receives upCode when a background refresh ends.
     */
    public interface onLoginInfoUpdateListener {
        void onUpdateEnd(int iResult);
    }

    /**
     * Dispatches the messages queued by setLogin and by the background refresh.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_LOGININFO_END:
                if (mUpInfoListener != null) {
                    mUpInfoListener.onUpdateEnd(upCode);
                }
                break;
            case MSG_USER_LOGIN:
                // 通知listener 登入消息
                ArrayList<OnLoginListener> listeners;
                // Listeners are called on a copy of the list, so a listener may add or remove
                // listeners during its callback without breaking the loop and without holding the
                // lock.
                synchronized (mLoginListeners) {
                    listeners = new ArrayList<>(mLoginListeners);
                }
                for (OnLoginListener listener : listeners) {
                    if (listener != null) {
                        listener.onLogin(msg.arg1 == 1);
                    }
                }
                break;
            default:
                break;
        }
    }
}
