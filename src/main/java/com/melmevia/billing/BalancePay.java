/*
 * Implements balance payment on top of PayBase's DoPayTask. For a shopping cart it returns the
 * order detail fetched from the server. For an OrderData it asks the server to pay the order by
 * its id. A charge item is refused with error 402 and no network call. getPayCode returns the
 * "balance" name stored in TAG.
 */
package com.melmevia.billing;

import android.text.TextUtils;

import com.melmevia.apputils.ChargeItem;
import com.melmevia.apputils.Index;
import com.melmevia.apputils.OrderData;
import com.melmevia.apputils.ResponseParams;
import com.melmevia.apputils.ShoppingCart;
import com.melmevia.ui.ActivityBase;
import com.melmevia.utils.network.HttpUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BalancePay extends PayBase {

	public BalancePay(ActivityBase activity, OnPayListener onPayListener) {
		super(activity, onPayListener);
		// TAG is static in PayBase, so this assignment sets "balance" for every PayBase instance
		// and for PayBase's own log lines, until another constructor assigns it again.
		TAG = PAY_SYSTEM.balance.toString();
	}

	@Override
	protected String thDoPay(String order_sn, ShoppingCart sc) {
		return requestOrderDetail(order_sn);
	}

	@Override
	public String getPayCode() {
		return TAG;
	}

	@Override
    protected String thDoPay(String order_sn, ChargeItem ca) {
		return errorToString(402);
	}

    @Override
    protected String thDoPay(String order_sn, OrderData order) {
        String url = Index.URL_PAY_ORDER;
        HashMap<String, String> params = new HashMap<>();
        params.put("id", order_sn);
        String result = "";

        try {
            String response = HttpUtils.doPost(url, params, null);
            // An empty reply gives code 1 with the order number. Otherwise the server's code and
            // msg are copied into a result JSON, for example
            // {"result":{"code":"0","order_sn":"77","msg":...}}. If the request or the parsing
            // throws, the empty string set at the start is returned.
            if (TextUtils.isEmpty(response))
                result = errorToString(1, order_sn);
            else {
                try {
                    JSONObject json = new JSONObject(response);
                    ResponseParams rp = new ResponseParams();
                    rp.parseJson(json);
                    result = errorToString(rp.getCode(), order_sn, rp.getMsg());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
