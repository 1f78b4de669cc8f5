/*
 * Shows the logged-in user's charge history as a paged list. onCreate builds the list and asks the
 * nested adapter for page 1. The adapter runs one GetChargeRecordTask at a time on the thread
 * pool. Its onPostExecute merges each page into a shared ChargeRecordList, rebinds the rows and
 * advances mNextPage. Rows are drawn by convert, which resolves a readable payment name through
 * getPayName. Returning from request 300 with result 301 restarts paging from page 1, and an empty
 * list switches the ViewStack to the no-record panel with its buy button.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.RequestList;
import com.melmevia.billing.PayBase;
import com.melmevia.ctrls.LoadMoreListView;
import com.melmevia.ctrls.ViewStack;
import com.melmevia.quickadapter.BaseAdapterHelper;
import com.melmevia.quickadapter.QuickAdapter;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChargeRecord extends ActivityBase implements View.OnClickListener{
	static final boolean REQUEST_LOGIN = true;
	
	private ChargeRecordAdapter mAdapter;
	private ViewStack mViewStack;
	
	private LoadMoreListView mListView;
	/**
	 * Filled by getPayName on first use, and filled again whenever it is empty.
	 */
	private List<PayBase.PaymentSystem> mPaymentSystemList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_charge_record);
		
		//初始化录操作VIEW
		mViewStack = (ViewStack) findViewById(R.id.vs_charge_record);
		// A missing view stops the activity here, because the later load paths use mViewStack and
		// mListView without null checks.
		if(mViewStack == null)	throw new NoSuchElementException("cann't find ViewStack vs_charge_record");
		
		//初始化订单列表
		mListView = (LoadMoreListView) findViewById(R.id.lmv_charge_record);
		if(mListView == null)	throw new NoSuchElementException("cann't find LoadMoreListView lmv_charge_record");
		
		mAdapter = new ChargeRecordAdapter();
		mListView.setAdapter(mAdapter);
		// The adapter is also the load-more listener, so reaching the footer calls onLoadMore,
		// which fetches mNextPage.
		mListView.setOnLoadMoreListener(mAdapter);
		mListView.initFooterView(R.layout.load_more_footer);
		
		//去购买按钮
		Button btnBuy = (Button) findViewById(R.id.btn_charge_record_buy_now);
		if(btnBuy != null){
			btnBuy.setOnClickListener(this);
		}
		
		//显示等待动画
		mViewStack.selectViewById(R.id.ll_charge_record);
		showWaiting(true, "");
		mAdapter.requestChargeRecord();
	}
	
	@Override
	public int getCusFrameLayoutId() {
		return R.id.cf_charge_record;
	}
	
	@Override
	public void onClick(View v) {
		if(v != null){
			switch(v.getId()){
			case R.id.btn_charge_record_buy_now:
				//opt: 0 Go to buy
				backHomepage(AppFragmentAdapter.TAB_LUCKY_BUYING);
				break;
			}
		}
	}
	
	@Override
	public void onTitleBarClick(View v) {
		if(v.getId() == R.id.btn_tb_right){
			showChargePage(0, true);
		}else{
			super.onTitleBarClick(v);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the running page request keeps its onPostExecute from touching the views of
		// this finished activity.
		if(mAdapter.mGetRecordTask != null){
			mAdapter.mGetRecordTask.cancel(true);
			mAdapter.mGetRecordTask = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 300
				&& resultCode == 301){
			//刷新充值记录，注意这个是直接刷新，所以不在onActivityResult向listView更新数据
			showWaiting(true, "");
			// Switches back to the list panel, because an earlier empty result may have left the
			// no-record panel showing.
			mViewStack.selectViewById(R.id.ll_charge_record);
			mAdapter.forceUpdateRecord();
		}
	}
	
	class ChargeRecordList extends RequestList {
		private ArrayList<ChargeRecord> chargelist = new ArrayList<ChargeRecord>();
		
		public ArrayList<ChargeRecord> getChargelist() {
			return chargelist;
		}
		
		/**
		 * Adds only the tail of the incoming page, from the skip count onward, and then takes that
		 * page's attributes. For example, a 10-item page with a skip count of 3 appends items 3 to
		 * 9. Nothing changes when the skip count reaches the page size.
		 */
		public void append(ChargeRecordList lst){
			if(lst != null){
				int pageSize = lst.getChargelist().size();
				int skipCount = getSkipCount(lst.getTotalCnt(), pageSize);
				if(skipCount < pageSize){
					chargelist.addAll(chargelist.size(),
							lst.getChargelist().subList(skipCount, pageSize));
					updateAttrs(lst);
				}
			}
		}
		
		/**
		 * True when append would add nothing, that is, when the skip count is at least the page
		 * size; onPostExecute then reloads from page 1.
		 */
		public boolean isInvalidData(ChargeRecordList lst){
			int pageSize = lst.getChargelist().size();
			int skipCount = getSkipCount(lst.getTotalCnt(), pageSize);
			return skipCount >= pageSize;
		}
		
		/**
		 * Fills the uid, token and page placeholders of the charge-record URL template from the
		 * current login, then returns what request reports for that URL.
		 */
		public boolean requestChargeRecord(int page){
			String url = Index.URL_GET_CHARGE_RECORD;
			url = url.replace("{uid}", AppUtils.getLoginInfo().getUserId());
			url = url.replace("{token}", AppUtils.getLoginInfo().getOptToken());
			url = url.replace("{pageNum}", ""+page);
			return request(url);
		}
		
		@Override
		public boolean parseJson(JSONObject jsonObj) {
			boolean ret = false;
			if(super.parseJson(jsonObj)){
				JSONObject jsonResult = JsonUtil.getJSONObject(jsonObj, "result");
				if(jsonResult != null){
					JSONArray jsonList = JsonUtil.getJSONArray(jsonResult, "list");
					if(jsonList != null){
						// Elements that ChargeRecord.parseJson rejects are skipped, and a list
						// that is present but empty still counts as success.
						for(int idx = 0; idx < JsonUtil.getArraySize(jsonList); ++idx){
							ChargeRecord record = new ChargeRecord();
							if(record.parseJson(JsonUtil.getAt(jsonList, idx))){
								chargelist.add(record);
							}
						}
						ret = true;
					}
				}
			}
			return ret;
		}
		
	}
	
	public class ChargeRecordAdapter extends QuickAdapter<ChargeRecord>
	implements LoadMoreListView.OnLoadMoreListener{
		/**
		 * Page number the next request asks for. It starts at 1 and rises only after a non-empty
		 * page has been merged.
		 */
		private int mNextPage = 1;
		private ChargeRecordList mChargeList = new ChargeRecordList();
		/**
		 * Non-null while a page request runs. requestChargeRecord starts nothing while it is set,
		 * so only one request is in flight.
		 */
		private GetChargeRecordTask mGetRecordTask = null;
		
		ChargeRecordAdapter() {
			super(ActivityChargeRecord.this, R.layout.item_charge_record);
		}

		@Override
		protected void convert(BaseAdapterHelper helper, ChargeRecord item) {
			// 填入支付方式
			String payName = getPayName(item.payCode);
			// Falls back to the server's pay_name when the code maps to no known payment system.
			if(TextUtils.isEmpty(payName)){
				payName = item.getPayName();
			}
			helper.setText(R.id.tv_charge_method, payName);
			
			//填入充值日期
			Long ltime = Long.valueOf(item.chargeTime)*1000;
			String time = StringTools.timestamp2String(ltime,AppUtils.getTimeFormat2());
			helper.setText(R.id.tv_charge_time, time);
			
			//填入金额
			helper.setText(R.id.tv_charge_count, getChargeText(item.chargeCount));
			
			//填入订单号码
			String text = getString(R.string.charge_trade_number) + " " + item.getChargeId();
			helper.setText(R.id.tv_charge_order_id, text);
		}

		public void onLoadMore() {
			requestChargeRecord();
		}
		
		/**
		 * When no task is running there are three outcomes. A list already marked complete just
		 * closes the footer. A known total that the loaded rows have reached shows the list-full
		 * toast and marks the list complete. Otherwise a task fetches mNextPage. Calls made while
		 * a task runs are ignored.
		 */
		public void requestChargeRecord(){
			showWaiting(false, "");
			if (mGetRecordTask == null) {
				if (mChargeList.isLoadCompleted()) {
					mListView.onLoadMoreComplete();
				} else if (mChargeList.getTotalCnt() > 0
						&& mChargeList.getChargelist().size() >= mChargeList.getTotalCnt()) {
					String sLoadFailed = getString(R.string.net_error_load_good_list_full);
					sLoadFailed = sLoadFailed.replace("{title}", getString(R.string.charge_record_title));
					Toast.makeText(ActivityChargeRecord.this, sLoadFailed, Toast.LENGTH_SHORT)
							.show();
					mListView.onLoadMoreComplete();
					mChargeList.setLoadCompleted(true);
				} else {
					mGetRecordTask = new GetChargeRecordTask();
					mGetRecordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] {mNextPage});
				}
			}
		}
		
		/**
		 * Old rows are not cleared here; they stay on screen until a non-empty page 1 arrives and
		 * onPostExecute clears them.
		 */
		public void forceUpdateRecord(){
			//force update list, will discard last data.
			mNextPage = 1;
			// A complete list would stop the reload below; a total of 0 counts as unknown again.
			mChargeList.setLoadCompleted(false);
			mChargeList.updateAttrs(new ChargeRecordList());
			requestChargeRecord();
		}
		
		class GetChargeRecordTask extends AsyncTask<Integer, Integer, ChargeRecordList>{

			@Override
			protected ChargeRecordList doInBackground(Integer... params) {
				ChargeRecordList lst = new ChargeRecordList();
				lst.requestChargeRecord(params[0]);
				return lst;
			}
			
			@Override
			protected void onPostExecute(
					ChargeRecordList lst) {
				super.onPostExecute(lst);
				if (mListView != null) {
					mListView.onLoadMoreComplete();
				}

				// 新加载的列表不为空
				if (lst.getChargelist().size() > 0) {
					// A page counter of 1 means a first or forced load, so stale rows from an
					// earlier pass are dropped before the merge.
					if (mNextPage == 1) {
						//从第一页重新加载时清空原有列表
						mChargeList.getChargelist().clear();
						replaceAll(mChargeList.getChargelist());
					}
					
					//第一页有数据或者不是第一页数据
					if(mChargeList.getChargelist().size() <= 0){
						//第一页数据,直接赋值
						mChargeList = lst;
					}else{
						// A later page whose rows would all be skipped is treated as invalid: the
						// list scrolls to the top and restarts from page 1 instead of appending.
						if(mChargeList.isInvalidData(lst)){
							//数据无效时从第一页重新加载
							mListView.smoothScrollToPosition(0);
							// Cleared first because requestChargeRecord, reached through
							// forceUpdateRecord, starts nothing while a task is recorded. The
							// early return also skips the page increment and the empty-panel
							// check.
							mGetRecordTask = null;
							forceUpdateRecord();
							return;
						}else{
							//append new data
							mChargeList.append(lst);
						}
						
					}
					// The counter advances only here, so an empty or failed page is requested
					// again on the next load-more.
					mNextPage++;
					replaceAll(mChargeList.getChargelist());
					
				}else {// 返回错误
					// An empty page with error code 0 shows no toast; the empty-panel check below
					// still applies.
					if (lst.getErrorCode() != 0) {
						// Handle error msg
						String sLoadFailed = getString(R.string.net_error_load_good_list_failed);
						sLoadFailed = sLoadFailed.replace("{title}", getString(R.string.charge_record_title));
						Toast.makeText(ActivityChargeRecord.this, sLoadFailed, Toast.LENGTH_SHORT)
								.show();
					}
				}

				showWaiting(false, "");
				//如果没有数据，显示空记录和去购买按钮
				if(mChargeList.getChargelist().size() == 0){
					mViewStack.selectViewById(R.id.ll_no_charge_record);
				}

				// Clearing the reference lets the next onLoadMore start a new request.
				mGetRecordTask = null;
			}
			
		}
	}
	
	/**
	 * Exact matches for three codes, and any code containing mycard, get a name; every other code
	 * gets an empty string.
	 */
	String getPaySystemName(String paycode){
		String sname = "";
		if(paycode.equals("paypal"))
			sname = getString(R.string.payment_system_paypal);
		else if(paycode.equals("paymentwall"))
			sname = getString(R.string.payment_system_paymentwall);
		else if(paycode.equals("googleplay"))
			sname = getString(R.string.payment_system_google_play);
		else if(paycode.contains("mycard"))
			sname = getString(R.string.payment_method_mycard);
		return sname;
	}
	
	/**
	 * Walks the payment systems. A top-level match uses its own text. Otherwise the first system
	 * holding a matching child builds the name from that child's ancestor chain: with the chain
	 * [child, mid, top] the result is top-mid, and with [child, parent] it is parent-child.
	 * Returns an empty string when nothing matches.
	 */
	String getPayName(String payCode){
		String payName = "";
		if(mPaymentSystemList == null || mPaymentSystemList.isEmpty()){
			mPaymentSystemList = PayBase.getPaymentSystemList(true, null);
		}
		for(PayBase.PaymentSystem paySystem : mPaymentSystemList){
			// A payCode that names no PAY_SYSTEM constant gets no name here, so the caller shows the
			// record's own pay name. It is only reached when the system list is non-empty.
			PayBase.PAY_SYSTEM pay;
			try {
				pay = PayBase.PAY_SYSTEM.valueOf(payCode);
			} catch (IllegalArgumentException e) {
				break;
			}
			if(pay == paySystem.system){
				//如果payCode对应的支付服务商是逻辑上的上级支付系统,直接用此即可
				payName = getString(paySystem.textId);
				break;
			}else{
				//此处对应多级支付系统,如mycard包含的下级
				PayBase.PaymentSystem child = paySystem.getChild(pay);
				if(child == null){
					continue;
				}
				ArrayList<PayBase.PaymentSystem> listPay = new ArrayList<PayBase.PaymentSystem>();
				listPay.add(child);
				PayBase.PaymentSystem parent = child.parentSystem;
				while(parent != null){
					listPay.add(parent);
					parent = parent.parentSystem;
				}
				// listPay runs from the child upward, so its last two entries are the two highest
				// levels.
				payName = listPay.size() >= 2 ? 
						(getString(listPay.get(listPay.size() - 1).textId) + "-" + getString(listPay.get(listPay.size() - 2).textId))
						: getString(child.textId);
				break;
			}
		}
		return payName;
	}
	
	String getChargeText(String count){
		// Always prefixes NT$ to the raw amount string, so 300 becomes NT$ 300.
		return "NT$ "+count;
	}
	
	public class ChargeRecord {
		private String chargeTime;
		private String chargeCount;
		private String payName;
		private String payCode;
		private String chargeId;
		
		public String getChargeTime() {
			return chargeTime;
		}

		public String getChargeCount() {
			return chargeCount;
		}

		public String getPayName() {
			return payName;
		}

		public String getPayCode() {
			return payCode;
		}

		public String getChargeId() {
			return chargeId;
		}

		/**
		 * Missing keys become empty strings; only a null object is rejected.
		 */
		public boolean parseJson(JSONObject jsonObj){
			boolean ret = false;
			if(jsonObj != null){
				chargeTime = JsonUtil.getString(jsonObj, "add_time", "");
				chargeCount = JsonUtil.getString(jsonObj, "amount", "");
				payName = JsonUtil.getString(jsonObj, "pay_name", "");
				payCode = JsonUtil.getString(jsonObj, "pay_code", "");
				chargeId = JsonUtil.getString(jsonObj, "id", "");
				ret = true;
			}
			return ret;
		}
	}
}
