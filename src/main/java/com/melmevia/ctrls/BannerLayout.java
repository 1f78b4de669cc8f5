/*
 * Shows a looping, auto-advancing ViewPager of ImageViews with a row of indicator dots. For more
 * than one data item the adapter builds count + 2 pages: the first page repeats the last item and
 * the last page repeats the first. When the pager settles on either copy, the page-change listener
 * jumps without animation to the matching real page. A worker thread sends the handler a message
 * every second, and handleMessage moves one page forward only when 5000 ms have passed since the
 * last page selection. setBannerListener and initBanner must run before setBannerData, which needs
 * both the listener and the pager.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.melmevia.utils.HandlerUtil;
import com.melmevia.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Banner viewPager
 */
public class BannerLayout extends RelativeLayout implements HandlerUtil.Callback {

    /**
     * Each value turns on one of the three horizontal RelativeLayout rules for the indicator
     * container; see setPageIndicatorAlign.
     */
    public enum PageIndicatorAlign {
        ALIGN_PARENT_LEFT, ALIGN_PARENT_RIGHT, CENTER_HORIZONTAL
    }

    /**
     * Read by BannerAdapter.initialize, which throws while this is null, so it must be set before
     * setBannerData.
     */
    protected BannerListener mBannerListener;
    /**
     * Load image in banner view
     */
    public interface BannerListener{
        /**
         * onLoadImage gets each page's view and its data object once, while the adapter builds its
         * pages; onBannerClicked gets the page index and that object.
         */
        void onLoadImage(ImageView iv, Object obj);
        void onBannerClicked(int idx, Object obj);
    }

    /**
     * Page index of the first real item; page 0 holds the copy of the last item.
     */
    protected final static int FIRST_ITEM_INDEX = 1;

    /**
     * Number of data items; in loop mode it is also the page index of the last real item, and page
     * POINT_LENGTH + 1 is the copy of the first.
     */
    protected int POINT_LENGTH = 0;

    protected @DrawableRes int mIndicatorNormalDrawableRes;
    protected @DrawableRes int mIndicatorSelectedDrawableRes;

    protected ViewPager mViewPager;
    protected ViewGroup mIndicatorLayout;
    protected BannerAdapter mBannerAdapter;

    /* auto page play data*/
    private int mCurrentPagePosition = FIRST_ITEM_INDEX;
    /**
     * Set when a copy page is selected, and cleared when the pager goes idle and jumps to the
     * matching real page.
     */
    private boolean mIsChanged = false;
    /**
     * Time of the last page selection, whether manual or automatic; handleMessage waits 5000 ms
     * from it before advancing.
     */
    private long mLastSetTime = 0l;
    /* auto page play data ends */

    /* auto switch thread data */
    protected boolean mPageLoop = true;
    /**
     * Each loop of the running thread compares this field to itself, so reassigning or clearing it
     * ends that thread.
     */
    protected Thread mAutoSwitchThread;

