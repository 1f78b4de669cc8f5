/*
 * Draws a column of step markers joined by lines and centred in the view, to show progress through
 * a fixed number of steps. The constructor reads sizes and colours from the StateDispView
 * styleable and builds four paints once. onDraw reuses those paints and the shared Point and Rect
 * fields on every pass. updateWaitStatus sets the current step and asks for a redraw: steps up to
 * and including it are filled, later ones are outlined, and links from the current step onward are
 * dashed. Nothing is drawn when the vertical attribute is false.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.melmevia.R;
import com.melmevia.utils.AppUtils;

public class StateDispView extends View
{
    private boolean mVertical = true;

    /**
     * Number of markers; centres are mStepWidth pixels apart, so the column spans (mTotalStep - 1)
     * * mStepWidth between the first and last centre.
     */
    private int mTotalStep;
    private float mStepWidth;
    private float mStateNormSize;
    private float mStateWaitSize;

    private int mLineColor = Color.GRAY;
    private int mStateNormColor = Color.GRAY;
    private int mStateWaitColor = Color.RED;

    // used to draw dash line.
    final DashPathEffect dashPathEffect = new DashPathEffect(new float[]{8, 8}, 0);

    /**
     * Index of the current step. A value past the last step leaves every marker filled and every
     * link solid; a negative value leaves every marker outlined and every link dashed.
     */
    private int mWaitStatusIdx = 0;

    Point ptCenter;
    Rect rcNext;
    Rect rcCircle;

    Paint linePaint;
    Paint dashedLinePaint;
    Paint fillPaint;
    Paint strokePaint;

    public StateDispView(Context context)
    {
        this(context, null);
    }

    public StateDispView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.StateDispView);

        // attribute indices follow the order of the StateDispView styleable
        mVertical = attributes.getBoolean(0, true);
        // getDimension returns these defaults unchanged, as pixels, when the attribute is not set.
        mTotalStep = attributes.getInt(1, 4);
        mStepWidth = attributes.getDimension(2, 48);
        mStateNormSize = attributes.getDimension(3, 12);
        mStateWaitSize = attributes.getDimension(4, 14);

        mLineColor = attributes.getColor(5, Color.GRAY);
        mStateNormColor = attributes.getColor(6, Color.GRAY);
        mStateWaitColor = attributes.getColor(7, Color.RED);

        attributes.recycle();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ptCenter = new Point();
        rcNext = new Rect();
        rcCircle = new Rect();

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(mLineColor);
        linePaint.setStrokeWidth(AppUtils.dp2px(1));

        dashedLinePaint = new Paint();
        dashedLinePaint.setAntiAlias(true);
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        dashedLinePaint.setStrokeWidth(AppUtils.dp2px(1));
        dashedLinePaint.setColor(mLineColor);
        dashedLinePaint.setPathEffect(dashPathEffect);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(AppUtils.dp2px(2));
        strokePaint.setColor(mStateNormColor);
    }

    public void updateWaitStatus(int waitStatusIdx)
    {
        mWaitStatusIdx = waitStatusIdx;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float nWidth = getWidth(), nHeight = getHeight();

        if (mVertical) {
            // Centres the column vertically. For example, height 300 with 4 steps 48 apart gives
            // (300 - 144) / 2 = 78, so the centres sit at 78, 126, 174 and 222.
            float nStartTop = (nHeight - (mTotalStep - 1) * mStepWidth) / 2;
            for (int i = 0; i < mTotalStep; ++i) {
                ptCenter.set((int)(nWidth / 2), (int) (nStartTop + mStepWidth * i));

                boolean isWaitStep = (mWaitStatusIdx == i);
                float circleWidth = isWaitStep ? mStateWaitSize : mStateNormSize;
                fillPaint.setColor(isWaitStep ? mStateWaitColor : mStateNormColor);

                // Every step except the last links to the next one. The link runs between the
                // edges of normal-size circles whatever size the current marker uses: with size 12
                // and step 48 it runs from y + 6 to y + 42.
                if (i + 1 < mTotalStep) {
                    rcCircle.left = (int) (ptCenter.x - mStateNormSize / 2);
                    rcCircle.right = (int) (rcCircle.left + mStateNormSize);
                    rcCircle.top = (int) (ptCenter.y - mStateNormSize / 2);
                    rcCircle.bottom = (int) (rcCircle.top + mStateNormSize);

                    rcNext.set(rcCircle.left, rcCircle.top + (int)mStepWidth, rcCircle.right, rcCircle.bottom + (int)mStepWidth);

                    canvas.drawLine(ptCenter.x, rcCircle.bottom, ptCenter.x, rcNext.top, i >= mWaitStatusIdx ? dashedLinePaint : linePaint);
                }
                // Steps after the current one are outlined with strokePaint in the normal colour.
                // The rest are filled, and the current step uses the wait colour and size.
                if (i > mWaitStatusIdx) {
                    canvas.drawCircle(ptCenter.x, ptCenter.y, circleWidth / 2, strokePaint);
                }
                else {
                    canvas.drawCircle(ptCenter.x, ptCenter.y, circleWidth / 2, fillPaint);
                }
            }
        }
    }
}
