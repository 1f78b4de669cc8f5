package com.melmevia.ui.pages;

import com.melmevia.R;
import com.melmevia.ui.ActivityLuckyBuy;

/**
 * getMainActivity casts the host to ActivityLuckyBuy. Calls that use it throw under any other host
 * and return null when detached.
 */
public abstract class FragmentBase2 extends FragmentBase {

    public ActivityLuckyBuy getMainActivity() {
        return (ActivityLuckyBuy) getActivity();
    }

    public boolean isSelected() {
        ActivityLuckyBuy mainActivity = getMainActivity();
        FragmentBase fragment = null;
        if (mainActivity != null) {
            fragment = mainActivity.getSelectedFragment();
        }
        // Returns false when detached, because a null fragment never equals this.
        return fragment == this;
    }

    public void showLoading(boolean show) {
        ActivityLuckyBuy mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.showWaiting(show, getString(R.string.app_loading));
        }
    }
}
