/*
 * Draws one straight line along an edge or the middle of the view, horizontal or vertical
 * according to the LinearLayout orientation, and dashed when the style attribute is "dash". Paint
 * and gravity are fixed at construction from the styleable attributes; onDraw rebuilds a reused
 * Path from the canvas size on every draw.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melmevia.R;

/**
 * Line View for solid line and dash line
 */

public class LineView extends LinearLayout
{
    /**
     * Values of the style attribute; only "dash" changes the paint, any other string or none keeps
     * the default paint.
     */
    public static final String LS_SOLID = "solid";
    public static final String LS_DASH_LINE = "dash";

    /**
     * Gravity values are shared across both axes: 0 is top or left, 1 middle, 2 bottom or right,
     * so one attribute serves either orientation.
     */
    public static final int GVT_TOP = 0;
    public static final int GVT_CENTER = 1;
    public static final int GVT_BOTTOM = 2;
    public static final int GVT_LEFT = 0;
    public static final int GVT_MIDDLE = 1;
    public static final int GVT_RIGHT = 2;

    public static final int LINE_WIDTH = 1;
    public static final int DASH_WIDTH = 3;
    public static final int DASH_GAP = 3;

    private int mGravity;
    private Paint mLinePaint;
    private Path baseline = new Path();

    public LineView(Context context)
    {
        this(context, null);
    }

    public LineView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LineView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // A LinearLayout skips onDraw by default, so drawing must be re-enabled for the line to
        // appear.
        setWillNotDraw(false);

        mGravity = GVT_TOP;
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineView);
        if (typedArray != null)
        {
            // Attribute indexes: 0 style, 1 colour, 2 dash length, 3 gap, 4 width, 5 gravity.
            String lineStyle = typedArray.getString(0);
            if (lineStyle != null && lineStyle.equals(LS_DASH_LINE))
            {
                // The dash effect is applied to a stroked outline; the pattern alternates dash
                // length and gap and starts 1 pixel into it.
                mLinePaint.setStyle(Paint.Style.STROKE);
                int dashWidth = typedArray.getInt(2, DASH_WIDTH);
                int dashGap = typedArray.getInt(3, DASH_GAP);
                PathEffect effects = new DashPathEffect(new float[]{dashWidth, dashGap, dashWidth, dashGap}, 1);
                mLinePaint.setPathEffect(effects);
            }

            int lineColor = typedArray.getColor(1, Color.GRAY);
            mLinePaint.setColor(lineColor);

            int lineWidth = typedArray.getColor(4, LINE_WIDTH);
            mLinePaint.setStrokeWidth(lineWidth);
            mGravity = typedArray.getInt(5, GVT_TOP);
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int nWidth = canvas.getWidth();
        int nHeight = canvas.getHeight();
        int nOrientation = getOrientation();

        // rewind drops the previous segment while keeping the path's storage for reuse on the next
        // draw.
        baseline.rewind();
        if (nOrientation == HORIZONTAL)
        {
            if (mGravity == GVT_MIDDLE)
            {
                baseline.moveTo(0, nHeight/2);
                baseline.lineTo(nWidth, nHeight/2);
            }
            else if (mGravity == GVT_BOTTOM)
            {
                // A line at y = nHeight lies on the bottom boundary, so with the stroke centred on
                // it about half the stroke width falls outside the canvas; the same holds for the
                // top and left edges at 0.
                baseline.moveTo(0, nHeight);
                baseline.lineTo(nWidth, nHeight);
            }
            else
            {
                baseline.moveTo(0, 0);
                baseline.lineTo(nWidth, 0);
            }
        }
        else if (nOrientation == VERTICAL)
        {
            if (mGravity == GVT_CENTER)
            {
                // Integer halving puts the line at x = 2 for a width of 5.
                baseline.moveTo(nWidth/2, 0);
                baseline.lineTo(nWidth/2, nHeight);
            }
            else if (mGravity == GVT_RIGHT)
            {
                baseline.moveTo(nWidth, 0);
                baseline.lineTo(nWidth, nHeight);
            }
            else
            {
                baseline.moveTo(0, 0);
                baseline.lineTo(0, nHeight);
            }
        }
        canvas.drawPath(baseline, mLinePaint);
    }
}
