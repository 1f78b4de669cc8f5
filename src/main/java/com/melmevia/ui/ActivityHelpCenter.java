/*
 * Shows a help screen whose ViewPager pages between a problem fragment and a feedback fragment,
 * picked with a left and a right tab button. onCreate inflates the layout and binds every view in
 * initCtrl. Only then does it install HelpFragmentAdapter, because the pager field is assigned
 * inside initCtrl. The adapter's index-to-class map fixes the page count, and it creates each page
 * fragment once by reflection, caching it by position. getIconId and getTabText turn the view-id
 * constants into the drawable and string that updateState puts on a tab.
 */
package com.melmevia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.ui.pages.FragmentBase;
import com.melmevia.ui.pages.FragmentHCFeedback;
import com.melmevia.ui.pages.FragmentHCProblem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;

public class ActivityHelpCenter extends ActivityBase implements View.OnClickListener{

    /**
     * Page indices used both as ViewPager positions and as keys for the icon, text and adapter
     * lookups; the adapter registers classes only for 0 and 1.
     */
    public static final int H_PROBOLEM_VIEW     = 0;
    public static final int H_FEEDBACK_VIEW     = 1;
    public static final int H_ABOUT_VIEW        = 2;

    protected ViewPager mViewPager;
    protected HelpFragmentAdapter mViewAdapter;

    protected LinearLayout  mLeftLayout;
    protected ImageView     mLeftIcon;
    protected TextView      mLeftText;

    protected LinearLayout  mRightLayout;
    protected ImageView     mRightIcon;
    protected TextView      mRightText;

    protected int mCurViewId    = H_PROBOLEM_VIEW;

