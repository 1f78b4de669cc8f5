/*
 * Adds an extra layout, named by an XML attribute, on top of the frame's own children once
 * inflation finishes, and shows or hides it on request. Inside that layout it can find an image to
 * animate and a text view whose starting text comes from a string resource. showLayout toggles the
 * extra layout, starts or clears the animation given through setAnim, and can replace the text.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevia.R;

public class CusFrameLayout extends FrameLayout {

    @LayoutRes
    private int mCusLayoutId;

    @IdRes
    private int mAnimImgId;
    @IdRes
    private int mTipTxtId;
    @StringRes
    private int mTipId;

    private View mCusView;
    private ImageView mAnimImg;
    private TextView mTipTxt;
    private Animation mAnim;

    public CusFrameLayout(Context context) {
        this(context, null, 0);
    }

    public CusFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CusFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index in the order layout, image id, text id, string id; a value
        // of 0 means not set.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFrameLayout, defStyle, 0);
        this.mCusLayoutId = typedArray.getResourceId(0, 0);
        this.mAnimImgId = typedArray.getResourceId(1, 0);
        this.mTipTxtId = typedArray.getResourceId(2, 0);
        this.mTipId = typedArray.getResourceId(3, 0);
        typedArray.recycle();
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public Animation getAnim() {
        return this.mAnim;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setAnim(Animation anim) {
        this.mAnim = anim;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Without a layout attribute nothing is added, and showLayout later does nothing.
        if (this.mCusLayoutId != 0) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            // Inflated with no parent, so the root's own layout params are dropped and addView
            // gives it FrameLayout defaults, which fill the frame.
            mCusView = inflater.inflate(mCusLayoutId, null);
            // Added after the XML children, so it is drawn above them.
            this.addView(mCusView);

            if(this.mAnimImgId != 0){
                this.mAnimImg = (ImageView) mCusView.findViewById(mAnimImgId);
            }

            if(this.mTipTxtId != 0){
                this.mTipTxt = (TextView) mCusView.findViewById(mTipTxtId);
                // The string resource is applied only when the text view was found.
                if(this.mTipTxt != null && this.mTipId != 0){
                    String tips = this.getContext().getString(this.mTipId);
                    this.mTipTxt.setText(tips);
                }
            }
        }
    }

    public void showLayout(boolean isVisible, String tip){
        if(this.mCusView != null){
            // Hidden means GONE, so the layout then takes no space.
            this.mCusView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            this.mCusView.requestLayout();
            if(this.mAnimImg != null){
                if(isVisible){
                    // Starts mAnim, which has to be given through setAnim beforehand.
                    this.mAnimImg.startAnimation(this.mAnim);
                }else{
                    this.mAnimImg.clearAnimation();
                }
            }
            if(this.mTipTxt != null){
                // A null or empty tip keeps the current text, which starts out as the resource
                // string.
                if(!TextUtils.isEmpty(tip)){
                    this.mTipTxt.setText(tip);
                }
            }
        }
    }
}
