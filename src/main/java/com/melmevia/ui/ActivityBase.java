/*
 * Base screen for the app's activities, sharing navigation, login gating, local storage,
 * animations and keyboard handling. Navigation helpers build intents with extras and slide
 * transitions, and login-gated actions park a one-shot listener that onActivityResult fires once
 * the login screen returns. Orders and the shopping cart live in shared preferences, and the cart
 * can be loaded on a background task that reports back on the main thread. A lazily created
 * main-looper handler is registered with AppUtils on create and resume; it routes animation
 * cleanup and account-disabled messages before calling the subclass hook. Subclasses must call
 * setContentView(int) so the waiting overlay and title bar get wired, and they customise behaviour
 * by overriding the hook methods.
 */
package com.melmevia.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.OrderData;
import com.melmevia.apputils.ServerAction;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ctrls.CusFrameLayout;
import com.melmevia.ctrls.ImageRadioButton;
import com.melmevia.ctrls.TitleBarLayout;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.ReportUtils;
import com.melmevia.utils.network.HttpUtils;
import com.melmevia.utils.permissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Listens to its own fly-to-cart animation sets for counting, and to title bar clicks for the back
 * button.
 */
public abstract class ActivityBase extends FragmentActivity implements Animation.AnimationListener, TitleBarLayout.OnTitleBarClickListener {

    /**
     * True when EasyPermissions reports that the dynamic permission list is not fully granted at
     * creation time; it is not refreshed later in this class.
     */
    protected boolean mPhonePermissionGranting;

