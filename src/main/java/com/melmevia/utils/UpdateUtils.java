/*
 * Checks a server for a newer app build and walks the user through getting it. checkUpdate
 * (asynchronous) or checkUpdateSync fetches and parses an UpdateInfo. progressUpdateInfo compares
 * its version code with the running build and, on the main thread, shows a prompt.
 * checkUpdateDlgListener handles the OK click: it opens the Play Store, downloads and MD5-checks
 * an APK in DOWNLOAD_DIR before installing it, or hands the URL to a browser. The branches end by
 * calling the listener's onFinish, which callers can treat as the completion signal.
 */
package com.melmevia.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import com.melmevia.BuildConfig;
import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.UpdateInfo;
import com.melmevia.encrypt.MD5;
import com.melmevia.ui.ActivityBase;
import com.melmevia.utils.network.HttpExUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {

    //下载包保存路径
    private static String DOWNLOAD_DIR;

    static {
        // Runs once when the class loads, so the directory exists before any download writes into
        // it.
        DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath() + "/com.melmevia/Package/";
        File packagePath = new File(DOWNLOAD_DIR);
        if (packagePath.exists() == false) {
            packagePath.mkdirs();
        }
    }

    /**
     * onResult carries a parsed UpdateInfo from checkUpdate; onFinish marks the end of either the
     * check or the prompt flow.
     */
    public interface UpdateUtilsListener {
        void onFinish();

        void onResult(UpdateInfo updateInfo);
    }

    /**
     * Decides whether to prompt for an update. The listener must be non-null here because it is
     * called directly, unlike in checkUpdateDlgListener.
     */
    public static void progressUpdateInfo(final Context context, final UpdateInfo updateInfo, final UpdateUtilsListener updateUtilsListener) {

        // Dialogs can only be shown from the UI thread, so a call from any other thread skips the
        // prompt and just reports onFinish.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            updateUtilsListener.onFinish();
            return;
        }

        int versionCode = updateInfo.getVersionCode();
        int workVerCode = BuildConfig.VERSION_CODE;

        // Only a strictly higher server version code prompts: server 27 against build 26 prompts,
        // while 26 against 26 finishes at once.
        if (versionCode > workVerCode) {
            // Mode 2 passes no cancel label, mode 1 passes the uc_cancel string, and any other
            // mode finishes without a dialog; both dialogs route clicks to checkUpdateDlgListener.
            if (updateInfo.getUpdateMode() == 2) {
                DialogUtils.showMessageBox(
                        context,
                        context.getString(R.string.dlg_update_title, updateInfo.getVersionName()),
                        updateInfo.getDescription(),
                        context.getString(R.string.dlg_button_update),
                        null,
                        false,
                        new checkUpdateDlgListener(context, updateInfo, updateUtilsListener)
                );
            } else if (updateInfo.getUpdateMode() == 1) {
                DialogUtils.showMessageBox(
                    context,
                    context.getString(R.string.dlg_update_title, updateInfo.getVersionName()),
                    updateInfo.getDescription(),
                    context.getString(R.string.dlg_button_update),
                    context.getString(R.string.uc_cancel),
                    false,
                    new checkUpdateDlgListener(context, updateInfo, updateUtilsListener)
                );
            } else {
                updateUtilsListener.onFinish();
            }
        } else {
            updateUtilsListener.onFinish();
        }
    }

    /**
     * Keeps the context for dialogs and intents, the UpdateInfo for the URL and MD5, and the
     * listener that each button path ends by notifying.
     */
    private static class checkUpdateDlgListener implements DialogUtils.OnMessageBoxListener {

        UpdateInfo updateInfo;
        Context context;
        UpdateUtilsListener updateUtilsListener;

        public checkUpdateDlgListener(Context context, UpdateInfo updateInfo, UpdateUtilsListener updateUtilsListener) {
            this.updateInfo = updateInfo;
            this.context = context;
            this.updateUtilsListener = updateUtilsListener;
        }

        @Override
        public void onClickOK() {

            // Three ways to get the update: the store listing for the package, an in-app download
            // when external storage is mounted, or the system browser otherwise.
            if ("channel_000".compareTo("channel_000") == 0) {
                // Only an ActivityBase can open the store, after which the app is terminated; any
                // other context goes straight to notifyFinish.
                if (context instanceof ActivityBase) {
                    ((ActivityBase) context).toGooglePlayStore("com.melmevia");
                    AppUtils.terminateApp();
                }
                notifyFinish();
            } else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // With no URL there is nothing to fetch, so the flow ends here.
                if (TextUtils.isEmpty(updateInfo.getDownloadURL())) {
                    notifyFinish();
                    return;
                }
                String filename = PathTools.getFilename(updateInfo.getDownloadURL());
                final File downloadFile = new File(DOWNLOAD_DIR, filename);
                // A file already in DOWNLOAD_DIR is installed directly if its MD5 equals the
                // server's. On a mismatch it is deleted, so the auto-resume set in downLoadFile
                // does not continue onto it.
                if (downloadFile.exists()) {
                    String downloadMD5 = MD5.md5(downloadFile);
                    if (downloadMD5.equals(updateInfo.getMd5())) {
                        // installApk gets the application context here, which is why it adds
                        // FLAG_ACTIVITY_NEW_TASK.
                        UpdateUtils.installApk(AppUtils.getContext(), downloadFile);
                        AppUtils.terminateApp();
                        notifyFinish();
                        return;
                    } else {
                        downloadFile.delete();
                    }
                }

                // The user cannot dismiss this dialog; it closes only in onFinished.
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.dlg_progress_download));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                HttpExUtils.downLoadFile(updateInfo.getDownloadURL(), downloadFile.getAbsolutePath(), new HttpExUtils.DownloadCallback() {
                    @Override
                    public void onStarted() {
                        super.onStarted();
                        progressDialog.show();
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {
                        super.onLoading(total, current, isDownloading);
                        // Total and current byte counts are cast to int for the dialog, and the
                        // bar's max is set again on every progress tick.
                        progressDialog.setMax((int) total);
                        progressDialog.setProgress((int) current);
                    }

                    @Override
                    public void onSuccess(File result) {
                        super.onSuccess(result);
                        // The downloaded file is installed only when its MD5 is non-null and
                        // equals the server value; otherwise it is deleted, so the next attempt
                        // starts from scratch.
                        String resultMD5 = MD5.md5(result);
                        if (resultMD5 != null && resultMD5.equals(updateInfo.getMd5())) {
                            UpdateUtils.installApk(AppUtils.getContext(), result);
                            AppUtils.terminateApp();
                        } else {
                            result.delete();
                        }
                    }

                    @Override
                    public void onFinished() {
                        // xUtils calls onFinished when the task ends, whether it succeeded, failed
                        // or was cancelled. The dialog therefore closes, and the listener hears
                        // onFinish, whichever way the download went.
                        super.onFinished();
                        progressDialog.dismiss();
                        notifyFinish();
                    }
                });
            } else {
                // Without mounted external storage the APK cannot be saved to DOWNLOAD_DIR, so the
                // URL goes to the stock browser activity, named by explicit class.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.getDownloadURL()));
                browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                context.startActivity(browserIntent);
                notifyFinish();
            }
        }

        @Override
        public void onClickCancel() {
            notifyFinish();
        }

        /**
         * Null-safe, unlike the direct listener calls in progressUpdateInfo.
         */
        private void notifyFinish() {
            if (updateUtilsListener != null) updateUtilsListener.onFinish();
        }
    }

    /**
     * 异步检查更新
     *
     * @param updateUtilsListener
     */
    public static void checkUpdate(final UpdateUtilsListener updateUtilsListener) {

        // onResult fires only for a reply that parses to a non-null UpdateInfo, and bad JSON is
        // only logged. onFinished then calls onFinish, so onResult, when it fires, always comes
        // before onFinish.
        HttpExUtils.doRequest(HttpExUtils.Method.GET, Index.URL_CHECK_APP_UPDATE, new HttpExUtils.RequestCallBack() {

            @Override
            public void onSuccess(String result) {
                // Runs the account-disabled check on the raw reply before parsing.
                super.onSuccess(result);
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    UpdateInfo updateInfo = UpdateInfo.parse(jsonResult);
                    if (updateInfo != null) {
                        updateUtilsListener.onResult(updateInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                updateUtilsListener.onFinish();
            }
        });

    }

    /**
     * Blocking variant. doSyncRequest returns an empty string on any network error, which makes
     * new JSONObject throw. A null result therefore means either a failed request or a reply that
     * UpdateInfo.parse rejected.
     */
    public static UpdateInfo checkUpdateSync() {
        String result = HttpExUtils.doSyncRequest(HttpExUtils.Method.GET, Index.URL_CHECK_APP_UPDATE);
        UpdateInfo updateInfo = null;
        try {
            JSONObject jsonResult = new JSONObject(result);
            updateInfo = UpdateInfo.parse(jsonResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateInfo;
    }

    /**
     * Opens the system package installer on a file URI; the new-task flag lets it start from a
     * non-activity context such as the application context.
     */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
