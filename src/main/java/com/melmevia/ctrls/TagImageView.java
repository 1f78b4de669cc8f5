/*
 * Draws a small tag bitmap, loaded from a URL, over the image this view normally shows. Layout
 * attributes set the tag's size and offset once, at construction. updateTag hands a throwaway
 * ImageView to ImageLoadUtil with this view as the callback. When the load succeeds, onSuccess
 * pulls that image's bitmap into mBitmapTag and redraws, and onDraw then paints it over the base
 * image.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melmevia.R;
import com.melmevia.utils.ImageLoadUtil;

import org.xutils.common.Callback;

/**
 * The view acts as its own xUtils load callback, so it keeps the helper view the load writes into.
 */
public class TagImageView extends ImageView implements Callback.CommonCallback<Drawable> {
    private Bitmap mBitmapTag = null;
    private Context mContext = null;
    private Rect mImgRect;
    /**
     * Without attributes the tag takes the attributes' defaults: 30x30 px at the top left.
     */
    private Rect mDstRect = new Rect(0, 0, 30, 30);

    /**
     * Off-screen load target, replaced on each updateTag call; onSuccess reads the loaded image
     * from here.
     */
    private ImageView imageView = null;
    private Paint paint;

    public TagImageView(Context context) {
        super(context);
        init(context, null);
    }

    public TagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TagImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context,AttributeSet attrs) {
        mContext = context;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagImageView, 0, 0);
            // Styleable indices 0 to 3 hold width, height, left and top, with defaults of 30, 30,
            // 0 and 0 px.
            int width = a.getDimensionPixelSize(0, 30);
            int height = a.getDimensionPixelSize(1, 30);
            int left = a.getDimensionPixelSize(2, 0);
            int top = a.getDimensionPixelSize(3, 0);
            // For example, width 40, height 20, left 5 and top 10 give the rect (5, 10, 45, 30).
            mDstRect = new Rect(left , top , left + width, top + height);//left, top, right, bottom
            a.recycle();
        }

        mImgRect = new Rect();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画tag
        if (mBitmapTag != null) {
            // The source rect covers the whole bitmap, so the tag is scaled to fit mDstRect
            // whatever its own size is.
            mImgRect.set(0, 0, mBitmapTag.getWidth(), mBitmapTag.getHeight());
            canvas.drawBitmap(mBitmapTag, mImgRect, mDstRect, paint);
        }
    }

    public void updateTag(String url) {
        // Clearing the old tag here means nothing is drawn if the new load fails.
        mBitmapTag = null;
        imageView = new ImageView(mContext);
        ImageLoadUtil.getInstance().loadImage(imageView, url, null, this);
    }

    @Override
    public void onSuccess(Drawable drawable) {
        // The bitmap comes from the helper view the loader filled, which must hold a
        // BitmapDrawable, not from the callback argument.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
        if (bitmapDrawable != null) {
            mBitmapTag = bitmapDrawable.getBitmap();
            invalidate();
        }
    }

    @Override
    public void onError(Throwable throwable, boolean isOnCallback) {

    }

    @Override
    public void onCancelled(Callback.CancelledException e) {

    }

    @Override
    public void onFinished() {

    }
}
