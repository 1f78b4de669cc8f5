/*
 * Holds one page-merged list of messages for the logged-in user, built on the shared paged-request
 * base. A request fills listMsg through parseJson, either on the calling thread or via
 * GetMsgListTask, which then passes this same instance to a listener. Further pages are merged
 * with append, which drops the leading entries counted by getSkipCount.
 */
package com.melmevia.apputils;

import android.os.AsyncTask;

import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageList extends RequestList
{
	ArrayList<MessageItem> listMsg = new ArrayList<MessageItem>();
	int retCode = 0;
	
	public ArrayList<MessageItem> getListMsg() { return listMsg; }

	/**
	 * Only items from index skipcnt onward are copied: for a page of 10 with skipcnt 4, items 4 to
	 * 9 (six) go to the end, and attributes update only when something was added.
	 */
	public void append(MessageList lst)
	{
		if (null != lst)
		{
			int cursize = lst.getListMsg().size();
			int skipcnt = getSkipCount(lst.getTotalCnt(), cursize);
			if (skipcnt < cursize)
			{
				listMsg.addAll(listMsg.size(), lst.getListMsg().subList(skipcnt, cursize));
				updateAttrs(lst);
			}
		}
	}

	/**
	 * True when the skip count covers the whole page, the same case in which append adds nothing.
	 */
	public boolean isInvalidData(MessageList lst)
	{
		int cursize = lst.getListMsg().size();
		int skipcnt = getSkipCount(lst.getTotalCnt(), cursize);
		return skipcnt >= cursize;
	}
	
	public int getRetCode()
	{
		return retCode;
	}
	
	/**
	 * The {uid} and {token} placeholders come from the current login; the boolean is whatever the
	 * base request returns.
	 */
	public boolean requestMessage(int pagenum)
	{
		String url = Index.URL_GET_MESSAGE;
		url = url.replace("{uid}", AppUtils.getLoginInfo().getUserId());
		url = url.replace("{token}", AppUtils.getLoginInfo().getOptToken());
		url = url.replace("{pageNum}", "" + pagenum);
		return request(url);
	}
	
	/**
	 * With a listener the request runs in the background and this returns at once; without one it
	 * runs on the calling thread and its result is dropped.
	 */
	public void requestMessage(int pagenum, OnGetMsgListListener listener)
	{
		if (null != listener)
		{
			GetMsgListTask task = new GetMsgListTask(listener);
			task.execute(pagenum);
		}
		else
		{
			requestMessage(pagenum);
		}
	}
	
	public class GetMsgListTask extends AsyncTask<Integer, Integer, Integer>
    {
    	private OnGetMsgListListener mListener;

        public GetMsgListTask(OnGetMsgListListener listener)
        {
            mListener = listener;
        }
        @Override
        protected Integer doInBackground (Integer... params)
        {
        	requestMessage(params[0]);
        	return 0;
        }
        
        @Override
        protected void onPostExecute(Integer ret)
        {
            super.onPostExecute(ret);
            if (mListener != null)
            {
            	mListener.onGetMsgListFinished(MessageList.this);
            }
        }
    }
	
	/**
	 * Succeeds only when the base parse succeeds and a result object exists, even if it has no
	 * list. Items are appended without clearing, so parsing twice doubles the list.
	 */
	@Override
	public boolean parseJson(JSONObject obj_json)
	{
		if (super.parseJson(obj_json))
		{
			JSONObject obj_result = JsonUtil.getJSONObject(obj_json, "result");
			if (null != obj_result)
			{
				JSONArray arr_list = JsonUtil.getJSONArray(obj_result, "list");
				if (null != arr_list)
				{
					int nums = JsonUtil.getArraySize(arr_list);
					for (int i = 0; i < nums; i ++)
					{
						MessageItem item = new MessageItem();
						item.parseJson(JsonUtil.getAt(arr_list, i));
						listMsg.add(item);
					}
				}
				return true;
			}
		}
		return false;
	}

	public interface OnGetMsgListListener
	{
		void onGetMsgListFinished(MessageList list);
	}
}