    /**
     * Holds the activity weakly, so queued messages do not keep a finished screen in memory; once
     * it is collected, messages are dropped silently.
     */
    static class MyHandler extends Handler {
        WeakReference<ActivityBase> baseWeakReference;
        public MyHandler(ActivityBase activityBase) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // built the handler.
            super(Looper.getMainLooper());
            baseWeakReference = new WeakReference<ActivityBase>(activityBase);
        }
        @Override
        public void handleMessage(android.os.Message msg) {
            ActivityBase activityBase = baseWeakReference.get();
            if (activityBase != null) {
                switch (msg.what) {
                    case Index.MSG_CLEAN_ANIMATION:
                        activityBase.handleAnimMessage(msg);
                        break;
                    case Index.MSG_FATAL_EXCEPTION:
                        activityBase.handleExceptionMessage(msg);
                        break;
                }

                // The subclass hook sees every message, including those already handled by the
                // switch above.
                activityBase.handleMessage(msg);
            }

        }
    };

    /**
     * Created on first use by getActivityHandler; the same instance is registered and unregistered
     * with AppUtils.
     */
    private Handler handler;
    public static final String TAG = ActivityBase.class.getSimpleName();

    public static final int ACTIVITY_INDEX_WIN_RECORD = 0;
    public static final int ACTIVITY_INDEX_BUY_RECORD = 1;
    public static final int ACTIVITY_INDEX_AWARDS_RECORD = 2;

    public static final int ACTIVITY_INDEX_ADDRESS_MANAGER = 3;
    public static final int ACTIVITY_INDEX_CHARGE_RECORD = 4;
    public static final int ACTIVITY_INDEX_MY_SHARE_ORDER = 5;

    public static final int ACTIVITY_INDEX_RED_ENVELOPE = 6;

    /**
     * No-op by default; called after the built-in dispatch for each message, whatever its what
     * value.
     */
    protected void handleMessage(Message msg) {
    }

    /**
     * Only the account-disabled case is handled. When a user is logged in, it logs out, sends
     * every screen other than splash and lucky-buy home to the lucky-buying tab, opens login for a
     * result and shows a toast. When nobody is logged in, nothing happens, so repeats after the
     * first logout are ignored.
     */
    protected void handleExceptionMessage(Message msg) {
        switch (msg.arg1) {
            case Index.FATAL_EXCEPTION_ACCOUNT_DISABLED:
                if (AppUtils.getLoginInfo().isLogined()) {
                    AppUtils.getLoginInfo().logout(this);

                    String className = this.getClass().getSimpleName();
                    // Compares simple class names, so subclasses of these two screens are not
                    // excluded.
                    if (!className.equals(ActivitySplash.class.getSimpleName())
                            && !className.equals(ActivityLuckyBuy.class.getSimpleName()))
                    {
                        backHomepage(AppFragmentAdapter.TAB_LUCKY_BUYING);
                    }
                    showLoginPage();
                    Toast.makeText(this, getString(R.string.net_error_account_disabled), Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Called from onPostExecute, so it runs on the main thread with a cart that may be null when
     * preferences were unavailable.
     */
    public interface OnShoppingCartLoadListener{
        void onLoadShoppingCartCompleted(ShoppingCart car);
    }

    /**
     * Runs internalReadShoppingCart off the main thread, which may include a server load, and
     * hands the result to the listener.
     */
    private class ShoppingCartTask extends AsyncTask<Integer, Integer, ShoppingCart> {
        OnShoppingCartLoadListener mListener;
        ShoppingCartTask(OnShoppingCartLoadListener listener){
            mListener = listener;
        }
        @Override
        protected ShoppingCart doInBackground(Integer... integers) {
            return internalReadShoppingCart();
        }

        @Override
        protected void onPostExecute(ShoppingCart shoppingCart) {
            super.onPostExecute(shoppingCart);
            if(mListener != null){
                mListener.onLoadShoppingCartCompleted(shoppingCart);
            }
            // Clearing the field lets doReadShoppingCart start a new load; while it is set,
            // further requests return null without reading. A cancelled AsyncTask skips
            // onPostExecute, so neither the listener nor this reset runs after cancellation.
            mLoadCartTask = null;
        }
    }

    protected ShoppingCartTask mLoadCartTask;

    /**
     * Static, so it counts running buy animations across all instances of this class, not per
     * screen.
     */
    private static int mNumberAnim = 0;

    /**
     * Duration in milliseconds applied to each of the rotate, scale and translate parts of the buy
     * animation.
     */
    private int mAnimTimeSpan = 800;
    private CusFrameLayout mCusFrameLayout;
    /**
     * Full-window transparent layer on the decor view that holds the flying images until
     * handleAnimMessage clears it.
     */
    private FrameLayout mAnimFrameLayout;
    private Animation mWaitingAnim;
    /**
     * Updated only when the waiting overlay exists, so it stays false on screens without one.
     */
    private boolean mIsWaitingAnimVisible;

    /**
     * Fallback destroyed flag for API levels below 17, set at the start of onDestroy.
     */
    private boolean isDestroyed = false;

    public interface OnShowLoginListener {
        void onLoginSuccess();
        void onLoginFailed();
    }
    /**
     * One-shot listener: set by showLoginPageListener, invoked and cleared when the login result
     * arrives. A second request before that result replaces the first listener.
     */
    private OnShowLoginListener mOnShowLoginListener = null;

    /**
     * Hook allowing subclasses to suppress pop-ups; true by default.
     */
    public boolean canShowPop(){
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after the framework onCreate but before handler registration and before the
        // animation layer exists.
        baseOnCreatePrepare();

        AppUtils.registerExceptionHandler(getActivityHandler());

        Log.d(TAG, "onCreate " + getClass().getSimpleName());

        // Any missing permission from the list marks the screen as still waiting for a grant.
        mPhonePermissionGranting = !EasyPermissions.hasPermissions(this, AppUtils.DYNAMIC_PERMISSION_LIST);

        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        if(rootView != null) {
            mAnimFrameLayout = new FrameLayout(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            mAnimFrameLayout.setLayoutParams(lp);
            mAnimFrameLayout.setBackgroundResource(android.R.color.transparent);
            // Added as the last child of the decor view, so it draws above the content view set
            // afterwards.
            rootView.addView(mAnimFrameLayout);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Only this int overload wires the waiting overlay and title bar; layouts set through the
        // View overloads skip both.
        super.setContentView(layoutResID);

        initWaitingAnim();
        initTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in front (e.g. from a closed login page, which unregistered its own handler), this
        // screen handles the exception messages again.
        AppUtils.registerExceptionHandler(getActivityHandler());
    }

	@Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, " onPause activity = " + this.getClass().getSimpleName());
    }

    protected boolean disableMobclickAgent() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Hook for subclasses to prepare state early in onCreate; it does nothing by default.
     */
    protected void baseOnCreatePrepare(){}

    /**
     * Opens the main screen on the lucky-buying tab, forwarding a pending server-action
     * notification extra when one exists. CLEAR_TOP drops any screens above an existing main
     * activity, and this screen finishes itself.
     */
    public void showLuckyBuyActivity() {
        Intent intent = new Intent(this, ActivityLuckyBuy.class);
        if (getIntent() != null) {
            String strServerAction = getIntent().getStringExtra("server_action_notification");
            if (!TextUtils.isEmpty(strServerAction)) {
                Log.i(TAG, "put server action");
                intent.putExtra("server_action_notification", strServerAction);
            }
        }
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("page", AppFragmentAdapter.TAB_LUCKY_BUYING);

        // Marked before starting the activity, so the flag is already set when the main screen is
        // created.
        AppUtils.markMainActivityInitialized();

        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.long_fade_out);
        finish();
    }

    /**
     * Returns to the main screen, selecting a tab only when the position is zero or more. A
     * negative position leaves the page extra out, so the main screen chooses its own tab.
     */
    public void backHomepage(int position) {
        Intent intent = new Intent(this, ActivityLuckyBuy.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(position >= 0) {
           intent.putExtra("page", position);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.in_from_left, R.anim.fade_out);
        finish();
    }

    /**
     * Ids travel as strings and viewOnly as the int 1 or 0, so the detail screen must read them
     * with matching types.
     */
    public void showGoodDetail(int gid, int pid, boolean viewOnly) {
        Intent intent = new Intent(this, ActivityGoodDetail.class);
        intent.putExtra("gid", String.valueOf(gid));
        intent.putExtra("pid", String.valueOf(pid));
        intent.putExtra("uid", AppUtils.getLoginInfo().getUserId());
        intent.putExtra("viewOnly", viewOnly?1:0);

        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
    }

    /**
     * Request code 1 is not handled in this class's onActivityResult, so a subclass must handle
     * the pay result.
     */
    public void showPaySuccess(final String sJson) {
        Intent intent = new Intent(this, ActivityPayResult.class);
        intent.putExtra("order", sJson);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
    }

    /**
     * When checkLogin is set and nobody is logged in, login opens first and success re-enters with
     * checkLogin false, which cannot loop; a failed login drops the payment. Request code 0 is
     * likewise left to subclasses.
     */
    public void showPayment(final OrderData order, boolean checkLogin, final boolean newOrder) {

        if (checkLogin && !AppUtils.getLoginInfo().isLogined()) {
            showLoginPageListener(new OnShowLoginListener() {
                @Override
                public void onLoginSuccess() {
                    showPayment(order, false, newOrder);
                }
                @Override
                public void onLoginFailed() {
                }
            });
        } else{
            Intent intent = new Intent(this, ActivityPayment.class);
            intent.putExtra("order", order);
            intent.putExtra("new_order", newOrder?1:0);
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
        }
    }

    public void showFullPriceRecord(int tab){
        Intent intent = new Intent(this,ActivityFullBuyRecord.class);
        intent.putExtra("tab", tab);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
    }

    public void showAddressManage(){
        Intent intent = new Intent(this,ActivityAddrManage.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
    }

    public void showChargeRecord(){
        Intent intent = new Intent(this,ActivityChargeRecord.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
    }

    /**
     * Opens login with no transition override; the result goes to onActivityResult under the login
     * request code.
     */
    public void showLoginPage() {
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.putExtra("rightclose", 1);
        startActivityForResult(intent, Index.REQUEST_CODE_LOGIN);
    }

    /**
     * Same extras as the plain overload; passing 0,0 removes the transition entirely instead of
     * using the default.
     */
    public void showLoginPage(boolean anim) {
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.putExtra("rightclose", 1);
        startActivityForResult(intent, Index.REQUEST_CODE_LOGIN);
        if(anim) {
            overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
        }else{
            overridePendingTransition(0, 0);
        }
    }

    /**
     * On success, only the main screen switches to the personal tab. On failure, re-checking the
     * button at curPos restores the tab that was selected before; a position past the child count
     * yields null and is skipped.
     */
    public void switchLoginPage(final int curPos) {
        showLoginPageListener(new OnShowLoginListener() {
            @Override
            public void onLoginSuccess() {
                if (ActivityBase.this instanceof ActivityLuckyBuy) {
                    ((ActivityLuckyBuy)ActivityBase.this).switchFragment(AppFragmentAdapter.TAB_PERSONAL, false);
                }
            }
            @Override
            public void onLoginFailed() {
                RadioGroup rgBottom = (RadioGroup)findViewById(R.id.rg_bottom_bar);
                ImageRadioButton btn = (ImageRadioButton) rgBottom.getChildAt(curPos);
                if (btn != null)
                    btn.setChecked(true);
            }
        });

    }

    /**
     * The listener must be stored before login starts, because the result arrives asynchronously
     * through onActivityResult.
     */
    public void showLoginPageListener(OnShowLoginListener onShowLoginListener) {
        mOnShowLoginListener = onShowLoginListener;
        showLoginPage();
    }

    /**
     * Same login gate as showPayment: success re-enters with checkLogin false, failure does
     * nothing.
     */
    public void showChargePage(final int coins, boolean checkLogin) {

        if (checkLogin && !AppUtils.getLoginInfo().isLogined()) {
            showLoginPageListener(new OnShowLoginListener() {
                @Override
                public void onLoginSuccess() {
                    showChargePage(coins, false);
                }
                @Override
                public void onLoginFailed() {

                }
            });
        } else {
            Intent intent = new Intent(this, ActivityCharge.class);
            intent.putExtra("coins", coins);
            startActivityForResult(intent, Index.REQUEST_CODE_CHARGE);
        }
    }

    public void showNotify() {
        Intent intent = new Intent(this, ActivityBulletin.class);
        startActivity(intent);
    }

    /**
     * Same login gate pattern; the user info screen is opened for a result under its own request
     * code.
     */
    public void showUserInfoPage(boolean checkLogin) {

        if (checkLogin && !AppUtils.getLoginInfo().isLogined()) {
            showLoginPageListener(new OnShowLoginListener() {
                @Override
                public void onLoginSuccess() {
                    showUserInfoPage(false);

                }
                @Override
                public void onLoginFailed() {
                }
            });

        } else {
            Intent intent = new Intent(this, ActivityUserInfo.class);
            startActivityForResult(intent, Index.REQUEST_CODE_USER_INFO);
        }


    }

    public void showSearchPage() {
        Intent intent = new Intent(this, ActivitySearch.class);
        startActivity(intent);
    }

    /**
     * Shares the goods-list screen with showGoodsByType; this path sends a keyword, the other a
     * type id as a string.
     */
    public void showSearchResult(String keyword) {
        Intent intent = new Intent(this, ActivityGoodsByType.class);
        intent.putExtra("keyword", keyword);
        intent.putExtra("title", getString(R.string.gt_search_goods));
        startActivity(intent);
    }

    public void showGoodsByType(int typeid, String typename) {
        Intent intent = new Intent(this, ActivityGoodsByType.class);
        intent.putExtra("typeid", String.valueOf(typeid));
        intent.putExtra("title", typename);
        startActivity(intent);
    }

    public void showFeedback() {
        Intent intent = new Intent(this, ActivityFeedback.class);
        startActivity(intent);
    }

    /**
     * Both flags travel as the strings "true" or "false", not booleans.
     */
    public void showWebView(String title, String url, boolean enableJS, boolean reload) {
        Intent intent = new Intent(this, ActivityWebView.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("enable_js", enableJS ? "true" : "false");
        intent.putExtra("url_reload", reload ? "true" : "false");
        startActivity(intent);
    }

    public void showMsgDetail(String pageTitle, String title, String desc, Long time) {
        Intent intent = new Intent(this, ActivityMsgDetail.class);
        intent.putExtra("pagetitle", pageTitle);
        intent.putExtra("msgtitle", title);
        intent.putExtra("msgdesc", desc);
        intent.putExtra("msgtime", time);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
    }

    public void showHelpCenter() {
        Intent intent = new Intent(this, ActivityHelpCenter.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so the pre-17 check already reports destroyed during
        // teardown.
        isDestroyed = true;

        super.onDestroy();
        AppUtils.unRegisterExceptionHandler(getActivityHandler());
        if(mLoadCartTask != null){
            // Cancelling with interrupt keeps the listener from being called on a destroyed
            // screen, because onPostExecute is skipped.
            mLoadCartTask.cancel(true);
        }
    }

    /**
     * Places a 90 dp square at the start point using margins on the animation layer; the 5 padding
     * is in raw pixels.
     */
    private View addViewToAnimLayout(View view, final int[] start_location) {
    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                AppUtils.dp2px(90), AppUtils.dp2px(90));
        lp.leftMargin = start_location[0];
        lp.topMargin = start_location[1];
        view.setLayoutParams(lp);
        view.setPadding(5, 5, 5, 5);

        mAnimFrameLayout.addView(view);
        return view;
    }

    /**
     * Stores the result under the order key and records that key as last_order. commit writes
     * synchronously on the calling thread, and nothing is written if preferences or the editor are
     * null.
     */
    public void doSaveOrder(String order, String result) {
        SharedPreferences preferences = getSharedPreferences("orders", MODE_PRIVATE);
        SharedPreferences.Editor edit = null;
        if(preferences != null)
            edit = preferences.edit();
        if(edit != null) {
            edit.putString(order, result);
            edit.putString("last_order", order);
            edit.commit();
        }
    }

    /**
     * Returns an empty string when the order is unknown or preferences are unavailable.
     */
    public String doReadOrder(String order) {
        SharedPreferences preferences = getSharedPreferences("orders", MODE_PRIVATE);
        if(preferences == null)
            return "";
        return preferences.getString(order, "");
    }

    /**
     * Three outcomes. While a load is running, it returns null and drops this listener. With a
     * listener, it starts an async load and returns null, and the cart arrives in the callback.
     * Without a listener, it reads synchronously on the calling thread, which may include the
     * server load.
     */
    public ShoppingCart doReadShoppingCart(OnShoppingCartLoadListener listener) {
        ShoppingCart car = null;
        if(mLoadCartTask == null){
            if(listener != null){
                mLoadCartTask = new ShoppingCartTask(listener);
                mLoadCartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            } else {
                car = internalReadShoppingCart();
            }
        }

        return car;
    }

    /**
     * Nothing is saved when preferences are null; the cart serialises itself through save2File.
     */
    public void doSaveShoppingCart(ShoppingCart shoppingCart) {
        SharedPreferences preferences = getSharedPreferences("shoppingCart", MODE_PRIVATE);
        if(preferences != null)
            shoppingCart.save2File(preferences);
    }

    /**
     * A logged-in user with a live network gets a fresh server load; otherwise the cart is read
     * from the shoppingCart file. The file is not consulted on the server path.
     */
    private ShoppingCart internalReadShoppingCart(){
        SharedPreferences preferences = getSharedPreferences("shoppingCart", MODE_PRIVATE);
        if(preferences == null)
            return null;

        ShoppingCart shopping_cart = new ShoppingCart();
        if (AppUtils.getLoginInfo().isLogined()
                && HttpUtils.isNetworkAlive(AppUtils.getContext())){
            shopping_cart.doLoadCartFromServer();
        } else {
            shopping_cart.readFromFile(preferences);
        }

        return shopping_cart;
    }

    /**
     * Hook: screens using showBuyAnim must return the cart view, or showBuyAnim throws.
     */
    public View getCartView() {
        return null;
    }

    /**
     * Flies an image from start_location to the top centre of the cart view, rotating and
     * shrinking it. Example: start (100,800) and a cart at (500,1700) with width 120 give endX =
     * 500 + 60 - 100 = 460 and endY = 1700 - 800 = 900. Fill-after keeps the image at the cart
     * until the layer is cleared.
     */
    public void showBuyAnim(Drawable drawable,
                            final int[] start_location) {
        View cartView = getCartView();
        if(cartView == null) {
            throw new UnknownError("Failed to find cartView, forget to override getCartView?");
        }

        // Shrinks from 1.5x to 0.2x around a pivot at 10% of the view's width and height.
        Animation mScaleAnimation = new ScaleAnimation(1.5f, 0.2f, 1.5f, 0.2f, Animation.RELATIVE_TO_SELF,
                0.1f, Animation.RELATIVE_TO_SELF, 0.1f);
        mScaleAnimation.setDuration(mAnimTimeSpan);
        mScaleAnimation.setFillAfter(true);

        ImageView iview = new ImageView(this);
        iview.setImageDrawable(drawable);
        View view = addViewToAnimLayout(iview, start_location);
        // Alpha applies to the whole layer and is never reset here, so every flying image on it is
        // drawn at 60%.
        mAnimFrameLayout.setAlpha(0.6f);

        int[] end_location = new int[2];
        cartView.getLocationInWindow(end_location);// 购物车的坐标
        int endX = end_location[0] + cartView.getWidth() / 2
                - start_location[0];
        // The translation is relative to the image's own start, so the start point is subtracted
        // from the cart's window position.
        int endY = end_location[1] - start_location[1];
        Animation mTranslateAnimation = new TranslateAnimation(0,
                endX, 0, endY);

        Animation mRotateAnimation = new RotateAnimation(0, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        mRotateAnimation.setDuration(mAnimTimeSpan);
        mTranslateAnimation.setDuration(mAnimTimeSpan);

        // True makes the three parts share the set's interpolator.
        AnimationSet mAnimationSet = new AnimationSet(true);
        mAnimationSet.setFillAfter(true);
        mAnimationSet.addAnimation(mRotateAnimation);
        mAnimationSet.addAnimation(mScaleAnimation);
        mAnimationSet.addAnimation(mTranslateAnimation);

        mAnimationSet.setAnimationListener(this);
        view.startAnimation(mAnimationSet);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Each set start counts once; the counter is static, so starts on other screens count too.
        mNumberAnim++;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mNumberAnim--;
        if(mNumberAnim == 0) {
            // Sends a message with what 0 only when the last running animation ends. MyHandler
            // passes it through its switch and then to handleMessage.
            getActivityHandler().sendEmptyMessage(0);
        }
    }

    public boolean isShowAnimation(){
        // True while any flying image remains, which lasts until handleAnimMessage removes them.
        return mAnimFrameLayout.getChildCount() > 0;
    }

    protected void handleAnimMessage(Message msg){
        mAnimFrameLayout.removeAllViews();
    }

    //waiting anim cus-framelayout
    private void initWaitingAnim(){
        // The overlay is wired only when a subclass returns a nonzero id and that view exists;
        // otherwise showWaiting does nothing.
        mIsWaitingAnimVisible = false;
        int frameId = getCusFrameLayoutId();
        if(frameId != 0) {
            mCusFrameLayout = (CusFrameLayout) findViewById(frameId);
            if (mCusFrameLayout != null) {
                mWaitingAnim = getWaitingAnim();
                mCusFrameLayout.setAnim(mWaitingAnim);
            }
        }
    }

    /**
     * Hook: 0 means the screen has no waiting overlay.
     */
    public int getCusFrameLayoutId(){
        return 0;
    }

    public Animation getWaitingAnim(){
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.pay_waiting);
        // A linear interpolator keeps the waiting animation moving at a constant rate.
        anim.setInterpolator(new LinearInterpolator());
        return anim;
    }

    public void showWaiting(boolean isVisible, String waitingTip){
        if(mCusFrameLayout != null){
            mCusFrameLayout.showLayout(isVisible, waitingTip);
            mIsWaitingAnimVisible = isVisible;
        }
    }

    public boolean isWaitingAnimVisible(){
        return mIsWaitingAnimVisible;
    }

    public boolean isActivityDestroyed(){
        // Uses the framework's destroyed state from API 17; older devices use the flag set in
        // onDestroy.
        if(Build.VERSION.SDK_INT >= 17)
            return isDestroyed();

        return isDestroyed;
    }

    //process login result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only login requests are handled. Any result other than success, including a cancel,
        // counts as failure, and the listener is cleared in both cases.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Index.REQUEST_CODE_LOGIN) {
            if (resultCode == Index.RESULT_CODE_LOGIN_SUCCESS) {
                if (mOnShowLoginListener != null ) {
                    mOnShowLoginListener.onLoginSuccess();
                }

            } else {
                if (mOnShowLoginListener != null ) {
                    mOnShowLoginListener.onLoginFailed();
                }
            }

            mOnShowLoginListener = null;
        }
    }

    //click space to close keyboard
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts on touch-down only, and only when the focused view is an EditText touched outside
        // its bounds. For a null view, isShouldHideInput returns false, so v is non-null when
        // dereferenced. The event is always passed on to the normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isHideInputView(v, ev) && isShouldHideInput(v, ev)) {
                if(clearFocusHideInput()) {
                    v.clearFocus();
                }
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hook letting subclasses opt out of keyboard hiding; it returns true by default.
     */
    protected boolean isHideInputView(View v, MotionEvent event){
        return true;
    }

    /**
     * Hook: the default false leaves focus on the field while hiding the keyboard.
     */
    protected boolean clearFocusHideInput(){
        return false;
    }

    // Return whether the touch is outside the focused EditText.
    private  boolean isShouldHideInput(View v, MotionEvent event) {
        // Compares event coordinates with the view's window rectangle using strict bounds, so a
        // touch on the edge counts as outside. Example: a 200x60 field at (20,300) keeps the
        // keyboard for 20 < x < 220 and 300 < y < 360.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        // If the focused view is not an EditText, don't hide keyboard.
        return false;
    }

    private void hideSoftInput(IBinder token) {
        // A view that is not attached has no token, so there is nothing to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //serverAction处理
    //可以处理导入google play，或者打开指定的Activity界面
    public void processServerAction(final ServerAction serverAction) {

        // Action types other than go_store and go_app are ignored. A target without a dot is
        // prefixed with the ui package, so "ActivityFeedback" becomes
        // com.melmevia.ui.ActivityFeedback.
        if (serverAction == null) {
            return;
        }

        if (serverAction.getActionType().equals("go_store")) {//导入google play
            toGooglePlayStore(serverAction.getActionTarget());

        } else if (serverAction.getActionType().equals("go_app")) {//通过serverAction的target打开对应的Activity
            String target = serverAction.getActionTarget();
            if (!target.contains(".")) {
                target = "com.melmevia.ui." + target;
            }

            if (getClass().getName().equals(target)) {
                // For a target equal to this screen's class, the subclass decides: false stops
                // here, while true falls through and starts another instance.
                if (!processSelfServerAction(serverAction)) {
                    return;
                }
            }

            if (ActivityLuckyBuy.class.getName().equals(target)) {
                //如果要跳到首页,直接返回到首页
                backHomepage(Integer.valueOf(serverAction.getActionParam("page", "0")));
                return;
            }

            final Class targetClass;
            try {
                targetClass = Class.forName(target);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return;
            }

            boolean needLogin = false;
            try {
                // Reads a static boolean REQUEST_LOGIN declared on the target class itself, not
                // inherited. When it is missing or unreadable, the exception is printed and no
                // login is required.
                needLogin = targetClass.getDeclaredField("REQUEST_LOGIN").getBoolean(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (needLogin) {
                if (!AppUtils.getLoginInfo().isLogined()) {
                    showLoginPageListener(new OnShowLoginListener() {
                        @Override
                        public void onLoginSuccess() {
                            processActivityClass(serverAction, targetClass);
                        }

                        @Override
                        public void onLoginFailed() {

                        }
                    });
                } else {
                    processActivityClass(serverAction, targetClass);
                }

            } else {
                processActivityClass(serverAction, targetClass);
            }

        }

    }

    /**
     * Hook: the default false means actions aimed at the current screen are ignored.
     */
    protected boolean processSelfServerAction(ServerAction serverAction) {

        return false;
    }

    /**
     * Copies each action parameter into the intent under its own key before starting the target
     * class.
     */
    protected void processActivityClass(ServerAction serverAction, Class activityClass) {
        Intent targetIntent = new Intent(this, activityClass);
        if (serverAction.hasParams()) {
            Iterator<String> keys = serverAction.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                targetIntent.putExtra(key, serverAction.getActionParam(key));
            }

        }

        startActivity(targetIntent);
        overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
    }

    public void clickReport(String clickName, ReportUtils.ReportParam reportParam) {
        // Builds the event name from the screen class, for example ActivityCharge with "pay" gives
        // ActivityCharge_pay_click.
        ReportUtils.onEvent(this.getClass().getSimpleName() + "_" + clickName + "_click", reportParam);
    }

    public void eventReport(String eventName, ReportUtils.ReportParam reportParam) {
        ReportUtils.onEvent(this.getClass().getSimpleName() + "_" + eventName + "_event", reportParam);
    }

    public void clickBackReport(){
        clickReport("back", null);
    }

    @Override
    public void onBackPressed() {
        // The back report runs after the framework handles back.
        super.onBackPressed();
        clickBackReport();
    }

    public void toGooglePlayStore(String appPackageName){
        try {
            // Tries the store app's market scheme first and falls back to the web store page when
            // no app handles it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Synchronized lazy creation returns one handler per activity, so registration and
     * unregistration use the same object.
     */
    public synchronized Handler getActivityHandler() {
        if (handler == null) {
            handler = new MyHandler(this);
        }
        return handler;
    }

    //titlebar
    public void initTitleBar(){
        // When the layout has no title bar under getTitleBarId, no click listener is set.
        TitleBarLayout titleBar = (TitleBarLayout)findViewById(getTitleBarId());
        if(titleBar != null){
            titleBar.setTBClickListener(this);
        }
    }

    public int getTitleBarId(){
        return R.id.tbl_common;
    }

    @Override
    public void onTitleBarClick(View v) {
        // Looks the title bar up on each click and reacts only to its back button.
        TitleBarLayout tbLayout = (TitleBarLayout)findViewById(getTitleBarId());
        if(tbLayout != null) {
            if (v.getId() == tbLayout.getBackBtnId()) {
                onPressTitleBarBack();
            }
        }
    }

    /**
     * Reports and finishes directly without going through onBackPressed, so the back report is
     * sent once.
     */
    protected void onPressTitleBarBack(){
        clickBackReport();
        finish();
    }

}
