package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import org.json.JSONObject;

public class RequestList extends HttpRequest {
	
	protected boolean mLoadCompleted;
	protected int mErrorCode;
	protected int mTotalCnt;
	
	public RequestList() {
		mLoadCompleted = false;
		mErrorCode = 1;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public int getTotalCnt() {
		return mTotalCnt;
	}

	public boolean isLoadCompleted() {
		return mLoadCompleted;
	}

	public void setLoadCompleted(boolean isLoadCompleted) {
		this.mLoadCompleted = isLoadCompleted;
	}
	
	public void updateAttrs(RequestList other) {
		mTotalCnt = other.getTotalCnt();
		mErrorCode = other.getErrorCode();
	}
	
	/**
	 * 새로 받은 리스트에서 건너뛸 아이템 개수를 구한다. <br>
	 * 새 totalCnt가 현재 totalCnt보다 크지 않으면 0, <br>
	 * 그 차이가 cnt보다 작으면 그 차이, 아니면 cnt를 돌려준다.
	 * 
	 * @param totalCnt 새로 받은 리스트의 totalCnt
	 * @param cnt 새로 받은 리스트의 아이템 개수
	 * @return 건너뛸 아이템 개수
	 */
	public int getSkipCount(int totalCnt, int cnt) {
		// Worked example with mTotalCnt 20: a new totalCnt of 25 with 10 items gives 5, a totalCnt
		// of 40 gives 10, and a totalCnt of 20 or less gives 0.
		if (totalCnt <= mTotalCnt) {
			return 0;
		} else if ( (totalCnt - mTotalCnt) < cnt ) {
			return (totalCnt - mTotalCnt);
		}
		
		return cnt;
	}

	@Override
	public boolean parseJson(JSONObject obj_json) {
		boolean bReturn = false;
		bReturn = super.parseJson(obj_json);
		if(bReturn) {
			// The "params" block takes precedence. The "result" fallback defaults totalCnt to 1
			// and error to 0. A missing "result" returns false with both fields unchanged.
			if(this.hasResponseParams()) {
				this.mTotalCnt  = this.params.getTotalCnt();
				this.mErrorCode = this.params.getCode();
			} else {
				JSONObject obj_result = JsonUtil.getJSONObject(obj_json,  "result");
				if(obj_result == null) { return false; }
				
				this.mTotalCnt = JsonUtil.getInt(obj_result, "totalCnt", 1);
				this.mErrorCode = JsonUtil.getInt(obj_result, "error", 0);
			}
		}
		
		return bReturn;
	}

}
