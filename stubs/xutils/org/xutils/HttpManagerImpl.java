// Stand-in for the xUtils3 library (org.xutils), written for this project from its callers' needs (own code).
package org.xutils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpURLConnection on a small thread pool; callbacks run on the main thread.
 */
final class HttpManagerImpl implements HttpManager {

    static final Executor EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "xutils-stub");
        t.setDaemon(true);
        return t;
    });

    @Override
    public <T> Callback.Cancelable get(RequestParams params, Callback.CommonCallback<T> callback) {
        return request(HttpMethod.GET, params, callback);
    }

    @Override
    public <T> Callback.Cancelable request(HttpMethod method, RequestParams params, Callback.CommonCallback<T> callback) {
        final Task<T> task = new Task<>(method, params, callback);
        if (callback instanceof Callback.ProgressCallback) {
            task.progress(() -> ((Callback.ProgressCallback<?>) callback).onWaiting());
        }
        EXECUTOR.execute(task);
        return task;
    }

    @Override
    public <T> T requestSync(HttpMethod method, RequestParams params, Class<T> resultType) throws Throwable {
        return resultType.cast(new Task<T>(method, params, null).execute());
    }

    static HttpURLConnection open(String uri, HttpMethod method, RequestParams params) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
        c.setRequestMethod(method.name());
        if (params != null) {
            if (c instanceof HttpsURLConnection && params.getSslSocketFactory() != null) {
                ((HttpsURLConnection) c).setSSLSocketFactory(params.getSslSocketFactory());
            }
            c.setConnectTimeout(params.getConnectTimeout());
            for (Map.Entry<String, String> h : params.getHeaders().entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return c;
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static final class Task<T> implements Runnable, Callback.Cancelable {
        private final HttpMethod method;
        private final RequestParams params;
        private final Callback.CommonCallback<T> callback;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final AtomicBoolean done = new AtomicBoolean();
        private volatile boolean cancelled;
        private volatile HttpURLConnection conn;

        Task(HttpMethod method, RequestParams params, Callback.CommonCallback<T> callback) {
            this.method = method;
            this.params = params;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (cancelled) return;
            if (callback instanceof Callback.ProgressCallback) {
                progress(() -> ((Callback.ProgressCallback<?>) callback).onStarted());
            }
            Object result = null;
            Throwable error = null;
            try {
                result = execute();
            } catch (Throwable t) {
                error = t;
            }
            final Object r = result;
            final Throwable e = error;
            main.post(() -> finish(r, e));
        }

        /** Runs a progress callback on the main thread unless the task has ended. */
        void progress(Runnable r) {
            main.post(() -> {
                if (!cancelled && !done.get()) r.run();
            });
        }

        /** Body as String, or the File when the params have a save path. */
        Object execute() throws IOException {
            String savePath = params.getSaveFilePath();
            File file = savePath == null ? null : new File(savePath);
            long have = file != null && params.isAutoResume() && file.isFile() ? file.length() : 0;
            HttpURLConnection c = open(params.getUri(), method, params);
            conn = c;
            try {
                if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
                if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                    c.setDoOutput(true);
                    c.getOutputStream().close();
                }
                int code = c.getResponseCode();
                if (have > 0 && code == 416) return file; // the partial file is already complete
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + c.getResponseMessage() + ": " + params.getUri());
                }
                if (file == null) return new String(readAll(c.getInputStream()), charset(c.getContentType()));
                return download(c, file, code == 206 ? have : 0);
            } finally {
                c.disconnect();
            }
        }

        private File download(HttpURLConnection c, File file, long have) throws IOException {
            long length = c.getContentLengthLong();
            final long total = length < 0 ? -1 : have + length;
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file, have > 0)) {
                byte[] buf = new byte[8192];
                long current = have;
                long last = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (cancelled) throw new Callback.CancelledException("download cancelled");
                    out.write(buf, 0, n);
                    current += n;
                    long now = System.nanoTime();
                    if (now - last > 200_000_000L) {
                        last = now;
                        loading(total, current);
                    }
                }
                loading(total, current);
            }
            return file;
        }

        private void loading(long total, long current) {
            if (callback instanceof Callback.ProgressCallback) {
                progress(() -> ((Callback.ProgressCallback<?>) callback).onLoading(total, current, true));
            }
        }

        private static String charset(String contentType) {
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    part = part.trim();
                    if (part.toLowerCase().startsWith("charset=")) return part.substring(8).replace("\"", "");
                }
            }
            return "UTF-8";
        }

        @SuppressWarnings("unchecked")
        private void finish(Object result, Throwable error) {
            if (callback == null || !done.compareAndSet(false, true)) return;
            try {
                if (cancelled) {
                    callback.onCancelled(error instanceof Callback.CancelledException
                            ? (Callback.CancelledException) error : new Callback.CancelledException("cancelled"));
                } else if (error != null) {
                    if (x.isDebug()) Log.w("xutils", "request failed: " + params.getUri(), error);
                    callback.onError(error, false);
                } else {
                    callback.onSuccess((T) result);
                }
            } finally {
                callback.onFinished();
            }
        }

        @Override
        public void cancel() {
            if (cancelled) return;
            cancelled = true;
            HttpURLConnection c = conn;
            if (c != null && params.isCancelFast()) c.disconnect();
            main.post(() -> finish(null, null));
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
