/*
 * Shows the outcome of a payment from intent extras. processResult copies the extras into fields,
 * and onCreate then builds either the success layout or the failure layout from them, closing at
 * once when there is no intent. On success it shows the amount, time, method and trade number,
 * with links to the payment record and the buying tab. On failure it shows the error text and a
 * link to the charge page.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.StringTools;

public class ActivityPayResult extends ActivityBase {

	private boolean success = true;
	private boolean newOrder = false;
	private String errorMsg = "";
	private int price = 0;
	private String time = "";
	private String paySystem = "";
	private int tradeNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!processResult(getIntent())){
			finish();
		}else{
			if(success){
				initPaySuccess();
			}else
				initPayFailed();
		}		
	}
	
	private boolean processResult(Intent intent){
		boolean result = false;
		if(intent != null){
			// Flags arrive as ints, so any nonzero value counts as true. A missing extra reads as
			// 0, which means failure and not a new order.
			int val = intent.getIntExtra("success", 0);
			success = (val != 0);
			val = intent.getIntExtra("new_order", 0);
			newOrder = (val != 0);
			// Only the extras the chosen layout shows are read. On failure, price, time, method
			// and trade number keep their defaults.
			if(success){
				price = intent.getIntExtra("price", 0);
				time = intent.getStringExtra("time");
				paySystem = intent.getStringExtra("pay_method");
				tradeNum = intent.getIntExtra("order_sn", 0);
			}else{
				errorMsg = intent.getStringExtra("err_msg");
			}
			
			result = true;
		}
		
		return result;
	}
	
	private void initPaySuccess(){
		setContentView(R.layout.activity_pay_success);
		
		TextView tvAmount = (TextView)findViewById(R.id.tv_pay_amount);
		if(tvAmount != null){
			tvAmount.setText("" + price);
		}
		
		TextView tvTime = (TextView)findViewById(R.id.tv_pay_time);
		if(tvTime != null){
			// A null or empty time falls back to the current clock in the app's second time
			// format. The field keeps that value afterwards.
			if(TextUtils.isEmpty(time))
				time = StringTools.timestamp2String(System.currentTimeMillis(), AppUtils.getTimeFormat2());
			
			tvTime.setText(time);
		}
		
		TextView tvWay = (TextView)findViewById(R.id.tv_pay_way);
		if(tvWay != null){
			tvWay.setText(paySystem);
		}
		
		TextView tvPayNum = (TextView)findViewById(R.id.tv_pay_trade_number);
		if(tvPayNum != null){
			tvPayNum.setText(""+tradeNum);
		}
		
		View btnInfo = findViewById(R.id.btn_goto_pay_record);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFullPriceRecord(0);
				finish();
			}
		});
		
		View btnBuy = findViewById(R.id.btn_goto_buy);
		btnBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backHomepage(AppFragmentAdapter.TAB_LUCKY_BUYING);
			}
		});
	}
	
	private void initPayFailed(){
		setContentView(R.layout.activity_pay_failed);
		TextView errorDetail = (TextView)findViewById(R.id.tv_error_detail);
		if(errorDetail != null)
			errorDetail.setText(errorMsg);
		
		View btnCharge = findViewById(R.id.btn_goto_charge);
		btnCharge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showChargePage(0, true);
				finish();
			}
		});		
	}

	@Override
	public void onBackPressed() {
		// Leaving a failed payment of a newly made order opens the payment record before the
		// normal back handling. onPressTitleBarBack repeats the same rule for the title-bar back
		// button.
		if(!success && newOrder)
			showFullPriceRecord(0);
		
		super.onBackPressed();
	}
	

	@Override
	protected void onPressTitleBarBack() {
		if(!success && newOrder)
			showFullPriceRecord(0);
		
		super.onPressTitleBarBack();
	}

	

}
