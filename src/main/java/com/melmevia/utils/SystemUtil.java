/*
 * Static queries about the device and running system: identifiers, locale parts, running services,
 * processes and tasks, screen metrics and build fields. The identifier and locale getters check
 * the Context first, the identifier getters turn a null value into an empty string, and the
 * ActivityManager lookups return false or an empty string when nothing matches.
 */
package com.melmevia.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;

public class SystemUtil {

    public static String getAppUUID(Context ctx) {
        checkContext(ctx);
        String strUID = null;
        // ANDROID_ID from secure settings; a null value is returned as an empty string.
        final String androidId = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            strUID = androidId;
        } else {
            strUID = "";
        }
        return strUID;
    }

    public static String getIMEI(Context ctx) {
        checkContext(ctx);

        String strIMEI = null;

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        // A null device id becomes an empty string, as the subscriber id does in getIMSI.
        String imei = tm.getDeviceId();

        if (imei != null) {
            strIMEI = imei;
        } else {
            strIMEI = "";
        }

        return strIMEI;
    }

    public static String getIMSI(Context ctx) {
        checkContext(ctx);
        String strIMSI = null;

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        String imsi = tm.getSubscriberId();

        if (imsi != null) {
            strIMSI = imsi;
        } else {
            strIMSI = "";
        }

        return strIMSI;
    }

    /**
     * Throws NullPointerException with a fixed message instead of failing later inside a platform
     * call.
     */
    public static void checkContext(Context ctx) {
        if (ctx == null) {
            throw new NullPointerException("SystemUtil --- Context is null");
        }
    }

    public static String getCountryCode(Context ctx) {
        checkContext(ctx);
        Locale locale = null;
        locale = ctx.getResources().getConfiguration().locale;

        // Country comes from the current configuration locale and is empty when that locale has no
        // region.
        return locale.getCountry();
    }

    public static String getLocalLang(Context ctx) {
        checkContext(ctx);
        // Locale.toString joins language and country, e.g. "en_US", while getLanguageCode returns
        // only "en".
        return ctx.getResources().getConfiguration().locale.toString();
    }

    public static String getLanguageCode(Context ctx) {
        checkContext(ctx);
        return ctx.getResources().getConfiguration().locale.getLanguage();
    }

    public static boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is on the full class name
        // and is exact.
        List<RunningServiceInfo> myList = myManager.getRunningServices(Integer.MAX_VALUE);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    public static boolean isAppRunning(final Context context,
                                       final String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos != null && !procInfos.isEmpty()) {
            for (int i = 0; i < procInfos.size(); i++) {
                RunningAppProcessInfo info = procInfos.get(i);
                // Compares whole process names, so a secondary process named "pkg:remote" does not
                // match "pkg"; null entries are skipped.
                if (info != null && info.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getTopActivityName(Context context, String pkgName) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(Integer.MAX_VALUE);
        if (runningTaskInfos.size() > 0) {
            for (int i = 0; i < runningTaskInfos.size(); i++) {
                RunningTaskInfo info = runningTaskInfos.get(i);
                // Returns the class name of the top activity of the first task whose top activity
                // belongs to pkgName, or an empty string when no task matches or the list is
                // empty.
                if (info.topActivity.getPackageName().equals(pkgName)) {
                    return info.topActivity.getClassName();
                }
            }
            return "";
        } else {
            return "";
        }
    }

    public static String getBottomActivityName(Context context, String pkgName) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(Integer.MAX_VALUE);
        if (runningTaskInfos.size() > 0) {
            for (int i = 0; i < runningTaskInfos.size(); i++) {
                RunningTaskInfo info = runningTaskInfos.get(i);
                // Same search as getTopActivityName but on baseActivity, the activity at the root
                // of each task.
                if (info.baseActivity.getPackageName().equals(pkgName)) {
                    return info.baseActivity.getClassName();
                }
            }
            return "";
        } else {
            return "";
        }

    }

    public static String getCurProcessName(Context context) {

        int mypid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {


            // Finds this process by pid, so the result names the process the caller runs in; an
            // empty string means no entry matched.
            if (appProcess.pid == mypid) {
                return appProcess.processName;
            }
        }

        return "";
    }

    public static DisplayMetrics getScreenSize(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Fills the DisplayMetrics of the default display, including widthPixels, heightPixels and
        // density.
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static String getOsVersion() {
        // The user-visible release string, such as "10", not the API level number.
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }


}
