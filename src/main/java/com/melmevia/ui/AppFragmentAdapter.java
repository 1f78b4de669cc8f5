/*
 * Supplies the four tab pages of a pager, creating each page fragment by reflection and finding
 * live instances through the fragment manager. getItem turns a position into a FragmentType by
 * enum order, creates the registered class on first request and caches it. getFragment instead
 * scans the manager's current fragments for an instance of that class. onFragmentChanged uses that
 * lookup to deactivate the old page and activate the new one, and that selected page receives
 * forwarded activity results.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melmevia.ui.pages.FragmentBase;
import com.melmevia.ui.pages.FragmentCategory;
import com.melmevia.ui.pages.FragmentLuckyBuy;
import com.melmevia.ui.pages.FragmentPersonal;
import com.melmevia.ui.pages.FragmentShoppingCart;

import java.util.LinkedHashMap;
import java.util.List;

public class AppFragmentAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * These indexes must match the FragmentType order and the insertion order of mFragmentClasses,
	 * because positions are turned into types with values()[index].
	 */
	public static final int TAB_LUCKY_BUYING = 0;	
	public static final int TAB_CATEGORY     = 1;
	public static final int TAB_CART         = 2;
	public static final int TAB_PERSONAL     = 3;
	
	public static final int TAB_COUNT = 4;
	
	protected FragmentManager mFm;
	
	public enum FragmentType
	{
		LuckyBuying,
		Category,
		ShoppingCart,
		PersonalInfo
	}
	
	private LinkedHashMap<FragmentType, Class> mFragmentClasses = new LinkedHashMap<FragmentType, Class>();
	/**
	 * Holds one instance per type, so getItem returns the same object each time it is asked for a
	 * type.
	 */
	private LinkedHashMap<FragmentType, FragmentBase> mFragmentCaches = new LinkedHashMap<FragmentType, FragmentBase>();

	protected FragmentBase mSelectedFragment;
	
	
	public AppFragmentAdapter(ActivityLuckyBuy activity, FragmentManager fm) {		
		super(fm);

		mFm = fm;		
		
		mFragmentClasses.put(FragmentType.LuckyBuying, FragmentLuckyBuy.class);
		mFragmentClasses.put(FragmentType.Category, FragmentCategory.class);
		mFragmentClasses.put(FragmentType.ShoppingCart, FragmentShoppingCart.class);
		mFragmentClasses.put(FragmentType.PersonalInfo, FragmentPersonal.class);
		
		
		mSelectedFragment = null;
	}
 	
	FragmentBase getFragment(int fmIndx){
		// An index outside 0 to 3, such as 4, throws ArrayIndexOutOfBoundsException.
		return getFragment(FragmentType.values()[fmIndx]);
	}
	
	FragmentBase getFragment(FragmentType fmType){
		List<Fragment> lst = mFm.getFragments();
		if(lst != null)
		{
			Class cls = mFragmentClasses.get(fmType);
			
			for(Fragment f : lst){
				// Returns the first attached fragment of the class, subclasses included, or null
				// when none is attached.
				if(cls.isInstance(f)){
					return (FragmentBase)f;
				}
			}
			
			return null;
		}
		else
			return null;
	}
	
	public void prepareData(ActivityBase activity)
	{
		FragmentBase fragment = getFragment(FragmentType.LuckyBuying);
		if(fragment != null){
			fragment.prepareData(activity);
		}		
	}

	@Override
	public Fragment getItem(int fmIndx) {
		FragmentBase f = null;
		try 
		{
			FragmentType type = FragmentType.values()[fmIndx];
			f = mFragmentCaches.get(type);
			if (f == null)
			{
				// The class needs a public no-argument constructor. If creating it fails, the
				// error is printed, nothing is cached, and null is returned.
				f = FragmentBase.class.cast(mFragmentClasses.get(type).newInstance());
				mFragmentCaches.put(type, f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	@Override
	public int getCount() {
		return mFragmentClasses.size();
	}	
	
	public void onFragmentChanged(int position)
	{
		FragmentBase frag = getFragment(position);
		// Nothing happens when the page is not attached yet or is already selected.
		if(frag != null && frag != mSelectedFragment)
		{
			// The previous page is deactivated only if it reports itself initialized.
			if(mSelectedFragment != null && mSelectedFragment.isInitialized())
				mSelectedFragment.onFragmentDeactivated();
			
			mSelectedFragment = frag;
			mSelectedFragment.onFragmentActivated();
		}
	}
	
	public void notifyCartChanges()
	{
		// The lookup uses the cart class, so only a FragmentShoppingCart can come back and the
		// cast holds.
		FragmentShoppingCart fragment = (FragmentShoppingCart)getFragment(FragmentType.ShoppingCart);
		
		if(fragment != null){
			fragment.notifyCartChanges();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results go only to the selected page and are dropped when no page has been selected.
		if(mSelectedFragment != null)
			mSelectedFragment.onActivityResult(requestCode, resultCode, data);
	}
}
