/*
 * Tracks the pull as a PtrIndicator position, 0 at rest, and a status that runs INIT, PREPARE,
 * LOADING, COMPLETE and back to INIT. Touch events go through checkStartDrag and movePos into
 * moveTo, the one place that shifts the header and content, moves the status from INIT to PREPARE
 * and tells the UI handlers. On release onRelease either starts a refresh or scrolls back through
 * scrollToPos, which steps the Scroller in a posted runnable. refreshComplete is the caller's
 * signal that loading has ended, and the status returns to INIT only once the position is back at
 * 0.
 */
package com.melmevia.ctrls.ptr;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.melmevia.R;
import com.melmevia.ctrls.ptr.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh container. It holds a header (may be absent) above a content view. Pulling the
 * content down moves both; a release past the refresh offset starts a refresh through the
 * PtrHandler, and refreshComplete() scrolls the header away again.
 */
public class PtrFrameLayout extends ViewGroup {

    /**
     * Status values, passed to each PtrUIHandler in onUIPositionChange.
     */
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    private static final int FRAME_DELAY = 16;

    private byte mStatus = PTR_STATUS_INIT;

    private int mHeaderId = 0;
    private int mContainerId = 0;
    /**
     * Each finger move is divided by this: a 34 px drag moves the header 20 px.
     */
    private float mResistance = 1.7f;
    private int mDurationToClose = 200;
    private int mDurationToCloseHeader = 1000;
    /**
     * true: the refresh starts during the pull as soon as the offset is passed, not on release.
     */
    private boolean mPullToRefresh = false;
    /**
     * true: a release that starts a refresh leaves the header shown, at most its own height, while
     * loading.
     */
    private boolean mKeepHeaderWhenRefresh = true;

    private View mHeaderView;
    private View mContent;
    private PtrHandler mPtrHandler;
    private final List<PtrUIHandler> mUIHandlers = new ArrayList<>();
    private final PtrIndicator mIndicator = new PtrIndicator();

    // touch
    private final int mTouchSlop;
    private boolean mDisableWhenHorizontalMove = false;
    private boolean mPreventForHorizontal = false;
    private boolean mIsBeingDragged = false;
    private float mDownX, mDownY, mLastY;

