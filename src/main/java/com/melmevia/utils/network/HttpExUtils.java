/*
 * Thin layer over the xUtils HTTP client for the app's API calls and file downloads. The URL
 * overloads and downLoadFile build their params with getDefaultParams, which adds client identity,
 * language and login-token headers plus the connect timeout and socket factory. doRequest,
 * doSyncRequest and downLoadFile then hand those params to x.http(). Replies from sync calls and
 * from RequestCallBack.onSuccess pass through checkAccountDisabled, which posts a fatal-exception
 * message when the server reports a disabled account. The callback classes store the xUtils
 * Cancelable, so cancelling a callback cancels its request.
 */
package com.melmevia.utils.network;

import android.os.Handler;
import android.os.Message;

import com.melmevia.apputils.Index;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.utils.AppUtils;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpExUtils {

    /**
     * Connect timeout in milliseconds: 50000 ms is 50 seconds.
     */
    private static final int TIMEOUT_CONNECTION_MILLIONS = 50000;

    /**
     * Starts an asynchronous request. The returned Cancelable is stored in the callback so
     * requestCallBack.cancel() reaches the live request; the private setCancelable is reachable
     * because the callback class is nested here.
     */
    public static void doRequest(Method method, RequestParams requestParams, RequestCallBack requestCallBack) {

        Callback.Cancelable cancelable = x.http().request(getInnerHttpMethod(method), requestParams, requestCallBack);
        requestCallBack.setCancelable(cancelable);
    }

    public static void doRequest(Method method, String urlString, RequestCallBack requestCallBack) {
        RequestParams requestParams = getDefaultParams(urlString);
        doRequest(method, requestParams, requestCallBack);
    }

    /**
     * Blocks until the reply arrives. Any failure is logged and yields an empty string rather than
     * an exception, so callers must treat an empty string as failure; the account check still runs
     * on it.
     */
    public static String doSyncRequest(Method method, RequestParams requestParams) {

        String requestResult = "";
        try {

            requestResult = x.http().requestSync(getInnerHttpMethod(method), requestParams, String.class);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        checkAccountDisabled(requestResult);

        return requestResult;
    }

    /**
     * Result code 10051 posts message what=5, arg1=0 to the app's exception handler, if one is
     * set. Sync requests, RequestCallBack.onSuccess and HttpUtils all pass their replies here.
     */
    static void checkAccountDisabled(String result) {
        int code = AppUtils.getResultCode(result);
        if (code == Index.NET_ERROR_ACCOUNT_DISABLED) {
            Handler exceptionHandler = AppUtils.getExceptionHandler();
            if (exceptionHandler != null) {
                Message msg = new Message();
                msg.what = Index.MSG_FATAL_EXCEPTION;
                msg.arg1 = Index.FATAL_EXCEPTION_ACCOUNT_DISABLED;
                exceptionHandler.sendMessage(msg);
            }
        }
    }

    public static String doSyncRequest(Method method, String urlString) {
        RequestParams requestParams = getDefaultParams(urlString);
        return doSyncRequest(method, requestParams);
    }

    /**
     * Downloads url to saveFilePath with GET. Auto-resume lets xUtils continue from a partial file
     * at that path, and cancel-fast makes a cancel stop the transfer promptly. The Cancelable is
     * stored so downloadCallback.cancel() reaches the download.
     */
    public static void downLoadFile(String url, String saveFilePath, DownloadCallback downloadCallback) {
        RequestParams params = getDefaultParams(url);
        params.setAutoResume(true);
        params.setSaveFilePath(saveFilePath);
        params.setCancelFast(true);
        Callback.Cancelable cancelable = x.http().get(params, downloadCallback);
        downloadCallback.setCancelable(cancelable);
    }

    /**
     * Builds the params for every URL-based call. The token header is added only when the user is
     * logged in and the token is non-empty, so logged-out calls go without it.
     */
    public static RequestParams getDefaultParams(String urlString) {
        RequestParams params = new RequestParams(urlString);
        params.addHeader("Accept", "application/json; charset=UTF-8");
        params.addHeader("X-Client-Platform", "Android");
        params.addHeader("X-Client-Version", "1.0.26/26");
        params.addHeader("X-Client-PacketName", "com.melmevia");
        params.addHeader("X-Client-PacketChannel", "channel_000");

        params.addHeader("Accept-Language", getAcceptLanguageString());

        LoginInfo loginInfo = AppUtils.getLoginInfo();
        String token = loginInfo.getOptToken();
        if (loginInfo.isLogined() && !token.isEmpty()) {
            params.addHeader("X-Client-Token", token);
        }
        params.setConnectTimeout(TIMEOUT_CONNECTION_MILLIONS);
        params.setSslSocketFactory(HttpUtils.getSSLContext().getSocketFactory());
        return params;
    }

    /**
     * Joins the device locale and the app language code: local lang en_US with lang code en gives
     * "en-US,en;q=0.8", and an empty code gives "en-US;q=0.8".
     */
    private static String getAcceptLanguageString() {
        String temp = AppUtils.getSystemInfo().getLocalLang().replace('_', '-');
        if (AppUtils.getSystemInfo().getLangCode().length() != 0) {
            temp += ",";
            temp += AppUtils.getSystemInfo().getLangCode();
        }
        temp = temp + ";q=0.8";

        return temp;
    }

    /**
     * Maps the public Method enum onto xUtils HttpMethod; each of the four constants has a case,
     * and a null method throws NullPointerException at the switch.
     */
    private static HttpMethod getInnerHttpMethod(Method method) {
        HttpMethod httpMethod = HttpMethod.GET;
        switch (method) {
            case GET:
                httpMethod = HttpMethod.GET;
                break;
            case POST:
                httpMethod = HttpMethod.POST;
                break;
            case DELETE:
                httpMethod = HttpMethod.DELETE;
                break;
            case PUT:
                httpMethod = HttpMethod.PUT;
                break;
        }
        return httpMethod;
    }

    /**
     * Base for download callbacks, whose subclasses override only the hooks they need and call
     * super. Implementing ProgressCallback as well as CommonCallback makes xUtils deliver
     * onStarted and onLoading progress.
     */
    public static class DownloadCallback implements Callback.CommonCallback<File>, Callback.ProgressCallback<File>, Callback.Cancelable {

        private boolean cancelled = false;
        private Callback.Cancelable cancelable;

        private void setCancelable(Callback.Cancelable cancelable) {
            this.cancelable = cancelable;
        }

        @Override
        public void onWaiting() {
            // task 等待时回调
        }

        @Override
        public void onStarted() {
            // task started时回调
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            // 下载过程中不断回调
        }

        @Override
        public void onSuccess(File result) {
            // 返回结果回调
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {

        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {

        }

        /**
         * Resetting the flag means isCancelled reports true only between cancel() and the end of
         * the task.
         */
        @Override
        public void onFinished() {
            // task结束后回调
            cancelled = false;
        }

        /**
         * Sets the flag and, once downLoadFile has stored the request's Cancelable, cancels the
         * transfer too; before that, only the flag changes.
         */
        @Override
        public void cancel() {
            cancelled = true;
            if (cancelable != null) cancelable.cancel();
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Base for string requests. Subclasses that override onSuccess must call super to keep the
     * account-disabled check, as checkUpdate does.
     */
    public static class RequestCallBack implements Callback.CommonCallback<String>, Callback.Cancelable {

        private boolean cancelled = false;
        private Callback.Cancelable cancelable;

        private void setCancelable(Callback.Cancelable cancelable) {
            this.cancelable = cancelable;
        }

        @Override
        public void onSuccess(String result) {
            checkAccountDisabled(result);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }

        /**
         * Unlike DownloadCallback, onFinished here leaves the flag alone, so isCancelled stays
         * true after a cancel.
         */
        @Override
        public void cancel() {
            cancelled = true;
            if (cancelable != null) cancelable.cancel();
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * HTTP verbs accepted by the public methods; toString gives the verb name, so POST yields
     * "POST".
     */
    public enum Method {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        DELETE("DELETE");

        private final String value;

        private Method(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
