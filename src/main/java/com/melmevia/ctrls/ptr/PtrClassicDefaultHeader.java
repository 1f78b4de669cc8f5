/*
 * Header view that follows the PtrFrameLayout callbacks: a reset or a new pull shows the arrow at
 * rotation 0, crossing the refresh offset with the finger down turns it and changes the title, a
 * refresh swaps the arrow for the progress bar, and completion hides the progress bar and stores
 * the current time. That stored time is read back at the start of the next pull to fill the last
 * update line, under the key given to setLastUpdateTimeKey.
 */
package com.melmevia.ctrls.ptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.ctrls.ptr.indicator.PtrIndicator;

/**
 * Header of PtrClassicFrameLayout (layout ptr_default_header): an arrow that turns when the pull
 * passes the refresh offset, a progress bar while refreshing, a status text and the time of the
 * last refresh, stored per key in SharedPreferences.
 */
public class PtrClassicDefaultHeader extends FrameLayout implements PtrUIHandler {

    /**
     * One preferences file for every header; each screen's key is a separate entry in it.
     */
    private static final String SP_NAME = "ptr_classic_last_update";

    private int mRotateAniTime = 150;
    private String mLastUpdateTimeKey;
    private View mRotateView;
    private View mProgressBar;
    private TextView mTitleText;
    private TextView mLastUpdateText;

    /**
     * attrs are the frame's: only ptr_rotate_ani_time is read from them, so the header does not
     * take the frame's id, background or padding.
     */
    public PtrClassicDefaultHeader(Context context, AttributeSet attrs) {
        super(context);
        if (attrs != null) {
            // Read by index into R.styleable.PtrClassicHeader.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PtrClassicHeader);
            mRotateAniTime = a.getInt(0, mRotateAniTime);
            a.recycle();
        }
        LayoutInflater.from(context).inflate(R.layout.ptr_default_header, this, true);
        mRotateView = findViewById(R.id.ptr_classic_header_rotate_view);
        mProgressBar = findViewById(R.id.ptr_classic_header_rotate_view_progressbar);
        mTitleText = (TextView) findViewById(R.id.ptr_classic_header_rotate_view_header_title);
        mLastUpdateText = (TextView) findViewById(R.id.ptr_classic_header_rotate_view_header_last_update);
        // Puts the new header in its idle look before any frame callback arrives.
        onUIReset(null);
    }

    public void setLastUpdateTimeKey(String key) {
        mLastUpdateTimeKey = key;
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        showArrow(true);
        rotateArrow(0);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        showArrow(true);
        rotateArrow(0);
        setTitle(R.string.cube_ptr_pull_down_to_refresh);
        // The last update text is refreshed at the start of each pull, so the age shown is
        // measured at that moment.
        updateLastUpdateText();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        showArrow(false);
        setTitle(R.string.cube_ptr_refreshing);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(GONE);
        }
        setTitle(R.string.cube_ptr_refresh_complete);
        if (mLastUpdateTimeKey != null) {
            // Without a key nothing is stored, and updateLastUpdateText later hides the line.
            getPrefs().edit().putLong(mLastUpdateTimeKey, System.currentTimeMillis()).apply();
        }
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // Only a pull under the finger before refreshing changes the prompt; moves while loading,
        // completing or scrolling back after a release are ignored.
        if (status != PtrFrameLayout.PTR_STATUS_PREPARE || !isUnderTouch) {
            return;
        }
        int offset = ptrIndicator.getOffsetToRefresh();
        int current = ptrIndicator.getCurrentPosY();
        int last = ptrIndicator.getLastPosY();
        // Reacts only to crossing the offset, not to every move: with offset 120, a step from 110
        // to 125 turns the arrow to 180, and a step from 125 back to 110 returns it to 0.
        if (last < offset && current >= offset) {
            setTitle(R.string.cube_ptr_release_to_refresh);
            rotateArrow(180);
        } else if (last >= offset && current < offset) {
            setTitle(R.string.cube_ptr_pull_down);
            rotateArrow(0);
        }
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "<last_update><n><seconds/minutes/hours ago>"; the strings carry their own spaces. Hidden
     * when no refresh was stored yet.
     */
    private void updateLastUpdateText() {
        if (mLastUpdateText == null) {
            return;
        }
        long time = mLastUpdateTimeKey == null ? 0 : getPrefs().getLong(mLastUpdateTimeKey, 0);
        if (time <= 0) {
            mLastUpdateText.setVisibility(GONE);
            return;
        }
        // A stored time later than now gives 0 seconds rather than a negative age.
        long seconds = Math.max(0, (System.currentTimeMillis() - time) / 1000);
        String text;
        // Each unit rounds down by integer division: 45 seconds shows 45, 150 seconds shows 2
        // minutes and 7260 seconds shows 2 hours.
        if (seconds < 60) {
            text = seconds + getContext().getString(R.string.cube_ptr_seconds_ago);
        } else if (seconds < 3600) {
            text = (seconds / 60) + getContext().getString(R.string.cube_ptr_minutes_ago);
        } else {
            text = (seconds / 3600) + getContext().getString(R.string.cube_ptr_hours_ago);
        }
        mLastUpdateText.setText(getContext().getString(R.string.cube_ptr_last_update) + text);
        mLastUpdateText.setVisibility(VISIBLE);
    }

    private void showArrow(boolean show) {
        if (mRotateView != null) {
            mRotateView.setVisibility(show ? VISIBLE : GONE);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? GONE : VISIBLE);
        }
    }

    private void rotateArrow(float degrees) {
        if (mRotateView != null) {
            // The animation starts from the current rotation, so a turn that is interrupted
            // continues from where it is.
            mRotateView.animate().rotation(degrees).setDuration(mRotateAniTime);
        }
    }

    private void setTitle(int resId) {
        if (mTitleText != null) {
            mTitleText.setText(resId);
        }
    }
}
