/*
 * Holds the process-wide application context and the shared state built from it, plus helpers that
 * depend on it. initialize runs its body once per stored context, in order: xUtils setup, image
 * options, reporting, device info, exchange rates, platform and login info, private messages,
 * billing, then the floating notice manager. unInitialize tears part of this down and clears the
 * context so initialize can run again. Unit conversions, resource strings and preference reads
 * throw UnknownError until a context is stored. Other helpers estimate server time from a saved
 * offset, map server error codes to localized messages and read result codes from JSON responses.
 */
package com.melmevia.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.melmevia.BuildConfig;
import com.melmevia.R;
import com.melmevia.apputils.AppPlatformInfo;
import com.melmevia.apputils.FloatNoticeManager;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.apputils.SystemInfo;
import com.melmevia.billing.PayBase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class AppUtils {
	public static final String TAG = AppUtils.class.getSimpleName();

	private static final String LOG_TAG = "AppUtils";
	/**
	 * Set only by initialize and cleared by unInitialize; a non-null value is what marks the class
	 * as initialized, so every context-dependent helper checks it first.
	 */
	private static Context mCtxApp;
	private static boolean mActivityInitialized = false;
	
	/**
	 * mServerTimestamp and mSystemTimestamp are a pair recorded together by initializeTimestamp,
	 * and only their difference is used; both start at 0, which makes that offset zero.
	 */
	private static long mServerTimestamp = 0;
	private static long mSystemTimestamp = 0;
	protected static LoginInfo mLoginInfo = new LoginInfo();
	protected static SystemInfo mSystemInfo = new SystemInfo();
	
	/**
	 * Start mark for logTraceCostTime; it is 0 until initTraceStartTime runs, so an earlier log
	 * would report milliseconds since the epoch.
	 */
	private static long mTraceStartTime;

	/**
	 * Single slot: registering a second handler replaces the first.
	 */
	private static Handler mExceptionHandler;

	/**
	 * READ_PHONE_STATE is the permission TelephonyManager.getDeviceId in getDeviceInfo needs.
	 */
	public static final String[] DYNAMIC_PERMISSION_LIST = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE };  
	
	private static AppPlatformInfo mPlatformInfo = new AppPlatformInfo();

	/**
	 * The argument must be an Application instance because it is cast for x.Ext.init; repeated
	 * calls are ignored while a context is stored.
	 */
	public static void initialize(Context applicationContext) {
		if (mCtxApp == null) 
		{
			// Stored before anything else because later steps go through mCtxApp: ImageLoadUtil
			// computes its avatar radius with dp2px, which throws while it is null, and
			// initSystemInfo passes it to SystemUtil.
			mCtxApp = applicationContext;
			x.Ext.init((Application) mCtxApp);
			x.Ext.setDebug(isDebugMode());
			ImageLoadUtil.getInstance().initialize(applicationContext);
			ReportUtils.initialize(mCtxApp);
			initSystemInfo();
			// Fills mapCurrency, so getExchangeRate works only after this point.
			updateExchangeRate();

			mPlatformInfo.init(mCtxApp);
			mLoginInfo.initialize(mCtxApp);
			PrivateMessageUtils.getInstance().initialize();
			PayBase.initialize(mCtxApp);

			// isDebugMode returns the constant false, so this device logging block does not run as
			// written.
			if(AppUtils.isDebugMode()) {
				String deviceInfo = getDeviceInfo(mCtxApp);
				if(TextUtils.isEmpty(deviceInfo)){
					deviceInfo = "null";
				}
				Log.d("deviceInfo", deviceInfo);
			}

			// Samsung devices: initialise the clipboard UI manager with the application context
			if ("samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
				try {
					// Looked up by name at run time; a missing class or method throws into the
					// catch below, which only prints the trace so startup continues.
					Class<?> clipboard = Class.forName("android.sec.clipboard.ClipboardUIManager");
					Method m = clipboard.getDeclaredMethod("getInstance", Context.class);
					m.setAccessible(true);
					// getInstance is static, hence the null receiver.
					m.invoke(null, mCtxApp);
				}  catch  (Exception e) {
						e.printStackTrace();
				}
			}

			FloatNoticeManager.initialize();
		}
	}

	/**
	 * Leaves mActivityInitialized, mLoginInfo and mSystemInfo in place; a later initialize reuses
	 * those objects and fills them again. FloatNoticeManager.getInstance may return null, so it is
	 * checked.
	 */
	public static void unInitialize() {
		FloatNoticeManager fm = FloatNoticeManager.getInstance();
		if(fm!=null) {
			fm.unInitialize();
		}
		ReportUtils.unInitialize();
		PayBase.unInitialize();
		mCtxApp = null;
		// This drops ImageLoadUtil's singleton, so the next getInstance creates a fresh one that
		// needs initialize before it can load images.
		ImageLoadUtil.getInstance().unInitialize();
	}

	/**
	 * UnknownError is an Error, not an Exception, so catch (Exception) blocks in callers will not
	 * catch it.
	 */
	public static Context getContext() {
		if(mCtxApp==null){
	      	throw new UnknownError(
	      			"Application context not initialized in AppUtils");
	    }
		return mCtxApp;
	}
	
	public static boolean isDebugMode()
	{
        return false;
	}

	public static boolean hasActivityInitialized() {
		// Reports false whenever no context is stored, even after markMainActivityInitialized,
		// because unInitialize does not reset the flag.
		if (mCtxApp == null) {
			return false;
		}

		return mActivityInitialized;
	}

	public static void markMainActivityInitialized() {
		mActivityInitialized = true;
	}

	private static Map<String, Float> mapCurrency = null;
	/**
	 * Replaces the map on each call with fixed rates; USD maps to 1.0, and for example 100 TWD
	 * times its rate 0.031 gives 3.1.
	 */
	public static void updateExchangeRate() {
		mapCurrency = new HashMap<String, Float>();
		mapCurrency.put("TWD", 0.031f);
		mapCurrency.put("RMB", 0.157f);
		mapCurrency.put("USD", 1.0f);
	}

	/**
	 * Precondition: updateExchangeRate has run, or mapCurrency is null and this throws
	 * NullPointerException. Keys are case-sensitive, so "usd" is unknown and raises UnknownError.
	 */
	public static float getExchangeRate(String currency) {
		if (!mapCurrency.containsKey(currency)) {
			throw new UnknownError(
	      			"unknown currency!");
		}
		
		return mapCurrency.get(currency);
	}

	public static String getString(int resId) {
		if (mCtxApp == null) {
			throw new UnknownError(
	      			"Application context not initialized in AppUtils");
		}
		
		return mCtxApp.getString(resId);
	}

	/**
	 * The two arguments should be taken at the same moment, one from the server and one from
	 * System.currentTimeMillis, since only their difference is kept in effect.
	 */
	public static void initializeTimestamp(long tmServerMills, long tmSystemMills) {
		mServerTimestamp = tmServerMills;
		mSystemTimestamp = tmSystemMills;
		CLog.i("APP", "system time: %d, server time: %d", mSystemTimestamp, mServerTimestamp);
	}

	public static long getCurrentServerTime() {
		long tmSystem = System.currentTimeMillis();

		// Applies the saved offset to the local clock: with server 1,000,000 and system 400,000
		// recorded, a local time of 400,500 gives 1,000,500. Changing the device clock afterwards
		// shifts the result by the same amount.
		return mServerTimestamp + (tmSystem - mSystemTimestamp);
	}

    public static int dp2px(float dpValue) {
        if (mCtxApp == null) {
			throw new UnknownError(
	      			"Application context not initialized in AppUtils");
		}
        final float scale = mCtxApp.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive input: 7 dp at density 1.5
        // is 10.5 + 0.5 = 11 px.
        return (int) (dpValue * scale + 0.5f);
    }
    
    public static int px2sp(float pxValue) {
        if (mCtxApp == null) {
			throw new UnknownError(
	      			"Application context not initialized in AppUtils");
		}
        final float fontScale = mCtxApp.getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user font scale: 25 px at 2.0 is 12.5 + 0.5, truncated to 13
        // sp.
        return (int) (pxValue / fontScale + 0.5f);
    }
    
    public static int sp2px(float spValue) {
        if (mCtxApp == null) {
			throw new UnknownError(
	      			"Application context not initialized in AppUtils");
		}
        final float fontScale = mCtxApp.getResources().getDisplayMetrics().scaledDensity;
        // Inverse of px2sp with the same rounding.
        return (int) (spValue * fontScale + 0.5f);
    }
    
    public static LoginInfo getLoginInfo() {
    	return mLoginInfo;
    }

    public static SystemInfo getSystemInfo() {
    	return mSystemInfo;
    }

    /**
     * Gathers device identifiers, locale and OS values from SystemUtil into the shared mSystemInfo
     * that getSystemInfo returns; mCtxApp must already be set, which initialize ensures.
     */
    private static void initSystemInfo() {
    	mSystemInfo
    		.setAppUUID(SystemUtil.getAppUUID(mCtxApp))
    		.setIMEI(SystemUtil.getIMEI(mCtxApp))
    		.setIMSI(SystemUtil.getIMSI(mCtxApp))
    		.setCountryCode(SystemUtil.getCountryCode(mCtxApp))
    		.setLocalLang(SystemUtil.getLocalLang(mCtxApp))
    		.setLangCode(SystemUtil.getLanguageCode(mCtxApp))
    		.setOsVersion(SystemUtil.getOsVersion())
    		.setDeviceName(SystemUtil.getDeviceName())
    		;
    }
    
    public static String getTimeFormat() {
    	if (mCtxApp == null) {
			throw new UnknownError(
	      			"Application context not initialized in AppUtils");
		}

    	return mCtxApp.getString(R.string.time_format);

    }
    
    public static String getTimeFormat2() {
    	if (mCtxApp == null) {
			throw new UnknownError(
	      			"Application context not initialized in AppUtils");
		}

    	return mCtxApp.getString(R.string.time_format2);

    }
    
	/**
	 * Every branch, including default, resolves a string resource through getString, so this
	 * throws UnknownError before initialize. Case labels must be distinct constants, so a new
	 * Index code equal to an existing one or to a literal here is a compile error.
	 */
	public static String getErrMsg(int errorCode) {
		String errMsg = null;

		switch (errorCode) {
		case Index.NET_ERROR_CONNECT_FAILED:
			errMsg = getString(R.string.net_error_connect_failed);
			break;
		case Index.NET_ERROR_INVALID_SERVER_DATA:
			errMsg = getString(R.string.net_error_invalid_server_return);
			break;
		case Index.NET_ERROR_MONEY_INSUFFICIENT:
			errMsg = getString(R.string.payment_failed_money_insufficient);// 現在用户金錢不够购买此商品
			break;
		case Index.NET_ERROR_ORDER_SN_ERROR:
			errMsg = getString(R.string.payment_failed_order_error);
			break;
		case Index.NET_ERROR_ORDER_GOOD_NOT_ENOUGH:
			errMsg = getString(R.string.buyall_order_good_not_enough);// 庫存不足，无法结算
			break;
		case Index.NET_ERROR_FAILED_TO_GEN_RECHARGE_ORDER:
			errMsg = getString(R.string.payment_failed_generate_charge_order);
			break;
		case Index.NET_ERROR_INSUFFICIENT_BALANCE:
			errMsg = getString(R.string.payment_error_balance_not_enough);
			break;
		case Index.NET_ERROR_GOODS_INFORMATION: // 商品信息错误
			errMsg = getString(R.string.payment_failed_good_information_error);// 该商品信息错误
			break;
		case Index.NET_ERROR_GOODS_STATUS_ERROR: // 商品状态错误
			errMsg = getString(R.string.payment_failed_good_status_error);
			break;
		case Index.NET_ERROR_GOODS_MONEY_FULL: // 分期已满
			errMsg = getString(R.string.payment_failed_period_finished);
			break;
		case Index.NET_ERROR_FAILED_GET_ORDER_NUMBER:
			errMsg = getString(R.string.payment_failed_get_order);
			break;
		case Index.NET_ERROR_FAILED_GET_ORDER_NUMBER_IN_RESULT:
			errMsg = getString(R.string.payment_failed_get_order_in_result);
			break;
		case Index.OPT_ERROR_PAYMENT_SERVER_NO_RESPOND:
			errMsg = getString(R.string.payment_failed_no_respond);
			break;
		case Index.OPT_ERROR_PAYMENT_SERVER_ERROR:
			errMsg = getString(R.string.payment_failed_sever_error);
			break;
		case Index.OPT_ERROR_PAYMENT_FAILED_TO_SETUP_GOOGLE_PLAY:
			errMsg = getString(R.string.payment_failed_failed_to_start_gp);
			break;
		case Index.OPT_ERROR_PAYMENT_FAILED_TO_GET_INVENTORY:
			errMsg = getString(R.string.payment_failed_failed_to_get_inventory);
			break;
		case Index.OPT_ERROR_PAYMENT_INVALID_GOOD_STATE:
			errMsg = getString(R.string.payment_failed_invalid_good_state);
			break;
		case Index.OPT_ERROR_PAYMENT_GOOGLE_PLAY_SETUP_NOT_COMPLETE:
			errMsg = getString(R.string.payment_failed_google_play_service_connecting);
			break;
		case Index.OPT_ERROR_PAY_SUCCEED_CHARGE_FAILED:
			errMsg = getString(R.string.payment_failed_gp_success_charge_failed);
			break;
		case Index.OPT_ERROR_PAYMENT_PAYPAL_SETUP_NOT_COMPLETE:
			errMsg = getString(R.string.payment_failed_initialize_paypal_service);
			break;
		case Index.OPT_ERROR_PAYMENT_FAILED_TO_START_PAYPAL_SERVICE:
			errMsg = getString(R.string.payment_failed_start_paypal_service);
			break;
		// Shares its message with OPT_ERROR_PAY_SUCCEED_CHARGE_FAILED.
		case 410:
			errMsg = getString(R.string.payment_failed_gp_success_charge_failed);
			break;
			
		case 8:
			errMsg = getString(R.string.cart_item_check_failed);
			break;
		case Index.OPT_ERROR_ADD2CART_ALREADY_EXIST:
			errMsg = getString(R.string.cart_item_already_exist);
			break;
		case Index.OPT_ERROR_ADD2CART_PERIOD_FINISHED:
			errMsg = getString(R.string.cart_item_already_finished);
			break;
		case Index.OPT_ERROR_ADD2CART_INVALID_GOOD_STATE:
			errMsg = getString(R.string.cart_item_invalid_good_state);
			break;
		case Index.OPT_ERROR_PAYMENT_FAILED_GET_ORDER:
			errMsg = getString(R.string.payment_failed_get_order_error);
			break;
		case Index.NET_ERROR_NETWORK_BUSY://網路忙碌， 請稍後重試。
			errMsg = getString(R.string.payment_failed_network_busy);
			break;
		case Index.NET_ERROR_SHOPPING_CART_EMPTY:
			errMsg = getString(R.string.payment_error_shopping_cart_empty);
			break;
		case Index.NET_ERROR_LOGIN_PW_ERR:
			// 帳號或密碼錯誤。
			errMsg = getString(R.string.uc_login_common_err);
			break;
		case Index.NET_ERROR_REG_FREQUENCY:
			// 您發送郵件的頻率过於密集，请稍后再試。
			errMsg = getString(R.string.uc_reg_frequency_tip);
			break;
		case Index.NET_ERROR_LOGIN_USER_NOT_EXISTS:
			// 帳號不存在。
			errMsg = getString(R.string.uc_login_not_exist);
			break;
		case Index.NET_ERROR_REG_USER_INVALID_EMAIL:
			// E-mail格式有問題。
			errMsg = getString(R.string.uc_reg_invalid_mail);
			break;
		case Index.NET_ERROR_REG_USER_EXISTS:
			// 您所输入的E-mail已被注册。
			errMsg = getString(R.string.uc_reg_mail_used);
			break;
		case Index.NET_ERROR_ADDRESS_IS_FULL:
			//收貨地址超過上限，請刪除回购舊的收貨地址。
			errMsg = getString(R.string.uc_addr_max_tip);
			break;
		case 10042:
			//新增收貨地址资料有錯誤訊息，请重新确認。
			errMsg = getString(R.string.uc_save_addr_tip3);
			break;
		case Index.NET_ERROR_LOGIN_USER_NOT_ACTIVATE:
			// 您的帳戶未啓用，請重試
			errMsg = getString(R.string.uc_login_not_activate);
			break;
		case Index.NET_ERROR_ACCOUNT_DISABLED:
			// 您的帳戶被停用，請联系管理员
			errMsg = getString(R.string.net_error_account_disabled);
			break;
		case Index.NET_ERROR_ORDER_STATUS_ERROR:// 訂單状態禁止操作，非允许的订单状态
			errMsg = getString(R.string.payment_failed_order_status_error);
			break;
		case Index.NET_ERROR_TOKEN_ERROR:
			// token错误。
			errMsg = getString(R.string.net_error_token_error);
			break;
		case Index.NET_ERROR_TOKEN_EMPTY:
			// token不能为空
			errMsg = getString(R.string.net_error_token_empty);
			break;
			
		//PWCG start
		case Index.NET_ERROR_CREDIT_CARD_FAILED_GET_TOKEN:
			errMsg = getString(R.string.pwcg_error_failed_get_token);
			break;
		case Index.NET_ERROR_CREDIT_CARD_PAY_UNDER_REVIEW:
			errMsg = getString(R.string.pwcg_error_pay_under_review);
			break;
		case Index.NET_ERROR_CREDIT_CARD_NUMBER_EMPTY: 
			errMsg = getString(R.string.pwcg_error_card_num_empty);
			break;
		case Index.NET_ERROR_CREDIT_CARD_EXP_MON_EMPTY:
			errMsg = getString(R.string.pwcg_error_exp_mon_empty);
			break;
		case Index.NET_ERROR_CREDIT_CARD_EXP_YEAR_EMPTY:
			errMsg = getString(R.string.pwcg_error_exp_year_empty);
			break;
		case Index.NET_ERROR_CREDIT_CARD_CVV_EMPTY:
			errMsg = getString(R.string.pwcg_error_cvv_empty);
			break;
		case Index.NET_ERROR_CREDIT_CARD_ID_EMPTY:
			errMsg = getString(R.string.pwcg_error_card_id_empty);
			break;
		case Index.NET_ERROR_CREDIT_CARD_TEST_CARD:
			errMsg = getString(R.string.pwcg_error_test_card);
			break;
		case Index.NET_ERROR_CREDIT_CARD_NOT_ACTIVED:
			errMsg = getString(R.string.pwcg_error_card_not_activated);
			break;
		case Index.NET_ERROR_CREDIT_CARD_CHARGE_FAILED:
			errMsg = getString(R.string.pwcg_error_card_charge_failed);
			break;
		case Index.NET_ERROR_CHARGE_ORDER_HAS_CHARGED:
			errMsg = getString(R.string.pwcg_error_card_order_has_charged);
			break;
			//PWCG end
		case Index.NET_ERROR_NETWORK_NOT_ALIVE:
			errMsg = getString(R.string.uc_auth_network_err);
			break;

		case Index.NET_ERROR_AWARD_NEED_CHARGE_BEFORE:
			errMsg = getString(R.string.award_need_charge_before);
			break;

		case Index.MYCARD_FAIL_GET_TOKEN:
			// my card 获取 token 失败
			errMsg = getString(R.string.mycard_fail_get_token);
			break;
		case Index.MYCARD_TOKEN_NOT_SUPPORT:
			// my card 该预付卡支付方式暂不支持
			errMsg = getString(R.string.mycard_token_not_support);
			break;
		case Index.MYCARD_APP_CHARGE_CONFIRM_INFO_FAILED:
			// my card 获取交易信息后确认充值失败
			errMsg = getString(R.string.mycard_app_charge_confirm_info_failed);
			break;
		case Index.MYCARD_APP_CHARGE_FAILED:
			// my card APP支付充值失败
			errMsg = getString(R.string.mycard_app_charge_failed);
			break;
		case Index.NET_ERROR_VERIFY_MOBILE_EXIST:
			// 手机号已存在
			errMsg = getString(R.string.uc_reg_verify_mobile_exist);
			break;
		case Index.NET_ERROR_VERIFY_MOBILE_INVALID:
			// 手机格式有误
			errMsg = getString(R.string.uc_reg_verify_mobile_invalid);
			break;
		case Index.NET_ERROR_VERIFY_CODE_INVALID:
			// 验证码错误
			errMsg = getString(R.string.uc_reg_verify_code_invalid);
			break;
		case Index.NET_ERROR_VERIFY_MALICIOUS_REQUEST:
			// 恶意请求
			errMsg = getString(R.string.uc_reg_verify_malicious_request);
			break;
		case Index.NET_ERROR_VERIFY_REQUEST_INTERVAL_LIMIT:
			// 请求发送频率限制
			errMsg = getString(R.string.uc_reg_verify_request_interval_limit);
			break;
		case Index.NET_ERROR_VERIFY_SEND_FAILED:
			// 验证码发送失败
			errMsg = getString(R.string.uc_reg_verify_send_failed);
			break;
		// Reuses the registration email messages above for separate verify codes.
		case Index.NET_ERROR_VERIFY_EMAIL_INVALID:
			// E-mail格式有問題。
			errMsg = getString(R.string.uc_reg_invalid_mail);
			break;
		case Index.NET_ERROR_VERIFY_EMAIL_EXIST:
			// 您所输入的E-mail已被注册。
			errMsg = getString(R.string.uc_reg_mail_used);
			break;
		default:
			// 未知错误
			Log.e(TAG, "net error code = "+errorCode);
			// Only the latest unmapped code is kept: each call overwrites the same preference key
			// with the code and a time formatted by getTimeFormat, then the generic message is
			// returned.
			String logDate = StringTools.timestamp2String(System.currentTimeMillis(), AppUtils.getTimeFormat());
			SPUtils.put(mCtxApp, "net_error_code", "code = "+errorCode+", date = "+logDate);
			errMsg = getString(R.string.net_error_general);
			break;
		}

		return errMsg;
	}

	public static void d(String tag, String text) {
		// Appends a space and the current time in the time_format pattern; getTimeFormat throws
		// without a stored context.
		String s = text + " ";
		s += StringTools.timestamp2String(System.currentTimeMillis(),
				AppUtils.getTimeFormat());

		Log.d(tag, s);
	}
	

	public static void initTraceStartTime() {
		mTraceStartTime = System.currentTimeMillis();
	}
	
	public static void logTraceCostTime(String step) {
		// Elapsed time since the last initTraceStartTime: a start of 1000 and a now of 1250 log
		// "Cost time 250 millseconds --- step".
		long lcostTime = System.currentTimeMillis() - mTraceStartTime;
		
		String sMsg = "Cost time %d millseconds --- %s";
		sMsg = String.format(sMsg, lcostTime, step);
		Log.v(LOG_TAG, sMsg);
	}

	  /**
	   * Returns true only when both package names appear in the installed list; a null list counts
	   * as neither installed.
	   */
	  public static boolean hasGooglePlay(Context context) {
			PackageManager packageManager = context.getPackageManager();
			List<PackageInfo> pInfo = packageManager.getInstalledPackages(0);
			List<String> pName = new ArrayList<String>();
			if (pInfo != null) {
				for (int i = 0; i < pInfo.size(); i++) {
					String pn = pInfo.get(i).packageName;
					pName.add(pn);
				}
			}
			if (pName.contains("com.android.vending") && pName.contains("com.google.android.gms"))
				return true;
			else
				return false;
		}

	/**
	 * Returns JSON with "mac" and "device_id". The device id falls back to the Wi-Fi MAC address,
	 * then to ANDROID_ID, each time the earlier value is empty. Any exception, such as a
	 * SecurityException from getDeviceId without READ_PHONE_STATE, is printed and null is
	 * returned.
	 */
	public static String getDeviceInfo(Context context) {
		try{
			org.json.JSONObject json = new org.json.JSONObject();
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();

			android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);

			if( TextUtils.isEmpty(device_id) ){
				device_id = mac;
			}

			if( TextUtils.isEmpty(device_id) ){
				device_id = android.provider.Settings.Secure.getString(
						context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}

			json.put("device_id", device_id);

			return json.toString();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	public static boolean isFirstRun() {
		if (mCtxApp == null) {
	      	throw new UnknownError(
	      			"Application context not initialized in AppUtils");
	    }
		SharedPreferences pref = mCtxApp.getSharedPreferences("app", Context.MODE_PRIVATE);
		// The key includes BuildConfig.VERSION_CODE, so each new version code reads as a first run
		// (default true) until setFirstRun stores false for it.
		return pref.getBoolean("FIRST_RUN_" + String.valueOf(BuildConfig.VERSION_CODE), true);
	}
	
	public static void setFirstRun(boolean firstRun) {
		if (mCtxApp == null) {
	      	throw new UnknownError(
	      			"Application context not initialized in AppUtils");
	    }
		SharedPreferences pref = mCtxApp.getSharedPreferences("app", Context.MODE_PRIVATE);
		// commit writes synchronously and returns only once saved, unlike apply.
		pref.edit()
			.putBoolean("FIRST_RUN_" + String.valueOf(BuildConfig.VERSION_CODE), firstRun)
			.commit();
	}
	
	/**
	 * Calls onTerminate directly on the stored Application, then ends the process with status 0;
	 * the exit happens even when no context is stored.
	 */
	public static void terminateApp(){
		if(mCtxApp!=null&&mCtxApp instanceof Application){
			((Application) mCtxApp).onTerminate();
		}
		System.exit(0);
	}

	public static void registerExceptionHandler(Handler handler) {
		mExceptionHandler = handler;
	}

	public static void unRegisterExceptionHandler(Handler handler) {
		// Clears the slot only for the same instance, so a stale unregister cannot remove a
		// handler registered later.
		if (mExceptionHandler == handler) {
			mExceptionHandler = null;
		}
	}

	public static Handler getExceptionHandler() {
		return mExceptionHandler;
	}
	
	/**
	 * Reads result.code from a response shaped like {"result":{"code":410}}, giving 410 for that
	 * example. Null, empty or malformed input, a missing result object and a missing code all give
	 * 0.
	 */
	public static int getResultCode(String response) {
		int code = 0;
		if (response == null || response.isEmpty()) {
			return code;
		}
		
		try {
			JSONObject jsonObj = new JSONObject(response);
			if (jsonObj != null) {
				JSONObject jsonResult = JsonUtil.getJSONObject(jsonObj, "result");
				if (jsonResult != null) {
					code = JsonUtil.getInt(jsonResult, "code", 0);
				}
			}
		} catch (JSONException e) {
		}
		
		return code;
	}

	public static AppPlatformInfo getPlatformInfo() {
		return mPlatformInfo;
	}
}
