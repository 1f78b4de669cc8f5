/*
 * Draws solid rectangles of a set thickness along any chosen edges of a LinearLayout. Thickness,
 * color and the four edge flags come from XML attributes and can be changed later through the
 * setters. The borders are painted in onDraw, which runs before the children draw, so children
 * that reach an edge cover the border.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melmevia.R;

/**
 * A linear layout which can draw border easily.
 */
public class BorderLinearLayout extends LinearLayout {

    private float mBorderSize;
    private Paint mBorderPaint;

    private int mBorderPaneHeight;

    public static int DEFAULT_BORDER_SIZE = 1; //默认的外边框宽度

    public static int DEFAULT_BORDER_COLOR = Color.GRAY;//默认的外边框颜色

    private boolean mBorderTop, mBorderLeft, mBorderRight, mBorderBottom;

    public BorderLinearLayout(Context context) {
        this(context, null);
    }

    public BorderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, LinearLayout skips onDraw when it has no background, so the borders would
        // never be painted.
        setWillNotDraw(false);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Without attributes, or in the layout editor, the size stays 0 and every edge stays off.
        if (attrs != null && !isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BorderLinearLayout);

            // Attributes are read by index, so the styleable entries must keep the order size,
            // color, top, bottom, left, right. The default of 1 is in pixels, because
            // getDimensionPixelSize returns its default unchanged.
            mBorderSize = a.getDimensionPixelSize(0, DEFAULT_BORDER_SIZE);
            int b_color = a.getColor(1, DEFAULT_BORDER_COLOR);
            mBorderPaint.setColor(b_color);

            mBorderTop = a.getBoolean(2, false);
            mBorderBottom = a.getBoolean(3, false);
            mBorderLeft = a.getBoolean(4, false);
            mBorderRight = a.getBoolean(5, false);

            a.recycle();
        }
    }
    public int getBorderColor() {
        return mBorderPaint.getColor();
    }

    public void setBorderColor(int borderColor) {
        mBorderPaint.setColor(borderColor);
        requestLayout();
    }

    public float getBorderSize() {
        return mBorderSize;
    }
    public void setBorderSize(float borderSize) {
        mBorderSize = borderSize;
        requestLayout();
    }

    public void showBorderTop(boolean visible){
        this.mBorderTop = visible;
        invalidate();
    }
    public void showBorderBottom(boolean visible){
        this.mBorderBottom = visible;
        invalidate();
    }
    public void showBorderLeft(boolean visible){
        this.mBorderLeft = visible;
        invalidate();
    }
    public void showBorderRight(boolean visible){
        this.mBorderRight = visible;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw border
        int nWidth = this.getWidth();
        int nHeight = this.getHeight();

        // Example: a 200 x 50 view with size 2 paints the right edge from x 198 to 200 over the
        // full height. Adjacent edge strips overlap at the corners.
        if(mBorderTop)
            canvas.drawRect(0, 0, nWidth, mBorderSize, mBorderPaint);

        if(mBorderLeft)
            canvas.drawRect(0, 0, mBorderSize, nHeight, mBorderPaint);

        if(mBorderRight)
            canvas.drawRect(nWidth-mBorderSize, 0, nWidth, nHeight, mBorderPaint);

        if(mBorderBottom)
            canvas.drawRect(0, nHeight-mBorderSize, nWidth, nHeight, mBorderPaint);
    }
}