    /* handler */
    protected Handler mHandler;

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The handler is built with this view passed as its callback.
        mHandler = new HandlerUtil.WeakReferenceHandler(this);
    }

    @Override
    public void handleMessage(Message msg) {
        // With ticks every 1000 ms, the first advance comes on the tick at or after 5000 ms. The
        // move fires onPageSelected, which resets mLastSetTime, so later advances come about every
        // 5 to 6 seconds. The pager must also be shown and visible.
        long cur = System.currentTimeMillis();
        if (cur-mLastSetTime>=5000 && mViewPager!=null && this.mViewPager.isShown()
                && this.mViewPager.getVisibility() == VISIBLE) {
            // From the last real page N this targets copy page N + 1, which the listener then
            // replaces with page 1.
            int nPos = mCurrentPagePosition + 1;
            mViewPager.setCurrentItem(nPos, true);
        }
    }

    public void setIndicatorNormal(int normalDrawableRes){
        this.mIndicatorNormalDrawableRes = normalDrawableRes;
    }
    public void setIndicatorSelected(int selectedDrawableRes){
        this.mIndicatorSelectedDrawableRes = selectedDrawableRes;
    }

    public void setBannerListener(BannerListener listener) {
        this.mBannerListener = listener;
    }

    public void initBanner(LayoutInflater inflater, int resId, int idViewPager, int idIndicator) {
        // The pager and indicator container are looked up inside this inflated layout. They must
        // exist before setBannerData, setPageIndicatorAlign or updateBannerIndicator are called.
        View hView = inflater.inflate(resId, this, true);
        mViewPager = (ViewPager) hView.findViewById(idViewPager);
        mIndicatorLayout = (ViewGroup)hView.findViewById(idIndicator);
    }

    /**
     * 动态改变ViewPager的滚动速度
     */
    public class FixedSpeedScroller extends Scroller {
        /**
         * Every scroll the pager starts lasts this many milliseconds, whatever duration the pager
         * asks for; setViewPagerScrollSpeed installs this scroller.
         */
        private int mDuration = 500;

        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // 设置动画时间
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    /**
     * Set banner display data.
     * @param datas A list of data. Each data can be any object.
     */
    public void setBannerData(List<?> datas) {
        // A null list leaves the current pages, dots and any running switch thread as they are.
        if(datas==null){
            return;
        }
        POINT_LENGTH = datas.size();
        mBannerAdapter = new BannerAdapter();
        mBannerAdapter.initialize(datas);
        // The scroller is swapped before the adapter is set.
        setViewPagerScrollSpeed();
        mViewPager.setAdapter(mBannerAdapter);
        // A limit of count + 2 covers every page, so the pager keeps all of them instantiated.
        // destroyItem nulls a page's slot, and instantiateItem then has nothing to add back.
        mViewPager.setOffscreenPageLimit(POINT_LENGTH + 2);
        // With a single item the adapter has only page 0, and ViewPager clamps the request to it.
        mViewPager.setCurrentItem(FIRST_ITEM_INDEX, false);// 默认显示第一页
        // Set, not added, so data set again replaces the listener instead of adding another.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                // Waiting for idle lets the animation onto the copy page finish before the
                // unanimated jump replaces it with the real page.
                if (state == ViewPager.SCROLL_STATE_IDLE) {// 滑动结束，即切换完毕或者加载完毕
                    if (mIsChanged) {
                        mIsChanged = !mIsChanged;
                        mViewPager.setCurrentItem(mCurrentPagePosition, false);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Every selection, including automatic ones, restarts the 5000 ms wait in
                // handleMessage.
                mLastSetTime = System.currentTimeMillis();
                // Example with 3 items, where pages 0 to 4 show C, A, B, C, A: selecting page 4
                // maps to page 1, selecting page 0 maps to page 3, and pages 1 to 3 are kept as
                // they are.
                if (position > POINT_LENGTH) {// 往左拉
                    mCurrentPagePosition = FIRST_ITEM_INDEX;
                    mIsChanged = true;
                } else if (position < FIRST_ITEM_INDEX) {// 往右拉
                    mCurrentPagePosition = POINT_LENGTH;
                    mIsChanged = true;
                } else {
                    mCurrentPagePosition = position;
                }
                // After the mapping above, mCurrentPagePosition is always a real page index from 1
                // to POINT_LENGTH.
                selectIndicator(mCurrentPagePosition);
            }
        });
        updateBannerIndicator();
        // The thread starts only when there is more than one item.
        startAutoSwitch();
    }

    public void setPageIndicatorAlign(PageIndicatorAlign align) {
        // The cast requires the indicator container's layout params to be RelativeLayout params.
        LayoutParams layoutParams = (LayoutParams) mIndicatorLayout.getLayoutParams();
        // Each rule is either set or cleared (0 removes it), so switching alignment leaves only
        // the chosen rule in place.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, align==PageIndicatorAlign.ALIGN_PARENT_LEFT ? RelativeLayout.TRUE : 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, align==PageIndicatorAlign.ALIGN_PARENT_RIGHT ? RelativeLayout.TRUE : 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, align==PageIndicatorAlign.CENTER_HORIZONTAL ? RelativeLayout.TRUE : 0);
        mIndicatorLayout.setLayoutParams(layoutParams);
    }

    /**
     * Update data set, the data set should have been done by: setBannerData(data);
     */
    public void notifyDataSetChanged() {
        // Requires setBannerData to have run, since mBannerAdapter is created there. Only the dots
        // are rebuilt here, from the adapter's page count.
        mBannerAdapter.notifyDataSetChanged();
        updateBannerIndicator();
    }


    /**
     * Resizes the whole banner so that its height matches the image's aspect ratio at the
     * container's width. It does so only when iv is the view of the page currently shown and dr is
     * a BitmapDrawable, and returns true only when the height actually changed.
     */
    public boolean onBannerImageUpdated(View container, ImageView iv, Drawable dr) {
        boolean bChanged = false;
        if(mViewPager!=null) {
            int nCurrentItem = mViewPager.getCurrentItem();
            ImageView ivCurrentItem = (ImageView) mBannerAdapter.getItem(nCurrentItem);
            // getItem returns null past the end or for a slot cleared by destroyItem. That null is
            // only logged, and the identity check below then fails for any non-null iv.
            if(ivCurrentItem==null)
                LogUtils.e_Red(BannerLayout.class,
                        "View in Banner ViewPager should be ImageView!, current view item: "+nCurrentItem);

            //compare instances precisely
            if (iv == ivCurrentItem && dr instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) dr;
                // Example: a 750 x 300 bitmap gives a ratio of 0.4, so a 1080-pixel-wide container
                // gets a height of 432.
                float radio = bitmapDrawable.getIntrinsicHeight() * 1.0f / bitmapDrawable.getIntrinsicWidth();
                int idealHeight = (int) (container.getWidth() * radio);
                // The height is written on the params whatever the parent's type.
                ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

                // Layout is requested only on a change, so repeated loads of an image with the
                // same size cause no extra layout pass.
                if (layoutParams.height != idealHeight) {
                    layoutParams.height = idealHeight;
                    this.setLayoutParams(layoutParams);
                    this.requestLayout();
                    bChanged = true;
                }
            }
        }
        return bChanged;
    }

    public ImageView getCurrentSelectedImageView(){
        // The current page index includes the copy pages, so on page 0 this returns the copy view,
        // not the view of the real last page. Requires setBannerData.
        int nCurrentItem = mViewPager.getCurrentItem();
        return (ImageView) mBannerAdapter.getItem(nCurrentItem);
    }

    /**
     * 更新Banner的indicator
     */
    protected void updateBannerIndicator() {
        // Old dots are removed first, so calling this again does not leave duplicates.
        mIndicatorLayout.removeAllViews();
        int nCurrentItem = mViewPager.getCurrentItem();
        int nCount = mBannerAdapter.getCount();
        for (int nIdx = 0; nIdx < nCount; nIdx++) {
            // Pages 0 and count - 1 are the copies, so N items in loop mode get N dots, with dot i
            // standing for page i + 1. With a single item the only page, 0, is skipped and no dot
            // is made.
            if (nIdx == 0 || nIdx == nCount-1) {
                continue;
            }
            ImageView pointView = new ImageView(getContext());
            pointView.setPadding(5, 0, 5, 0);
            pointView.setImageResource( nIdx ==  nCurrentItem ?
                    this.mIndicatorSelectedDrawableRes : mIndicatorNormalDrawableRes);
            pointView.setClickable(true);
            pointView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectIndicator returns the dot's child index, and adding 1 turns it into
                    // the page index; for example, the third dot (index 2) scrolls to page 3.
                    int nIdx = selectIndicator(v) + 1;
                    if (nIdx != -1) {
                        mViewPager.setCurrentItem(nIdx, true);
                    }
                }
            });
            mIndicatorLayout.addView(pointView);
        }
    }

    /**
     * Highlights the given dot and resets all the others, then returns its child index, or -1 when
     * it is not a child.
     */
    protected int selectIndicator(View view){
        int selectedIdx = -1;
        for (int nIdx = 0; nIdx < mIndicatorLayout.getChildCount(); nIdx++) {
            ImageView childView = (ImageView) mIndicatorLayout.getChildAt(nIdx);
            if (childView == null) {
                continue;
            }

            if (childView==view) {
                childView.setImageResource(this.mIndicatorSelectedDrawableRes);
                selectedIdx = nIdx;
            } else {
                childView.setImageResource(mIndicatorNormalDrawableRes);
            }
        }
        return selectedIdx;
    }

    /**
     * Takes a page index rather than a dot index, and copy pages return null without changing any
     * dot. Example with 3 items: page 2 becomes dot 1, which is highlighted while dots 0 and 2 are
     * reset.
     */
    protected View selectIndicator(int selectedIdx){
        ImageView view;
        if(selectedIdx==0 || selectedIdx==POINT_LENGTH+1){
            return null;//The first and the last view are reserved for virtual scrolling, ignore it.
        } else {
            view = null;
        }

        selectedIdx--;//The first reserved view, make the index straight.
        for (int nIdx = 0; nIdx < mIndicatorLayout.getChildCount(); nIdx++) {
            ImageView childView = (ImageView) mIndicatorLayout.getChildAt(nIdx);
            if (childView == null) {
                continue;
            }

            if (nIdx==selectedIdx) {
                childView.setImageResource(this.mIndicatorSelectedDrawableRes);
                view = childView;
            } else {
                childView.setImageResource(mIndicatorNormalDrawableRes);
            }
        }
        return view;
    }

    /**
     * Start auto switch thread. If there are more than one page.
     */
    public void startAutoSwitch(){
        if(POINT_LENGTH >1) {
            /* 开启自动切换线程 */
            if (mAutoSwitchThread != null) {
                // mPageLoop is set back to true straight after, so the old thread ends through its
                // identity check, not through the flag.
                mPageLoop = false;
                mAutoSwitchThread = null;
            }
            mPageLoop = true;
            mAutoSwitchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A thread that a newer one replaced ends as well.
                    while (mPageLoop && mAutoSwitchThread == Thread.currentThread()) {
                        // The thread only ticks; handleMessage decides on each message whether the
                        // page moves.
                        SystemClock.sleep(1000);
                        mHandler.sendEmptyMessage(0);
                    }
                }
            });
            mAutoSwitchThread.start();
        }
    }

    /**
     * Stop auto switch thread
     */
    public void stopAutoSwitch(){
        if (mAutoSwitchThread != null) {
            // SystemClock.sleep does not end on interrupt, so the thread stops at its next loop
            // check, after at most one more message to the handler.
            mAutoSwitchThread.interrupt();
            mPageLoop = false;
            mAutoSwitchThread = null;
        }
    }

    /**
     * Set ViewPager scroll speed.
     */
    private void setViewPagerScrollSpeed(){
        try {
            // Reads ViewPager's private scroller field by reflection. If the field is missing or
            // cannot be set, the exception is ignored and the default scroll speed stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            // Nothing is replaced until initBanner has found the pager.
            if(mViewPager!=null){
                FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext());
                scrollerField.set(mViewPager, scroller);
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {}
    }


    /**
     * Banner adapter.
     */
    public class BannerAdapter extends PagerAdapter {

        /**
         * Holds one view per page, indexed by page position; destroyItem puts null into a slot.
         */
        protected ArrayList<View> list_view;

        /**
         * Initialize banner with data list
         */
        public void initialize(List<?> datas){
            // Every page's image is loaded through the listener while the list is built, so it
            // must already be set.
            if(mBannerListener==null){
                throw new UnknownError("Banner listener was not initialized! ");
            }

            list_view = new ArrayList<>();
            int dataCnt = datas.size();
            // Example: 3 items give 5 pages, while 1 item gives 1 page and 0 items give none, with
            // no copies in either case.
            final int vwSize = dataCnt>1? datas.size()+2 : dataCnt;
            for (int idx = 0; idx < vwSize; idx ++) {
                Object obj;
                if (dataCnt > 1) {
                    // vwSize - 3 is the last data index, for example index 2 of 3 items.
                    if (idx == 0) {
                        // Display last page at the first page.
                        obj = datas.get(vwSize - 3);
                    } else if (idx == vwSize -1) {
                        // Display first page at the last page.
                        obj = datas.get(0);
                    } else {
                        // Real pages are shifted by one, so page idx shows item idx - 1.
                        obj = datas.get(idx - 1);
                    }
                } else {
                    obj = datas.get(idx);
                }

                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(layoutParams);

                list_view.add(imageView);

                /* listener data*/
                imageView.setTag(obj);
                // The click reports the page index, not the data index. In loop mode page 1 is
                // item 0, and the copy pages report 0 and count + 1; the tag carries the data
                // object itself.
                final int imageIdx = idx;
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBannerListener.onBannerClicked(imageIdx, view.getTag());
                    }
                });

                //let the listener load the image
                mBannerListener.onLoadImage(imageView, obj);
            }
        }

        @Override
        public int getCount() {
            // Stays zero until initialize has run.
            return list_view != null ? list_view.size() : 0;
        }

        public View getItem(int position) {
            // Returns null past the end, and also for a slot that destroyItem has cleared.
            if (position < getCount() && list_view != null) {
                return list_view.get(position);
            } else {
                return null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the page key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Once a slot is nulled, instantiateItem adds nothing for this position.
            if(position<list_view.size()) {
                container.removeView(list_view.get(position));
                list_view.set(position, null);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View vw;
            // Returns null and adds nothing for an index past the end or for a slot cleared by
            // destroyItem.
            if (position >= list_view.size()) {
                vw = null;
            } else {
                vw = list_view.get(position);
                if (vw != null) {
                    container.addView(vw);
                }
            }
            return vw;
        }
    }


}
