// Stand-in for the xUtils3 library (org.xutils), written for this project from its callers' needs (own code).
package org.xutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.LruCache;
import android.widget.ImageView;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.image.ImageOptions;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fetches and decodes on the shared pool, binds on the main thread if the view still wants that
 * URL; decoded bitmaps are kept in a small memory cache.
 */
final class ImageManagerImpl implements ImageManager {

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    // The latest bind of each view; used on the main thread only.
    private final Map<ImageView, Object> wanted = new WeakHashMap<>();

    @Override
    public void bind(ImageView view, String url, ImageOptions options) {
        bind(view, url, options, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bind(final ImageView view, final String url, ImageOptions options,
                     final Callback.CommonCallback<Drawable> callback) {
        final ImageOptions opts = options == null ? new ImageOptions.Builder().build() : options;
        final String key = url + "#" + opts.getWidth() + "x" + opts.getHeight();
        final Object token = new Object();
        wanted.put(view, token);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            Drawable d = toDrawable(view, cached, opts);
            boolean isCacheCallback = callback instanceof Callback.CacheCallback;
            if (!isCacheCallback || ((Callback.CacheCallback<Drawable>) callback).onCache(d)) {
                show(view, d, opts.getImageScaleType());
                if (callback != null) {
                    if (!isCacheCallback) callback.onSuccess(d);
                    callback.onFinished();
                }
                return;
            }
        }
        if (opts.getLoadingDrawableId() != 0) {
            show(view, view.getContext().getDrawable(opts.getLoadingDrawableId()), opts.getPlaceholderScaleType());
        }
        final Handler main = new Handler(Looper.getMainLooper());
        HttpManagerImpl.EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                bitmap = decode(url, opts.getWidth(), opts.getHeight());
            } catch (Throwable t) {
                error = t;
            }
            final Bitmap b = bitmap;
            final Throwable e = error;
            main.post(() -> deliver(view, url, token, key, opts, callback, b, e));
        });
    }

    private void deliver(ImageView view, String url, Object token, String key, ImageOptions opts,
                         Callback.CommonCallback<Drawable> callback, Bitmap bitmap, Throwable error) {
        if (bitmap != null) cache.put(key, bitmap);
        if (wanted.get(view) != token) {
            // The view was bound to another URL meanwhile.
            if (callback != null) {
                callback.onCancelled(new Callback.CancelledException("view rebound: " + url));
                callback.onFinished();
            }
            return;
        }
        if (bitmap != null) {
            Drawable d = toDrawable(view, bitmap, opts);
            show(view, d, opts.getImageScaleType());
            if (callback != null) callback.onSuccess(d);
        } else {
            if (opts.getFailureDrawableId() != 0) {
                show(view, view.getContext().getDrawable(opts.getFailureDrawableId()), opts.getPlaceholderScaleType());
            }
            if (callback != null) callback.onError(error, false);
        }
        if (callback != null) callback.onFinished();
    }

    private static void show(ImageView view, Drawable drawable, ImageView.ScaleType scaleType) {
        if (scaleType != null) view.setScaleType(scaleType);
        view.setImageDrawable(drawable);
    }

    private static Drawable toDrawable(ImageView view, Bitmap bitmap, ImageOptions opts) {
        if (opts.getRadius() > 0) {
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
            rounded.setCornerRadius(opts.getRadius());
            return rounded;
        }
        return new BitmapDrawable(view.getResources(), bitmap);
    }

    private static Bitmap decode(String url, int width, int height) throws IOException {
        if (url == null || url.isEmpty()) throw new IOException("empty image url");
        byte[] data;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection c = HttpManagerImpl.open(url, HttpMethod.GET, null);
            try {
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code + ": " + url);
                data = HttpManagerImpl.readAll(c.getInputStream());
            } finally {
                c.disconnect();
            }
        } else {
            data = HttpManagerImpl.readAll(new FileInputStream(url.startsWith("file://") ? url.substring(7) : url));
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            int sample = 1;
            while (o.outWidth / (sample * 2) >= width && o.outHeight / (sample * 2) >= height) sample *= 2;
            o.inSampleSize = sample;
            o.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
        if (bitmap == null) throw new IOException("cannot decode image: " + url);
        return bitmap;
    }
}
