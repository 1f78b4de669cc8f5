/*
 * Base for JSON requests: request runs a blocking GET and feeds the text through parseJson(String)
 * into the overridable parseJson(JSONObject), which subclasses extend to read their own fields.
 * The base version parses response params and keeps them only when that succeeds. asyncRequest
 * runs request on the AsyncTask thread pool and reports back through HttpRequestCallBack, one task
 * per object at a time.
 */
package com.melmevia.apputils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.melmevia.utils.network.HttpUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest implements Serializable {
    protected ResponseParams params;
    /**
     * Transient, so it is not serialized; a deserialized object starts with no task.
     */
    protected transient HttpRequestTask mHttpRequestTask = null;

    public boolean request(String url) {
        boolean result = false;
        String json_string = HttpUtils.doGet(url);
        if(json_string != null && !TextUtils.equals(json_string, "")) {
            result = parseJson(json_string);
        }
        return result;
    }

    public boolean parseJson(String json_string) {
        boolean parsed;
        try {
            JSONObject obj_json = new JSONObject(json_string);
            parsed = parseJson(obj_json);
        } catch (JSONException e) {
            e.printStackTrace();
            parsed = false;
        }
        return parsed;
    }

    public boolean parseJson(JSONObject obj_json) {
        params = new ResponseParams();
        if (!params.parseJson(obj_json)) {
            params = null;
        }

        // True for any non-null object, whether or not params parsed.
        return obj_json != null;
    }

    public boolean hasResponseParams() {
        return params != null;
    }

    public ResponseParams getResponseParams() {
        return params;
    }

    class HttpRequestTask extends AsyncTask<String, String, String> {
        private HttpRequest mHttpRequest;
        private HttpRequestCallBack mHttpRequestCallBack;

        public HttpRequestTask(HttpRequest httpRequest, HttpRequestCallBack httpRequestCallBack) {
            this.mHttpRequest = httpRequest;
            this.mHttpRequestCallBack = httpRequestCallBack;
        }

        @Override
        protected String doInBackground(String... params) {
            String requestCode = "";
            if (mHttpRequest != null) {
                String url = params[0];
                mHttpRequest.request(url);
                // The request code is echoed back to the callback, but the boolean from request is
                // dropped, so the callback must read the object's own state.
                requestCode = params[1];
            }
            return requestCode;
        }

        @Override
        protected void onPostExecute(String requestCode) {
            super.onPostExecute(requestCode);
            if (mHttpRequestCallBack != null) {
                mHttpRequestCallBack.onHttpResult(mHttpRequest, requestCode);
            }
            // onPostExecute runs on the main thread; clearing the task here lets the next
            // asyncRequest start.
            mHttpRequestTask = null;
        }
    }

    public boolean asyncRequest(String url, String requestCode, HttpRequestCallBack httpRequestCallBack) {
        boolean result = true;
        if (mHttpRequestTask == null) {
            mHttpRequestTask = new HttpRequestTask(this, httpRequestCallBack);
            mHttpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, requestCode);
        } else {
            // A call while a task is still running starts nothing and returns false.
            result = false;
        }

        return result;
    }

    public interface HttpRequestCallBack {
        void onHttpResult(HttpRequest httpRequest, String requestCode);
    }
}
