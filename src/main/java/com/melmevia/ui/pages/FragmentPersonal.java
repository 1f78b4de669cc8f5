/*
 * The personal-center page of the app shows the user's avatar, nickname and balance, plus badge
 * counts for unpaid, unshipped and unreceived orders. It also has rows that open other pages
 * through the hosting ActivityLuckyBuy. onInitializeView binds every view through initCtrl, which
 * also wires pull-to-refresh. onFragmentActivated, onActivityResult and the refresh handler redraw
 * the header through updateCtrl once login state is known, while onResume refreshes order badges
 * through updateOrderState. Shared state is the global LoginInfo from AppUtils and the mOrderList
 * field, which the order callback replaces with each non-null result.
 */
package com.melmevia.ui.pages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.apputils.OrderList;
import com.melmevia.ctrls.NumButton;
import com.melmevia.ctrls.ptr.PtrClassicFrameLayout;
import com.melmevia.ctrls.ptr.PtrDefaultHandler;
import com.melmevia.ctrls.ptr.PtrFrameLayout;
import com.melmevia.ctrls.ptr.PtrHandler;
import com.melmevia.ui.ActivityLuckyBuy;
import com.melmevia.ui.AppFragmentAdapter;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.ImageLoadUtil;

import java.io.File;
import java.util.NoSuchElementException;

public class FragmentPersonal extends FragmentBase implements View.OnClickListener {
    @Override
    public int getLayoutId() {
        return R.layout.fragment_personal;
    }

    @Override
    public void onInitializeView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        
        // initCtrl calls findViewById on parent, so a null container is rejected here with an
        // explicit error instead of a NullPointerException inside the lookups.
        if ( parent == null ){
            throw new UnknownError("FragmentPersonal.onInitializeView --- container is null" );
        }
        
        initCtrl(parent);
        
        // The balance shows "0" until updateCtrl writes the currency-prefixed amount.
        mRemainNameText.setText("0");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        ActivityLuckyBuy activityLuckyBuy = getMainActivity();
        // With no hosting activity there is nowhere to route the result, so it is dropped.
        if ( activityLuckyBuy == null ){
            return;
        }
        
        LoginInfo loginInfo = AppUtils.getLoginInfo();
        
