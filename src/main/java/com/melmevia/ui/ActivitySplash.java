/*
 * Runs the launch screen: permission handling first, then one background start-up pass, then the
 * first real screen. onCreate records the start time and either starts InitLoginTask at once or
 * asks for the dynamic permissions with request code 101. The EasyPermissions callbacks then start
 * the task or close the activity. InitLoginTask checks for updates, reads a server status URL,
 * checks the login, loads promotion and toolbar data and syncs the clock, all in one fixed order.
 * It also holds the splash for at least 1.5 s. onPostExecute runs the update flow if there is one,
 * and showMainUI then opens either a bulletin web page or the main screen.
 */
package com.melmevia.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.BaseApplication;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.apputils.PromoteList;
import com.melmevia.apputils.ServerTime;
import com.melmevia.apputils.ToolbarData;
import com.melmevia.apputils.UpdateInfo;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.UpdateUtils;
import com.melmevia.utils.network.HttpExUtils;
import com.melmevia.utils.permissions.EasyPermissions;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends ActivityBase implements EasyPermissions.PermissionCallbacks{
    private InitLoginTask mInitLoginTask;
    /**
     * Wall clock time at creation; initTimestamp subtracts it to decide how long the splash must
     * still wait.
     */
    private long mStartTimestamp;
    private UpdateInfo updateInfo; //当前版本更新情况
    /**
     * Written on the worker thread from the status reply and read in showMainUI; a non-empty value
     * sends the user to a bulletin page instead of the main screen.
     */
    private String server_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mStartTimestamp = System.currentTimeMillis();
        // When the base flag is false, start-up begins now; otherwise it waits for the permission
        // callbacks below.
        if (!mPhonePermissionGranting){
            doInitLogin();
        } else { //动态权限检查
            EasyPermissions.requestPermissions(
                    this, getString(R.string.permission_request_rationale),
                    101, AppUtils.DYNAMIC_PERMISSION_LIST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(List<String> perms) {
        // The first entry of the dynamic permission list is the one that decides whether the app
        // may go on.
        String per_phone_state = AppUtils.DYNAMIC_PERMISSION_LIST[0];

        if (perms.contains(per_phone_state)){
            BaseApplication myApp = (BaseApplication) (getApplication());
            if (myApp == null){
                finish();
                return;
            }
            // Application level UI init runs only when that permission is in the set just granted.
            myApp.doUIProcInit();
        }else{ //继续申请权限.
            EasyPermissions.requestPermissions(
                    this, getString(R.string.permission_request_rationale),
                    101, AppUtils.DYNAMIC_PERMISSION_LIST[0]);
        }

        //状态检查.
        if (EasyPermissions.hasPermissions(this, per_phone_state)){
            // The final decision rests on whether the permission is held right now: login init
            // starts if it is, and the splash closes if it is not.
            doInitLogin();
        }else{
            finish();
        }
    }

    @Override
    public void onPermissionsDenied(List<String> perms) {
        String per_phone_state = AppUtils.DYNAMIC_PERMISSION_LIST[0];

        // Denying the first permission closes the splash. Denying any other only shows a toast and
        // continues, unless onPermissionsGranted already started login init for the same prompt.
        if (perms.contains(per_phone_state)) {
            finish();
        } else {
            Toast.makeText(this, getString(R.string.permission_denied_tip), Toast.LENGTH_SHORT).show();
            if (mInitLoginTask == null)
                doInitLogin();
        }
    }

    void doInitLogin() {
        mInitLoginTask = new InitLoginTask();
        // Runs on the shared thread pool rather than the default serial executor, so it is not
        // queued behind other AsyncTasks.
        mInitLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    @Override
    public boolean canShowPop() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mInitLoginTask!=null)
            mInitLoginTask.cancel(true);
    }

    class InitLoginTask extends AsyncTask<Integer, Integer,Long> {

        @Override
        protected Long doInBackground(Integer... params) {
            // Kept in a field so onPostExecute on the UI thread can decide whether to show the
            // update flow.
            updateInfo = UpdateUtils.checkUpdateSync();

            String serverJson = HttpExUtils.doSyncRequest(HttpExUtils.Method.GET,Index.URL_QUERY_SERVER_STATUS);
            try {
                // A reply that is not a JSON object is caught here and leaves server_URL null,
                // which showMainUI treats the same as empty.
                JSONObject jsonObject = new JSONObject(serverJson);
                // A reply without "url" gives "", which also leads to the main screen.
                server_URL = jsonObject.optString("url","");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            LoginInfo logininfo = AppUtils.getLoginInfo();

            //授权登录检查
            logininfo.checkLogin();

            //get promotion advertising info
            PromoteList promoteList = new PromoteList();
            promoteList.initPromoteList(ActivitySplash.this);

            //get toolbar info
            ToolbarData toolbarData = new ToolbarData();
            toolbarData.initToolbarData(ActivitySplash.this);

            // The value returned becomes onPostExecute's argument, which it does not use.
            return initTimestamp();
        }
        @Override
        protected void onPostExecute(Long serverTimestamp) {
            super.onPostExecute(serverTimestamp);

            // Skips all navigation if the activity was destroyed while the background work ran.
            if (!isActivityDestroyed()) {
                if (updateInfo != null){
                    // showMainUI is called only from onFinish, so the update flow must end before
                    // the user moves on; onResult does nothing.
                    UpdateUtils.progressUpdateInfo(ActivitySplash.this, updateInfo,new UpdateUtils.UpdateUtilsListener() {
                        @Override
                        public void onResult(UpdateInfo updateInfo) {

                        }

                        @Override
                        public void onFinish() {
                            showMainUI();
                        }
                    });

                } else {
                    showMainUI();
                }

            }
        }

        public Long initTimestamp() {
            //get server timestamp
            long tmServerMills = requestServerTimestamp();
            long tmSystemMills = System.currentTimeMillis();

            //计算加载et
            long tmEllipse = tmSystemMills - mStartTimestamp;

            //初始化时间戳
            AppUtils.initializeTimestamp(tmServerMills, tmSystemMills);

            //在1.5秒钟内进入主页,若不够1.5秒,则等待
            if (tmEllipse < 1500L) {
                try {
                    Thread.sleep(1500L - tmEllipse);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return tmServerMills;
        }

        private void showMainUI() {
            if (TextUtils.isEmpty(server_URL)) {
                showLuckyBuyActivity();
            } else {
                showWebView(getString(R.string.bulletin_title), server_URL, true, true);
                // The splash closes only in this branch; what happens after showLuckyBuyActivity
                // depends on that method.
                finish();
            }
        }

    }

    long requestServerTimestamp(){
        ServerTime servertime = new ServerTime();
        // On failure the local clock is returned, so initializeTimestamp then receives two nearly
        // equal values.
        if (!servertime.requestServerTime()) {
            return System.currentTimeMillis();
        } else {
            return servertime.getServerTime() ;
        }
    }
}
