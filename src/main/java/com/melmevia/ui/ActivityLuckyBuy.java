/*
 * Runs the main screen: a four-page ViewPager kept in step with a bottom RadioGroup, plus the
 * shopping cart that the pages share. Tapping a radio button reports the click and calls
 * switchFragment, which moves the pager, except that the personal tab sends a logged-out user to
 * the login page. Swiping fires onPageSelected, which checks the matching radio button, so both
 * controls follow each other. Each onResume reloads the cart, merges it into mCartItems, saves it
 * and refreshes the badge. It then handles any page request or server-action notification carried
 * by the intent that onNewIntent stored.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.ServerAction;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ctrls.ImageRadioButton;
import com.melmevia.ui.pages.FragmentBase;
import com.melmevia.utils.AppUtils;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * This class contains the main process logic and flow
 */

public class ActivityLuckyBuy extends ActivityBase implements ShoppingCart.OnAdd2CartListener {
	public static final String TAG = ActivityLuckyBuy.class.getSimpleName();
	/**
	 * Extra key for the target page index, read from a stored new intent in onResume and as the
	 * server-action parameter in processSelfServerAction.
	 */
	public static final String PARAM_PAGE = "page";
	public static final String PARAM_SMOOTH_SCROLL = "smoothScroll";

	///For main control
	protected ViewPager mMainViewPages;
	/**
	 * Supplies the pages and is told about tab changes, cart changes and activity results; its tab
	 * constants are the page positions used by switchFragment.
	 */
	private AppFragmentAdapter mFragmentAdapter;

	//flag set when adding to cart
	private boolean mAdding2Cart = false;

	// back key press counting for double-click detection
	private int mClickBackTimes = 0;
	/**
	 * Time of the first back press in the current 5-second window used by doubleClickBack;
	 * mClickBackTimes counts presses in that window and onPause resets it.
	 */
	private long mLastClickBackTime = 0;
	/**
	 * Cart shared with the pages; it stays null until the first load in updateShoppingCart, and
	 * later loads are merged into it rather than replacing it.
	 */
	protected ShoppingCart mCartItems;
	
	@Override
	protected void handleAnimMessage(Message msg) {
		// After the base class handles the animation message, the cart badge is refreshed, but
		// only while mAdding2Cart is false.
		super.handleAnimMessage(msg);
		if(!mAdding2Cart)
			updateShoppingCartNotify();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		// The new intent is kept as an extra on the activity's current intent rather than
		// replacing it; onResume picks it up under "newIntent" and removes it once handled.
		getIntent().putExtra("newIntent", intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bb);
		initView();
		// On API 23 and above the window pans instead of resizing when the soft keyboard opens.
		if (Build.VERSION.SDK_INT >= 23) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}

	@Override
	protected void baseOnCreatePrepare() { 
		// Checks the launch intent for a server-action notification before the screen is used;
		// this may start the splash screen and finish this activity.
		parseServerAction();
	}

