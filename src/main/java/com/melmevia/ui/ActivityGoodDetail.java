/*
 * Shows one good's details and lets the user add it to the cart or go to the cart. onCreate reads
 * the gid and viewOnly extras and starts InitDataTask on the thread pool. The task loads the cart
 * and requests the good in the background; its onPostExecute stores the result, builds the views
 * and updates the cart badge. doAdd2Cart raises mAdding2Cart and onAdd2CartFinished lowers it.
 * Meanwhile checkAndExit holds any exit on a Timer that polls every 100 ms, so the screen never
 * leaves while an add is still running.
 */
package com.melmevia.ui;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.GoodDetail;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ctrls.BannerLayout;
import com.melmevia.ctrls.NumButton;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.ImageLoadUtil;
import com.melmevia.utils.StringTools;

import org.xutils.common.Callback;

import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityGoodDetail extends ActivityBase implements ShoppingCart.OnAdd2CartListener, BannerLayout.BannerListener {
    public enum ExitCode {
        BackToPrevious,
        BackToShoppingCart,
    }

    protected int mGID;
    /**
     * Set from the viewOnly extra; when true, initView hides the bottom bar that holds the cart
     * and buy buttons.
     */
    protected boolean mViewOnly = false;
    protected GoodDetail mGoodDetail;
    protected NumButton mBtnAddCart;
    protected BannerLayout mBannerLayout;
    protected ShoppingCart mShoppingCart;
    private InitDataTask mInitDataTask;
    /**
     * Read on the Timer's own thread in checkAndExit while other callbacks write it, so volatile
     * keeps those writes visible to the polling thread.
     */
    private volatile boolean mAdding2Cart = false;
    /**
     * Non-null means an exit is already waiting; checkAndExit ignores later requests while it is
     * set, and onDestroy cancels it.
     */
    private Timer mExitTimer;
    protected String TAG = ActivityGoodDetail.class.getName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getIntent().getExtras();
        if (bd == null) {
            Log.d(ActivityGoodDetail.class.getSimpleName(), "Failed to get bundle when initialize good detail activity!");
            finish();
        } else {
            // A missing gid key reads as "0"; a non-numeric string throws NumberFormatException
            // here.
            mGID = Integer.valueOf(bd.getString("gid", "0"));
            // Any non-zero viewOnly int turns on view-only mode; a missing key reads as 0.
            mViewOnly = bd.getInt("viewOnly") != 0;
            setContentView(R.layout.activity_good_detail);
            // No views are filled here; they are built only after InitDataTask delivers the good.
            updateGoodDetail(mGID, 0, "");
        }
    }

    /**
     * Dereferences mGoodDetail throughout, so it may only run after onPostExecute has stored a
     * good.
     */
    private void initView() {
        mBannerLayout = (BannerLayout)findViewById(R.id.bl_good_detail_images);
        if (mBannerLayout == null) {
            throw new NoSuchElementException("Failed to find banner layout");
        }
        mBannerLayout.initBanner(LayoutInflater.from(this), R.layout.banner_promote, R.id.vp_banner_image, R.id.ll_banner_indicator);
        mBannerLayout.setIndicatorNormal(R.drawable.ic_page_indicator);
        mBannerLayout.setIndicatorSelected(R.drawable.ic_page_indicator_focused);
        mBannerLayout.setBannerListener(this);
        // Each picture entry comes back through onLoadImage as the data object for one banner
        // page.
        mBannerLayout.setBannerData(mGoodDetail.getPics());

        if (!TextUtils.isEmpty(mGoodDetail.getTagImg())) {
            ImageView imageTag = (ImageView) findViewById(R.id.iv_good_detail_tag);
            ImageLoadUtil.getInstance().loadImage(imageTag, mGoodDetail.getTagImg());
        }

        View vBottom = findViewById(R.id.rl_good_detail_bottom);
        if (vBottom != null) {
            vBottom.setVisibility(mViewOnly ? View.GONE : View.VISIBLE);
        }

        TextView tvGoodTitle = (TextView)findViewById(R.id.tv_good_title);
        if (tvGoodTitle != null) {
            tvGoodTitle.setText(mGoodDetail.getGName());
        }

        TextView tvGoodPrice = (TextView)findViewById(R.id.tv_good_price);
        if (tvGoodPrice != null) {
            tvGoodPrice.setText(AppUtils.getPlatformInfo().getCurrencyDisp() + " " + mGoodDetail.getPrice());
        }

        WebView webView = (WebView)findViewById(R.id.wv_good_detail);
        if (webView != null) {
            // For a good with gid 42, the "{gid}" placeholder becomes "42".
            String url = Index.URL_REQUEST_GOOD_DETAIL_PIC.replace("{gid}", mGoodDetail.getGid() + "");
            webView.loadUrl(url);
            // Returning true after loading the URL here keeps followed links inside this WebView.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        }

        mBtnAddCart = (NumButton)findViewById(R.id.btn_good_detail_shopping_cart);
        if (mBtnAddCart != null) {
            mBtnAddCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityGoodDetail.this.checkAndExit(ExitCode.BackToShoppingCart);
                }
            });
        }

        View viewAddCart = findViewById(R.id.btn_good_detail_add_cart);
        if (viewAddCart != null) {
            viewAddCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityGoodDetail.this.doAdd2Cart();
                }
            });
        }

        View viewBuyNow = findViewById(R.id.btn_good_detail_buy_now);
        if (viewBuyNow != null) {
            viewBuyNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // doAdd2Cart raises mAdding2Cart first whenever a cart exists, so checkAndExit
                    // waits for the add to finish before opening the cart tab.
                    ActivityGoodDetail.this .doAdd2Cart();
                    ActivityGoodDetail.this.checkAndExit(ExitCode.BackToShoppingCart);
                }
            });
        }
    }

    /**
     * The badge is only set when the good's quantity is above 0; nothing here clears it.
     */
    private void updateCartNum() {
        if (mBtnAddCart != null && mShoppingCart != null && mGoodDetail != null) {
            GoodData goodData = mShoppingCart.findData(mGoodDetail.getGid());
            if (goodData != null && goodData.getQuantity() > 0) {
                mBtnAddCart.setImageResource(R.drawable.foot_menu_wish_1);
                mBtnAddCart.updateNotifyNumber(goodData.getQuantity());
            }
        }
    }

    @Override
    public ShoppingCart doReadShoppingCart(OnShoppingCartLoadListener listener) {
        // Ignores the given listener and keeps the cart in mShoppingCart; InitDataTask calls this
        // on its background thread.
        mShoppingCart = super.doReadShoppingCart(null);
        return mShoppingCart;
    }

    @Override
    public void onAdd2CartFinished(int errorCode) {
        // The cart is saved whatever the error code; lowering the flag afterwards is what releases
        // a waiting exit timer.
        doSaveShoppingCart(mShoppingCart);
        mAdding2Cart = false;
        if (0 == errorCode) {
            updateCartNum();
        }
    }

    void doAdd2Cart() {
        // Set before the request starts so an exit asked for meanwhile is held back; without a
        // cart no request runs, so it stays clear.
        if (mShoppingCart != null) {
            mAdding2Cart = true;
            mShoppingCart.add2Cart(mGoodDetail, this);
        }
    }

    @Override
    protected void onPressTitleBarBack() {
        checkAndExit(ExitCode.BackToPrevious);
    }

    private void exit(ExitCode code) {
        switch(code) {
            case BackToPrevious:
                finish();
                break;
            case BackToShoppingCart:
                // Goes to the home page's cart tab rather than finishing this screen.
                backHomepage(AppFragmentAdapter.TAB_CART);
                break;
        }
    }

    public void checkAndExit(final ExitCode code) {
        // Only the first exit request counts; its code is the one used even if a later call asks
        // for a different target.
        if (mExitTimer == null) {
            if (!mAdding2Cart) {
                exit(code);
            } else {
                // Wait until the pending add-to-cart request has finished
                mExitTimer = new Timer();
                // Polls the flag every 100 ms after a 100 ms delay. Once it is clear, the timer
                // cancels itself and posts exit to the UI thread, because finish and backHomepage
                // must run there.
                mExitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!mAdding2Cart) {
                            mExitTimer.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    exit(code);
                                }
                            });
                        }
                    }
                }, 100, 100);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling so no exit is posted after the activity is gone.
        if (mExitTimer != null) {
            mExitTimer.cancel();
            mExitTimer = null;
        }

        if (mInitDataTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so initView never runs on a destroyed
            // activity.
            mInitDataTask.cancel(true);
        }
    }

    @Override
    public void onLoadImage(final ImageView iv, Object data) {
        // The cast throws ClassCastException for non-String data; only null reaches the
        // UnknownError below.
        String pic = (String)data;
        if (pic == null) {
            throw new UnknownError("Good Detail banner data should be String!");
        }
        ImageLoadUtil.getInstance().loadImage(iv, pic, null, new Callback.CacheCallback<Drawable>() {
            @Override
            public boolean onCache(Drawable result) {
                // Shows the cached image at once; returning false lets the loader go on, so
                // onSuccess may update the same view again.
                mBannerLayout.onBannerImageUpdated(mBannerLayout, iv, result);
                return false;
            }

            @Override
            public void onSuccess(Drawable result) {
                mBannerLayout.onBannerImageUpdated(mBannerLayout, iv, result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onBannerClicked(int idx, Object data) {

    }

    public void updateGoodDetail(int gid, int pid, String uid){
        mInitDataTask = new InitDataTask();
        // The gid, pid and uid are passed as strings, but the task reads only the first one, the
        // gid.
        mInitDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { StringTools.int2String(gid), StringTools.int2String(pid), uid});
    }

    class InitDataTask extends AsyncTask<String, Integer, GoodDetail> {
        @Override
        protected GoodDetail doInBackground(String... params) {
            // Loads the cart before the detail request, so mShoppingCart is usually ready when
            // initView wires the cart buttons.
            doReadShoppingCart(null);

            // The field is only assigned in onPostExecute on the UI thread.
            GoodDetail goodDetail = new GoodDetail();
            goodDetail.requestGoodDetail(Integer.parseInt(params[0]));
            return goodDetail;
        }

        @Override
        protected void onPostExecute(GoodDetail goodDetail) {
            super.onPostExecute(goodDetail);
            // If the activity is destroyed or the returned good has gid 0, no views are built and
            // the buttons stay unwired.
            if (goodDetail != null) {
                if (!isActivityDestroyed()) {
                    mGoodDetail = goodDetail;
                    if (mGoodDetail.getGid() != 0) {
                        initView();
                        updateCartNum();
                    }
                }
            }
            // Drops the reference to this finished task.
            mInitDataTask = null;
        }
    }

}
