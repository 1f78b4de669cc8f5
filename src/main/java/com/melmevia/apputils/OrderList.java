/*
 * Holds a list of orders filtered by status, plus the per-status totals the server reports, built
 * on the shared paged-request base. parseJson fills the totals from params and appends every order
 * that parses, and append merges later pages. The async request does not fill this object:
 * RequestOrdersTask builds a fresh OrderList, tags it with the requested status and hands it to
 * the listener, so the caller has to merge it.
 */
package com.melmevia.apputils;

import android.os.AsyncTask;

import com.melmevia.utils.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderList extends RequestList
{
	protected int code;
	protected int allCnt;
	protected int unPayCnt;
	protected int unShipCnt;
	protected int unReceiveCnt;
	protected int mSetStatus = 0;  // 0: 全部订单 1: 待付款 4: 待发货 5: 待收货
	protected ArrayList<OrderData> order_list = new ArrayList<OrderData>();
	
	public int getSetStatus() { return mSetStatus; }
	public ArrayList<OrderData> getOrderList() { return order_list; }
	/**
	 * Copies only entries from skipcnt onward, so a page of 20 with skipcnt 5 adds its last 15
	 * orders; attributes update only when something was added.
	 */
	public void append(OrderList lst)
	{
		if (null != lst)
		{
			int cursize = lst.getOrderList().size();
			int skipcnt = getSkipCount(lst.getTotalCnt(), cursize);
			if (skipcnt < cursize)
			{
				order_list.addAll(order_list.size(), lst.getOrderList().subList(skipcnt, cursize));
				updateAttrs(lst);
			}
		}
	}
	/**
	 * True when the skip count leaves nothing of the page to add.
	 */
	public boolean isInvalidData(OrderList lst)
	{
		int cursize = lst.getOrderList().size();
		int skipcnt = getSkipCount(lst.getTotalCnt(), cursize);
		return skipcnt >= cursize;
	}
	
	/**
	 * Resets orders, code and counts but not mSetStatus.
	 */
	public void clear()
	{
		order_list.clear();
		code = 0;
		allCnt = 0;
		unPayCnt = 0;
		unShipCnt = 0;
		unReceiveCnt = 0;
	}
	
	public int getCode() { return code; }
	
	public int getAllCnt() { return allCnt; }
	public void setAllCnt(int val) { allCnt = val; }
	
	public int getUnPayCnt() { return unPayCnt; }
	public void setUnPayCnt(int val) { unPayCnt = val; }
	
	public int getUnShipCnt() { return unShipCnt; }
	public void setUnShipCnt(int val) { unShipCnt = val; }
	
	public int getUnReceiveCnt() { return unReceiveCnt; }
	public void setUnReceiveCnt(int val) { unReceiveCnt = val; }
	
	/**
	 * The base parse result is ignored; any non-null object returns true, and orders are appended
	 * to the existing list without clearing it.
	 */
	@Override
	public boolean parseJson(JSONObject json_obj)
	{
		if (null != json_obj)
		{
			super.parseJson(json_obj);
			code = getErrorCode();
			if (hasResponseParams())
			{
				JSONObject params = JsonUtil.getJSONObject(json_obj, "params");
				if (null != params)
				{
					String formatStr = "status_{sta}_total";
					// The template gives keys such as status_4_total, which is read into unShipCnt
					// below.
					String status0 = formatStr.replace("{sta}", "0");
					String status1 = formatStr.replace("{sta}", "1");
					String status4 = formatStr.replace("{sta}", "4");
					String status5 = formatStr.replace("{sta}", "5");
					allCnt = JsonUtil.getInt(params, status0, 0);
					unPayCnt = JsonUtil.getInt(params, status1, 0);
					unShipCnt = JsonUtil.getInt(params, status4, 0);
					unReceiveCnt = JsonUtil.getInt(params, status5, 0);
				}
			}
			
			JSONArray json_list = JsonUtil.getJSONArray(json_obj, "list");
			if (null != json_list)
			{
				for (int i=0; i<JsonUtil.getArraySize(json_list); ++i)
				{
					JSONObject item = JsonUtil.getAt(json_list, i);
					if (null != item)
					{
						OrderData order = new OrderData();
						// Orders whose parse fails, for example those without order_detail, are
						// skipped.
						if (order.parseJson(item))
						{
							order_list.add(order);
						}
					}
				}
			}
			return true;
		}
		return false;
	}
	
	private class RequestOrdersTask extends AsyncTask<Integer, Integer, OrderList>
    {
    	protected OnRequestOrdersListener mListener;

        public RequestOrdersTask(OnRequestOrdersListener listener)
        {
            mListener = listener;
        }
        @Override
        protected OrderList doInBackground (Integer... params)
        {
        	// A new list is requested rather than the outer one, so the outer list is left
        	// unchanged by the background call.
        	OrderList req = new OrderList();
        	req.requestOrders(params[0], params[1]);
        	req.mSetStatus = params[0];
        	return req;
        }
        
        @Override
        protected void onPostExecute(OrderList list)
        {
            super.onPostExecute(list);
            if (mListener != null)
            {
            	mListener.onRequestOrdersFinished(list);
            }
        }
    }
	
	public interface OnRequestOrdersListener
    {
		void onRequestOrdersFinished(OrderList data);
    }
	
	public void requestOrders(int orderStatus, int pagenum, OnRequestOrdersListener listener)
	{
		if (null != listener)
		{
			RequestOrdersTask task = new RequestOrdersTask(listener);
			task.execute(orderStatus, pagenum);
		}
		else
		{
			requestOrders(orderStatus, pagenum);
		}
	}
	
	private void requestOrders(int orderStatus, int pagenum)
	{
		String url = Index.URL_LIST_ORDER;
		url = url.replace("{status}", "" + orderStatus);
		url = url.replace("{pageNum}", "" + pagenum);
		request(url);
	}
	
	/**
	 * Removes only the first order with the same id; the break ends iteration right after the
	 * removal, which keeps the for-each loop from continuing over a modified list.
	 */
	public void removeItem(OrderData order)
	{
		for (OrderData item : order_list)
		{
			if (null != item && order.getOrderId() == item.getOrderId())
			{
				order_list.remove(item);
				break;
			}
		}
	}
}
