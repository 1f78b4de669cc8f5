/*
 * Base class for the main-screen fragments. It inflates the subclass layout once per instance,
 * passes it to onInitializeView and then to prepareData, and logs visibility changes that come
 * from both the lifecycle and the pager hint. It also builds report event names from the host
 * activity and fragment class names. It lazily creates a main-looper Handler that forwards
 * messages to handleMessage through a weak reference, and it offers helpers that expect the host
 * to be ActivityLuckyBuy.
 */
package com.melmevia.ui.pages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmevia.R;
import com.melmevia.ui.ActivityBase;
import com.melmevia.ui.ActivityLuckyBuy;
import com.melmevia.utils.ReportUtils;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

/**
 * 所有主界面下的Fragment的基类，封装Fragment一些常用的操作
 */
public abstract class FragmentBase extends Fragment {


    /**
     * Simple class name of the concrete subclass, used as the page label in the visibility logs.
     */
    private String pageName = getClass().getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object does not survive activity recreation, so a recreated activity gets a
        // new instance that inflates its view with the new activity and runs prepareData for it.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A subclass that returns 0 from getLayoutId has no layout to inflate, so view creation
        // fails at once.
        if (getLayoutId() == 0) {
            throw new UnknownError(
                    "Fragment layout view id is not initialized");
        }
        // The view is cached in mPageView. When the view is requested again for the same instance,
        // the cached view is returned and onInitializeView and prepareData do not run a second
        // time.
        if (mPageView == null) {
            mPageView = inflater.inflate(getLayoutId(), container, false);
            if (mPageView == null) {
                throw new NoSuchElementException(
                        "failed to find lucky buying homepage!");
            }
            // Subclasses bind their child views here, so prepareData runs only after those views
            // are found.
            onInitializeView(inflater, (ViewGroup) mPageView,
                    savedInstanceState);
            prepareData((ActivityBase) getActivity());
        }

        return mPageView;
    }

    /**
     * Hook, empty by default, called once after onInitializeView with the host activity cast to
     * ActivityBase.
     */
    public void prepareData(ActivityBase activity) {

    }

    /**
     * True once onCreateView has inflated the page view.
     */
    public boolean isInitialized() {
        return mPageView != null;
    }

    public abstract int getLayoutId();

    public abstract void onInitializeView(LayoutInflater inflater,
                                          ViewGroup container, Bundle savedInstanceState);

    public void onFragmentActivated() {

    }

    public void onFragmentDeactivated() {

    }

    protected View mPageView;

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause report only while the hint says the page is visible, and
        // setUserVisibleHint reports only while resumed. A page hidden in a pager therefore logs
        // nothing from its own lifecycle, and each real transition is logged once.
        if (getUserVisibleHint()) {
            onVisibilityChangedToUser(true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            onVisibilityChangedToUser(false, false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isResumed()) {
            // Example: swiping a pager to this already-resumed page calls
            // setUserVisibleHint(true), which logs "display - setUserVisibleHint".
            onVisibilityChangedToUser(isVisibleToUser, true);
        }
    }

    /**
     * Logs shown and hidden transitions with the page name. The second argument says whether the
     * change came from setUserVisibleHint or from onResume/onPause. Subclasses can override this
     * to react to visibility.
     */
    public void onVisibilityChangedToUser(boolean isVisibleToUser,
                                          boolean isHappenedInSetUserVisibleHintMethod) {
        if (isVisibleToUser) {
            if (pageName != null) {
                Log.i("UmengPageTrack", pageName + " - display"
                        + " - "
                        + (isHappenedInSetUserVisibleHintMethod ? "setUserVisibleHint"
                        : "onResume"));
            }
        } else {
            if (pageName != null) {
                Log.w("UmengPageTrack", pageName + " - hidden"
                        + " - "
                        + (isHappenedInSetUserVisibleHintMethod ? "setUserVisibleHint"
                        : "onPause"));

            }
        }
    }

    /**
     * Example: host ActivityLuckyBuy, this FragmentBulMessage and clickname "delete" give
     * "ActivityLuckyBuy_FragmentBulMessage_delete_click". getActivity() is dereferenced, so call
     * this only while attached.
     */
    public void clickReport(String clickname, ReportUtils.ReportParam param) {
        String eventName = getActivity().getClass().getSimpleName() + "_"
                + getClass().getSimpleName() + "_" + clickname + "_click";
        ReportUtils.onEvent(eventName, param);
    }

    /**
     * Same naming as clickReport, with the suffix "_event".
     */
    public void eventReport(String eventname, ReportUtils.ReportParam param) {
        String eventName = getActivity().getClass().getSimpleName() + "_"
                + getClass().getSimpleName() + "_" + eventname + "_event";
        ReportUtils.onEvent(eventName, param);
    }


    private Handler handler;

    /**
     * Synchronized so that concurrent first calls still create a single handler, which is then
     * reused for the fragment's lifetime.
     */
    public synchronized android.os.Handler getFragmentHandler() {
        if (handler == null)
            handler = new MyHandler(this);
        return handler;
    }

    /**
     * Runs on the main thread for each message sent to getFragmentHandler(); empty by default.
     */
    protected void handleMessage(android.os.Message msg) {

    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment
     * reachable. Once the fragment is collected, its messages are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<FragmentBase> baseWeakReference;

        public MyHandler(FragmentBase fragmentBase) {
            super(Looper.getMainLooper());
            baseWeakReference = new WeakReference<FragmentBase>(fragmentBase);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            FragmentBase fragmentBase = baseWeakReference.get();
            if (fragmentBase != null) {
                fragmentBase.handleMessage(msg);
            }
        }
    }

    /**
     * The cast throws ClassCastException if the host is not ActivityLuckyBuy; returns null while
     * detached.
     */
    public ActivityLuckyBuy getMainActivity() {
        return (ActivityLuckyBuy) getActivity();
    }

    /**
     * False when detached, because a null selected fragment never equals this.
     */
    public boolean isSelected() {
        ActivityLuckyBuy mainActivity = getMainActivity();
        FragmentBase fragment = null;
        if (mainActivity != null) {
            fragment = mainActivity.getSelectedFragment();
        }
        return fragment == this;
    }

    public void showLoading(boolean show) {
        ActivityLuckyBuy mainActivity = getMainActivity();
        if (mainActivity != null) {
            // Shows or hides the host's waiting indicator with the app_loading text; does nothing
            // while detached.
            mainActivity.showWaiting(show, getString(R.string.app_loading));
        }
    }
}
