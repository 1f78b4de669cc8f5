/*
 * Models one order, read from JSON, with actions that each post or get one server call: pay,
 * delete and confirm receipt, plus a submit that always returns -1. Each public action takes an
 * optional listener: with one, a private AsyncTask runs the call in the background, the method
 * returns 0 at once, and the listener gets the server code on the UI thread; without one, the call
 * runs on the calling thread and its code is returned. The order id sent is the orderId field as
 * it is when the action is called. The status helpers map orderStatus to display text, colour,
 * button text and background resources.
 */
package com.melmevia.apputils;

import android.os.AsyncTask;

import com.melmevia.R;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderData extends HttpRequest implements Cloneable, Serializable
{
	protected int subCode;
	protected int orderId;
	protected String orderSn;
	protected int sumPrice;
	protected long createdTime;
	protected long expiredTime;
	protected int orderStatus;
	protected GoodList buyGoodList;
	protected AddressInfo addressInfo;
	
	/**
	 * Values of orderStatus as read from order_status; the status helpers below branch on these.
	 */
	public final static int ORDER_STATUS_NONE             = 0;
    public final static int ORDER_STATUS_WAITING_PAY      = 1;
    public final static int ORDER_STATUS_CANCELLED        = 2;
    public final static int ORDER_STATUS_EXPIRED          = 3;
    public final static int ORDER_STATUS_WAITING_SHIP     = 4;
    public final static int ORDER_STATUS_WAITING_RECEIVE  = 5;
    public final static int ORDER_STATUS_WAITING_SHARE    = 6;
    public final static int ORDER_STATUS_WAITING_SHARED   = 7;
    
    public int getSubCode() { return subCode; }
    public int getOrderId()  { return orderId; }
    public String getOrderSn()  { return orderSn; }
    public int getSumPrice() { return sumPrice; }
	public long getCreatedTime() { return createdTime; }
	public long getExpiredTime() { return expiredTime; }
	
	public int getOrderStatus() { return orderStatus; }
	public void setOrderStatus(int val) { orderStatus = val;}
    public GoodList getBuyGoodList() { return buyGoodList; }
    /**
     * Appends the given goods to the existing list instead of replacing it, creating an empty
     * GoodList first when none exists.
     */
    public void setBuyGoodList(GoodList list)
    {
    	if (null == buyGoodList)
    	{
    		buyGoodList = new GoodList();
    	}
    	buyGoodList.append(list);
    }
    
    public AddressInfo getAddressInfo() { return addressInfo; }
    public void setAddressInfo(AddressInfo addr)
    {
    	if (null == addressInfo)
    	{
    		addressInfo = new AddressInfo();
    	}
    	// Whatever the branch above did, the field ends up holding the very object passed in.
    	addressInfo = addr;
    }
	
	@Override
	public boolean parseJson(JSONObject json_obj)
	{
		return parseJson(json_obj, false);
	}
	
	/**
	 * Returns true only when an order_detail array is present, yet the scalar fields above it are
	 * overwritten either way, so a false result can still leave this object partly updated.
	 */
	private boolean parseJson(JSONObject json_obj, boolean onlyOrderInfo)
	{
		if (null != json_obj)
		{
			orderId = JsonUtil.getInt(json_obj, "order_id", 0);
			orderSn = JsonUtil.getString(json_obj, "order_sn", "");
			sumPrice = JsonUtil.getInt(json_obj, "sum_price",  0);
			createdTime = JsonUtil.getLong(json_obj, "created_at", 0);
			expiredTime =  JsonUtil.getLong(json_obj, "expired_at", 0);
			orderStatus = JsonUtil.getInt(json_obj, "order_status", 0);
			JSONArray arr_goods = JsonUtil.getJSONArray(json_obj, "order_detail");
			if (null != arr_goods)
			{
				if (null == buyGoodList)
				{
					buyGoodList = new GoodList();
				}
				// The old goods are cleared first so re-parsing the same order replaces its goods
				// rather than adding to them.
				buyGoodList.getGoodList().clear();
				buyGoodList.parseJson(arr_goods);
				// The address is read only inside this branch, so an order without order_detail
				// never gets its address parsed.
				JSONObject obj_addr = JsonUtil.getJSONObject(json_obj, "address");
				if (null != obj_addr)
				{
					if (null == addressInfo)
					{
						addressInfo = new AddressInfo();
					}
					addressInfo.parseJson(obj_addr);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Background wrapper for submitOrder; the Integer passed to execute is not read.
	 */
	private class SubmitOrderTask extends AsyncTask<Integer, Integer, Integer>
    {
    	protected OnSubmitOrderListener mListener;

        public SubmitOrderTask(OnSubmitOrderListener listener)
        {
            mListener = listener;
        }
        
        @Override
        protected Integer doInBackground (Integer... params)
        {
        	return submitOrder();
        }
        
        @Override
        protected void onPostExecute(Integer ret)
        {
            super.onPostExecute(ret);
            if (mListener != null)
            {
            	mListener.onSubmitOrderFinished(ret);
            }
        }
    }
	
	public interface OnSubmitOrderListener
    {
		void onSubmitOrderFinished(int subCode);
    }
	
	/**
	 * With a listener this returns 0 at once and the listener later receives -1; without one it
	 * returns -1 directly.
	 */
	public int submitOrder(OnSubmitOrderListener listener)
	{
		int ret = 0;
		if (null != listener)
		{
			SubmitOrderTask task = new SubmitOrderTask(listener);
			task.execute(0);
		}
		else
		{
			ret = submitOrder();
		}
		return ret;
	}
	
	// Submission is not performed here; always reports failure
	private int submitOrder()
	{
		return -1;
	}
	
	private class PayOrderTask extends AsyncTask<Integer, Integer, Integer>
    {
    	protected OnPayOrderListener mListener;

        public PayOrderTask(OnPayOrderListener listener)
        {
            mListener = listener;
        }
        
        @Override
        protected Integer doInBackground (Integer... params)
        {
        	return payOrder(params[0]);
        }
        
        @Override
        protected void onPostExecute(Integer ret)
        {
            super.onPostExecute(ret);
            if (mListener != null)
            {
            	mListener.onPayOrderFinished(ret);
            }
        }
    }
	
	public interface OnPayOrderListener
    {
		void onPayOrderFinished(int subCode);
    }
	
	/**
	 * Example: with a listener, payOrder returns 0 at once and the listener later receives the
	 * server code, such as 0 when result has no code.
	 */
	public int payOrder(OnPayOrderListener listener)
	{
		int ret = 0;
		if (null != listener)
		{
			PayOrderTask task = new PayOrderTask(listener);
			task.execute(orderId);
		}
		else
		{
			ret = payOrder(orderId);
		}
		return ret;
	}
	
	/**
	 * Yields -1 when there is no response body or no result object, the code from result (0 if
	 * absent) otherwise, and 0 when the body is not valid JSON.
	 */
	private int payOrder(int orderid)
	{
		int result = -1;
		String url = Index.URL_PAY_ORDER;
		url = url.replace("{order_id}", "" + orderid);
		String respjson = HttpUtils.doGet(url);
		
		if (null != respjson && !respjson.isEmpty())
		{
			try
			{
				JSONObject json_obj = new JSONObject(respjson);
				JSONObject json_result = JsonUtil.getJSONObject(json_obj, "result");
				if (null != json_result)
				{
					result = JsonUtil.getInt(json_result, "code", 0);
				}
			}
			catch (JSONException e)
			{
				result = 0;
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private class DeleteOrderTask extends AsyncTask<Integer, Integer, Integer>
    {
    	protected OnDeleteOrderListener mListener;

        public DeleteOrderTask(OnDeleteOrderListener listener)
        {
            mListener = listener;
        }
        
        @Override
        protected Integer doInBackground (Integer... params)
        {
        	return deleteOrder(params[0]);
        }
        
        @Override
        protected void onPostExecute(Integer ret)
        {
            super.onPostExecute(ret);
            if (mListener != null)
            {
            	mListener.onDeleteOrderFinished(ret);
            }
        }
    }
	
	public interface OnDeleteOrderListener
    {
		void onDeleteOrderFinished(int subCode);
    }
	
	public int deleteOrder(OnDeleteOrderListener listener)
	{
		int ret = 0;
		if (null != listener)
		{
			DeleteOrderTask task = new DeleteOrderTask(listener);
			task.execute(orderId);
		}
		else
		{
			ret = deleteOrder(orderId);
		}
		return ret;
	}
	
	/**
	 * Posts the order id as the id field and returns the code read through ResponseParams.
	 */
	private int deleteOrder(int orderid)
	{
		String url = Index.URL_DELETE_ORDER;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", "" + orderid);
		try
		{
			String resp = HttpUtils.doPost(url, params, null);
			try
			{
				JSONObject root = new JSONObject(resp);
				ResponseParams resp_params = new ResponseParams();
				resp_params.parseJson(root);
				return resp_params.getCode();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when the post throws IOException or the body fails to parse, giving 1.
		return 1;
	}
	
	private class ReceiveGoodTask extends AsyncTask<Integer, Integer, Integer>
    {
    	protected OnReceiveGoodListener mListener;

        public ReceiveGoodTask(OnReceiveGoodListener listener)
        {
            mListener = listener;
        }
        
        @Override
        protected Integer doInBackground (Integer... params)
        {
        	return receiveGood(params[0]);
        }
        
        @Override
        protected void onPostExecute(Integer ret)
        {
            super.onPostExecute(ret);
            if (mListener != null)
            {
            	mListener.onReceiveGoodFinished(ret);
            }
        }
    }
	
	public interface OnReceiveGoodListener
    {
		void onReceiveGoodFinished(int subCode);
    }
	
	public int receiveGood(OnReceiveGoodListener listener)
	{
		int ret = 0;
		if (null != listener)
		{
			ReceiveGoodTask task = new ReceiveGoodTask(listener);
			task.execute(orderId);
		}
		else
		{
			ret = receiveGood(orderId);
		}
		return ret;
	}
	
	/**
	 * Same request shape and return rules as deleteOrder, against the received-goods address: the
	 * server code, or 1 on an IO or JSON failure.
	 */
	private int receiveGood(int orderid)
	{
		String url = Index.URL_RECEIVED_GOOD;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", "" + orderid);
		try
		{
			String resp = HttpUtils.doPost(url, params, null);
			try
			{
				JSONObject root = new JSONObject(resp);
				ResponseParams resp_params = new ResponseParams();
				resp_params.parseJson(root);
				return resp_params.getCode();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 1;
	}
	
	/**
	 * super.clone copies fields shallowly, so addressInfo stays shared with the original; only the
	 * goods list is rebuilt.
	 */
	@Override
	public Object clone() 
	{
		OrderData other = null;
        try
        {
        	other = (OrderData)super.clone();
        	// Cleared so setBuyGoodList creates a fresh GoodList for the copy and appends the
        	// original goods into it, instead of appending them into the shared list.
        	other.buyGoodList = null;
        	other.setBuyGoodList(buyGoodList);
        }
        catch (CloneNotSupportedException e)
        {
        	e.printStackTrace();
	    }

        return other;
	}
	
	/**
	 * NONE, WAITING_SHARE, WAITING_SHARED and any unknown value all fall to the default and show
	 * as finished.
	 */
	public String getStatusText()
	{
		String ret = "";
		switch (orderStatus)
		{
        case ORDER_STATUS_WAITING_PAY:
        	ret = AppUtils.getString(R.string.buyall_order_status_waiting_pay);
        	break;
        case ORDER_STATUS_CANCELLED:
        	ret = AppUtils.getString(R.string.buyall_order_status_cancelled);
        	break;
        case ORDER_STATUS_EXPIRED:
        	ret = AppUtils.getString(R.string.buyall_order_status_expired);
        	break;
        case ORDER_STATUS_WAITING_SHIP:
        	ret = AppUtils.getString(R.string.buyall_order_status_waiting_ship);
        	break;
        case ORDER_STATUS_WAITING_RECEIVE:
        	ret = AppUtils.getString(R.string.buyall_order_status_waiting_receive);
        	break;
        default:
        	ret = AppUtils.getString(R.string.buyall_order_status_finished);
        	break;
		}
		return ret;
	}
	
	/**
	 * Returns a colour resource id, not a resolved colour; statuses not listed keep the light gray
	 * default.
	 */
	public int getStatusTextColor()
	{
		int color = R.color.font_gray_light;
		switch (orderStatus)
		{
        case ORDER_STATUS_WAITING_PAY:
        	color = R.color.font_red;
        	break;
        case ORDER_STATUS_WAITING_SHIP:
        	color = R.color.font_green;
        	break;
        case ORDER_STATUS_WAITING_RECEIVE:
        	color = R.color.font_yellow;
        	break;
		}
		return color;
	}
	
	/**
	 * Only waiting-pay, waiting-receive and waiting-share get button text; every other status,
	 * waiting-ship included, yields an empty string.
	 */
	public String getStatusBtnText()
	{
		String ret = "";
		switch (orderStatus)
		{
        case ORDER_STATUS_WAITING_PAY:
        	ret = AppUtils.getString(R.string.buy_record_go_pay);
        	break;
        case ORDER_STATUS_WAITING_SHIP:
        	ret = "";
        	break;
        case ORDER_STATUS_WAITING_RECEIVE:
        	ret = AppUtils.getString(R.string.buy_record_go_receipt);
        	break;
        case ORDER_STATUS_WAITING_SHARE:
        	ret = AppUtils.getString(R.string.buy_record_del_order);
        	break;
		}
		return ret;
	}
	
	/**
	 * Returns a drawable resource id; the gray border is the default for any status not listed.
	 */
	public int getStatusBtnBk()
	{
		int bk = R.drawable.round_border_gray_sp;
		switch (orderStatus)
		{
        case ORDER_STATUS_WAITING_PAY:
        	bk = R.drawable.round_border_red;
        	break;
        case ORDER_STATUS_WAITING_SHIP:
        	bk = R.drawable.round_border_green;
        	break;
        case ORDER_STATUS_WAITING_RECEIVE:
        	bk = R.drawable.round_border_yellow;
        	break;
		}
		return bk;
	}
}
