/*
 * Shows the user's orders under four tabs, fetches them page by page through OrderList into a
 * LoadMoreListView, and switches a ViewStack among three views depending on what was loaded.
 * BuyRecordAdapter connects these parts. It acts as the list adapter, tab adapter, load-more
 * listener and order-request callback, and keeps the current status filter, the next page number
 * and a tab-changed flag across those callbacks. Each order row nests an OrderGoodsAdapter for its
 * goods, and its action button can pay, confirm receipt or delete depending on the order status.
 * onResume reloads from page 1 each time the screen is shown.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.OrderData;
import com.melmevia.apputils.OrderList;
import com.melmevia.ctrls.LoadMoreListView;
import com.melmevia.ctrls.SlidingTabLayout;
import com.melmevia.ctrls.TagImageView;
import com.melmevia.ctrls.ViewStack;
import com.melmevia.ctrls.ptr.PtrClassicFrameLayout;
import com.melmevia.ctrls.ptr.PtrDefaultHandler;
import com.melmevia.ctrls.ptr.PtrFrameLayout;
import com.melmevia.ctrls.ptr.PtrHandler;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.ImageLoadUtil;
import com.melmevia.utils.StringTools;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class ActivityFullBuyRecord extends ActivityBase
{
    private LoadMoreListView mRecordListView;
    private ViewStack mViewStack;
    private SlidingTabLayout mTabLayout;
    /**
     * Tab index taken from the "tab" extra, default 0; getOrderStatus maps it to a status filter,
     * and any index outside 0 to 3 maps to 0 (all orders).
     */
    private int mInitTabIndex = 0;
    private BuyRecordAdapter mAdapter;
    private PtrClassicFrameLayout mPtrFrame;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_all_record);

        Intent data = getIntent();
        if (data != null && data.hasExtra("tab"))
        {
            mInitTabIndex = data.getIntExtra("tab", 0);
        }

        mTabLayout = (SlidingTabLayout) findViewById(R.id.psts_good_record);
        if (null == mTabLayout)
        {
            // The later code uses these views without null checks, so a layout missing any of them
            // fails here, straight away and by name.
            throw new NoSuchElementException("can not find SlidingTabLayout psts_good_record");
        }

        mAdapter = new BuyRecordAdapter();
        // initOrderStatus also sets mChangedTab, so the first response clears the list and scrolls
        // it to the top.
        mAdapter.initOrderStatus(mAdapter.getOrderStatus(mInitTabIndex));

        mTabLayout.setDividerColors(0);
        mTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.app_main));
        mTabLayout.setTabLayoutEven(true);
        mTabLayout.setTabColorStateList(R.color.luckybuy_tab_colors);
        mTabLayout.setSlidingTabAdapter(mAdapter);
        mTabLayout.selectTab(mInitTabIndex);

        if (mPtrFrame != null)
        {
            mPtrFrame.setLastUpdateTimeRelateObject(this);
            mPtrFrame.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    mAdapter.forceRequestOrders();
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }
            });
            mPtrFrame.disableWhenHorizontalMove(true);
        }

        mViewStack = (ViewStack) findViewById(R.id.vs_buyall_record);
        if (null == mViewStack)
        {
            throw new NoSuchElementException("can not find ViewStack vs_buyall_record");
        }

        mRecordListView = (LoadMoreListView)findViewById(R.id.lv_good_orders);
        if (mRecordListView == null)
        {
            throw new NoSuchElementException("can not find LoadMoreListView lv_good_orders");
        }
        mRecordListView.initFooterView(R.layout.load_more_footer);
        // The same adapter object serves as the load-more listener, data source and item-click
        // handler.
        mRecordListView.setOnLoadMoreListener(mAdapter);
        mRecordListView.setAdapter(mAdapter);
        mRecordListView.setOnItemClickListener(mAdapter);
    }

    @Override public void onResume()
    {
        super.onResume();

        // onResume follows onCreate on first display as well, so this call also performs the first
        // load; each return to the screen refreshes page 1 with the current filter.
        mAdapter.forceRequestOrders();
    }

    @Override public int getCusFrameLayoutId()
    {
        return R.id.cf_buyall_record;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private final int[] arrUnCheckImg = new int[]{
        R.drawable.ic_document,
        R.drawable.ic_creditcard,
        R.drawable.ic_car,
        R.drawable.ic_box_arrow,};

    private final int[] arrCheckImg = new int[]{
        R.drawable.ic_document2,
        R.drawable.ic_creditcard2,
        R.drawable.ic_car2,
        R.drawable.ic_box_arrow2,};

    private final int[] arrBtnText = new int[] {
        R.string.buyall_order_all,
        R.string.buyall_order_status_waiting_pay,
        R.string.buyall_order_status_waiting_ship,
        R.string.buyall_order_status_waiting_receive
    };

    class BuyRecordAdapter extends BaseAdapter
        implements LoadMoreListView.OnLoadMoreListener, SlidingTabLayout.SlidingTabAdapter,
        AdapterView.OnItemClickListener, OrderList.OnRequestOrdersListener
    {
        /**
         * Orders loaded so far for the current filter; onRequestOrdersFinished can replace it with
         * the response object itself.
         */
        protected OrderList mOrderList = new OrderList();
        protected int mOrderStatus = 0; //默认所有订单
        /**
         * Page number that the next request will ask for; it starts at 1 and advances only when a
         * response contains at least one order.
         */
        protected int mPageNum = 1;
        /**
         * Set when the filter changes so that the next matching response clears the old rows and
         * scrolls to the top before merging.
         */
        protected boolean mChangedTab = false;

        public BuyRecordAdapter(){}

        public void initOrderStatus(int orderStatus)
        {
            mOrderStatus = orderStatus;
            mChangedTab = true;
        }

        @Override public int getCount()
        {
            return mOrderList.getOrderList().size();
        }

        @Override public Object getItem(int position)
        {
            return mOrderList.getOrderList().get(position);
        }

        @Override public long getItemId(int position)
        {
            return position;
        }

        class ViewHolder
        {
            TextView tvCreatedTime;
            TextView tvOrderStatus;
            ListView lvGoods;
            TextView tvTotalPay;
            TextView tvOrderSn;
            Button btnOpt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A null order yields a null row view, so OrderList is expected to hold no null
            // entries.
            final OrderData order = (OrderData)getItem(position);
            if (order == null)
                return null;

            ViewHolder viewHolder;
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(ActivityFullBuyRecord.this);
                convertView = inflater.inflate(R.layout.item_full_buy_record, parent, false);
                if (convertView == null)
                    return null;

                viewHolder = new ViewHolder();
                viewHolder.tvCreatedTime = (TextView)convertView.findViewById(R.id.tv_create_time);
                viewHolder.tvOrderStatus = (TextView)convertView.findViewById(R.id.tv_order_status);
                viewHolder.lvGoods = (ListView)convertView.findViewById(R.id.lv_goods_in_order);
                viewHolder.tvTotalPay = (TextView)convertView.findViewById(R.id.tv_total_pay);
                viewHolder.tvOrderSn = (TextView)convertView.findViewById(R.id.tv_order_sn);
                viewHolder.btnOpt = (Button)convertView.findViewById(R.id.btn_opt_record);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            long createdTime = order.getCreatedTime();
            final int orderStatus = order.getOrderStatus();
            String statusText = order.getStatusText();
            int colorId = order.getStatusTextColor();
            String btnText = order.getStatusBtnText();

            final String currency = AppUtils.getPlatformInfo().getCurrencyDisp();

            String createdTimeText = StringTools.timestamp2String(createdTime, AppUtils.getTimeFormat2());
            viewHolder.tvCreatedTime.setText(createdTimeText);
            viewHolder.tvOrderStatus.setText(statusText);
            viewHolder.tvOrderStatus.setTextColor(getResources().getColor(colorId));

            // A fresh goods adapter is built for every bind, so a recycled row never shows goods
            // from the order it showed before.
            OrderGoodsAdapter goodsAdapter = new OrderGoodsAdapter(order.getBuyGoodList().getGoodList());
            viewHolder.lvGoods.setAdapter(goodsAdapter);

            String totalText = currency + " " + order.getSumPrice();
            viewHolder.tvTotalPay.setText(totalText);

            viewHolder.tvOrderSn.setText(order.getOrderSn());

            // Status 4 never gets a button, even if the order supplies button text; otherwise the
            // button appears only when there is text.
            if (orderStatus != 4 && !TextUtils.isEmpty(btnText))
            {
                viewHolder.btnOpt.setVisibility(View.VISIBLE);
                viewHolder.btnOpt.setText(btnText);
                viewHolder.btnOpt.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // orderStatus was captured when the row was bound, so the action chosen
                        // matches the status shown: 1 pays, 5 confirms receipt, 6 deletes.
                        if (orderStatus == 1)
                        {
                            payOrder(order);
                        }
                        else if (orderStatus == 5)
                        {
                            receiveGood(order);
                        }
                        else if (6 == orderStatus)
                        {
                            deleteOrder(order);
                        }
                    }
                });
            }
            else
            {
                viewHolder.btnOpt.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {

        }

        void deleteOrder(final OrderData order)
        {
            if (order == null)
                return;
            // On success the order is removed locally without a reload; if that empties the loaded
            // list, view 1 is selected when getAllCnt is 0 and view 0 otherwise. Any other code
            // shows the error message for that code.
            order.deleteOrder(new OrderData.OnDeleteOrderListener() {
                @Override
                public void onDeleteOrderFinished(int code)
                {
                    if (code == 0)
                    {
                        mOrderList.removeItem(order);
                        if (mOrderList.getOrderList().isEmpty())
                        {
                            if (mOrderList.getAllCnt() == 0)
                            {
                                mViewStack.selectView(1);
                            }
                            else
                            {
                                mViewStack.selectView(0);
                            }
                        }
                        notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(ActivityFullBuyRecord.this, AppUtils.getErrMsg(code),
                            Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        void payOrder(final OrderData order)
        {
            // Payment is handed to showPayment inherited from the base activity; the list changes
            // only when it reloads, for example on onResume.
            showPayment(order, false, false);
        }

        void receiveGood(final OrderData order)
        {
            if (order == null)
                return;

            order.receiveGood(new OrderData.OnReceiveGoodListener() {
                @Override public void onReceiveGoodFinished(int code) {
                    if (code == 0)
                    {
                        // The received order becomes status 6. It leaves the loaded list whenever
                        // 6 differs from the tab's filter; for example, on tab 3 (filter 5) it is
                        // removed. The all-orders tab (filter 0) keeps it.
                        order.setOrderStatus(6);
                        if (mOrderStatus != 0 && order.getOrderStatus() != mOrderStatus)
                        {
                            mOrderList.removeItem(order);
                            if (mOrderList.getOrderList().isEmpty())
                            {
                                mViewStack.selectView(0);
                            }
                        }
                        notifyDataSetChanged();
                        // The unreceived counter is reduced by one after each successful receipt,
                        // whichever tab is selected.
                        mOrderList.setUnReceiveCnt(mOrderList.getUnReceiveCnt() - 1);
                    }
                    else
                    {
                        Toast.makeText(ActivityFullBuyRecord.this, AppUtils.getErrMsg(code), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override public void onLoadMore()
        {
            // Requests mPageNum, which the previous non-empty response has already advanced to the
            // next page.
            requestOrders();
        }

        public void forceRequestOrders()
        {
            // The page resets to 1 while mChangedTab stays as it is, so the response clears the
            // list through the page-1 branch and keeps the scroll position, unless a tab change is
            // still pending.
            mPageNum = 1;
            showWaiting(true, getString(R.string.app_loading));
            requestOrders();
        }

        public void requestOrders()
        {
            mOrderList.requestOrders(mOrderStatus, mPageNum, this);
        }

        @Override public void onRequestOrdersFinished(OrderList list)
        {
            // Responses for another filter are dropped. For example, if tab 1 is tapped and then
            // tab 3 before tab 1's reply arrives, that reply is ignored and the waiting indicator
            // stays until the status-5 reply comes.
            if (list == null || list.getSetStatus() != mOrderStatus)
            {
                return;
            }

            showWaiting(false, "");
            if (mRecordListView != null)
            {
                mRecordListView.onLoadMoreComplete();
            }
            if (mPtrFrame != null && mPtrFrame.isRefreshing())
            {
                mPtrFrame.refreshComplete();
            }

            // Both branches clear the rows before merging, so a page-1 response replaces the list
            // instead of adding to it.
            if (mChangedTab)
            {
                if (mRecordListView != null)
                {
                    mRecordListView.smoothScrollToPosition(0);
                }
                mOrderList.clear();
                mChangedTab = false;
                notifyDataSetChanged();
            }
            else if (1 == mPageNum)
            {
                mOrderList.clear();
                notifyDataSetChanged();
            }

            if (list.getOrderList().size() > 0)
            {
                if (mOrderList.getOrderList().size() <= 0)
                {
                    // After clearing, the response object itself is adopted, together with its
                    // counts.
                    mOrderList = list;
                } else
                {
                    // When OrderList reports that the new page does not fit the loaded data,
                    // loading restarts at page 1 and returns before the counts or the view stack
                    // change.
                    if (mOrderList.isInvalidData(list))
                    {
                        mRecordListView.smoothScrollToPosition(0);
                        mPageNum = 1;
                        requestOrders();
                        return;
                    }
                    mOrderList.append(list);
                }

                // The pending-order counters always come from the newest non-empty response.
                mOrderList.setUnPayCnt(list.getUnPayCnt());
                mOrderList.setUnShipCnt(list.getUnShipCnt());
                mOrderList.setUnReceiveCnt(list.getUnReceiveCnt());
                // For example, a page-1 response with orders sets mPageNum to 2, so the next
                // onLoadMore asks for page 2; an empty response leaves the page unchanged.
                mPageNum++;
                notifyDataSetChanged();
            }

            // View 2 is selected when any order is loaded, view 1 when getAllCnt is 0, and view 0
            // in every other case.
            if (mOrderList.getOrderList().size() > 0)
            {
                mViewStack.selectView(2);
            } else if (mOrderList.getAllCnt() == 0)
            {
                mViewStack.selectView(1);
            } else
            {
                mViewStack.selectView(0);
            }
        }

        public int getOrderStatus(int position)
        {
            int nStatus = 0; //默认所有订单
            // Tab position to status filter: 0 gives 0, 1 gives 1, 2 gives 4 and 3 gives 5; these
            // are the same status codes that getView and receiveGood test.
            switch (position) {
                case 0: {
                    break;
                }
                case 1: {
                    nStatus = 1;
                    break;
                }
                case 2: {
                    nStatus = 4;
                    break;
                }
                case 3: {
                    nStatus = 5;
                    break;
                }
                default:
                    break;
            }
            return nStatus;
        }

        @Override public void onTabClicked(int position, View tabStrip)
        {
            // A tab click starts a fresh load from page 1, and mChangedTab makes its response
            // clear the old tab's rows.
            mPageNum = 1;
            mChangedTab = true;
            mOrderStatus = getOrderStatus(position);

            showWaiting(true, getString(R.string.app_loading));
            requestOrders();
        }

        @Override public int getTabCount() {
            // Must match the cases handled in GetTabText and getOrderStatus, which both cover
            // positions 0 to 3.
            return 4;
        }

        @Override public String GetTabText(int position)
        {
            // A position outside 0 to 3 gives an empty tab title.
            String strTab = "";

            switch (position)
            {
                case 0:
                    strTab = getString(R.string.buyall_order_all);
                    break;
                case 1:
                    strTab = getString(R.string.buyall_order_status_waiting_pay);
                    break;
                case 2:
                    strTab = getString(R.string.buyall_order_status_waiting_ship);
                    break;
                case 3:
                    strTab = getString(R.string.buyall_order_status_waiting_receive);
                    break;
                default:
                    break;
            }

            return strTab;
        }

        @Override public void getRoundDrawable(int position, TextView view)
        {
        }

        void updateTabState(int selectPos)
        {

        }
    }

    class OrderGoodsAdapter extends BaseAdapter
    {
        protected ArrayList<GoodData> listGoods = new ArrayList<GoodData>();

        public OrderGoodsAdapter(ArrayList<GoodData> list)
        {
            // The goods are copied into this adapter's own list, so later changes to the order's
            // list do not change the rows; a null list would throw NullPointerException.
            listGoods.addAll(0, list);
        }

        @Override public int getCount()
        {
            return listGoods.size();
        }

        @Override public Object getItem(int position)
        {
            return listGoods.get(position);
        }

        @Override public long getItemId(int position)
        {
            return position;
        }

        class ViewHolder
        {
            TagImageView ivGoodIcon;
            TextView tvGoodName;
            TextView tvGoodPrice;
            TextView tvAmount;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            GoodData good = (GoodData)getItem(position);
            // A null good returns the recycled view unchanged, or null when there is none.
            if (good == null)
                return view;

            ViewHolder viewHolder = null;
            if (convertView == null)
            {
                view = getLayoutInflater().inflate(R.layout.item_buy_record_good_item, parent, false);
                if (view == null)
                    return null;

                viewHolder = new ViewHolder();
                viewHolder.ivGoodIcon = (TagImageView)view.findViewById(R.id.iv_good_icon);
                viewHolder.tvGoodName = (TextView)view.findViewById(R.id.tv_good_name);
                viewHolder.tvGoodPrice = (TextView)view.findViewById(R.id.tv_good_price);
                viewHolder.tvAmount = (TextView)view.findViewById(R.id.tv_good_amount);

                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)view.getTag();
            }

            ImageLoadUtil imageLoadUtil = ImageLoadUtil.getInstance();
            imageLoadUtil.loadImage(viewHolder.ivGoodIcon, good.getCoverImg());
            viewHolder.tvGoodName.setText(good.getGName());
            String priceText = AppUtils.getPlatformInfo().getCurrencyDisp() + " " + good.getPrice();
            viewHolder.tvGoodPrice.setText(priceText);
            // The quantity is turned into text first because setText with an int would look it up
            // as a string resource id.
            viewHolder.tvAmount.setText(good.getQuantity() + "");

            return view;
        }
    }


}
