/*
 * Shows a two-page ViewPager, one page of bulletins and one of messages, with two header buttons
 * whose styling marks the current page. The adapter maps each BulFragmentType to a fragment class
 * and creates each page once by reflection, caching it. When a page is selected, the adapter finds
 * the live fragment of that class in the FragmentManager. It deactivates the previously selected
 * fragment and activates the new one. Page indexes, enum ordinals and the order of map insertion
 * must all agree.
 */
package com.melmevia.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

import com.melmevia.R;
import com.melmevia.ui.pages.FragmentBase;
import com.melmevia.ui.pages.FragmentBulBulletin;
import com.melmevia.ui.pages.FragmentBulMessage;

import java.util.LinkedHashMap;
import java.util.List;

public class ActivityBulletin extends ActivityBase {
	/**
	 * The ordinal of each constant is its page index in the pager.
	 */
	public enum BulFragmentType{
		Bulletin,
		Message
	}
	
	protected ViewPager mViewPager;
	protected BulFragmentAdapter mViewAdapter;
	protected Button mBulBtn;
	protected Button mMsgBtn;
	protected Drawable mBkLCorner;
	protected Drawable mBkRCorner;
	protected Drawable mBorderLCorner;
	protected Drawable mBorderRCorner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulletin);
		mViewAdapter=new BulFragmentAdapter(this, getSupportFragmentManager());
		//pager
		mViewPager=(ViewPager)findViewById(R.id.vp_bulletin);
		mViewPager.setAdapter(mViewAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mViewAdapter.onFragmentChanged(position);
			}

			@Override
			public void onPageScrolled(int position,
					float positionOffset,
					int positionOffsetPixels) {					
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Restyles the buttons whenever the scroll state changes, so a swipe also updates
				// them, not just a button tap.
				updateBtnState(mViewPager.getCurrentItem()==BulFragmentType.Bulletin.ordinal());
			}
		});
		//fragment
		mViewAdapter.initData();
		//button
		mBulBtn=(Button)findViewById(R.id.btn_bulletin);
		mMsgBtn=(Button)findViewById(R.id.btn_message);
		mBkLCorner=getResources().getDrawable(R.drawable.bk_white_lcorner);
		mBkRCorner=getResources().getDrawable(R.drawable.bk_white_rcorner);
		mBorderLCorner=getResources().getDrawable(R.drawable.border_white_lcorner);
		mBorderRCorner=getResources().getDrawable(R.drawable.border_white_rcorner);
	}
		
	@Override
	public void onResume() {
		super.onResume();
	}
		
	@Override
	public void onTitleBarClick(View v) {
		if(v.getId()==R.id.btn_bulletin){
			// Moves the pager with animation and restyles the buttons at once, without waiting for
			// the scroll callbacks.
			mViewPager.setCurrentItem(BulFragmentType.Bulletin.ordinal(), true);
			updateBtnState(true);
		}else if(v.getId()==R.id.btn_message){
			mViewPager.setCurrentItem(BulFragmentType.Message.ordinal(), true);
			updateBtnState(false);
		}else
			super.onTitleBarClick(v);
	}
	
	public class BulFragmentAdapter extends FragmentStatePagerAdapter{						
		public final int TAB_BULLETIN=0;
		public final int TAB_MESSAGE=1;
		/**
		 * Insertion order sets the page order, because getCount uses the map size and getItem maps
		 * an index to values()[index].
		 */
		private LinkedHashMap<BulFragmentType, Class> mFragmentClasses;
		/**
		 * Keeps each fragment created by getItem so that each page type is constructed at most
		 * once by this adapter.
		 */
		private LinkedHashMap<BulFragmentType, FragmentBase> mFragmentCaches;
		protected FragmentManager mFm;
		protected FragmentBase mSelectedFragment;
		
		public BulFragmentAdapter(ActivityBulletin activity, FragmentManager fm) {
			super(fm);
			mFragmentClasses=new LinkedHashMap<BulFragmentType, Class>();
			mFragmentCaches=new LinkedHashMap<BulFragmentType, FragmentBase>();
			mFm=fm;
			
			//顺序必须与枚举BulFragmentType一致
			mFragmentClasses.put(
					BulFragmentType.Bulletin, 
					FragmentBulBulletin.class);
			mFragmentClasses.put(
					BulFragmentType.Message, 
					FragmentBulMessage.class);
			
			mSelectedFragment=null;
		}
		
		FragmentBase getFragment(int index){
			return getFragment(BulFragmentType.values()[index]);
		}
		
		/**
		 * Returns the first fragment attached to the FragmentManager that is an instance of the
		 * page's class. It returns null when none is attached yet.
		 */
		FragmentBase getFragment(BulFragmentType type){
			List<Fragment> lstFragments=mFm.getFragments();
			if(lstFragments!=null){
				Class fragmentClass=mFragmentClasses.get(type);
				for(Fragment f:lstFragments){
					if(fragmentClass.isInstance(f)){
						return (FragmentBase)f;
					}					
				}
			}
			return null;
		}
		
		@Override
		public Fragment getItem(int index) {
			FragmentBase fragment=null;
			try{
				BulFragmentType type=BulFragmentType.values()[index];
				fragment=mFragmentCaches.get(type);
				if(fragment==null){
					// newInstance needs a public no-argument constructor. Any failure is printed
					// and getItem returns null.
					fragment=(FragmentBase)mFragmentClasses.get(type).newInstance();
					mFragmentCaches.put(type, fragment);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return mFragmentClasses.size();
		}
		
		public void onFragmentChanged(int index){
			FragmentBase fragment=getFragment(index);
			// Nothing happens when the page has no attached fragment or the selection is
			// unchanged. The old fragment is only deactivated if it reports being initialized.
			if(fragment!=null&&fragment!=mSelectedFragment){
				if(mSelectedFragment!=null&&mSelectedFragment.isInitialized())
					mSelectedFragment.onFragmentDeactivated();
				mSelectedFragment=fragment;
				mSelectedFragment.onFragmentActivated();
			}
		}
		
		public void initData(){
		}
	}
	//end view pager adapter
	
	void updateBtnState(boolean curTabIsBul){
		// For example, true gives the bulletin button the filled left-corner background and green
		// text, while the message button gets the bordered right-corner background and white text;
		// false swaps the two.
		mBulBtn.setBackgroundResource(
				curTabIsBul?R.drawable.bk_white_lcorner:R.drawable.border_white_lcorner);
		mMsgBtn.setBackgroundResource(
				curTabIsBul?R.drawable.border_white_rcorner:R.drawable.bk_white_rcorner);
		int greenColor=getResources().getColor(R.color.font_green);
		int whiteColor=getResources().getColor(R.color.font_white);
		mBulBtn.setTextColor(curTabIsBul?greenColor:whiteColor);
		mMsgBtn.setTextColor(curTabIsBul?whiteColor:greenColor);
	}
	

	@Override
	public int getCusFrameLayoutId(){
		return R.id.cf_bulletin;
	}
	
	@Override
	public Animation getWaitingAnim(){		
		Animation anim=AnimationUtils.loadAnimation(this, R.anim.pay_waiting);
        // A linear interpolator keeps the waiting animation turning at a constant speed.
        anim.setInterpolator(new LinearInterpolator());
		return anim;
	}
}