        // Only results from the login, user-info and charge pages are handled; every other request
        // code is ignored.
        if ( requestCode == Index.REQUEST_CODE_LOGIN
                || requestCode == Index.REQUEST_CODE_USER_INFO
                || requestCode == Index.REQUEST_CODE_CHARGE ){
            // A logout result clears the global login state and sends the user straight back to
            // the login page.
            if ( resultCode == Index.RESULT_CODE_LOGOUT ){
                loginInfo.logout(activityLuckyBuy);
                activityLuckyBuy.showLoginPage(false);
            }else if ( loginInfo.isLogined() ){
                updateCtrl();
                if ( resultCode == Index.RESULT_CODE_LOGIN_SUCCESS ){
                    // data is read without a null check, so a RESULT_CODE_LOGIN_SUCCESS result is
                    // expected to carry an Intent. A missing "code" extra yields -1, which, like
                    // any value other than 0, shows the login error toast.
                    int iCode = data.getIntExtra("code", -1);
                    if ( iCode != 0 ){
                        String sToast = getString(R.string.uc_auth_login_err);
                        Toast.makeText(activityLuckyBuy, sToast, Toast.LENGTH_SHORT).show();
                    }
                }
            }else{
                // Still not logged in after one of these pages returned, so the activity switches
                // to the lucky-buying tab.
                activityLuckyBuy.switchFragment(AppFragmentAdapter.TAB_LUCKY_BUYING, false);
            }
        }
    }
    
    @Override
    public void onFragmentActivated() {
        final LoginInfo loginInfo = AppUtils.getLoginInfo();
        
        if ( loginInfo.isLogined() ){
            // When the cached login data is due for a refresh, the header is redrawn only after a
            // successful update (code 0). A failed update leaves the previous content on screen.
            if ( loginInfo.shouldRefresh() ){
                loginInfo.updateLoginInfo(new LoginInfo.onLoginInfoUpdateListener() {
                    @Override
                    public void onUpdateEnd(int iCode) {
                        if ( iCode == 0 ){
                            updateCtrl();
                        }
                    }
                });
            }else{
                updateCtrl();
            }
        }else{
            // updateCtrl still runs while logged out so the avatar resets to the default drawable
            // and the nickname shows the bare label before the login page opens.
            updateCtrl();
            
            ActivityLuckyBuy activityLuckyBuy = getMainActivity();
            if ( activityLuckyBuy != null ){
                activityLuckyBuy.showLoginPage(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order badges are re-fetched on every resume; updateOrderState does nothing while logged
        // out.
        updateOrderState();
    }

    @Override
    public void onClick(View v) {
        ActivityLuckyBuy activity = getMainActivity();
        // Taps are ignored while the activity's waiting animation is visible, so no page opens
        // during that time.
        if ( activity == null || activity.isWaitingAnimVisible() ){
            return;
        }
        
        if ( v == mAvatarImg ){
            // The avatar opens user info only when logged in, while the user-info row below opens
            // it unconditionally.
            if (AppUtils.getLoginInfo().isLogined())
                activity.showUserInfoPage(false);
        } else if (v == mChargeBtn) {
            activity.showChargePage(0, false);
        } else if (v == mAllRecordsLayout) {
            // The argument 0 to 3 selects which record list is shown, matching the four record
            // rows in order: all, waiting for payment, waiting for shipment, waiting for receipt.
            activity.showFullPriceRecord(0);
        } else if (v == mWaitingPayRecordsLayout) {
            activity.showFullPriceRecord(1);
        } else if (v == mWaitingShipRecordsLayout) {
            activity.showFullPriceRecord(2);
        } else if (v == mWaitingReceivedRecordsLayout) {
            activity.showFullPriceRecord(3);
        } else if (v == mUserInfoLayout) {
            activity.showUserInfoPage(false);
        } else if (v == mMsgCenterLayout) {
            activity.showNotify();
        } else if (v == mHelpCenterLayout) {
            activity.showHelpCenter();
        } else if (v == mChargeRecordsLayout) {
            activity.showChargeRecord();
        } else if (v == mCacheLayout) {
            
        }
    }
    
    void updateOrderState(){
        if ( AppUtils.getLoginInfo().isLogined() == false ){
            return;
        }
        
        // The request goes through the current mOrderList. A null result leaves both the field and
        // the three badges unchanged.
        mOrderList.requestOrders(0, 1, new OrderList.OnRequestOrdersListener() {
            @Override
            public void onRequestOrdersFinished(OrderList ol) {
                if ( ol != null ){
                    // The returned list replaces the field, so the next request is made on the
                    // latest list.
                    mOrderList = ol;
                    
                    mUnPayBtn.updateNotifyNumber(mOrderList.getUnPayCnt());
                    mUnShipBtn.updateNotifyNumber(mOrderList.getUnShipCnt());
                    mUnReceiptBtn.updateNotifyNumber(mOrderList.getUnReceiveCnt());
                }
            }
        });
    }
    
    void updateCtrl(){
        // This runs from asynchronous login callbacks that can arrive after the fragment is
        // detached. Without this guard, getString below would throw because there is no context.
        if ( getContext() == null || !isAdded() ){
            return;
        }
        
        LoginInfo loginInfo = AppUtils.getLoginInfo();
        boolean isLogined = loginInfo.isLogined();
        
        if ( isLogined ){
            String sAvatarUrl = loginInfo.getCachedIcon();
            // Avatar precedence is the locally cached file if its path is non-empty and the file
            // exists, then the remote URL through ImageLoadUtil, then the default drawable. A
            // cached file that fails to decode leaves whatever image was already shown.
            if ( TextUtils.isEmpty(sAvatarUrl) == false
            && (new File(sAvatarUrl)).exists() ){
                Bitmap bmp = BitmapFactory.decodeFile(sAvatarUrl);
                if ( bmp != null ){
                    mAvatarImg.setImageBitmap(bmp);
                }
            }else{
                String sRemoteAvatarUrl = loginInfo.getAvatarUrl();
                if ( TextUtils.isEmpty(sRemoteAvatarUrl) == false ){
                    ImageLoadUtil.getInstance().loadUserHead(mAvatarImg, sRemoteAvatarUrl);
                }else{
                    mAvatarImg.setImageResource(R.drawable.uc_avatar);
                }
            }
        }else{
            mAvatarImg.setImageResource(R.drawable.uc_avatar);
        }
        
        String nickNameText = getString(R.string.uc_user_nickname);
        
        if ( isLogined ){
            // For a label L and nickname N the text becomes "L: N"; logged-out users see only L.
            nickNameText += (": " + loginInfo.getNickName());
        }
        
        mNickNameText.setText(nickNameText);
        
        String currency = AppUtils.getPlatformInfo().getCurrencyDisp();
        // The balance is written even when logged out, as currency text, a space and the amount;
        // for example, currency "$" and a remaining amount of 12 give "$ 12".
        mRemainNameText.setText(currency+" "+loginInfo.getRemainMoney());
    }
    
    void initPtrLayout(){
        // mPageView comes from the base class. When it is null, pull-to-refresh is never set up
        // and mPtrFrame stays null, which is why the refresh callback checks it again.
        mPtrFrame = mPageView!=null?
                (PtrClassicFrameLayout)mPageView.findViewById(R.id.ptr_user_center)
                :null;
        if ( mPtrFrame != null ){
            mPtrFrame.setLastUpdateTimeRelateObject(this);
            mPtrFrame.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                    // A pull always reloads login info, whether or not shouldRefresh would ask for
                    // it. The header is redrawn only on code 0, but the refresh indicator is
                    // completed on every outcome so it does not stay spinning.
                    AppUtils.getLoginInfo().updateLoginInfo(new LoginInfo.onLoginInfoUpdateListener() {
                        @Override
                        public void onUpdateEnd(int iCode) {
                            if ( iCode == 0 ){
                                updateCtrl();
                            }
                            
                            if ( mPtrFrame != null && mPtrFrame.isRefreshing() ){
                                mPtrFrame.refreshComplete();
                            }
                        }
                    });
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // Refresh is allowed only when the content view cannot scroll further up,
                    // using the library's default check.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }
            });
            // Horizontal drags are not taken as pull gestures.
            mPtrFrame.disableWhenHorizontalMove(true);
        }
    }
    
    /**
     * Every required view is looked up in parentView, and a missing one throws
     * NoSuchElementException naming its id, so a layout mismatch fails when the page is created
     * rather than later in a click or redraw. initPtrLayout runs first but searches mPageView
     * instead.
     */
    void initCtrl(View parentView) {
        initPtrLayout();
        
        mAvatarImg = (ImageView) parentView.findViewById(R.id.iv_uc_avatar);
        if ( mAvatarImg == null ){
            throw new NoSuchElementException("cannot find ImageView iv_uc_avatar");
        }
        mAvatarImg.setOnClickListener(this);

        mNickNameText = (TextView) parentView.findViewById(R.id.tv_uc_nickname);
        if ( mNickNameText == null ){
            throw new NoSuchElementException("cannot find TextView tv_uc_nickname");
        }

        mRemainNameText = (TextView) parentView.findViewById(R.id.tv_uc_remain_money);
        if ( mRemainNameText == null ){
            throw new NoSuchElementException("cannot find TextView tv_uc_remain_money");
        }

        mChargeBtn = (Button) parentView.findViewById(R.id.btn_charge);
        if ( mChargeBtn == null ){
            throw new NoSuchElementException("cannot find Button btn_charge");
        }
        mChargeBtn.setOnClickListener(this);

        mUserInfoLayout = (LinearLayout) parentView.findViewById(R.id.ll_uc_userinfo);
        if ( mUserInfoLayout == null ){
            throw new NoSuchElementException("cannot find LinearLayout ll_uc_userinfo");
        }
        mUserInfoLayout.setOnClickListener(this);

        mAllRecordsLayout = (LinearLayout) parentView.findViewById(R.id.ll_all_records);
        if ( mAllRecordsLayout == null ){
            throw new NoSuchElementException("cannot find LinearLayout ll_all_records");
        }
        mAllRecordsLayout.setOnClickListener(this);

        mWaitingPayRecordsLayout = (LinearLayout) parentView.findViewById(R.id.ll_records_waiting_pay);
        if ( mWaitingPayRecordsLayout == null ){
            throw new NoSuchElementException("cannot find LinearLayout ll_records_waiting_pay");
        }
        mWaitingPayRecordsLayout.setOnClickListener(this);

        mWaitingShipRecordsLayout = (LinearLayout) parentView.findViewById(R.id.ll_records_waiting_ship);
        if ( mWaitingShipRecordsLayout == null ){
            throw new NoSuchElementException("cannot find LinearLayout ll_records_waiting_ship");
        }
        mWaitingShipRecordsLayout.setOnClickListener(this);

        mWaitingReceivedRecordsLayout = (LinearLayout) parentView.findViewById(R.id.ll_records_waiting_received);
        if ( mWaitingReceivedRecordsLayout == null ){
            throw new NoSuchElementException("cannot find LinearLayout ll_records_waiting_received");
        }
        mWaitingReceivedRecordsLayout.setOnClickListener(this);

        // The three badge buttons get no click listener; only updateOrderState writes to them.
        mUnPayBtn = (NumButton) parentView.findViewById(R.id.nb_unpay);
        if ( mUnPayBtn == null ){
            throw new NoSuchElementException("cannot find NumButton nb_unpay");
        }
        
        mUnShipBtn = (NumButton) parentView.findViewById(R.id.nb_unship);
        if ( mUnShipBtn == null ){
            throw new NoSuchElementException("cannot find NumButton nb_unship");
        }
        
        mUnReceiptBtn = (NumButton) parentView.findViewById(R.id.nb_unreceipt);
        if ( mUnReceiptBtn == null ){
            throw new NoSuchElementException("cannot find NumButton nb_unreceipt");
        }

        mMsgCenterLayout = (LinearLayout) parentView.findViewById(R.id.ll_uc_msg_and_notice);
        if ( mMsgCenterLayout == null ){
            throw new NoSuchElementException("cannot find LinearLayout ll_uc_msg_and_notice");
        }
        mMsgCenterLayout.setOnClickListener(this);

        mHelpCenterLayout = (LinearLayout) parentView.findViewById(R.id.ll_uc_help_center);
        if ( mHelpCenterLayout == null ){
            throw new NoSuchElementException("cannot find LinearLayout ll_uc_help_center");
        }
        mHelpCenterLayout.setOnClickListener(this);

        mChargeRecordsLayout = (LinearLayout) parentView.findViewById(R.id.ll_uc_charge_records);
        if ( mChargeRecordsLayout == null ){
            throw new NoSuchElementException("cannot find LinearLayout ll_uc_charge_records");
        }
        mChargeRecordsLayout.setOnClickListener(this);

        mCacheLayout = (LinearLayout) parentView.findViewById(R.id.ll_uc_clear_cache);
        if ( mCacheLayout == null ){
            throw new NoSuchElementException("cannot find LinearLayout ll_uc_clear_cache");
        }
        mCacheLayout.setOnClickListener(this);
    }
    
    /**
     * This field stays null when mPageView was absent at initialization.
     */
    protected PtrClassicFrameLayout mPtrFrame;

    protected ImageView mAvatarImg;
    protected TextView mNickNameText;
    protected TextView mRemainNameText;
    protected Button mChargeBtn;
    protected LinearLayout mAllRecordsLayout;
    protected LinearLayout mWaitingPayRecordsLayout;
    protected LinearLayout mWaitingShipRecordsLayout;
    protected LinearLayout mWaitingReceivedRecordsLayout;
    protected LinearLayout mUserInfoLayout;
    protected LinearLayout mMsgCenterLayout;
    protected LinearLayout mHelpCenterLayout;
    protected LinearLayout mChargeRecordsLayout;
    protected LinearLayout mCacheLayout;

    protected NumButton mUnPayBtn;
    protected NumButton mUnShipBtn;
    protected NumButton mUnReceiptBtn;
    
    /**
     * The field starts as an empty instance so the first updateOrderState call has a list to
     * request through; later it holds the last non-null result.
     */
    protected OrderList mOrderList = new OrderList();
}