    /**
     * These ids are what updateState looks up for each tab; with these defaults the left tab shows
     * the about entries and the right tab the feedback entries.
     */
    protected int mLeftViewId   = H_ABOUT_VIEW;
    protected int mRightViewId  = H_FEEDBACK_VIEW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);

        initCtrl();

        mViewAdapter = new HelpFragmentAdapter(this, getSupportFragmentManager());
        mViewPager.setAdapter(mViewAdapter);
    }

    @Override
    public void onClick(View v) {
        // The left tab moves to page 0 and the right tab to page 1; the current item is checked
        // first, so tapping the tab already showing does not call setCurrentItem again.
        if (v == mLeftLayout) {
            if (mViewPager.getCurrentItem() != H_PROBOLEM_VIEW) {
                mViewPager.setCurrentItem(H_PROBOLEM_VIEW);
            }
            return;
        }

        if (v == mRightLayout) {
            if (mViewPager.getCurrentItem() != H_FEEDBACK_VIEW) {
                mViewPager.setCurrentItem(H_FEEDBACK_VIEW);
            }
            return;
        }
    }

    /**
     * bLeft picks whether the left or the right tab's icon and text are set, looked up from
     * mLeftViewId or mRightViewId.
     */
    void updateState(boolean bLeft) {
        // Both lookups use the same id: for bLeft true and the default mLeftViewId of 2, this
        // yields icon_about_unchecked and the help_about_title string.
        int nIconId = getIconId(bLeft ? mLeftViewId : mRightViewId);
        String sHintText= getTabText(bLeft ? mLeftViewId : mRightViewId);
        if (bLeft) {
            mLeftIcon.setImageResource(nIconId);
            mLeftText.setText(sHintText);
        } else {
            mRightIcon.setImageResource(nIconId);
            mRightText.setText(sHintText);
        }
    }

    void initCtrl() {
        // Each required view is checked right after lookup, and a missing one throws
        // NoSuchElementException naming its id, so a layout without it fails here in onCreate
        // instead of on first use.
        mViewPager = (ViewPager) findViewById(R.id.vp_help);
        if (null == mViewPager) {
            throw new NoSuchElementException("cannot find ViewPager vp_help");
        }

        mLeftLayout = (LinearLayout) findViewById(R.id.ll_left_btn);
        if (null == mLeftLayout) {
            throw new NoSuchElementException("cannot find LinearLayout ll_left_btn");
        }
        mLeftLayout.setOnClickListener(this);

        mLeftIcon = (ImageView) findViewById(R.id.iv_left_icon);
        if (null == mLeftIcon) {
            throw new NoSuchElementException("cannot find ImageView iv_left_icon");
        }

        mLeftText = (TextView) findViewById(R.id.tv_left_text);
        if (null == mLeftText) {
            throw new NoSuchElementException("cannot find TextView tv_left_text");
        }

        mRightLayout = (LinearLayout) findViewById(R.id.ll_right_btn);
        if (null == mRightLayout) {
            throw new NoSuchElementException("cannot find LinearLayout ll_right_btn");
        }
        mRightLayout.setOnClickListener(this);

        mRightIcon = (ImageView) findViewById(R.id.iv_right_icon);
        if (null == mRightIcon) {
            throw new NoSuchElementException("cannot find ImageView iv_right_icon");
        }

        mRightText = (TextView) findViewById(R.id.tv_right_text);
        if (null == mRightText) {
            throw new NoSuchElementException("cannot find TextView tv_right_text");
        }
    }

    int getIconId(int nViewId) {
        int nRet;
        switch (nViewId) {
            case H_PROBOLEM_VIEW:{
                nRet    = R.drawable.icon_problem_unchecked;
            }
            break;

            case H_FEEDBACK_VIEW:{
                nRet    = R.drawable.icon_feedback_unchecked;
            }
            break;

            case H_ABOUT_VIEW:{
                nRet    = R.drawable.icon_about_unchecked;
            }
            break;

            // Any id other than the three constants yields 0 rather than a drawable id.
            default:{
                nRet    = 0;
            }
            break;
        }

        return nRet;
    }

    String getTabText(int nViewId) {
        String sRet;
        switch (nViewId) {
            case H_PROBOLEM_VIEW:{
                sRet    = getString(R.string.help_problem_title);
            }
            break;

            case H_FEEDBACK_VIEW:{
                sRet    = getString(R.string.help_feedback_title);
            }
            break;

            case H_ABOUT_VIEW:{
                sRet    = getString(R.string.help_about_title);
            }
            break;

            // Unknown ids give an empty string.
            default:{
                sRet    = "";
            }
            break;
        }

        return sRet;
    }

    public class HelpFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * Kept so getFragment can search the fragments the manager currently holds.
         */
        protected FragmentManager mFm;
        protected FragmentBase mSelectedFragment;

        /* 页面类对象列表 */
        private LinkedHashMap<Integer, Class> mFragmentClasses = new LinkedHashMap<Integer, Class>();
        /**
         * One fragment instance per position, filled lazily by getItem, so the pager gets the same
         * object each time it asks for a position.
         */
        private LinkedHashMap<Integer, FragmentBase> mFragmentCaches = new LinkedHashMap<Integer, FragmentBase>();

        public HelpFragmentAdapter(ActivityHelpCenter activity, FragmentManager fm) {
            super(fm);

            mFm = fm;
            mFragmentClasses.put(H_PROBOLEM_VIEW, FragmentHCProblem.class);
            mFragmentClasses.put(H_FEEDBACK_VIEW, FragmentHCFeedback.class);

            mSelectedFragment = null;
        }

        public void initData() {

        }

        /**
         * Returns the first fragment held by the manager that is an instance of the class
         * registered for nIndex, or null when the manager gives no list or nothing matches.
         */
        FragmentBase getFragment(int nIndex) {
            List<Fragment> lstFragments = mFm.getFragments();
            if (null != lstFragments) {
                Class cls = mFragmentClasses.get(nIndex);
                for (Fragment f : lstFragments) {
                    if (cls.isInstance(f)) {
                        return (FragmentBase)f;
                    }
                }
            }

            return null;
        }

        @Override
        public Fragment getItem(int position) {
            FragmentBase fragment = null;

            try {
                // A cached instance is returned as is; otherwise the registered class is built
                // through its no-argument constructor and stored, and any failure is printed and
                // leaves the result null.
                fragment = mFragmentCaches.get(position);
                if (null == fragment) {
                    Class fragmentClass = mFragmentClasses.get(position);
                    fragment = (FragmentBase)fragmentClass.newInstance();
                    mFragmentCaches.put(position, fragment);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // The count comes from the class map, so with two registered classes the pager has
            // positions 0 and 1.
            return mFragmentClasses.size();
        }

        public void onFragmentChanged(int nIndex){
            FragmentBase fragment = getFragment(nIndex);
            // Nothing happens when no fragment is found or it is already selected; otherwise the
            // previous one is deactivated, only if it reports being initialized, before the new
            // one is activated.
            if (null != fragment && fragment != mSelectedFragment) {

                if (null != mSelectedFragment && mSelectedFragment.isInitialized()) {
                    mSelectedFragment.onFragmentDeactivated();
                }

                mSelectedFragment = fragment;

                mSelectedFragment.onFragmentActivated();
            }
        }
    }
}
