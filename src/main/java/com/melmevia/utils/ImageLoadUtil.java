/*
 * Wraps xUtils image binding with two preset option sets: a screen-sized fit-center set with a
 * loading placeholder, and a center-cropped, rounded avatar set.
 */
package com.melmevia.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.melmevia.R;

import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ImageLoadUtil
{
	static ImageLoadUtil imageLoadUtil;

	/**
	 * Created lazily on first call; unInitialize clears it, so the next call returns a new
	 * instance whose options stay null until initialize runs.
	 */
	public static ImageLoadUtil getInstance()
	{
		if(imageLoadUtil==null)
		{
			imageLoadUtil = new ImageLoadUtil();
		}
		return imageLoadUtil;
	}


	ImageOptions imageOptions;
	ImageOptions userImageOptions;

	/**
	 * Must run after AppUtils has a context, since the avatar corner radius comes from
	 * AppUtils.dp2px(7).
	 */
	public void initialize(Context context)
	{
		imageOptions = new ImageOptions.Builder()
				.setLoadingDrawableId(R.drawable.default_loading)
				.setFailureDrawableId(R.drawable.default_loading)
				.setSize(DensityUtil.getScreenWidth(),DensityUtil.getScreenHeight())
				.setImageScaleType(ImageView.ScaleType.FIT_CENTER).build();

        userImageOptions = new ImageOptions.Builder()
                .setFailureDrawableId(R.drawable.uc_avatar)
                .setLoadingDrawableId(R.drawable.uc_avatar)
                .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setRadius(AppUtils.dp2px(7))
                .build();
	}

	public void unInitialize()
	{
		imageLoadUtil = null;
	}

	public void loadImage(final ImageView container
			, String uri) {
		x.image().bind(container, uri, imageOptions);
	}

	public void loadImage(final ImageView container
			, String uri,ImageOptions overImageOptions) {
		x.image().bind(container, uri, overImageOptions);
	}

	public void loadImage(final ImageView container,
						  String uri, ImageOptions overImageOptions, Callback.CommonCallback<Drawable> commonCallback)
	{
		// A null overImageOptions falls back to the default set; the two shorter overloads pass
		// their options through unchanged.
		x.image().bind(container, uri, overImageOptions==null?imageOptions:overImageOptions, commonCallback);
	}

	public void loadUserHead(final ImageView container
            , String uri)
    {
        loadImage(container, uri, userImageOptions);

    }
}
