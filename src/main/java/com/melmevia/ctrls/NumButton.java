/*
 * Draws a button as a centred square image with an optional circular badge showing a count near
 * the image's top-right corner. Image size, badge size and colours come from styleable attributes
 * at construction; updateNotifyNumber and setImageResource change what onDraw paints. onDraw does
 * not call the superclass, so the Button's own text is not painted.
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
import android.util.AttributeSet;
import android.widget.Button;

import com.melmevia.R;
import com.melmevia.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Button with image and notification number
 */

public class NumButton extends Button 
{
	private Bitmap mImage;
	private int mImageSize;
	private int mNumIconSize;
	private int mNumTxtColor;
	private int mNumBkColor;
	private int mNumBkBorderColor;
	private int mNumTxtSize;
	private Rect rcImage;
	private Paint paintImage;

	/**
	 * An empty string means no badge; onDraw returns right after the image in that case.
	 */
	protected String mNotifyTxt = "";
	private Rect rcNotify;
	private Paint paintBorder;
	private Paint paintInner;
	private Paint paintText;
	
	
	public NumButton(Context context) {
		this(context, null);
	}
	
	public NumButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public NumButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
        TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.NumButton);
        if (types != null)
        {
        	 // Attribute indexes: 0 image, 1 image size, 2 badge diameter, 3 badge text colour, 4
        	 // badge text size, 5 badge fill, 6 border colour; the size defaults are raw pixels.
        	 int resId = types.getResourceId(0, 0);
        	 if (resId > 0)
        	 {
        		 InputStream is = context.getResources().openRawResource(resId);
        		 mImage = BitmapFactory.decodeStream(is);
        		 try { is.close(); } catch (IOException e) { }
        	 }
        	 else mImage = null;
        	 mImageSize = (int) types.getDimension(1, 32.0F);
        	 mNumIconSize = (int) types.getDimension(2, 12.0F);
        	 mNumTxtColor = types.getColor(3, Color.RED);
        	 mNumBkColor = types.getColor(5, Color.WHITE);
        	 mNumBkBorderColor = types.getColor(6, Color.RED);
        	 // Badge text falls back to the button's own text size.
        	 mNumTxtSize  = (int) types.getDimension(4, getTextSize());
        	 types.recycle();
        }
        
        rcImage = new Rect();
        paintImage = new Paint();
        paintImage.setAntiAlias(true);
        paintImage.setFilterBitmap(true);
        
        rcNotify = new Rect();
        paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBorder.setStyle(Paint.Style.STROKE);
        // Border and text colours are copied into their paints once here; the fill colour is set
        // on each draw instead.
        paintBorder.setColor(mNumBkBorderColor);
        
        paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(mNumTxtColor);
        paintText.setTextAlign(Paint.Align.CENTER);
	}

	public void updateNotifyNumber(int nValue)
	{
		// Negative counts are ignored; 0 clears the badge, above 99 shows "...", otherwise the
		// number itself.
		if (nValue < 0) return ;
		
		String strText;
		if (nValue > 99) strText = "...";
		else if (nValue == 0) strText = "";
		else strText = "" + nValue;
		
		if (!mNotifyTxt.equals(strText))
		{
			mNotifyTxt = strText;
			invalidate();
		}
	}
	
	public void setImageResource(int resId)
	{
		// An id of zero or below clears the image.
		if (resId > 0)
		{
			InputStream is = getContext().getResources().openRawResource(resId);
			mImage = BitmapFactory.decodeStream(is);
			try { is.close(); } catch (IOException e) { }
			invalidate();
		}
		else mImage = null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		int width = getWidth();
		int height = getHeight();
		int nLeft,nTop;
		// Example: a 100x60 button with a 32-pixel image gives rcImage (34,14) to (66,46).
		nLeft = (width - mImageSize)/2;
		nTop = (height - mImageSize)/2;
		rcImage.set(nLeft, nTop, nLeft + mImageSize, nTop + mImageSize);
		if (mImage != null) canvas.drawBitmap(mImage, null, rcImage, paintImage);
		
		if ((mNotifyTxt == null) || (mNotifyTxt.isEmpty())) return ;
		
		// The badge is centred on the image's top-right corner but clamped inside the view: with a
		// 12-pixel badge, 66+6 fits in 100 so nLeft = 60, and 14-6 = 8 so nTop = 8, then shifted
		// down by 3dp.
		if (rcImage.right + mNumIconSize/2 > width) nLeft = width - mNumIconSize;
		else nLeft = rcImage.right - mNumIconSize/2;
		
		if (rcImage.top - mNumIconSize/2 < 0) nTop = 0;
		else  nTop = rcImage.top - mNumIconSize/2;
		nTop += AppUtils.dp2px(3.0F);
		
		rcNotify.set(nLeft,nTop, nLeft + mNumIconSize, nTop + mNumIconSize);
		// The radius is half the integer width, 6 for a 12-pixel badge; both circles are shrunk by
		// half the 1dp stroke so the ring's outer edge stays inside rcNotify.
		float fRadius = rcNotify.width()/2;
		float fDelta = AppUtils.dp2px(1.0F);
		paintBorder.setStrokeWidth(fDelta);
		paintInner.setColor(mNumBkColor);
		//background circle
		canvas.drawCircle(rcNotify.centerX(),rcNotify.centerY(), fRadius - fDelta/2.0f, paintInner);
		//border ring
		canvas.drawCircle(rcNotify.centerX(),rcNotify.centerY(), fRadius - fDelta/2.0f, paintBorder);
		
		paintText.setTextSize(mNumTxtSize);
		Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
	    // The baseline offset places the count's vertical middle near the circle centre, using the
	    // same formula as the radio button badge.
	    canvas.drawText(mNotifyTxt, rcNotify.centerX(), rcNotify.centerY() + (fontMetrics.bottom - fontMetrics.ascent) / 2 - fontMetrics.descent, paintText);
	}
}
