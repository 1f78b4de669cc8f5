/*
 * Lets the user review an order passed in the intent, pick a delivery address and a payment
 * method, and start payment. onCreate reads the order, then initCtrl binds the views and adapters,
 * and updateCtrl fills the address block, the total and the balance check. The chosen method lives
 * in mPaySystem, which both the method adapter and the click handlers read and change. Pressing
 * pay hands the order to the PayBase for that method, which reports back through onPayCompleted.
 * That method parses the JSON result and either opens ActivityPayResult or re-enables the button,
 * while address screens report back through onActivityResult.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevia.R;
import com.melmevia.apputils.AddressInfo;
import com.melmevia.apputils.GoodData;
import com.melmevia.apputils.GoodList;
import com.melmevia.apputils.OrderData;
import com.melmevia.billing.PayBase;
import com.melmevia.ctrls.ViewStack;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.ImageLoadUtil;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPayment extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, PayBase.OnPayListener
{
	static final boolean REQUEST_LOGIN = true;
	protected GoodsAdapter mGoodAdapter;
	protected ListView 		mGoodsListView;
	protected ImageView		mPayBalanceChkImg;
	protected TextView 		mRemainMoneyText;
	protected LinearLayout 	mGoAddrMngLayout;
	protected Button 		mPayBtn;
	protected Drawable	 	mImageChecked;
	protected Drawable	 	mImageNormal;
	protected ViewStack		mAddrVS;
	protected TextView		mReceiverText;
	protected TextView		mTeleText;
	protected TextView		mPostCodeText;
	protected TextView		mAddrDetailText;
	protected TextView 		mTotalPayText;
	/** 支付方式 */
	protected LinearLayout mPayBalanceLayout;
	protected ListView		mPayMethodListView;
	protected PaymentSystemAdapter 	mPaySysAdapter;
	protected OrderData				mOrderData;
	/**
	 * Set from the int extra new_order, where nonzero means true. It is passed on to the result
	 * page, which uses it when backing out of a failure.
	 */
	protected boolean 		mNewOrder = false;	
	/**
	 * Payment in progress, cleared in onPayCompleted. While it is set, it gets first chance at
	 * activity results that are not address results.
	 */
	private PayBase 	mPayment;
	/**
	 * The current choice starts as balance. The PaymentSystemAdapter constructor replaces it with
	 * the first listed system when that list is not empty.
	 */
	private PayBase.PAY_SYSTEM 		mPaySystem = PayBase.PAY_SYSTEM.balance;

	@Override
	public boolean canShowPop() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment2);

		Intent data = getIntent();
		if(data != null){
			if(data.hasExtra("order"))
				mOrderData = (OrderData) data.getSerializableExtra("order");
			if(data.hasExtra("new_order")){
				int val = data.getIntExtra("new_order", 0);
				mNewOrder = (val != 0);
			}
		}
		
		// The order extra is required: without it there is nothing to show or pay, so onCreate
		// throws.
		if(mOrderData == null)
			throw new UnknownError("order data is null");
		
		// The balance row and every payment-method row share these two drawables as their checked
		// and unchecked icons.
		mImageChecked = getResources().getDrawable(R.drawable.icon_item_check);
		mImageNormal = getResources().getDrawable(R.drawable.icon_item_uncheck);
		if(mImageChecked == null || mImageNormal == null)
			throw new UnknownError("Failed to find check image");
		
		// initCtrl must run first, because updateCtrl writes into the views it looks up and reads
		// the choice its adapter sets.
		initCtrl();
		updateCtrl();
	}
	
	/**
	 * Lists the payment systems PayBase offers. Each row's view is built once and cached on its
	 * PaymentSystem entry together with its check icon, so updateCheckState can repaint rows
	 * without rebinding.
	 */
	class PaymentSystemAdapter extends BaseAdapter{
		List<PayBase.PaymentSystem> mPSs;

		public PaymentSystemAdapter() {
			mPSs = PayBase.getFPBuyPaymentSystemList(null);
			// Selecting the first entry here overrides the balance default, so updateCtrl later
			// paints the balance row unchecked unless that entry is balance.
			if(!mPSs.isEmpty() && mPSs.get(0) != null){
				mPaySystem = mPSs.get(0).system;
			}
		}
		
		//检测到选择状态的变化，更新状态
		public void updateCheckState(View v){
			
			// Compares the clicked view by identity with each row's cached view. The matching
			// row's system becomes the choice and gets the checked icon, and the other rows get
			// the plain one.
			for(PayBase.PaymentSystem ps : mPSs){
				if(v == ps.view){
					mPaySystem = ps.system;
					ps.ivCheck.setImageDrawable(mImageChecked);
				}else{
					ps.ivCheck.setImageDrawable(mImageNormal);
				}
			}
			
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mPSs.size();
		}

		@Override
		public Object getItem(int position) {
			return mPSs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			PayBase.PaymentSystem ps = mPSs.get(position);
			
			// A cached view is returned as is and the recycled view is ignored. Its check icon
			// therefore changes only through updateCheckState, not here.
			if(ps.view != null)
				return ps.view;
			
			View view = getLayoutInflater().inflate(R.layout.item_payment_system2, null);
			if(view == null)
				throw new UnknownError("Failed to find item_payment_system2 layout");
			
			float fHeight = ActivityPayment.this.getResources().getDimension(R.dimen.payment_method_height);
			// Gives each row a fixed height from the payment_method_height dimension. The params
			// are set by hand because the row is inflated without a parent.
			ListView.LayoutParams lp = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int)(fHeight));
			view.setLayoutParams(lp);
			TextView tvLabel = (TextView) view.findViewById(R.id.iv_pay_method_label);
			if(tvLabel == null)
				throw new UnknownError("Failed to find iv_pay_method_label TextView");
			tvLabel.setText(getString(ps.textId));
						
			ImageView ivCheck = (ImageView) view.findViewById(R.id.iv_pay_method_check);
			if(ivCheck == null)
				throw new UnknownError("Failed to find iv_pay_method_check ImageView");
			
			// A new row starts checked only if its system equals the current choice.
			ivCheck.setImageDrawable(mPaySystem == ps.system ? mImageChecked : mImageNormal);
			ps.ivCheck = ivCheck;
			ps.view = view;
			return ps.view;
		}

	}
	
	class GoodsAdapter extends BaseAdapter{

		/**
		 * Caches the four child views of a recycled row so rebinding skips findViewById for them.
		 */
		class ViewHolder{
			ImageView ivGoodImg;
			TextView tvGoodName;
			TextView tvGoodPrice;
			TextView tvAmount;
		}
		
		protected ArrayList<GoodData> listGoods = new ArrayList<GoodData>();
		
		public GoodsAdapter(ArrayList<GoodData> list) {
			// Copies the elements into the adapter's own list, so adding to or removing from the
			// order's list later does not change the rows.
			listGoods.addAll(0, list);
		}

		@Override
		public int getCount() {
			return listGoods.size();
		}

		@Override
		public Object getItem(int position) {
			return listGoods.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			final GoodData goodData = (GoodData)getItem(position);
			// A null entry returns the recycled view unchanged, which may itself be null.
			if(goodData == null)
				return view;
			
			ViewHolder vh = null;			
			if(view == null){
				view = getLayoutInflater().inflate(R.layout.item_order_good, parent, false);
				if(view == null)
					return null;
				
				vh = new ViewHolder();
				vh.ivGoodImg = (ImageView) view.findViewById(R.id.iv_good_icon);
				vh.tvGoodName = (TextView) view.findViewById(R.id.tv_good_name);
				vh.tvGoodPrice = (TextView) view.findViewById(R.id.tv_good_price);
				vh.tvAmount = (TextView) view.findViewById(R.id.tv_good_amount);
				
				view.setTag(vh);
			}else{
				vh = (ViewHolder) view.getTag();
			}
			
			ImageLoadUtil.getInstance().loadImage(vh.ivGoodImg, goodData.getCoverImg());
			vh.tvGoodName.setText(goodData.getGName());
			// The currency text is followed directly by the unit price with no space. The quantity
			// goes in its own field.
			vh.tvGoodPrice.setText(AppUtils.getPlatformInfo().getCurrencyDisp() + goodData.getPrice());
			vh.tvAmount.setText("" + goodData.getQuantity());
			
			// The listener is replaced on every bind, so a recycled row always opens the detail of
			// the good it now shows.
			LinearLayout llGoodBody = (LinearLayout) view.findViewById(R.id.ll_good_body);
			if(llGoodBody != null)
				llGoodBody.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showGoodDetail(goodData.getGid(), 0, true);
					}
				});
			
			return view;
		}
		
	}

	@Override
	public int getCusFrameLayoutId() {
		return R.id.cf_payment;
	}
	
	@Override
	public void onClick(View v) {
		// Payment proceeds only with an address whose id is non-empty. Otherwise a toast asks the
		// user to save an address.
		if (v == mPayBtn) {
			AddressInfo adrs = mOrderData.getAddressInfo();
			if (adrs != null && !adrs.getAddressId().isEmpty()) {
				if (mPaySystem == null)
					return;

				mPayment = PayBase.getPaymentSystem(this, this, mPaySystem);
				if (mPayment == null)
					return; // 不应该，如果是这样，表示 list里面有了 bug

				// The waiting indicator and the disabled button prevent a second payment.
				// onPayCompleted hides the indicator and re-enables the button when payment fails.
				showWaiting(true, getString(R.string.payment_pay_wait));
				mPayBtn.setEnabled(false);
				mPayment.pay(mOrderData);
			} else {// 无法发送支付信息
				Toast.makeText(this, getString(R.string.uc_save_addr_tip), Toast.LENGTH_SHORT).show();
			}
		} else if(v == mPayBalanceLayout) { // 余额支付
			// Balance is set as the choice first, then the method rows are repainted and the check
			// mark moves to the balance row.
			mPaySystem = PayBase.PAY_SYSTEM.balance;
			mPaySysAdapter.updateCheckState(null);
			mPayBalanceChkImg.setImageDrawable(mImageChecked);
		} else if(v == mGoAddrMngLayout) { // 地址管理
			// With no address, the user creates one. With an address, selecting another is offered
			// only while the order id is 0; otherwise the click does nothing.
			if (mOrderData.getAddressInfo() == null)
				showAddressEdit();
			else if (mOrderData.getOrderId() == 0) // 已有付款凭证，不能修改地址信息
				showAddressSelect(mOrderData.getAddressInfo().getAddressId());
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Method changes are ignored while a payment is waiting.
		if(isWaitingAnimVisible())
			return;
		
		mPaySysAdapter.updateCheckState(view);
		mPayBalanceChkImg.setImageDrawable(mImageNormal);
	}
	
	private void updateAddress(AddressInfo addressInfo){
		// Stores the returned address on the order and switches the address stack: page 0 when
		// there is none, page 1 filled with the receiver fields.
		mOrderData.setAddressInfo(addressInfo);
		if(addressInfo == null)
			mAddrVS.selectView(0);
		else{
			mAddrVS.selectView(1);			
			mReceiverText.setText(addressInfo.getReceiver());
			mTeleText.setText(addressInfo.getTele());
			mPostCodeText.setText("" + addressInfo.getPostCode());			
			mAddrDetailText.setText(addressInfo.getFullAddress());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 400 is the request code showAddressEdit uses and 410 the one showAddressSelect uses.
		// Each accepts the returned address only with its matching result code, 401 or 411.
		if(requestCode == 400){
			if(resultCode == 401){
				AddressInfo addressInfo = (AddressInfo) data.getSerializableExtra("address");
				updateAddress(addressInfo);
			}
		}else if(requestCode == 410){
			if(resultCode == 411){
				AddressInfo addressInfo = (AddressInfo) data.getSerializableExtra("address");
				updateAddress(addressInfo);
			}
		}else if(mPayment == null || !mPayment.handleActivityResult(requestCode, resultCode, data)){ // 支付操作没有返回的信息，就关闭 支付窗口
			// The result code is handed back to the caller before this screen closes.
			setResult(resultCode);
			finish();
		}
	}
	
	/**
	 * 显示支付结果信息
	 * @param success
	 * @param msg
	 */
	void showPayResultPage(boolean success, String msg){
		// Packs the extras ActivityPayResult reads. Both flags go as 0/1 ints; on success come the
		// order's sum price, the current time, the method label and the order id, and on failure
		// only the message.
		Intent intent = new Intent(this, ActivityPayResult.class);
		intent.putExtra("success", (success) ? 1 : 0);
		intent.putExtra("new_order", (!mNewOrder) ? 0 : 1);
		if(success){
			int price = mOrderData.getSumPrice();
			intent.putExtra("price", price);
			String timeText = StringTools.timestamp2String(System.currentTimeMillis(), AppUtils.getTimeFormat2());
			intent.putExtra("time", timeText);
			// The label defaults to balance pay and is replaced by the text of the list entry
			// whose system matches the choice. If several entries match, the last one wins.
			String payMethod = getString(R.string.pay_balance_pay);
			for(int i = 0; i < mPaySysAdapter.mPSs.size(); i++){
				PayBase.PaymentSystem pay_system = mPaySysAdapter.mPSs.get(i);
				if(mPaySystem == pay_system.system)
					payMethod = getString(pay_system.textId);
			}
			intent.putExtra("pay_method", payMethod);
			intent.putExtra("order_sn", mOrderData.getOrderId());
		}else{
			intent.putExtra("err_msg", msg);
		}
		
		startActivity(intent);
		// Closing here means backing out of the result page does not return to this screen.
		finish();
	}
	
	/**
	 * 显示地址编辑界面，创建地址
	 */
	void showAddressEdit(){
		Intent intent = new Intent(this, ActivityAddrEdit.class);
		intent.putExtra("default", true);
		startActivityForResult(intent, 400);
	}

	/**
	 * 选择地址界面
	 * @param addressId 选中的地址id
	 */
	void showAddressSelect(String addressId){
		Intent intent = new Intent(this, ActivityAddrManage.class);
		intent.putExtra("selectmode", true);
		intent.putExtra("addressId", addressId);
		startActivityForResult(intent, 410);
	}
	
	@Override
	public void onPayCompleted(String results) {
		try {
			mPayment = null;
			showWaiting(false, "");
			int code = -1;
			String msg = "";
			// Expects JSON holding a result object with code and msg. A missing result leaves code
			// at -1 and a missing code reads as 88888, so both count as failure; only 0 is
			// success.
			JSONObject obj_result = JsonUtil.getJSONObject(new JSONObject(results), "result");  //result数据
			if(obj_result != null){
				code = JsonUtil.getInt(obj_result, "code", 88888);
				msg = JsonUtil.getString(obj_result, "msg", "");
			}
			
			if(code != 0){
				mPayBtn.setEnabled(true);
				// On failure, payment is re-enabled. Code 405 stays on this screen with no result
				// page, and any other code opens the failure page with the server message or, if
				// that is empty, the app's text for the code.
				if(code != 405)
					showPayResultPage(false, TextUtils.isEmpty(msg) ? AppUtils.getErrMsg(code) : msg);
			}else
				showPayResultPage(true, "");
		} catch (JSONException e) {
			// A result that is not valid JSON is only logged.
			e.printStackTrace();
		}
	}
	
	void updateCtrl(){		
		AddressInfo adrs = mOrderData.getAddressInfo();
		if(adrs == null)
			mAddrVS.selectView(0);
		else{
			mAddrVS.selectView(1);			
			mReceiverText.setText(adrs.getReceiver());
			mTeleText.setText(adrs.getTele());
			mPostCodeText.setText("" + adrs.getPostCode());			
			mAddrDetailText.setText(adrs.getFullAddress());
		}
		
		// The total is recomputed as unit price times quantity over the order's goods. For
		// example, goods at 5 x 2 and 3 x 1 give 13, shown after the currency text and a space.
		int totalPrice = 0;
		GoodList goodList = mOrderData.getBuyGoodList();
		for(int i = 0; i < goodList.getGoodList().size(); i++) {
			GoodData goodData = goodList.getGoodList().get(i);
			totalPrice += goodData.getPrice() * goodData.getQuantity();
		}
		
		mTotalPayText.setText(AppUtils.getPlatformInfo().getCurrencyDisp() + " " + totalPrice);

		// The balance check follows the current choice, which the method adapter may already have
		// moved off balance.
		mPayBalanceChkImg.setImageDrawable((mPaySystem == PayBase.PAY_SYSTEM.balance) ? mImageChecked : mImageNormal);
	}
	
	/**
	 * Looks up every view this screen uses and throws NoSuchElementException as soon as the layout
	 * lacks one. Click listeners go on the address row, the balance row, the method list and the
	 * pay button.
	 */
	void initCtrl(){
		mGoAddrMngLayout = (LinearLayout) findViewById(R.id.ll_go_addr_manage);
		if(mGoAddrMngLayout == null)
			throw new NoSuchElementException("cannot find LinearLayout ll_go_addr_manage");
		mGoAddrMngLayout.setOnClickListener(this);
		
		mAddrVS	= (ViewStack) findViewById(R.id.vs_order_address);
		if(mAddrVS == null)
			throw new NoSuchElementException("cannot find ViewStack vs_order_address");

		mReceiverText = (TextView) findViewById(R.id.tv_order_receiver);
		if(mReceiverText == null)
			throw new NoSuchElementException("cannot find TextView tv_order_receiver");
		
		mTeleText = (TextView) findViewById(R.id.tv_order_tele);
		if(mTeleText == null)
			throw new NoSuchElementException("cannot find TextView tv_order_tele");
		mPostCodeText = (TextView) findViewById(R.id.tv_order_postcode);
		if(mPostCodeText == null)
			throw new NoSuchElementException("cannot find TextView tv_order_postcode");

		mAddrDetailText = (TextView) findViewById(R.id.tv_order_detail_addr);
		if(mAddrDetailText == null)
			throw new NoSuchElementException("cannot find TextView tv_order_detail_addr");
		
		mGoodsListView 	= (ListView) findViewById(R.id.lv_order_goods);
		if(mGoodsListView == null)
			throw new NoSuchElementException("cannot find ListView lv_order_goods");
		mGoodAdapter = new GoodsAdapter(mOrderData.getBuyGoodList().getGoodList());
		mGoodsListView.setAdapter(mGoodAdapter);
		
		mPayMethodListView = (ListView) findViewById(R.id.lv_order_payment_systems);
		if(mPayMethodListView == null)
			throw new NoSuchElementException("cannot find ListView lv_order_payment_systems");
		mPayMethodListView.setOnItemClickListener(this);
		// Building this adapter sets the initial payment system, which updateCtrl reads right
		// after initCtrl returns.
		mPaySysAdapter = new PaymentSystemAdapter();
		mPayMethodListView.setAdapter(mPaySysAdapter);

		mPayBalanceLayout = (LinearLayout) findViewById(R.id.ll_pay_balance);
		if(mPayBalanceLayout == null)
			throw new NoSuchElementException("cannot find LinearLayout ll_pay_balance");
		mPayBalanceLayout.setOnClickListener(this);
		mPayBalanceChkImg = (ImageView) findViewById(R.id.iv_pay_balance_check);
		if(mPayBalanceChkImg == null)
			throw new NoSuchElementException("cannot find ImageView iv_pay_balance_check");
		mRemainMoneyText = (TextView) findViewById(R.id.tv_pay_balance);
		if(mRemainMoneyText == null)
			throw new NoSuchElementException("cannot find TextView tv_pay_balance");
		
		mTotalPayText = (TextView) findViewById(R.id.tv_total_pay);
		if(mTotalPayText == null)
			throw new NoSuchElementException("cannot find TextView tv_total_pay");

		mPayBtn = (Button) findViewById(R.id.btn_real_pay);
		if(mPayBtn == null)
			throw new NoSuchElementException("cannot find Button btn_real_pay");
		mPayBtn.setOnClickListener(this);
	}

}
