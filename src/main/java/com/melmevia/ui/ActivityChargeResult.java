/*
 * Shows the outcome of a charge, built from a JSON result, a payment system name and a ChargeItem
 * passed in as extras. processResult reads these into fields. onCreate picks the success or
 * failure layout from the result code, then replaces that code with 1110 or 1111, and every exit
 * path hands it back through setResult. Missing extras or unparseable JSON finish the activity at
 * once.
 */
package com.melmevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melmevia.R;
import com.melmevia.apputils.ChargeItem;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.StringTools;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChargeResult extends ActivityBase {

	public static final String PARAM_DETAIL = "detail";
	public static final String PARAM_PAY_SYSTEM = "paysystem";
	public static final String PARAM_AMOUNT = "amount";
	
	/**
	 * Holds the server code until onCreate turns it into the value reported to the caller.
	 */
	private int resultCode;
	private String errorMsg;
	private String time;
	private String price;
	private String paySystem;
	private int tradeNum = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!processResult(getIntent())){
			finish();
		}else{
			if(resultCode == 0){
				initChargeSuccess();
				resultCode = 1110;
			}else{
				initChargeFailed();
				resultCode = 1111;
			}
		}
	}
	
	private boolean processResult(Intent intent){
		boolean ret = false;
		if(intent != null){
			String resultString = intent.getStringExtra(PARAM_DETAIL);
			ChargeItem chargeItem = (ChargeItem) intent.getSerializableExtra(PARAM_AMOUNT);
			paySystem = intent.getStringExtra(PARAM_PAY_SYSTEM);
			// All three extras are required; otherwise ret stays false and onCreate finishes the
			// activity.
			if(!TextUtils.isEmpty(resultString) && !TextUtils.isEmpty(paySystem) && chargeItem != null){
				// This value stays when the JSON has no result object or no code, so such a
				// response lands on the failure page.
				resultCode = 88888;//invalid result code
				int priceNum = chargeItem.getPrice();
				try {
					JSONObject json = new JSONObject(resultString);
					JSONObject obj_result = JsonUtil.getJSONObject(json, "result");
					if(obj_result != null){
						resultCode = JsonUtil.getInt(obj_result, "code", 88888);
						errorMsg = JsonUtil.getString(obj_result, "msg", "");
						// card_point replaces the item price when present; with currency USD and
						// card_point 5 the shown price is "$ 5".
						priceNum = JsonUtil.getInt(obj_result, "card_point", priceNum);
						price = getCurrencySymbol(chargeItem.getCurrency()) + " " + priceNum;
						// The time value is formatted as received; without it the current
						// milliseconds are used.
						long timestamp = JsonUtil.getLong(obj_result, "time", System.currentTimeMillis());
						time = StringTools.timestamp2String(timestamp, AppUtils.getTimeFormat2());
						tradeNum = JsonUtil.getInt(obj_result, "order_sn", 0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return ret;
				} 
				
				// An empty server message falls back to the app's text for the result code.
				if(TextUtils.isEmpty(errorMsg)){
					errorMsg = AppUtils.getErrMsg(resultCode);
				}
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * CNY and USD get their own symbols; every other currency gets NT$.
	 */
	private String getCurrencySymbol(String currency){
		String currencySymbol = "NT$";
		if(currency.equals("CNY")){
			currencySymbol = "￥";
		}else if(currency.equals("USD")){
			currencySymbol = "$";
		}
		return currencySymbol;
	}
	
	private void initChargeSuccess(){
		setContentView(R.layout.activity_charge_success);
		
		TextView tvAmount = (TextView) findViewById(R.id.tv_charge_amount);
		if(tvAmount != null){
			if(!TextUtils.isEmpty(price)){
				tvAmount.setText(price);
			}else{
				// price is set only when a result object was parsed, so without one a placeholder
				// is shown.
				tvAmount.setText("-----");
			}
		}
		
		TextView tvTime = (TextView) findViewById(R.id.tv_charge_time);
		if(tvTime != null){
			if(TextUtils.isEmpty(time)){
				time = StringTools.timestamp2String(System.currentTimeMillis(), AppUtils.getTimeFormat2());
			}
			tvTime.setText(time);
		}
		
		TextView tvWay = (TextView) findViewById(R.id.tv_charge_way);
		if(tvWay != null){
			tvWay.setText(paySystem);
		}
		
		TextView tvChargeNum = (TextView) findViewById(R.id.tv_charge_trade_number);
		if(tvChargeNum != null){
			tvChargeNum.setText(String.valueOf(tradeNum));
		}
		
		findViewById(R.id.btn_goto_user_center).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The result is set before leaving, so the caller sees 1110 from either button.
				setResult(resultCode);
				backHomepage(AppFragmentAdapter.TAB_PERSONAL);
			}
		});
		
		findViewById(R.id.btn_goto_buy).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setResult(resultCode);
				backHomepage(AppFragmentAdapter.TAB_LUCKY_BUYING);
			}
		});
	}
	
	private void initChargeFailed(){
		setContentView(R.layout.activity_charge_failed);
		
		TextView errorDetail =(TextView) findViewById(R.id.tv_error_detail);
		if(errorDetail != null){
			errorDetail.setText(errorMsg);
		}
		
		findViewById(R.id.btn_goto_charge).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setResult(resultCode);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(resultCode);
		super.onBackPressed();
	}

	@Override
	protected void onPressTitleBarBack() {
		setResult(resultCode);
		super.onPressTitleBarBack();
	}
	
	
}
