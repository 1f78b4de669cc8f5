/*
 * Builds a paged list of GoodDetail items from the "result.list" array of the response and merges
 * later pages into one list, using the total count to skip items it already holds.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RevealedList extends RequestList {
	
	protected ArrayList<GoodDetail> mGoodList;
	
	public RevealedList() {
		mGoodList = new ArrayList<GoodDetail>();
	}
	
	public ArrayList<GoodDetail> getGoodList() {
		return mGoodList;
	}
	
	/**
	 * Example: holding totalCnt 50, a page with totalCnt 53 and 10 items gives skip 3, so items 3
	 * to 9 are appended and totalCnt becomes 53. If skip reaches 10, nothing is added and the
	 * counters stay unchanged.
	 */
	public void append(RevealedList lst) {
		// 뽑기 리스트내용을 RevealList에 추가한다.
		if(lst != null) {
			final int listCount = lst.getGoodList().size();
			int skipCount = this.getSkipCount(lst.getTotalCnt(), listCount);
			
			if (skipCount < listCount) {
				this.mGoodList.addAll(this.mGoodList.size(), lst.getGoodList().subList(skipCount, listCount));
				this.updateAttrs(lst);
			}
		}
	}
	
	/**
	 * True exactly when append would add nothing from lst.
	 */
	public boolean isInvalidData(RevealedList lst) {
		// 리스트중복검사
		int lstSize = lst.getGoodList().size();
		int skip = this.getSkipCount(lst.getTotalCnt(), lstSize);
		if (skip >= lstSize)
			return true;
		else
			return false;
	}
	
	public boolean requestRevealedList(int pageNum) {
		String url = Index.URL_REQUEST_REVEALED_LIST;
		url = url.replace("{pageNum}", ""+pageNum);
		return this.request(url);
	}
	
	@Override
	public boolean parseJson(JSONObject obj_json) {
		boolean result = false;
		
		if(super.parseJson(obj_json)) {
			JSONObject obj_result = JsonUtil.getJSONObject(obj_json,  "result");
			if(obj_result == null) { return result; }
			
			JSONArray obj_list = JsonUtil.getJSONArray(obj_result, "list");
			// True is returned whenever the array exists, even if it is empty; items that
			// GoodDetail.parseJson rejects are dropped.
			if(obj_list != null) {
				for(int idx = 0; idx < JsonUtil.getArraySize(obj_list); idx++) {
					GoodDetail data = new GoodDetail();
					if(data.parseJson(JsonUtil.getAt(obj_list, idx))){
						this.mGoodList.add(data);
					}
				}
				result = true;
			}
			
		}
		return result;
	}
}
