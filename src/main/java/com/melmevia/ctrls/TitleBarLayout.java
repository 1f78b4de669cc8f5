/*
 * Builds a title bar from resources named in XML attributes. The constructor only reads the
 * attributes. onFinishInflate then inflates the bar layout, adds it, and looks up the back button
 * and title text inside it. It can also inflate a right-side button layout into the bar. Clicks on
 * the back button and on any clickable view in the right layout go to onClick, which forwards them
 * to the single listener set through setTBClickListener. setTitle can change the title later.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevia.R;

public class TitleBarLayout extends BorderLinearLayout implements View.OnClickListener {
    /**
     * Callers receive the clicked view itself and can compare its id, for example with
     * getBackBtnId, to tell the buttons apart.
     */
    public interface OnTitleBarClickListener {
        void onTitleBarClick(View btnView);
    }

    @LayoutRes
    private int mTitleBarLayout;
    @IdRes
    private int mBackBtnId;
    @IdRes
    private int mTitleTextId;
    @StringRes
    private int mTitleStringId;

    @LayoutRes
    private int mRightBtnLayout;
    @IdRes
    private int mRightBtnId;
    @StringRes
    private int mRightStringId;
    @DrawableRes
    private int mRightBkId;
    /**
     * Pixel width and height for the right button, used only when a right background drawable is
     * set.
     */
    private int mRightBkWidth;
    private int mRightBkHeight;

    private OnTitleBarClickListener mListener;

    public TitleBarLayout(Context context) {
        this(context, null);
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index 0 to 9, and a 0 resource id later means the feature is not
        // configured.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBarLayout);
            mTitleBarLayout = typedArray.getResourceId(0, 0);
            mBackBtnId = typedArray.getResourceId(1, 0);
            mTitleTextId = typedArray.getResourceId(2, 0);
            mTitleStringId = typedArray.getResourceId(3, 0);
            mRightBtnLayout = typedArray.getResourceId(4, 0);
            mRightBtnId = typedArray.getResourceId(5, 0);
            mRightStringId = typedArray.getResourceId(6, 0);
            mRightBkId = typedArray.getResourceId(7, 0);
            // The dimension is cut to a whole number of pixels, so 12.7 becomes 12.
            mRightBkWidth = (int) typedArray.getDimension(8, 0);
            mRightBkHeight = (int) typedArray.getDimension(9, 0);
            typedArray.recycle();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Every child setup below is skipped unless a title bar layout was given.
        if (mTitleBarLayout != 0) {
            // Inflated with no parent, so the layout params on the bar's root element are not
            // applied.
            View vTitleBar = LayoutInflater.from(getContext()).inflate(mTitleBarLayout, null);
            if (vTitleBar != null) {
                this.addView(vTitleBar);

                if (mBackBtnId != 0) {
                    View vBack = vTitleBar.findViewById(mBackBtnId);
                    if (vBack != null) {
                        vBack.setOnClickListener(this);
                    }
                }
                if (mTitleTextId != 0) {
                    TextView tvTitle = (TextView) vTitleBar.findViewById(mTitleTextId);
                    if (tvTitle != null) {
                        if (mTitleStringId != 0) {
                            tvTitle.setText(getContext().getString(mTitleStringId));
                        } else {
                            // With a title view but no string id, any text the layout put in the
                            // title is cleared.
                            tvTitle.setText("");
                        }
                    }
                }

                if (mRightBtnLayout != 0) {
                    ViewGroup vgTitleBar = (ViewGroup) vTitleBar;
                    if (vgTitleBar != null) {
                        // Inflated against the bar but not attached, so its XML layout params
                        // exist and can be copied below.
                        View vCustom = LayoutInflater.from(getContext()).inflate(mRightBtnLayout, vgTitleBar, false);

                        if (vCustom != null) {
                            // The rules place the custom view at the right edge, centred
                            // vertically, and take effect only when the bar root is a
                            // RelativeLayout.
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(vCustom.getLayoutParams());
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            vCustom.setLayoutParams(lp);
                            vgTitleBar.addView(vCustom);

                            // This runs before the button lookup, so any clickable view in the
                            // right layout reports clicks, not only mRightBtnId.
                            regClickListener(vCustom);

                            Button btnRight = (Button) vCustom.findViewById(mRightBtnId);
                            if (btnRight != null) {
                                if (mRightStringId != 0) {
                                    btnRight.setText(getContext().getString(mRightStringId));
                                }
                                if (mRightBkId != 0) {
                                    btnRight.setBackgroundResource(mRightBkId);
                                    // If the width and height attributes are absent, both are 0
                                    // and the button gets a 0 by 0 size.
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mRightBkWidth,
                                            mRightBkHeight);
                                    btnRight.setLayoutParams(layoutParams);

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set.
        if (mListener != null) {
            mListener.onTitleBarClick(v);
        }
    }

    public int getBackBtnId() {
        return mBackBtnId;
    }

    public void setTBClickListener(OnTitleBarClickListener listener) {
        mListener = listener;
    }

    /**
     * Walks the tree depth first and attaches the listener only to views already marked clickable.
     */
    private void regClickListener(View v){
        if (v != null){
            if (v.isClickable()){
                v.setOnClickListener(this);
            }
            if (v instanceof ViewGroup){
                ViewGroup vg = (ViewGroup)v;
                for (int i = 0; i < vg.getChildCount(); ++i){
                    View vChild = vg.getChildAt(i);
                    regClickListener(vChild);
                }
            }
        }
    }

    public void setTitle(String title) {
        if (mTitleTextId != 0) {
            // The search covers this layout's whole tree, so it finds the title view inside the
            // inflated bar.
            TextView tvTitle = (TextView) findViewById(mTitleTextId);
            if (tvTitle != null) {
                tvTitle.setText(title);
                tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                tvTitle.setSingleLine(true);
                // The marquee scrolls five times, and setSelected is needed for a single-line
                // TextView marquee to start.
                tvTitle.setMarqueeRepeatLimit(5);
                tvTitle.setSelected(true);
            }
        }
    }
}
