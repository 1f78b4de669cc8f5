/*
 * Holds one toolbar button parsed from JSON: its id, title text, icon URL and the ServerAction it
 * triggers. parse fills the fields, using 0 or "" for missing values.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import org.json.JSONObject;

public class ToolbarItem {
	private int id;
	private String btnText = "";
	private String iconUrl = "";
	private ServerAction serverAction;
	
	public int getId(){
		return id;
	}
	
	public String getBtnText(){
		return btnText;
	}
	
	public String getIconUrl(){
		return iconUrl;
	}
	
	public ServerAction getServerAction(){
		return serverAction;
	}

	public boolean parse(JSONObject jsonObj) {
		boolean ret = false;
		
		if (jsonObj != null) {
			int tmpId = 0;
			String tmpTitle = "";
			String tmpImgUrl = "";
			tmpId = JsonUtil.getInt(jsonObj, "id", 0);
			tmpTitle = JsonUtil.getString(jsonObj, "title", "");
			tmpImgUrl = JsonUtil.getString(jsonObj, "imgUrl", "");

			JSONObject jsonObject = JsonUtil.getJSONObject(jsonObj,
					"action");
			// The item counts as valid only when an "action" object exists, but id, text and icon
			// are set either way, so a rejected item still holds them.
			if (jsonObject != null) {
				serverAction = ServerAction.parse(jsonObject);
				ret = true;
			}

			id = tmpId;
			btnText = tmpTitle;
			iconUrl = tmpImgUrl;
		}
		
		return ret;
	}
	
}
