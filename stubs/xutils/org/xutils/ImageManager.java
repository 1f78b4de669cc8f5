// Stand-in for the xUtils3 library (org.xutils), written for this project from its callers' needs (own code).
package org.xutils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;

/**
 * Loads an image from a http(s) URL or a local file into an ImageView.
 */
public interface ImageManager {

    void bind(ImageView view, String url, ImageOptions options);

    void bind(ImageView view, String url, ImageOptions options, Callback.CommonCallback<Drawable> callback);
}
