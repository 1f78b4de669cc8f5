package com.melmevia.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that asks its listener for the next page when the user scrolls to the end.
 * The footer sits in a wrapper that stays in the list, so hiding the footer leaves a row of height 0.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mListener;
    private FrameLayout mFooterWrap;
    private View mFooterView;
    private boolean mLoading = false;
    private int mScrollState = SCROLL_STATE_IDLE;

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mListener = listener;
    }

    /**
     * Inflates the footer (load_more_pb, load_more_tv) and adds it, hidden. Works before and after
     * setAdapter: an adapter already set is taken off while the footer is added, then set again.
     */
    public void initFooterView(int layoutResId) {
        if (mFooterWrap == null) {
            mFooterWrap = new FrameLayout(getContext());
            ListAdapter adapter = getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter != null) {
                setAdapter(null);
            }
            addFooterView(mFooterWrap, null, false);
            if (adapter != null) {
                setAdapter(adapter);
            }
        }
        mFooterWrap.removeAllViews();
        mFooterView = LayoutInflater.from(getContext()).inflate(layoutResId, mFooterWrap, false);
        mFooterView.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        mFooterWrap.addView(mFooterView);
    }

    /**
     * Ends the running load: the footer is hidden and the next scroll to the end fires again.
     */
    public void onLoadMoreComplete() {
        mLoading = false;
        if (mFooterView != null) {
            mFooterView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a scroll made by the user loads; layout passes while idle do not.
        if (mListener == null || mLoading || mScrollState == SCROLL_STATE_IDLE) {
            return;
        }
        if (firstVisibleItem + visibleItemCount >= totalItemCount - getFooterViewsCount()) {
            mLoading = true;
            if (mFooterView != null) {
                mFooterView.setVisibility(View.VISIBLE);
            }
            mListener.onLoadMore();
        }
    }
}
