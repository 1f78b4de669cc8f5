/*
 * Builds one TextView per adapter tab in an inner LinearLayout strip held by a horizontal scroll
 * view; a tap selects the tab, scrolls it toward the centre and then reports the click with the
 * strip to the adapter. The strip draws its dividers and the selection underline in onDraw from
 * the colour arrays and the selected index it holds, which selectTab updates. Colours, even layout
 * and adapter may be set in any order, since each setter applies to the existing tabs and newly
 * built tabs read the stored values.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of text tabs with an underline under the selected tab. The tabs come from a
 * SlidingTabAdapter; there is no ViewPager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface SlidingTabAdapter {
        void onTabClicked(int position, View tabStrip);

        int getTabCount();

        String GetTabText(int position);

        /**
         * Hook to decorate the tab's text view, called once per tab when the tabs are built.
         */
        void getRoundDrawable(int position, TextView view);
    }

    private final TabStrip mTabStrip;
    private SlidingTabAdapter mAdapter;
    private ColorStateList mTabColors;
    private boolean mTabEven = false;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setDividerColors(int... colors) {
        mTabStrip.mDividerColors = colors;
        mTabStrip.invalidate();
    }

    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * true: the tabs share the width of this view equally.
     */
    public void setTabLayoutEven(boolean even) {
        mTabEven = even;
        // Fill viewport stretches the strip to this view's width, which the zero width with weight
        // 1 from newTabParams then splits equally.
        setFillViewport(even);
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setLayoutParams(newTabParams());
        }
    }

    /**
     * colorResId is a color state list resource; the selected tab uses its state_selected colour.
     */
    public void setTabColorStateList(int colorResId) {
        mTabColors = getResources().getColorStateList(colorResId);
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            ((TextView) mTabStrip.getChildAt(i)).setTextColor(mTabColors);
        }
    }

    public void setSlidingTabAdapter(SlidingTabAdapter adapter) {
        mAdapter = adapter;
        mTabStrip.removeAllViews();
        int pad = dp(10);
        for (int i = 0; i < adapter.getTabCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.GetTabText(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            if (mTabColors != null) {
                tab.setTextColor(mTabColors);
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                    if (mAdapter != null) {
                        mAdapter.onTabClicked(position, mTabStrip);
                    }
                }
            });
            adapter.getRoundDrawable(i, tab);
            mTabStrip.addView(tab, newTabParams());
        }
        // The previous selection is kept but clamped to the last tab; e.g. with tab 4 selected, a
        // new adapter with 3 tabs selects tab 2, and with no tabs selectTab finds no child to
        // scroll to.
        selectTab(Math.min(mTabStrip.mSelected, Math.max(0, adapter.getTabCount() - 1)));
    }

    /**
     * Marks the tab selected and moves the indicator; it does not call onTabClicked.
     */
    public void selectTab(int position) {
        mTabStrip.mSelected = position;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Centres the tab: with this view 400 wide and a tab at left 500 that is 100 wide, the
            // scroll goes to 500 - 150 = 350, which puts the tab at 150..250 on screen.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        mTabStrip.invalidate();
    }

    private LinearLayout.LayoutParams newTabParams() {
        return mTabEven ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel: 10dp at density 1.5 gives 15 + 0.5 = 15.5, cast to 15.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The row of tabs. Draws the dividers between tabs and the indicator under the selected one.
     */
    private class TabStrip extends LinearLayout {
        int[] mIndicatorColors = {0};
        int[] mDividerColors = {0};
        int mSelected = 0;
        private final Paint mPaint = new Paint();

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // A ViewGroup skips onDraw by default; clearing the flag lets the dividers and
            // indicator be drawn.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            // Draws one 1dp divider at the right edge of each tab except the last, over the middle
            // half of the height; the colours cycle by tab index, and an empty colour array draws
            // none.
            for (int i = 0; i < getChildCount() - 1 && mDividerColors.length > 0; i++) {
                View tab = getChildAt(i);
                mPaint.setColor(mDividerColors[i % mDividerColors.length]);
                canvas.drawRect(tab.getRight() - dp(1) / 2f, height / 4f, tab.getRight() + dp(1) / 2f, height * 3 / 4f, mPaint);
            }
            View selected = getChildAt(mSelected);
            if (selected != null && mIndicatorColors.length > 0) {
                // The indicator colour is picked by the selected index modulo the array length and
                // drawn 3dp high along the bottom edge.
                mPaint.setColor(mIndicatorColors[mSelected % mIndicatorColors.length]);
                canvas.drawRect(selected.getLeft(), height - dp(3), selected.getRight(), height, mPaint);
            }
        }
    }
}
