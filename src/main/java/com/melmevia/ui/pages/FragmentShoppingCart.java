/*
 * Shopping cart page that lists the host activity's cart goods, lets the user tick items, change
 * quantities, delete ticked items and pay for them. Each item's row view is built once and kept in
 * its GoodData's data slot, and the check boxes in those cached views are the live selection state
 * that totals, deletion and payment all read; mMapSelGoods keeps the ticked gids so that rebuilt
 * rows start ticked again. A quantity change sets mNeedSync and schedules a delayed sync that
 * sends the whole list through ShoppingCart.updateCartItem, and changes made while a sync is
 * pending are folded into it. Paying runs PaymentTask in the background, which builds an OrderData
 * from the ticked goods and an address and hands it to the activity. For a user who is not logged
 * in, a successful login only sets mGoPay, and the payment starts from notifyCartChanges once the
 * refreshed cart arrives.
 */
package com.melmevia.ui.pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.AddressInfo;
import com.melmevia.apputils.AddressList;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.GoodList;
import com.melmevia.apputils.OrderData;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ctrls.NumberPicker;
import com.melmevia.ctrls.TagImageView;
import com.melmevia.ctrls.ViewStack;
import com.melmevia.ctrls.ptr.PtrClassicFrameLayout;
import com.melmevia.ctrls.ptr.PtrDefaultHandler;
import com.melmevia.ctrls.ptr.PtrFrameLayout;
import com.melmevia.ctrls.ptr.PtrHandler;
import com.melmevia.ui.ActivityBase;
import com.melmevia.ui.ActivityLuckyBuy;
import com.melmevia.ui.AppFragmentAdapter;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.DialogUtils;
import com.melmevia.utils.ImageLoadUtil;
import com.melmevia.utils.ReportUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Acts as the click listener for the page buttons and for every row's check box and check area,
 * and as the listener for the cart's update and remove callbacks.
 */
