/*
 * Holds the paging, status and currency fields of a response's "params" object and can copy the
 * currency values into the app's platform info.
 */
package com.melmevia.apputils;

import android.text.TextUtils;

import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class ResponseParams implements Serializable {
	
	/**
	 * Starts at 1, but a parsed "params" object without a "code" key sets it to 0.
	 */
	private int code = 1;
	private String msg = "";
	private int pageSize, pageNum, totalCnt;
	private String currency="", currencyDisp="";

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
	
	public int getPageSize() {
		return pageSize;
	}

	public int getPageNum() {
		return pageNum;
	}

	public int getTotalCnt() {
		return totalCnt;
	}
	
	public String getCurrency() { 		return this.currency; 		}
	public String getCurrencyDisp() { 	return this.currencyDisp; 	}

	public boolean parseJson(JSONObject jsonObj) {
		boolean bReturn = false;
		
		// Returns true only when a "params" object exists; otherwise every field keeps its earlier
		// value. Keys missing inside it become 0 or an empty string.
		if(jsonObj != null) {
			JSONObject jsonParams = JsonUtil.getJSONObject(jsonObj, "params");
			if(jsonParams != null) {
				this.code = JsonUtil.getInt(jsonParams, "code",0);
				this.msg = JsonUtil.getString(jsonParams, "msg", "");
				this.pageSize = JsonUtil.getInt(jsonParams, "pageSize",0);
				this.pageNum = JsonUtil.getInt(jsonParams, "pageNum",0);
				this.totalCnt = JsonUtil.getInt(jsonParams, "totalCnt",0);
				this.currency = JsonUtil.getString(jsonParams, "currency","");
				this.currencyDisp = JsonUtil.getString(jsonParams, "currency_symbol","");
				bReturn = true;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Only non-empty values are pushed, so an absent currency never overwrites one already set.
	 */
	public void checkAndSetCurrency() {
		if(!TextUtils.isEmpty(this.currency)) {	AppUtils.getPlatformInfo().setCurrency(this.currency); }
		if(!TextUtils.isEmpty(this.currencyDisp)) { AppUtils.getPlatformInfo().setCurrencyDisp(this.currencyDisp); }
	}
}
