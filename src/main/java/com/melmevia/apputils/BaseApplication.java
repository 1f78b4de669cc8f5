/*
 * Application subclass that forces an en-US locale, starts AppUtils in the main process once the
 * first dynamic permission is granted, and counts started activities to track whether the app is
 * visible. Going to the background stores a timestamp under "background" in the "app" preferences.
 * The next return to the foreground reads and removes it and, if more than 30 minutes passed,
 * opens the splash activity, passing on any pending notification action. doUIProcInit clears that
 * timestamp and then initializes AppUtils.
 */
package com.melmevia.apputils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.melmevia.ui.ActivitySplash;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.LogUtils;
import com.melmevia.utils.SystemUtil;
import com.melmevia.utils.permissions.EasyPermissions;

import java.util.Locale;

public class BaseApplication extends Application {

    private String TAG = BaseApplication.class.getSimpleName();

    //after 30 minutes in background the app restarts from the splash screen
    private static final long RESET_TIME = 1000 * 60 * 30;

    /**
     * Number of started activities, shared across all of them: going from 0 to 1 means foreground
     * and from 1 to 0 means background. Moving between the app's own activities fires neither,
     * because the next activity starts before the previous one stops.
     */
    private static int startedActivityCount = 0;

    @Override
    public void onCreate() {

        super.onCreate();
        setDefaultLang();
        //AppUtils只在主进程且动态权限已授予后才初始化
        String procName = SystemUtil.getCurProcessName(this);
        Log.v(TAG , "onCreate, process name = " + procName);
        String packagename = getPackageName();
        // Other processes of the app skip AppUtils entirely. When the permission is still missing,
        // initialization is not done here, and doUIProcInit is the public entry for it.
        if (procName.equals(packagename)) {
            if(EasyPermissions.hasPermissions(this , AppUtils.DYNAMIC_PERMISSION_LIST[0])){
                doUIProcInit();
            }
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if (1 == startedActivityCount) {
                    applicationDidEnterForeground(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogUtils.d_Blue(getClass(), "onActivityResumed " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    applicationDidEnterBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        LogUtils.d_Blue(getClass(), "app start ...");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        AppUtils.unInitialize();
        super.onTerminate();
    }

    protected void applicationDidEnterForeground(Activity activity) {
        Log.d(TAG, "app enter foreground");

        SharedPreferences prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
        // 0 means no stored time. Removing the key at once means each background period is checked
        // only once.
        long background = prefs.getLong("background", 0);
        prefs.edit().remove("background").apply();

        // RESET_TIME is 1,800,000 ms. Leaving at t=0 and returning at 1,900,000 opens the splash,
        // while returning at 1,800,000 does not, since the test is strictly greater.
        if (0 != background && (System.currentTimeMillis() -  background) > RESET_TIME) {
            Intent i = new Intent(activity, ActivitySplash.class);
            Intent newIntent = activity.getIntent().getParcelableExtra("newIntent");
            // A pending notification intent is forwarded as its "server_action_notification"
            // string and removed from the activity's intent, so a later return does not forward it
            // again.
            if(newIntent != null) {
                //通知的跳转交给ActivitySplash处理
                String strServerAction = newIntent.getStringExtra("server_action_notification");
                i.putExtra("server_action_notification", strServerAction);
                activity.getIntent().removeExtra("newIntent");
            }
            activity.startActivity(i);
        }
    }

    protected void applicationDidEnterBackground() {
        SharedPreferences prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
        long time = System.currentTimeMillis();
        prefs.edit().putLong("background", time).apply();
        Log.d(TAG, "app enter background time: " + time);
    }

    public void doUIProcInit(){
        SharedPreferences prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
        prefs.edit().remove("background").apply();
        AppUtils.initialize(BaseApplication.this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied after every configuration change so that resources stay on en-US.
        setDefaultLang();
    }

    private void setDefaultLang(){
        Locale myLocale = new Locale("en", "US");
        // Both the JVM default, used by formatting, and the resource configuration are set, so
        // text and resources follow en-US whatever the device language.
        Locale.setDefault(myLocale);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }
}