public class FragmentShoppingCart extends FragmentBase implements View.OnClickListener, ShoppingCart.OnUpdateCartItemListener, ShoppingCart.OnRemoveCartItemListener {
    private String TAG = "FragmentShoppingCart";
    protected PtrClassicFrameLayout mPtrFrame;
    /**
     * Non-null from doPay until the task's onPostExecute runs or the task is cancelled in
     * onFragmentDeactivated or onDestroy.
     */
    protected PaymentTask mPaymentTask;
    protected CartListViewAdapter mCartAdapter;
    /**
     * Keys are the gids of ticked goods, and every value stored is 0. The map outlives the cached
     * row views, so getView can restore a row's tick when the row is built again.
     */
    protected HashMap<Integer, Integer> mMapSelGoods = new HashMap();
    /**
     * Child 1 is shown in edit mode and child 0 otherwise (see updateEditState).
     */
    protected ViewStack mBottomBarViewStack;
    protected TextView mEditCartTextView;
    protected LinearLayout mCheckAllLayout;
    protected CheckBox mCheckAllChk;
    protected TextView mTotalPayText;
    protected Button mPayBtn;
    protected Button mDelBtn;
    /**
     * While true, pull-to-refresh is refused; both a refresh and a successful delete switch it
     * back off.
     */
    private boolean mEditMode = false;
    /**
     * Set when a quantity changed locally and the server has not been told yet; doSync clears it
     * just before sending.
     */
    private boolean mNeedSync = false;
    /**
     * True while a sync is scheduled or running, so startSyncTask does not queue a second one.
     */
    private boolean mDoingSync = false;
    /**
     * Set on a successful login started from the pay button; notifyCartChanges then runs doPay,
     * and doPay clears the flag.
     */
    private boolean mGoPay = false;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_shopping_cart;
    }

    /**
     * Each required view that is missing raises UnknownError, so a layout without these ids fails
     * here and not later. The cart state stack is optional; it starts on the empty-cart view, and
     * onFragmentActivated later switches it by item count.
     */
    @Override
    public void onInitializeView(LayoutInflater inflater, ViewGroup pageView, Bundle savedInstanceState) {

        Button btnBuyNow = (Button)pageView.findViewById(R.id.bt_buy_now);
        if(btnBuyNow == null)
            throw new UnknownError("faild to find bt_buy_now in shopping cart page view");
        btnBuyNow.setOnClickListener(this);

        mEditCartTextView = (TextView)pageView.findViewById(R.id.tv_edit_cart);
        if(mEditCartTextView == null)
            throw new UnknownError("failed to find TextView tv_edit_cart");
        mEditCartTextView.setOnClickListener(this);

        mBottomBarViewStack = (ViewStack)pageView.findViewById(R.id.vs_cart_bottom_bar);
        if(mBottomBarViewStack == null)
            throw new UnknownError("failed to find ViewStack vs_cart_bottom_bar");

        mCheckAllLayout = (LinearLayout)pageView.findViewById(R.id.ll_chk_all);
        if(mCheckAllLayout == null)
            throw  new UnknownError("failed to find LinearLayout ll_chk_all");
        mCheckAllLayout.setOnClickListener(this);

        mCheckAllChk = (CheckBox)pageView.findViewById(R.id.chk_all_cart_item);
        if(mCheckAllChk == null)
            throw new UnknownError("failed to find CheckBox chk_all_cart_item");
        mCheckAllChk.setOnClickListener(this);

        mTotalPayText = (TextView)pageView.findViewById(R.id.tv_total_pay);
        if(mTotalPayText == null)
            throw  new UnknownError("failed to find TextView tv_total_pay");

        mPayBtn = (Button)pageView.findViewById(R.id.bt_cart_pay);
        if(mPayBtn == null)
            throw new UnknownError("faild to find bt_cart_pay in shopping cart page view");
        mPayBtn.setOnClickListener(this);

        mDelBtn = (Button)pageView.findViewById(R.id.bt_cart_delete);
        if(mDelBtn == null)
            throw new UnknownError("faild to find bt_cart_delete in shopping cart page view");
        mDelBtn.setOnClickListener(this);

        ViewStack vsShoppingCart = (ViewStack)pageView.findViewById(R.id.vs_cart_state);
        if(vsShoppingCart != null){
            vsShoppingCart.selectViewById(R.id.ll_cart_no_item);
        }

        initPtrLayout();
        // Creates mCartAdapter, which onClick, updateSelPayInfo and the sync code use without a
        // null check.
        initListView();
    }

    /**
     * A refresh leaves edit mode and asks the activity to reload the cart; notifyCartChanges ends
     * the refresh spinner when the new cart arrives.
     */
    protected void initPtrLayout() {
        mPtrFrame = mPageView != null ? (PtrClassicFrameLayout)mPageView.findViewById(R.id.ptr_shopping_cart) : null;

        if(mPtrFrame != null) {
            mPtrFrame.setLastUpdateTimeRelateObject(this);
            mPtrFrame.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                    mEditMode = false;
                    updateEditState();

                    getMainActivity().updateShoppingCart();
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // Refusing the pull in edit mode keeps a reload from rebuilding the cart while
                    // items are being ticked for deletion.
                    if (mEditMode)
                        return false;
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }
            });

            mPtrFrame.disableWhenHorizontalMove(true);
        }
    }

    /**
     * When the ListView is not found, mCartAdapter stays null; notifyCartChanges checks for that
     * case.
     */
    protected void initListView() {
        ListView view = null;
        if (mPageView != null) {
            view = (ListView)mPageView.findViewById(R.id.lv_shopping_cart);
        }

        if(view != null) {
            mCartAdapter = new CartListViewAdapter();
            view.setAdapter(mCartAdapter);
        }
    }

    /**
     * All clicks are dropped while the activity's waiting animation is shown, so nothing starts
     * during a payment, a delete or a login.
     */
    @Override
    public void onClick(View v) {
        if (v == null || getMainActivity().isWaitingAnimVisible())
            return;

        int id = v.getId();
        if (id == R.id.bt_buy_now) {
            clickReport("bugnow", null);
            ActivityLuckyBuy activity = (ActivityLuckyBuy) getActivity();
            if (activity != null)
                activity.switchFragment(AppFragmentAdapter.TAB_LUCKY_BUYING, true);
        }
        else if (id == R.id.bt_cart_pay) {
            // Only one payment task at a time; onPostExecute, or cancelling it, sets mPaymentTask
            // back to null.
            if (mPaymentTask != null)
                return; // already started payment task
            // The selection is read from the cached rows' check boxes, so a row that was never
            // built counts as not ticked.
            ArrayList<GoodData> list = mCartAdapter.getSelectedList();
            if (list.isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.cart_no_goods_selected_tip), Toast.LENGTH_SHORT).show();
                return;
            }

            // For a guest, doPay is not called here: onLoginSuccess only shows loading and sets
            // mGoPay, and the payment starts after the cart is reloaded.
            if (AppUtils.getLoginInfo().isLogined())
                doPay();
            else {
                getMainActivity().showLoginPageListener(new ActivityBase.OnShowLoginListener() {

                    @Override
                    public void onLoginSuccess() {
                        showLoading(true);
                        mGoPay = true;
                    }

                    @Override
                    public void onLoginFailed() {
                    }
                });
            }
        }
        else if (id == R.id.tv_edit_cart) {
            mEditMode = !mEditMode;
            updateEditState();

            if (mEditMode)
                clickReport("edit", null);
            else
                clickReport("cancel", null);
        }
        else if (id == R.id.ll_chk_all) {
            // A tap on the row area is passed to its check box; performClick toggles the box and
            // calls this listener again with the box's own id.
            CheckBox chk = (CheckBox) v.findViewById(R.id.chk_all_cart_item);
            if (chk != null)
                chk.performClick();
        }
        else if (id == R.id.chk_all_cart_item) {
            // The box has already toggled when its click arrives, so isChecked is the new state;
            // it is copied to every cached row before the totals and the map are updated.
            mCartAdapter.updateItemChkState(mCheckAllChk.isChecked());
            updateSelPayInfo();
            updateSelMap();
        }
        else if (id == R.id.ll_item_check) {
            CheckBox chk = (CheckBox) v.findViewById(R.id.chk_item);
            if (chk != null)
                chk.performClick();
        }
        else if (id == R.id.chk_item) {
            // When the last ticked item is unticked, edit mode is left, because the delete bar has
            // nothing to act on.
            updateAllChkState();
            updateSelPayInfo();
            updateSelMap();
            if (mCartAdapter.isItemAllUnChecked()) {
                mEditMode = false;
                updateEditState();
            }

        }
        else if (id == R.id.bt_cart_delete) {
            // Without any ticked row the delete button does nothing, not even report the click.
            if (mCartAdapter.isItemAllUnChecked())
                return;
            clickReport("delete", null);
            DialogUtils.showMessageBox(getMainActivity(), "", getString(R.string.uc_query_del_address), getString(R.string.uc_confirm), getString(R.string.uc_cancel), true, new DialogUtils.OnMessageBoxListener() {
                @Override
                public void onClickOK() {
                    clickReport("mb_ok", null);
                    // The selection is read again on confirm, so it reflects the rows at that
                    // moment.
                    ArrayList<GoodData> listDelete = mCartAdapter.getSelectedList();
                    deleteSelectedItems(listDelete);

                    // The waiting indicator stays up until onRemoveCartItemFinished hides it.
                    showDeleting(true);
                }

                @Override
                public void onClickCancel() {
                    clickReport("mb_cancel", null);
                }
            });
        }

    }

    /**
     * Clearing mGoPay before starting keeps the posted retry in notifyCartChanges from starting a
     * second task; loading stays visible until onPostExecute or a cancel hides it.
     */
    void doPay() {
        ArrayList<GoodData> list = mCartAdapter.getSelectedList();

        mGoPay = false;
        clickReport("cartpay", null);
        mPaymentTask = new PaymentTask();
        mPaymentTask.execute(list);
        showLoading(true);
    }

    /**
     * Sends one report per good with its gid, then asks the activity to remove the list, with this
     * fragment as listener, so the result arrives in onRemoveCartItemFinished.
     */
    void deleteSelectedItems(ArrayList<GoodData> list) {
        for (int i = 0; i < list.size(); i++) {
            GoodData data = list.get(i);
            ReportUtils.ReportParam reportParam = new ReportUtils.ReportParam();
            reportParam.addProperty("gid", String.valueOf(data.getGid()));
            eventReport("deletelist", reportParam);
        }
        getMainActivity().removeShoppingGoods(list, this);
    }


    /**
     * Returns true at the first non-null good whose isBuyable is true, and false for an empty
     * cart.
     */
    public boolean hasBuyableGood()
    {
        boolean ret = false;
        for ( int i=0; i<mCartAdapter.getCartItems().getGoodList().size() ;i++) {
            GoodData data =  mCartAdapter.getCartItems().getGoodList().get(i);
            if (data!=null &&  data.isBuyable() == true) {
                ret = true;
                break;
            }
        }

        return ret;

    }

    /**
     * Does nothing while the fragment is detached, because getString and the views need a live
     * activity.
     */
    void updateEditState() {
        ActivityLuckyBuy activity = getMainActivity();
        if(activity == null || !isAdded())
            return;

        if(mEditMode) {
            mEditCartTextView.setText(getString(R.string.common_str_complete));
            mBottomBarViewStack.selectView(1);
        }
        else {
            mEditCartTextView.setText(getString(R.string.common_str_edit));
            mBottomBarViewStack.selectView(0);

        }
    }

    // update the check-select-all box state
    void updateAllChkState() {
        boolean all_checked = mCartAdapter.isItemAllChecked();
        if(all_checked)
            mCheckAllChk.setChecked(true);
        else
            mCheckAllChk.setChecked(false);
    }

    // update the selected items' pay info
    void updateSelPayInfo() {
        // Totals only ticked rows, in int arithmetic. Example: price 5 with quantity 2 and price 3
        // with quantity 1 give the button text cart_item_pay plus "(2)" and a total of the
        // currency, a space and 13. With nothing ticked, the total shows 0.
        String currency = AppUtils.getPlatformInfo().getCurrencyDisp();
        ArrayList<GoodData> list = mCartAdapter.getSelectedList();
        String selCntText = getString(R.string.cart_item_pay);
        String totalPayText;
        if(list.size() > 0) {
            selCntText += "(" + list.size() + ")";
            int totalPrice = 0;
            for (int i = 0; i < list.size(); i++) {
                GoodData good = list.get(i);
                totalPrice += good.getPrice() * good.getQuantity();
            }
            totalPayText = currency + " " + totalPrice;
        }
        else {
            totalPayText = currency + " " + 0;
        }
        mPayBtn.setText(selCntText);
        mTotalPayText.setText(totalPayText);

        // check the 'select-all' checkbox if all items are selected
        if(list.size() == mCartAdapter.getCartItems().getGoodList().size()) {
            mCheckAllChk.setChecked(true);
        }
        else {
            mCheckAllChk.setChecked(false);
        }
    }

    // update the 'mMapSelGoods' to store the selected ids
    void updateSelMap() {
        // Copies each cached row's tick into the map; goods whose row was never built keep
        // whatever entry they already had.
        ShoppingCart cart = mCartAdapter.getCartItems();
        ArrayList<GoodData> list = cart.getGoodList();

        for(int i=0; i<list.size(); i++) {
            View v = (View)list.get(i).getData();
            if(v == null)
                continue;
            CheckBox chk = v.findViewById(R.id.chk_item);
            if(chk != null) {
                int gid = list.get(i).getGid();
                if(chk.isChecked()) {
                    mMapSelGoods.put(gid, 0);
                }
                else {
                    if(mMapSelGoods.containsKey(gid)) {
                        mMapSelGoods.remove(gid);
                    }
                }
            }
        }
    }

    /**
     * Holds no data of its own: every call reads the cart from the activity again. getView ignores
     * convertView and caches one view per good, so each row keeps its own check box and picker
     * state.
     */
    class CartListViewAdapter extends BaseAdapter {
        /**
         * Returns null when the fragment is no longer attached to an activity.
         */
        protected ShoppingCart getCartItems() {
            ActivityLuckyBuy activityLuckyBuy = getMainActivity();
            return activityLuckyBuy == null ? null : activityLuckyBuy.getCartItems();
        }

        public int getPayment() {
            ShoppingCart cart = getCartItems();
            return cart != null ? cart.getPayment() : 0;
        }
        @Override
        public int getCount() {
            ShoppingCart cart = getCartItems();
            return cart != null ? cart.getGoodList().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            ShoppingCart cart = getCartItems();
            return cart != null ? cart.getGoodList().get(position) : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        /**
         * The first call for a good inflates and wires its row and caches it with setData; later
         * calls reuse that view and only refresh the picker's focus and value.
         */
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            ShoppingCart cart = getCartItems();
            if (cart == null)
                return null;

            final GoodData data = cart.getGoodList().get(i);
            if(data == null)
                return null;

            // try to load the good data's GUI from cache
            View tempView = (View)(data.getData());
            if(tempView == null) {
                // create good item view
                tempView = getActivity().getLayoutInflater().inflate(R.layout.item_shopping_cart, null);
                if(tempView == null)
                    throw new NoSuchElementException("Failed to find good item view layout");
                final View itemView = tempView;

                // load the cart item image
                ImageView ivGood = (ImageView)tempView.findViewById(R.id.iv_cart_item_image);
                if(ivGood == null) {
                    throw new NoSuchElementException("Failed to find good item image view");
                }
                ImageLoadUtil.getInstance().loadImage(ivGood, data.getImageUrl(0));
                if(ivGood instanceof TagImageView &&  TextUtils.isEmpty(data.getTagImg()) == false) {
                    ((TagImageView)ivGood).updateTag(data.getTagImg());
                }

                TextView tvTitle = tempView.findViewById(R.id.tv_cart_title);
                if(tvTitle != null) {
                    tvTitle.setText(data.getGName());
                    tvTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityBase activity = (ActivityBase)getActivity();
                            if(activity == null || activity.isWaitingAnimVisible())
                                return;

                            ShoppingCart cart = getCartItems();
                            if (cart != null) {
                                // The captured good is looked up in the current cart by its gid when
                                // the title is clicked, as the view's position may have shifted.
                                GoodData good = cart.findData(data.getGid());
                                if (good != null)
                                    activity.showGoodDetail(good.getGid(), 0, false);
                            }
                        }
                    });
                }
                TextView tvPrice = tempView.findViewById(R.id.tv_price);
                if(tvPrice != null) {
                    String currency = AppUtils.getPlatformInfo().getCurrencyDisp();
                    tvPrice.setText(currency + " " + data.getPrice());
                }
                NumberPicker npCount = tempView.findViewById(R.id.np_cart_count);
                if(npCount != null) {
                    // The lower bound is lowered to the stock when the stock is below 1: stock 0
                    // gives the range 0 to 0, and stock 5 gives 1 to 5.
                    int available = data.getStock();

                    int nRangeStart = 1;
                    if(nRangeStart > available)
                        nRangeStart = available;
                    npCount.setRange(nRangeStart, available);
                    npCount.setCurrent(data.getQuantity());
                    npCount.setOnChangeListener(new NumberPicker.OnChangedListener() {
                        @Override
                        public void onChanged(NumberPicker numberPicker, int oldVal, int newVal) {
                            // Both the captured good and the cart's current good with the same gid
                            // get the new quantity, since a reload may have replaced the object;
                            // then totals are redrawn and a delayed sync is scheduled.
                            data.setQuantity(newVal);
                            GoodData dataExist = mCartAdapter.getCartItems().findData(data.getGid());
                            if (dataExist != null)
                                dataExist.setQuantity(newVal);
                            updateSelPayInfo();
                            mNeedSync = true;
                            startSyncTask(false);
                        }
                    });

                    EditText editText = npCount.getNumberEdit();
                    // The "focus" tag marks the one row whose number field should hold focus;
                    // getView reads it to restore focus after the list is laid out again.
                    // Returning false lets the EditText handle the touch as well.
                    editText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                            {
                                // here put focus on the touched edit
                                boolean hadFocus = itemView.getTag() != null;
                                ShoppingCart cart = getCartItems();
                                if (cart != null) {
                                    for (GoodData d: cart.getGoodList())
                                    {
                                        Object obj = d.getData();
                                        if (obj != null && obj instanceof View)
                                            ((View) obj).setTag(null);
                                    }
                                }

                                itemView.setTag("focus");
                                if (!hadFocus && !npCount.getNumberEdit().isFocused()) {
                                    npCount.getNumberEdit().requestFocus();
                                    npCount.getNumberEdit().onWindowFocusChanged(true);
                                }
                            }

                            return false;
                        }
                    });

                }
                // Runs each time a new row is built, so the totals include the ticks restored from
                // the map.
                updateSelPayInfo();

                // Row clicks go to the fragment's onClick, which matches them by view id.
                LinearLayout llChkLayout = tempView.findViewById(R.id.ll_item_check);
                if(llChkLayout != null) {
                    llChkLayout.setOnClickListener(FragmentShoppingCart.this);
                }
                CheckBox chkItem = tempView.findViewById(R.id.chk_item);
                if(chkItem != null) {
                    chkItem.setOnClickListener(FragmentShoppingCart.this);
                    // Ticks are restored from mMapSelGoods, so a good that was ticked before its
                    // row was rebuilt stays selected.
                    if(mMapSelGoods.containsKey(data.getGid())) {
                        chkItem.setChecked(true);
                    }
                    else {
                        chkItem.setChecked(false);
                    }

                }
                // cache good item view in good data
                data.setData(tempView);
            }

            // update the UI state
            NumberPicker npCount = (NumberPicker)tempView.findViewById(R.id.np_cart_count);
            // Only the tagged row keeps keyboard focus; any other row that still has it drops it,
            // so a rebind does not leave focus on the wrong row.
            EditText editText = npCount == null ? null : npCount.getNumberEdit();
            if (editText != null) {
                if (tempView.getTag() == null) {
                    if (editText.isFocused()) {
                        // remove focus
                        editText.clearFocus();
                    }
                } else {
                    if (!editText.isFocused()) {
                        // set focus
                        editText.requestFocus();
                        editText.onWindowFocusChanged(true);
                    }
                }

                // Refreshes the picker from the good, since the quantity may have changed since
                // the view was cached.
                npCount.setCurrent(data.getQuantity());
            }

            return tempView;
        }

        /**
         * Drops every cached row view, so the next getView builds fresh rows; ticks come back only
         * through mMapSelGoods.
         */
        void clearCache() {
            ShoppingCart cart = getCartItems();
            ArrayList<GoodData> list = cart.getGoodList();

            for(int i=0; i<list.size(); i++) {
                GoodData data = list.get(i);
                if (data == null)
                    continue;
                data.setData(null);
            }
        }

        /**
         * Only rows already built are changed; others pick up their tick from the map when they
         * are created.
         */
        void updateItemChkState(boolean checked) {
            ShoppingCart cart = getCartItems();
            ArrayList<GoodData> list = cart.getGoodList();

            for(int i=0; i<list.size(); i++) {
                View v = (View)list.get(i).getData();
                if(v == null)
                    continue;
                CheckBox chk = v.findViewById(R.id.chk_item);
                if(chk != null) {
                    chk.setChecked(checked);
                    chk.invalidate();
                }
            }
        }

        /**
         * Rows not yet built are skipped, so an empty cart or one with no built rows counts as all
         * ticked.
         */
        boolean isItemAllChecked() {
            boolean allchecked = true;
            ShoppingCart cart = getCartItems();
            ArrayList<GoodData> list = cart.getGoodList();

            for(int i=0; i<list.size(); i++) {
                View v = (View)list.get(i).getData();
                if(v == null)
                    continue;
                CheckBox chk = v.findViewById(R.id.chk_item);
                if(chk != null && !chk.isChecked()) {
                    allchecked = false;
                }
            }

            return allchecked;
        }

        /**
         * Rows not yet built are skipped, so an empty cart counts as all unticked.
         */
        boolean isItemAllUnChecked() {
            boolean allunchecked = true;
            ShoppingCart cart = getCartItems();
            ArrayList<GoodData> list = cart.getGoodList();

            for(int i=0; i<list.size(); i++) {
                View v = (View)list.get(i).getData();
                if(v == null)
                    continue;
                CheckBox chk = v.findViewById(R.id.chk_item);
                if(chk != null && chk.isChecked()) {
                    allunchecked = false;
                }
            }

            return allunchecked;
        }

        /**
         * Returns the cart's own GoodData objects in cart order, not copies, holding only rows
         * that were built and ticked.
         */
        ArrayList<GoodData> getSelectedList() {
            ArrayList<GoodData> list = new ArrayList<>();
            ShoppingCart cart = getCartItems();
            ArrayList<GoodData> listCart = cart.getGoodList();

            for(int i=0; i<listCart.size(); i++) {
                View v = (View)listCart.get(i).getData();
                if(v == null)
                    continue;
                CheckBox chk = v.findViewById(R.id.chk_item);
                if(chk != null && chk.isChecked()) {
                    list.add(listCart.get(i));
                }
            }

            return list;
        }
    }

    /**
     * While a sync is pending, later calls return at once; their changes still go out because
     * mNeedSync stays set and doSync sends the whole list when it runs. Example: three picker taps
     * within 1.5 seconds lead to one updateCartItem call.
     */
    void startSyncTask(boolean now){
        if (!mDoingSync) {
            mDoingSync = true;
            if (now)
                doSync();
            else
                getFragmentHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doSync();
                    }
                }, 1500);
        }
    }
    /**
     * mNeedSync is cleared before the request, so a change made while it is in flight sets it
     * again and is seen in the callback.
     */
    void doSync(){
        final ShoppingCart cart = mCartAdapter.getCartItems();
        if (cart == null)
            return;

        if (mNeedSync)
        {
            mNeedSync = false;
            ArrayList<GoodData> list = cart.getGoodList();
            cart.updateCartItem(list, new ShoppingCart.OnUpdateCartItemListener() {

                @Override
                public void onUpdateCartItemFinished(int errorCode) {
                    // When a change arrived during the request, another delayed sync is started
                    // and the list is not refreshed yet, so the quantities the user is editing are
                    // not redrawn mid-edit.
                    mDoingSync = false;
                    if (mNeedSync)
                        startSyncTask(false);
                    else {
                        ActivityLuckyBuy activityLuckyBuy = getMainActivity();
                        if (errorCode == 0) {
                            // Only a guest's cart is saved on the device after a successful sync.
                            if( !AppUtils.getLoginInfo().isLogined() && activityLuckyBuy != null)
                                activityLuckyBuy.doSaveShoppingCart(cart);
                            mCartAdapter.notifyDataSetChanged();
                            updateSelPayInfo();
                        } else if (activityLuckyBuy != null) {
                            Toast.makeText(getMainActivity(), AppUtils.getErrMsg(errorCode), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
        else
            Log.d(TAG, "doSync, mNeedSync flag has been set false");

    }

    /**
     * Chooses the item or empty view by item count and hides the edit button for an empty cart. It
     * shows loading again if a payment is still running. updateSelPayInfo is posted so it runs
     * after the list has built the row views whose check boxes it reads.
     */
    @Override
    public void onFragmentActivated()
    {
        super.onFragmentActivated();
        // check shopping cart content
        ViewStack vsShoppingCart= null;
        if(mPageView != null)
        {
            vsShoppingCart =  (ViewStack)mPageView.findViewById(R.id.vs_cart_state);
        }

        if(vsShoppingCart != null) {
            vsShoppingCart.selectViewById(mCartAdapter.getCount() > 0 ? R.id.rl_cart_has_items : R.id.ll_cart_no_item);
        }
        mEditCartTextView.setVisibility(mCartAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        // Clears a flag that a sync may have left set, so the next quantity change can schedule a
        // new one.
        mDoingSync = false;
        if (mPaymentTask != null)
            showLoading(true);

        getFragmentHandler().post(new Runnable() {
            @Override
            public void run() {
                updateSelPayInfo();
            }
        });

    }

    /**
     * Pending quantity changes are sent at once. mDoingSync is reset first because a delayed sync
     * may still be queued; when that one runs later, it finds mNeedSync false and only logs.
     */
    @Override
    public void onFragmentDeactivated()
    {
        // Cancels a payment in progress and hides its loading indicator. A cancelled task never
        // reaches onPostExecute, so the reference is cleared here.
        if (mPaymentTask != null )
        {
            mPaymentTask.cancel(true);
            mPaymentTask = null;
            showLoading(false);
        }

        if (mNeedSync) {
            mDoingSync = false;
            startSyncTask(true);
        }
    }
    /**
     * Called when the activity has new cart contents. It refreshes the list and the page state,
     * ends a pull refresh, resumes a payment held back for login and drops selections for goods no
     * longer in the cart.
     */
    public void notifyCartChanges()
    {

        if(mCartAdapter == null)
            System.out.println("shopping cart not initialized, wait");
        else {
            mCartAdapter.notifyDataSetChanged();
            onFragmentActivated();

            if(mPtrFrame != null && mPtrFrame.isRefreshing()) {
                mPtrFrame.refreshComplete();
            }

            if(mGoPay) {
                // Posted, as in onFragmentActivated: the merged cart's item views, whose check
                // boxes getSelectedList reads, are rebuilt only on the next layout pass.
                getFragmentHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGoPay)
                            doPay();
                    }
                });
            }

            // delete goods from map
            ArrayList<GoodData> list = mCartAdapter.getCartItems().getGoodList();
            // Iterates over a copy of the keys, as removing from the map while iterating its own
            // key set would throw.
            for(Integer gid : new ArrayList<>(mMapSelGoods.keySet())) {
                if(mCartAdapter.getCartItems().findData(gid) == null)
                    mMapSelGoods.remove(gid);
            }

            if(list.isEmpty()) {
                mMapSelGoods.clear();
            }
        }
    }

    /**
     * A running payment is cancelled so it does not report to a destroyed fragment.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(mPaymentTask != null) {
            mPaymentTask.cancel(true);
            mPaymentTask = null;
            showLoading(false);
        }
    }

    /**
     * Takes one argument, the ticked goods, and returns null only when the activity or its cart is
     * gone.
     */
    class PaymentTask extends AsyncTask<ArrayList<GoodData>, Integer, OrderData>
    {
        /**
         * Holds the result of the server cart update made in doInBackground.
         */
        private int mError = 0;

        /**
         * Runs on a worker thread and makes blocking calls: it refreshes the cart, copies the
         * chosen goods and loads the address list.
         */
        @SafeVarargs
        @Override
        protected final OrderData doInBackground(final ArrayList<GoodData>... params) {
            OrderData order = null;
            ActivityLuckyBuy activity = getMainActivity();
            if (activity != null) {
                ShoppingCart cart = activity.getCartItems();
                if(cart != null) {
                    // The cart is refreshed from the server before the order is built; on result
                    // 201 the updated cart is saved.
                    mError = cart.updateCartItem(true);
                    if (mError == 201) {
                        // save the updated shopping cart
                        activity.doSaveShoppingCart(cart);
                    }

                    // find exsit goods in list
                    GoodList buyGoodList = new GoodList();
                    // Goods are matched by gid in the refreshed cart, so ticked goods that are no
                    // longer in it are left out of the order.
                    for(int i=0; i<params[0].size(); i++) {
                        GoodData dataExsist = cart.findData(params[0].get(i).getGid());
                        if(dataExsist != null) {
                            // deep-copy goods because we need to change them
                            buyGoodList.getGoodList().add( (GoodData) dataExsist.clone());
                        }
                    }

                    // get the default address
                    AddressList addressList = new AddressList();
                    // Uses the first address marked as default, or else the first address; with no
                    // addresses the order gets a null address.
                    addressList.requestAddrList(AppUtils.getLoginInfo().getUserId(), AppUtils.getLoginInfo().getOptToken());
                    AddressInfo addressInfo = null;
                    for(int i=0; i<addressList.getListAddress().size(); i++) {
                        AddressInfo addr = addressList.getListAddress().get(i);
                        if(addr.isDefault()) {
                            addressInfo = addr;
                            break;
                        }
                    }
                    if(addressInfo == null && addressList.getListAddress().size() > 0) {
                        addressInfo = addressList.getListAddress().get(0);
                    }


                    // The order is built even when no goods matched, and onPostExecute checks for
                    // that case.
                    order = new OrderData();
                    order.setBuyGoodList(buyGoodList);
                    order.setAddressInfo(addressInfo);

                }
            }

            return order;
        }

        @Override
        protected void onPostExecute(OrderData order) {
            super.onPostExecute(order);
            // The reference is cleared first, so the pay button can start a new task after this
            // one ends.
            mPaymentTask = null;
            showLoading(false);
            ActivityLuckyBuy activity = getMainActivity();
            if(activity != null) {
                // An order whose goods list is empty shows the no-goods tip instead of opening
                // payment.
                if (order.getBuyGoodList().getGoodList().size() == 0) {
                    Toast.makeText(getContext(), getString(R.string.cart_no_goods_selected_tip), Toast.LENGTH_SHORT).show();
                }
                else {
                    activity.showPayment(order, true, true);
                }
            }
        }
    }

    /**
     * A result of 0 saves the cart through the activity and refreshes the page; any other code
     * shows the message AppUtils gives for it.
     */
    public void onUpdateCartItemFinished(int errorCode) {
        if(errorCode == 0) {
            getMainActivity().doSaveShoppingCart(mCartAdapter.getCartItems());
            notifyCartChanges();
        }
        else {
            Toast.makeText(getMainActivity(), AppUtils.getErrMsg(errorCode), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The removed goods are taken out of the local cart by gid, their cached rows dropped and
     * their ticks cleared; then the cart is saved and the activity is told. Nothing happens if the
     * fragment has lost its activity.
     */
    @Override
    public void onRemoveCartItemFinished(int errCode, ArrayList<GoodData> listDel) {
        final ActivityLuckyBuy activityLuckyBuy = getMainActivity();
        if(activityLuckyBuy == null)
            return;
        showDeleting(false);

        if(errCode==0) {
            // Edit mode is left only on success, so after a failure the user can retry with the
            // same ticks.
            mEditMode = false;
            updateEditState();

            for(int i=0; i<listDel.size(); i++) {
                GoodData data = listDel.get(i);
                mCartAdapter.getCartItems().removeData(data.getGid());
                data.setData(null);

                if(mMapSelGoods.containsKey(data.getGid())) {
                    mMapSelGoods.remove(data.getGid());
                }
            }
            activityLuckyBuy.doSaveShoppingCart(mCartAdapter.getCartItems());
            activityLuckyBuy.updateShoppingCartNotify();
        }
        else {
            Toast.makeText(activityLuckyBuy, AppUtils.getErrMsg(errCode), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Hiding passes an empty message, since only the shown state uses the deleting text.
     */
    void showDeleting(boolean show)
    {
        String message = show ? getString(R.string.uc_addr_deleting) : "";

        ActivityLuckyBuy luckyBuy = getMainActivity();
        if (luckyBuy != null)
            luckyBuy.showWaiting(show, message);
    }

}