    private final Scroller mScroller;
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                // computeScrollOffset returns false once the scroll has ended, which stops the
                // chain of posts.
                moveTo(mScroller.getCurrY());
                // One step a frame; the delay lets the clock move on between steps.
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            // Read by index into R.styleable.PtrFrameLayout.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PtrFrameLayout);
            // Ids of the header and content children, looked up in onFinishInflate; 0 means not
            // set.
            mHeaderId = a.getResourceId(0, 0);
            mContainerId = a.getResourceId(1, 0);
            mResistance = a.getFloat(2, mResistance);
            mIndicator.setRatioOfHeaderHeightToRefresh(a.getFloat(3, 1.2f));
            mDurationToClose = a.getInt(4, mDurationToClose);
            mDurationToCloseHeader = a.getInt(5, mDurationToCloseHeader);
            mPullToRefresh = a.getBoolean(6, false);
            mKeepHeaderWhenRefresh = a.getBoolean(7, true);
            a.recycle();
        }
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScroller = new Scroller(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A header set in code, as PtrClassicFrameLayout does in its constructor, wins over the
        // header id.
        if (mHeaderId != 0 && mHeaderView == null) {
            setHeaderView(findViewById(mHeaderId));
        }
        if (mContainerId != 0) {
            mContent = findViewById(mContainerId);
        }
        // Without ids: two children are header and content, otherwise the first child that is
        // not the header is the content.
        if (mHeaderView == null && mContent == null && getChildCount() == 2) {
            setHeaderView(getChildAt(0));
        }
        for (int i = 0; i < getChildCount() && mContent == null; i++) {
            if (getChildAt(i) != mHeaderView) {
                mContent = getChildAt(i);
            }
        }
    }

    /**
     * Sets the header; a view not yet in this layout is added. A header that is a PtrUIHandler gets
     * the UI callbacks.
     */
    protected void setHeaderView(View header) {
        if (mHeaderView != null && mHeaderView != header) {
            removeView(mHeaderView);
        }
        mHeaderView = header;
        if (header != null && header.getParent() == null) {
            // Index 0 puts the header first, so the content draws over it.
            addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (header instanceof PtrUIHandler) {
            addPtrUIHandler((PtrUIHandler) header);
        }
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        // Duplicates are skipped, so setting the same header twice does not double its callbacks.
        if (handler != null && !mUIHandlers.contains(handler)) {
            mUIHandlers.add(handler);
        }
    }

    public boolean isRefreshing() {
        return mStatus == PTR_STATUS_LOADING;
    }

    /**
     * true: a drag that starts sideways is left to the content for the whole gesture.
     */
    public void disableWhenHorizontalMove(boolean disable) {
        mDisableWhenHorizontalMove = disable;
    }

    /**
     * Ends the refresh: the header scrolls back and the status returns to INIT at the top.
     */
    public void refreshComplete() {
        if (mStatus != PTR_STATUS_LOADING) {
            return;
        }
        mStatus = PTR_STATUS_COMPLETE;
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIRefreshComplete(this);
        }
        // Already at rest, the status goes straight back to INIT; while the finger still holds the
        // header nothing scrolls, and the later release scrolls to 0 over mDurationToCloseHeader
        // because the status is COMPLETE.
        if (mIndicator.isInStartPosition()) {
            tryReset();
        } else if (!mIsBeingDragged) {
            scrollToPos(0, mDurationToCloseHeader);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (mContent != null) {
            // The height follows the content alone, so the header takes no extra room and sits
            // above the top.
            height = resolveSize(mContent.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
        // Without a header a default height of 60dp sets the refresh offset.
        int headerHeight = mHeaderView != null ? mHeaderView.getMeasuredHeight() : 0;
        mIndicator.setHeaderHeight(headerHeight > 0 ? headerHeight
                : (int) (60 * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = mIndicator.getCurrentPosY();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childTop = top;
            if (child == mHeaderView) {
                // The header's bottom edge lies on the content's top, both shifted by the current
                // position; at 0 the header lies wholly above the top padding edge.
                childTop = top + offset - child.getMeasuredHeight();
            } else if (child == mContent) {
                childTop = top + offset;
            }
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no content there is nothing to move, so touches pass through.
        if (!isEnabled() || mContent == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                mPreventForHorizontal = false;
                mIsBeingDragged = false;
                if (!mScroller.isFinished()) {
                    // The user catches a header that is still moving.
                    mScroller.forceFinished(true);
                    removeCallbacks(mScrollRunnable);
                    // If the caught header is not at rest, the gesture is taken at once so the
                    // finger holds it.
                    mIsBeingDragged = !mIndicator.isInStartPosition();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    onRelease();
                }
                break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent and the child
        // receives a cancel.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mContent == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch: follow the gesture here.
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                mPreventForHorizontal = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(ev);
                } else {
                    movePos((ev.getY() - mLastY) / mResistance);
                    // mLastY follows each step, so each move adds only its own delta.
                    mLastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    onRelease();
                }
                return true;
        }
        // Always consuming keeps the events coming even before a drag has started.
        return true;
    }

    /**
     * A vertical move past the touch slop starts a drag: down when the handler allows a refresh,
     * up while the header is shown.
     */
    private void checkStartDrag(MotionEvent ev) {
        if (mIsBeingDragged || mPreventForHorizontal) {
            return;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // A sideways move blocks drags until the next down, the only place mPreventForHorizontal
        // is cleared.
        if (mDisableWhenHorizontalMove && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mPreventForHorizontal = true;
            return;
        }
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            // A downward drag needs the handler's consent; an upward one is only allowed while the
            // header is out, to push it back.
            if ((dy > 0 && canDoRefresh()) || (dy < 0 && !mIndicator.isInStartPosition())) {
                mIsBeingDragged = true;
                mLastY = ev.getY();
            }
        }
    }

    private boolean canDoRefresh() {
        return mPtrHandler != null && mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView);
    }

    private void movePos(float delta) {
        // Clamped at 0, so pushing up never moves the content above its rest place.
        int to = Math.max(0, (int) (mIndicator.getCurrentPosY() + delta));
        moveTo(to);
        if (mPullToRefresh && mStatus == PTR_STATUS_PREPARE && mIndicator.isOverOffsetToRefresh()) {
            startRefresh();
        }
    }

    private void moveTo(int to) {
        int change = to - mIndicator.getCurrentPosY();
        // An unchanged position sends no callbacks.
        if (change == 0) {
            return;
        }
        mIndicator.setCurrentPos(to);
        if (mStatus == PTR_STATUS_INIT && to > 0) {
            mStatus = PTR_STATUS_PREPARE;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIRefreshPrepare(this);
            }
        }
        if (mHeaderView != null) {
            // Offsetting moves the views without a new layout; onLayout reads the same position,
            // so a later layout keeps them in place.
            mHeaderView.offsetTopAndBottom(change);
        }
        mContent.offsetTopAndBottom(change);
        invalidate();
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIPositionChange(this, mIsBeingDragged, mStatus, mIndicator);
        }
        // Reaching 0 ends a pull or a finished refresh.
        if (to == 0) {
            tryReset();
        }
    }

    private void tryReset() {
        // LOADING is not reset: a header closed to 0 during a refresh stays LOADING until
        // refreshComplete, which then finds it at rest and resets.
        if (mStatus == PTR_STATUS_PREPARE || mStatus == PTR_STATUS_COMPLETE) {
            mStatus = PTR_STATUS_INIT;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIReset(this);
            }
        }
    }

    private void onRelease() {
        if (mStatus == PTR_STATUS_PREPARE && mIndicator.isOverOffsetToRefresh() && canDoRefresh()) {
            startRefresh();
        }
        if (mStatus == PTR_STATUS_LOADING && mKeepHeaderWhenRefresh) {
            // e.g. with header height 100 and a release at 150 past the offset, the header scrolls
            // back to 100 and stays shown while loading; a loading header pushed up to 60 stays at
            // 60.
            scrollToPos(Math.min(mIndicator.getCurrentPosY(), mIndicator.getHeaderHeight()), mDurationToClose);
        } else {
            // Without a refresh, or with mKeepHeaderWhenRefresh false, the header closes; a
            // completed refresh closes over the longer mDurationToCloseHeader.
            scrollToPos(0, mStatus == PTR_STATUS_COMPLETE ? mDurationToCloseHeader : mDurationToClose);
        }
    }

    private void startRefresh() {
        mStatus = PTR_STATUS_LOADING;
        for (PtrUIHandler handler : mUIHandlers) {
            // UI handlers hear of the refresh before the PtrHandler starts loading.
            handler.onUIRefreshBegin(this);
        }
        if (mPtrHandler != null) {
            mPtrHandler.onRefreshBegin(this);
        }
    }

    private void scrollToPos(int to, int duration) {
        int from = mIndicator.getCurrentPosY();
        // Drops any pending step so two scrolls never run at once.
        removeCallbacks(mScrollRunnable);
        // Nothing to animate; at 0 the status still needs its reset.
        if (from == to) {
            mScroller.forceFinished(true);
            if (to == 0) {
                tryReset();
            }
            return;
        }
        mScroller.startScroll(0, from, 0, to - from, duration);
        postDelayed(mScrollRunnable, FRAME_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the scroll steps once the view leaves the window.
        removeCallbacks(mScrollRunnable);
    }
}
