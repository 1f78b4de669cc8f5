/*
 * Requests the server timestamp and, while parsing, also applies any currency carried in the
 * response params.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;


public class ServerTime extends HttpRequest {

	private long serverTime;
	
	public long getServerTime() { return this.serverTime; }
	
	public ServerTime() {
		super();
	}
	
	public boolean requestServerTime() {
		return this.request(Index.URL_REQUEST_SERVER_TIMESTAMP);
		
	}
	
	@Override
	public boolean parseJson(JSONObject obj_json) {

		boolean bReturn = false;

		if (super.parseJson(obj_json)) {
			
			if(this.hasResponseParams()) {
				this.params.checkAndSetCurrency();
			}

			// A missing "result" object throws and is caught, so parsing returns false.
			try {
				JSONObject obj_result = obj_json.getJSONObject("result");
				if(obj_result != null) {
					int nCode = JsonUtil.getInt(obj_result, "code", 0);
					if(nCode == 0) {
						// Only result code 0 sets the time; a missing "result" value falls back to
						// the device clock in milliseconds.
						this.serverTime = JsonUtil.getLong(obj_result, "result",  System.currentTimeMillis());
						bReturn = true;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		return bReturn;
	}

}
