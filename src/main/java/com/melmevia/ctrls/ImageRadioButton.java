/*
 * Draws a bottom-bar radio button itself: a checked or unchecked bitmap centred horizontally near
 * the top, an optional red badge with a count at the image's upper right, and a label below, green
 * when checked and gray otherwise. Images and label come from styleable attributes at construction
 * and can be replaced through the update methods; updateNotifyNumber sets the badge text and
 * redraws only when it changes. onDraw does not call the superclass, so the stock radio drawable
 * and text are not painted.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.melmevia.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Radio Button with image used in main bottom view
 */
public class ImageRadioButton extends RadioButton
{
    protected Bitmap mCheckedImage;
    protected Bitmap mUncheckedImage;
    protected String mButtonText;
    /**
     * An empty string means no badge; updateNotifyNumber calls equals on it, so it must never
     * become null.
     */
    protected String mNotifyTxt = "";
    protected int mTextImagePadding;
    protected int mImageHeight;

    Rect rcDest = new Rect();
    Paint paintImage = new Paint();
    Rect rcNotify = new Rect();
    @ColorInt int greenColor;
    @ColorInt int grayColor;

    Paint paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintLabel = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageRadioButton(Context context) {
        this(context, null);
    }

    public ImageRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public ImageRadioButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        greenColor = getResources().getColor(R.color.font_green);
        grayColor = getResources().getColor(R.color.font_gray_light);

        // Attributes are read by index in the styleable's order: 0 checked image, 1 unchecked
        // image, 2 text-to-image padding, 3 label text, 4 image size.
        TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.ImageRadioButton);
        if (types != null)
        {
            mButtonText = types.getString(3);
            int resId = types.getResourceId(0, 0);
            if (resId != 0)
            {
                // The resource is opened as a raw stream and decoded at full size; a failed close
                // is ignored because the bitmap is already decoded by then.
                InputStream is = context.getResources().openRawResource(resId);
                mCheckedImage = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            resId = types.getResourceId(1, 0);
            if (resId != 0)
            {
                InputStream is = context.getResources().openRawResource(resId);
                mUncheckedImage = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            // The defaults 5 and 32 are raw pixel values, not scaled by density, and both
            // dimensions are truncated to int.
            mTextImagePadding = (int) types.getDimension(2, 5.0F);
            mImageHeight = (int) types.getDimension(4, 32.0F);
            types.recycle();
        }
        this.setDrawingCacheEnabled(false);

        paintImage.setAntiAlias(true);
        paintImage.setFilterBitmap(true);
        paintInner.setColor(getResources().getColor(R.color.font_red));
        paintText.setColor(Color.WHITE);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintLabel.setTextAlign(Paint.Align.CENTER);
    }

    public void updateButtonText(String buttonText) {
        mButtonText = buttonText;
    }

    public void updateCheckedImage(Context context, int nImageResID)
    {
        InputStream is = context.getResources().openRawResource(nImageResID);
        mCheckedImage = BitmapFactory.decodeStream(is);
        try { is.close(); } catch (IOException e) { }
    }

    public void updateUncheckedImage(Context context, int nImageResID)
    {
        InputStream is = context.getResources().openRawResource(nImageResID);
        mUncheckedImage = BitmapFactory.decodeStream(is);
        try { is.close(); } catch (IOException e) { }
    }

    public void updateNotifyNumber(int nValue)
    {
        // Negative values are ignored. 0 clears the badge, 1 to 99 show the number, and anything
        // above 99, such as 150, shows "...".
        if (nValue >= 0)
        {
            String strText;
            if (nValue > 99) strText = "...";
            else if (nValue == 0) strText = "";
            else strText = "" + nValue;

            // Invalidating only on a change avoids redrawing for repeated equal counts.
            if (!mNotifyTxt.equals(strText))
            {
                mNotifyTxt = strText;
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        boolean isChecked = this.isChecked();
        int width = getWidth();
        int height = getHeight();
        // The image is a square of mImageHeight per side: with width 100, size 32 and padding 5 it
        // spans (34,5) to (66,37).
        int nLeft = (width - mImageHeight)/2;
        int nTop = mTextImagePadding;
        rcDest.set(nLeft, nTop, nLeft + mImageHeight, nTop + mImageHeight);

        Bitmap bmp;
        if (isChecked) bmp = mCheckedImage;
        else bmp = mUncheckedImage;
        if (bmp != null)
            canvas.drawBitmap(bmp, null, rcDest, paintImage);

        if (!TextUtils.isEmpty(mNotifyTxt))
        {
            // The badge starts just right of the image centre: for the box above, nRight = 34+16+5
            // = 55 and nDelta = 21, giving (55,5) to (76,26), a circle centred at (65,15) with
            // radius 10.
            int nRight = rcDest.left + rcDest.width()/2 + mTextImagePadding;
            int nDelta = mImageHeight/2 + mTextImagePadding;
            rcNotify.set(nRight, rcDest.top, nRight + nDelta, rcDest.top + nDelta);
            canvas.drawCircle(rcNotify.centerX(), rcNotify.centerY(), rcNotify.width()/2, paintInner);

            // Badge text is one pixel smaller than the button's text size; the baseline offset
            // places the glyphs' vertical middle near the circle centre.
            paintText.setTextSize(getTextSize() - 1.0F);
            Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
            canvas.drawText(mNotifyTxt, rcNotify.centerX(), rcNotify.centerY() + (fontMetrics.bottom - fontMetrics.ascent) / 2 - fontMetrics.descent, paintText);
        }

        nTop = rcDest.bottom;
        // The label baseline sits midway between the image bottom and the view bottom, plus 5
        // pixels: with height 80 and image bottom 37 it is 37+21+5 = 63.
        nTop = nTop + (height - nTop)/2 + 5;
        paintLabel.setColor(isChecked ? greenColor : grayColor);
        paintLabel.setTextSize(getTextSize());
        // A button without a label text draws no label.
        if (mButtonText != null)
            canvas.drawText(mButtonText, width/2, nTop, paintLabel);
    }
}
