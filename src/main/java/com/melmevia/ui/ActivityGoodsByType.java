/*
 * Lists goods for one category type ID or for a search keyword, with pull-to-refresh and load-more
 * paging. onCreate sets up the adapter from the intent extras, links the refresh frame to
 * forceUpdateGoodList and the list footer to onLoadMore, then asks for the first page. The adapter
 * keeps the pages loaded so far and the next page number, and runs at most one GoodListByTypeTask
 * at a time; onPostExecute merges each result. An add-to-cart tap stores the tapped good in
 * mSelectedGood and adds it to the cart loaded in onResume. On success the cart is saved and the
 * app jumps to the home cart tab.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.GoodList;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ctrls.LoadMoreListView;
import com.melmevia.ctrls.TagImageView;
import com.melmevia.ctrls.ptr.PtrClassicFrameLayout;
import com.melmevia.ctrls.ptr.PtrDefaultHandler;
import com.melmevia.ctrls.ptr.PtrFrameLayout;
import com.melmevia.ctrls.ptr.PtrHandler;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.ImageLoadUtil;
import com.melmevia.utils.ReportUtils;

import java.util.NoSuchElementException;

public class ActivityGoodsByType extends ActivityBase implements ShoppingCart.OnAdd2CartListener, ActivityBase.OnShoppingCartLoadListener {
    private LoadMoreListView mContentListView;
    private PtrClassicFrameLayout mPtrFrame;
    /**
     * Created when the field is set up, so it can already serve as refresh target, load-more
     * listener and list adapter in onCreate.
     */
    private GoodsByTypeAdapter mAdapter = new GoodsByTypeAdapter();
    /**
     * Filled in later by onLoadShoppingCartCompleted; until then add-to-cart taps do nothing.
     */
    protected ShoppingCart mShoppingCart;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_by_type);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // typeid wins when both extras are present. With neither, the adapter keeps type 0 in
        // non-search mode. A non-numeric typeid throws NumberFormatException.
        if(intent.hasExtra("typeid")) {
            int typeid = Integer.valueOf(intent.getStringExtra("typeid"));
            mAdapter.setTypeID(typeid);
        }else if(intent.hasExtra("keyword")){
            String keyword = intent.getStringExtra("keyword");
            mAdapter.setKeyWord(keyword);
            mAdapter.setSearchAct(true);
        }
        TextView txtTitle = (TextView)findViewById(R.id.tv_tb_title);
        if (txtTitle != null && title != null && !title.isEmpty()) {
            txtTitle.setText(title);
        }

        mPtrFrame = (PtrClassicFrameLayout)findViewById(R.id.ptr_goods_by_type);
        if(mPtrFrame == null){
            throw new NoSuchElementException("ActivityGoodsByType --- cann't find ptr_goods_by_type PtrClassicFrameLayout!");
        }
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (mAdapter != null) {
                    // A pull starts over from page 1 rather than fetching the next page.
                    mAdapter.forceUpdateGoodList();
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is only allowed when the list content cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        mContentListView = (LoadMoreListView)findViewById(R.id.lv_goods_by_type);
        if(mContentListView == null){
            throw new NoSuchElementException("ActivityGoodsByType --- cann't find lv_goods_by_type LoadMoreListView!");
        }
        mContentListView.initFooterView(R.layout.load_more_footer);
        mContentListView.setOnLoadMoreListener(mAdapter);
        mContentListView.setAdapter(mAdapter);
        // Fetches page 1; mNextPage starts at 1.
        mAdapter.requestGoodList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the cart each time the screen comes back, so changes made on other screens are
        // picked up; this activity is the load listener.
        super.doReadShoppingCart(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancelling keeps onPostExecute from touching views after destroy.
        if(mAdapter.mGetGoodTask != null){
            mAdapter.mGetGoodTask.cancel(true);
            mAdapter.mGetGoodTask = null;
        }
    }

    @Override
    public void onLoadShoppingCartCompleted(ShoppingCart cart) {
        mShoppingCart = cart;
    }

    @Override
    public void onAdd2CartFinished(int errorCode){
        // A failed add stays on this list and says why.
        if(errorCode != 0){
            Toast.makeText(this, AppUtils.getErrMsg(errorCode), Toast.LENGTH_SHORT).show();
            return;
        }
        // Saves only after a successful add, then opens the cart tab.
        doSaveShoppingCart(mShoppingCart);
        backHomepage(AppFragmentAdapter.TAB_CART);
    }

    @Override
    protected void handleAnimMessage(Message msg){
        super.handleAnimMessage(msg);
        if(mShoppingCart != null){
            // Adds whichever good was last tapped, once the base class has handled the message.
            mShoppingCart.add2Cart(mAdapter.mSelectedGood, this);
        }
    }

    public void showGoodDetailPage(int gid, int pid){
        showGoodDetail(gid, pid, false);
    }

    /**
     * The view, gid and isscr arguments are not read; the good comes from mSelectedGood, which the
     * tap handler sets just before calling this.
     */
    public void addToCart(ImageView bannerView, int gid, int isscr){
        if (mShoppingCart != null) {
            mShoppingCart.add2Cart(mAdapter.mSelectedGood, this);
        }
    }

    class GoodsByTypeAdapter extends BaseAdapter implements LoadMoreListView.OnLoadMoreListener{
        /**
         * All loaded pages together. The first non-empty page result replaces this object
         * outright, and later pages are appended.
         */
        protected GoodList lucky_buying_list = new GoodList();
        /**
         * 1-based page number for the next request; it only advances after a non-empty page is
         * accepted.
         */
        protected int mNextPage = 1;
        protected int mTypeID = 0;
        /**
         * Non-null while a request is in flight; requestGoodList starts nothing while it is set,
         * so load-more and refresh never run two tasks at once.
         */
        protected GoodListByTypeTask mGetGoodTask;
        protected boolean mSearchAct = false;
        protected String mKeyWord;
        /**
         * Set by a row's add-to-cart tap; read by addToCart and handleAnimMessage.
         */
        protected GoodData mSelectedGood;

        public GoodsByTypeAdapter(){
        }
        public void setTypeID(int typeID){
            mTypeID = typeID;
        }
        public void setKeyWord(String keyWord){
            mKeyWord = keyWord;
        }
        public void setSearchAct(boolean act){
            mSearchAct = act;
        }
        @Override
        public int getCount() {
            return (lucky_buying_list != null ? lucky_buying_list.getGoodList().size() : 0);
        }

        @Override
        public Object getItem(int i) {
            return (lucky_buying_list != null ? lucky_buying_list.getGoodList().get(i) : null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // With no list the method returns convertView unchanged, which may be null.
            final GoodData goodData = (GoodData)getItem(i);
            if(goodData != null){
                ViewHolder holder;
                // Views are cached in a ViewHolder, but the click listeners are set again on each
                // call so a recycled row acts on its current good.
                if(convertView == null){
                    convertView = getLayoutInflater().inflate(R.layout.item_goods_by_type, null);
                    holder = new ViewHolder();
                    holder.ivGoodIcon = (ImageView)convertView.findViewById(R.id.img_good_icon);
                    holder.tvGoodDesc = (TextView)convertView.findViewById(R.id.txt_good_desc);
                    holder.tvGoodPrice = (TextView)convertView.findViewById(R.id.txt_good_price);
                    convertView.setTag(holder);
                }else{
                    holder = (ViewHolder)convertView.getTag();
                }
                // Not cached in the holder, so it is looked up on every bind.
                LinearLayout llGoodDetail=(LinearLayout)convertView.findViewById(R.id.ll_good_detail);
                if(llGoodDetail != null){
                    llGoodDetail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(goodData != null){
                                ReportUtils.ReportParam param = new ReportUtils.ReportParam();
                                param.addProperty("gid", String.valueOf(goodData.getGid()));
                                clickReport("gooddetail", param);
                                showGoodDetailPage(goodData.getGid(), 0);
                            }
                        }
                    });
                }
                holder.ivGoodIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(goodData != null){
                            ReportUtils.ReportParam param = new ReportUtils.ReportParam();
                            param.addProperty("gid", String.valueOf(goodData.getGid()));
                            clickReport("gooddetail", param);
                            showGoodDetailPage(goodData.getGid(), 0);
                        }
                    }
                });
                final ImageView iv = holder.ivGoodIcon;
                Button btnAddCart = (Button)convertView.findViewById(R.id.btn_add_to_cart);
                if (btnAddCart != null) {
                    btnAddCart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stored before addToCart runs, because addToCart and
                            // handleAnimMessage add mSelectedGood rather than their arguments.
                            mSelectedGood = goodData;
                            ReportUtils.ReportParam param = new ReportUtils.ReportParam();
                            param.addProperty("gid", String.valueOf(goodData.getGid()));
                            clickReport("addToCart", param);
                            addToCart(iv, goodData.getGid(), 0);
                        }
                    });
                }

                if (!TextUtils.isEmpty(goodData.getTagImg()) && iv instanceof TagImageView) {
                    ((TagImageView) iv).updateTag(goodData.getTagImg());
                }

                ImageLoadUtil.getInstance().loadImage(holder.ivGoodIcon, goodData.getCoverImg());
                holder.tvGoodDesc.setText(goodData.getGName());
                holder.tvGoodPrice.setText(com.melmevia.utils.AppUtils.getPlatformInfo().getCurrencyDisp() + " " + goodData.getPrice());
            }
            return convertView;
        }

        @Override
        public void onLoadMore() {
            requestGoodList();
        }

        public void forceUpdateGoodList(){
            mNextPage = 1;
            // A complete list would stop the reload below; a total of 0 counts as unknown again.
            lucky_buying_list.setLoadCompleted(false);
            lucky_buying_list.updateAttrs(new GoodList());
            requestGoodList();
        }

        /**
         * Checks run in order: a task in flight ignores the call, and a list already marked
         * complete only stops the footer. A known total already reached shows a toast and marks
         * the list complete, for example 45 loaded of a total of 45. Otherwise the next page is
         * fetched. A total of 0 is never treated as reached.
         */
        public void requestGoodList(){
            if(mGetGoodTask == null){
                if(lucky_buying_list.isLoadCompleted()){
                    mContentListView.onLoadMoreComplete();
                }else if(lucky_buying_list.getTotalCnt() > 0 && lucky_buying_list.getGoodList().size() >= lucky_buying_list.getTotalCnt()){
                    // Load completed!
                    String sLoadFailed = getString(R.string.net_error_load_good_list_full);
                    sLoadFailed = sLoadFailed.replace("{title}", getString(R.string.good_list));
                    Toast.makeText(ActivityGoodsByType.this, sLoadFailed, Toast.LENGTH_SHORT).show();
                    mContentListView.onLoadMoreComplete();
                    lucky_buying_list.setLoadCompleted(true);
                }else{
                    mGetGoodTask = new GoodListByTypeTask(mSearchAct,mKeyWord);
                    // params[0] is the type ID and params[1] is the page number.
                    mGetGoodTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{mTypeID, mNextPage});
                }
            }
        }

        class GoodListByTypeTask extends AsyncTask<Integer, Integer, GoodList> {
            private boolean searchAct;
            private String searchKey;
            public GoodListByTypeTask(boolean dosearch,String searchkey){
                // The search mode and keyword are fixed when the task is created, so later setter
                // calls do not change a request already running.
                searchAct = dosearch;
                searchKey = searchkey;
            }

            @Override
            protected GoodList doInBackground(Integer... params) {
                GoodList lst = new GoodList();
                if(!searchAct)
                    lst.requestGoodListByType(params[0], params[1]);
                else
                    lst.searchGoods(searchKey,params[1]);
                return lst;
            }

            @Override
            protected void onPostExecute(GoodList glist){
                super.onPostExecute(glist);
                // The footer and the refresh spinner are stopped whatever the outcome.
                if(mContentListView != null){
                    mContentListView.onLoadMoreComplete();
                }
                if(mPtrFrame != null && mPtrFrame.isRefreshing()){
                    mPtrFrame.refreshComplete();
                }

                // An empty page toasts only when the error code is non-zero. mNextPage stays the
                // same, so the next load-more asks for that page again.
                if(glist.getGoodList().size() <= 0) {
                    if(glist.getErrorCode() != 0){
                        String sLoadFailed = getString(R.string.net_error_load_good_list_failed);
                        sLoadFailed = sLoadFailed.replace("{title}", getString(R.string.good_list));
                        Toast.makeText(ActivityGoodsByType.this, sLoadFailed, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    if(mNextPage == 1){
                        // On page 1 the old rows are cleared only now, so they stay visible during
                        // a refresh until new data arrives.
                        lucky_buying_list.getGoodList().clear();
                        notifyDataSetChanged();
                    }
                    if(lucky_buying_list.getGoodList().size() <= 0){
                        // The result object itself is adopted, so its total count and other
                        // attributes come along with the items.
                        lucky_buying_list = glist;
                    } else {
                        if(lucky_buying_list.isInvalidData(glist)){
                            mContentListView.smoothScrollToPosition(0);
                            // The task reference is cleared before forceUpdateGoodList, otherwise
                            // requestGoodList would see a task in flight and skip the reload. The
                            // return also skips the final clearing line, which would drop the new
                            // task.
                            mGetGoodTask = null;
                            forceUpdateGoodList();
                            return;
                        }else{
                            lucky_buying_list.append(glist);
                        }
                    }
                    // Reached only after data has been accepted; for example, page 2 becomes 3
                    // after its items are appended.
                    ++mNextPage;
                    notifyDataSetChanged();
                }
                mGetGoodTask = null;
            }
        }

        public class ViewHolder {
            /**
             * Cached child views of one row, stored in the row's tag.
             */
            ImageView ivGoodIcon;
            TextView tvGoodDesc;
            TextView tvGoodPrice;
        }

    }

}