	private void initView() {
		mMainViewPages = (ViewPager) findViewById(R.id.vp_main);
		// The layout must provide both the pager and the bottom bar, otherwise creation fails with
		// NoSuchElementException.
		if(mMainViewPages==null)
			throw new NoSuchElementException("failed to find the main view pager");
		RadioGroup rg_btm = (RadioGroup) findViewById(R.id.rg_bottom_bar);
		if(rg_btm==null)
			throw new NoSuchElementException("failed to find the radio button group");
		mFragmentAdapter = new AppFragmentAdapter(this, getSupportFragmentManager());

		mMainViewPages.setAdapter(mFragmentAdapter);
		mMainViewPages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageSelected(int position) {
				// Inverse of getPositionFromRadioButtonID: pages 0 to 3 map to the four tab
				// buttons, and any other position leaves the id at 0 so no button is checked.
				int nRadioButtonId = 0;
				switch (position) {
				case 0:
					nRadioButtonId = R.id.rb_lucky_buying; break;
				case 1:
					nRadioButtonId = R.id.rb_category; break;
				case 2:
					nRadioButtonId = R.id.rb_shopping_cart; break;
				case 3:
					nRadioButtonId = R.id.rb_personal; break;
				}
				if (nRadioButtonId != 0)
					((RadioButton) findViewById(nRadioButtonId)).setChecked(true);
			}
		});

		// Returning false leaves every touch event to the pager, so swiping keeps working.
		mMainViewPages.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		rg_btm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Reports the tab name first, then switches to the page mapped from the same
				// button id.
				clickReport(getReportNameFromRadioButtonID(checkedId), null);
				switchFragment(getPositionFromRadioButtonID(checkedId), true);
			}
		});
		mFragmentAdapter.prepareData(this);

	}
	
	 /**
	  * Only acts when the app has not been initialized: it restarts from the splash screen, passes
	  * the same notification on and finishes. An initialized app leaves the notification for
	  * parseServerAction(Intent), which onResume calls.
	  */
	 private void parseServerAction() {
		 if(getIntent() == null) {
			 return;
		 }
		 String strServerAction = getIntent().getStringExtra("server_action_notification");
		 if(!TextUtils.isEmpty(strServerAction)) {
			 if(!AppUtils.hasActivityInitialized()) { // restart from the splash page
				 Log.i(getClass().getName(), "main restart");
				 Intent intent = new Intent(this, ActivitySplash.class);
				 intent.putExtra("server_action_notification", strServerAction);
				 startActivity(intent);
				 finish();
			 }
		 }
	 }
	 
	/**
	 * When the app is initialized, the notification is parsed and dispatched; either way the extra
	 * is then removed, so a later resume does not process it again.
	 */
	protected void parseServerAction(Intent intent) {		 
		String strServerAction;
		if(intent != null) {
			strServerAction = intent.getStringExtra("server_action_notification");
			if(!TextUtils.isEmpty(strServerAction)) {
				if(AppUtils.hasActivityInitialized()) {
					ServerAction sa = ServerAction.parse(strServerAction);
					processServerAction(sa);
				} else {
					Log.e(TAG, "main activity has not initialized!");
				}
				intent.removeExtra("server_action_notification");
			}
		} else {
			Log.i(TAG, "no server action to parse");
		}
	}
	
	@Override
	public int getCusFrameLayoutId() {
		return R.id.cf_bb;
	}
	
	@Override
	public Animation getWaitingAnim() {
		// The linear interpolator keeps the rotation at a constant speed.
		Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.pay_waiting);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		return rotateAnimation;
	}
	
	/**
	 * Unknown ids fall back to position 0, the first tab.
	 */
	protected int getPositionFromRadioButtonID(int id) {
		int nViewIdx = 0;
		switch (id) {
		case R.id.rb_lucky_buying:
			nViewIdx = 0; break;
		case R.id.rb_category:
			nViewIdx = 1; break;
		case R.id.rb_shopping_cart:
			nViewIdx = 2; break;
		case R.id.rb_personal:
			nViewIdx = 3; break;
		}
		return nViewIdx;
	}
	
	protected String getReportNameFromRadioButtonID(int id) {
		// The first tab's name is also the default for an unknown id.
		String name = "TAB_LUCKY_BUYING";
		switch(id) {
		case R.id.rb_lucky_buying: name="TAB_LUCKY_BUYING"; break;
		case R.id.rb_category: name="TAB_CATEGORY"; break;
		case R.id.rb_shopping_cart: name="TAB_CART"; break;
		case R.id.rb_personal: name="TAB_PERSONAL"; break;
		}
		return name;
	}
	
	/**
	 * Returns null until both the adapter and the pager exist.
	 */
	public FragmentBase getSelectedFragment() {
		FragmentBase result=null;
		if(mFragmentAdapter != null && mMainViewPages!=null) {
			result = mFragmentAdapter.getFragment(mMainViewPages.getCurrentItem());
		}
		return result;
	}
	
	@Override
	public View getCartView() {
		return this.findViewById(R.id.rb_shopping_cart);
	}

	/**
	 * switch to special fragment.
	 * @param position
	 * @param bSmooth
	 */
	public void switchFragment(int position, boolean bSmooth) {
		// Does nothing before initView has set the pager. For the personal tab, a logged-out user
		// gets switchLoginPage with the current page and the pager does not move.
		if(mMainViewPages != null) {
			if (position == AppFragmentAdapter.TAB_PERSONAL) {
				if(!AppUtils.getLoginInfo().isLogined()) {
					switchLoginPage(mMainViewPages.getCurrentItem());
				} else {
					mMainViewPages.setCurrentItem(position, bSmooth);
					mFragmentAdapter.onFragmentChanged(position);
				}
			} else {
				mMainViewPages.setCurrentItem(position, bSmooth);
				mFragmentAdapter.onFragmentChanged(position);
			}
		}
	}		

	public void updateShoppingCart() {
		// The loaded cart is merged into the existing one with the flag set to true, paid goods
		// are dropped, and the result is saved and shown on the badge. The first load simply
		// becomes mCartItems.
		doReadShoppingCart(new OnShoppingCartLoadListener() {
			@Override
			public void onLoadShoppingCartCompleted(ShoppingCart cart) {
				if(mCartItems != null) {
					mCartItems.mergeCart(cart, true);
					mCartItems.removePaidGoods();
				} else
					mCartItems = cart;
				
				doSaveShoppingCart(mCartItems);
				updateShoppingCartNotify();						
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		updateShoppingCart();

		// Set by onNewIntent. When present, its page request and server action are handled instead
		// of the launch intent's.
		Intent intent = getIntent().getParcelableExtra("newIntent");
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey(PARAM_PAGE)) {
					int page = bundle.getInt(PARAM_PAGE);
					boolean smoothScroll = bundle.getBoolean(PARAM_SMOOTH_SCROLL, true);
					// For example, a stored intent with page=2 and smoothScroll absent scrolls
					// smoothly to page 2. Both keys are then removed so the next resume does not
					// switch again.
					switchFragment(page, smoothScroll);

					intent.removeExtra(PARAM_PAGE);
					intent.removeExtra(PARAM_SMOOTH_SCROLL);
				}
			}

			parseServerAction(intent);
			getIntent().removeExtra("newIntent");
		} else {
			// With no new intent, the launch intent is checked for a server action.
			parseServerAction(getIntent());
		}
	}

	@Override
	protected boolean disableMobclickAgent(){
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen resets the back-press count.
		mClickBackTimes = 0;
	}

	@Override
	protected void onStop() {
		// The cart is saved here only while the cart tab is showing and a cart has been loaded.
		super.onStop();
		// save shopping cart to DB
		if(AppFragmentAdapter.TAB_CART == mMainViewPages.getCurrentItem() && mCartItems != null) {
			doSaveShoppingCart(mCartItems);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	// get add to cart finished result
	@Override
	public void onAdd2CartFinished(int errorCode) {
		// An errorCode of 0 means success. The badge is updated here only when no animation is
		// showing, and the cart is saved either way.
		if(errorCode == 0) {
			if(!isShowAnimation())
				updateShoppingCartNotify();
			doSaveShoppingCart(mCartItems);
		} else if(errorCode != Index.OPT_ERROR_ADD2CART_ALREADY_EXIST){
			Toast.makeText(this, AppUtils.getErrMsg(errorCode), Toast.LENGTH_SHORT).show();
		}
		mAdding2Cart=false;
	}

	public ShoppingCart getCartItems() {
		return mCartItems;
	}

	public void updateShoppingCartNotify() {
		//update notification
		if(mCartItems != null) {
			ImageRadioButton btnShoppingCart = (ImageRadioButton) findViewById(R.id.rb_shopping_cart);
			if(btnShoppingCart != null) {
				// The badge shows the number of entries in the cart's goods list.
				btnShoppingCart.updateNotifyNumber(mCartItems.getGoodList().size());
			}

			if (null != mFragmentAdapter) {
				mFragmentAdapter.notifyCartChanges();
			}
		}
	}
	
	public void removeShoppingGoods( ArrayList<GoodData> listRemove, ShoppingCart.OnRemoveCartItemListener listener) {
		// Does nothing for a null or empty list, or before the cart has loaded.
		if (listRemove == null || listRemove.isEmpty() || mCartItems == null)
			return;
		mCartItems.removeCartItem(listRemove, listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 returns to the first tab and 3 to the cart tab. Every result is then
		// passed to the adapter so the pages can handle it.
		if (resultCode == 2) {
			switchFragment(AppFragmentAdapter.TAB_LUCKY_BUYING, true);
		}
		else if (resultCode == 3) {
			switchFragment(AppFragmentAdapter.TAB_CART, true);
		}
		if(null != mFragmentAdapter) {
			mFragmentAdapter.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns true only for a press within 5000 ms of the window's first press. Example: a press
	 * at t=0 starts the window and returns false, a press at t=3000 returns true, and a later
	 * press at t=7000 starts a new window and returns false.
	 */
	private boolean doubleClickBack() {
		if(mClickBackTimes == 0) {
			mClickBackTimes ++;
			mLastClickBackTime = System.currentTimeMillis();
		} else {
			long tCurrentTime = System.currentTimeMillis();
			if(tCurrentTime - mLastClickBackTime < 5*1000) {
				mClickBackTimes ++;
				return true;
			} else {
				mClickBackTimes = 1;
				mLastClickBackTime = tCurrentTime;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=true;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// back key sends the app to the home screen
				Intent intent = new Intent(Intent.ACTION_MAIN);
				// The back key starts the home screen, which leaves this activity running in the
				// background; every other key goes to the base class.
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				ret=false;
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Reads the "page" parameter, defaulting to "0", and parses it with Integer.valueOf, so
	 * non-numeric text throws NumberFormatException. The personal tab still goes through the login
	 * check in switchFragment.
	 */
	@Override
	protected boolean processSelfServerAction(ServerAction serverAction) {
		/*
		 *  parameter as: {
		 *  	"page": "0", // page index of mainpage
		 *  }
		 */
		switchFragment(Integer.valueOf(serverAction.getActionParam(ActivityLuckyBuy.PARAM_PAGE, "0")), true);
		return false;
	}

	@Override
	protected boolean clearFocusHideInput() {
		return true;
	}

}
