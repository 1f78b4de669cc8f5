/*
 * Fetches a JSON array of promotion entries over HTTP and turns each element into a PromoteData
 * held in lst_data. requestList clears the list, downloads and parses in one step. initPromoteList
 * and parseInitData split the same work in two: the first stores the raw response in
 * SharedPreferences, and the second later parses the stored text. Both paths feed the same parse
 * method, which appends to lst_data.
 */
package com.melmevia.apputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoteList {
	
	private final String PROMOTELIST_INIT_CONFIG = "promotelist_init";
	private final String PROMOTELIST_KEY = "promotelist_json";
	
	// instance members
	protected ArrayList<PromoteData> lst_data;
	
	protected LaunchAd launch_ad;


	public class PromoteData {
		protected int id;
		protected String title;
		protected String image_url;
		protected ServerAction serverAction;

		/**
		 * Missing keys fall back to id 0 and empty strings; serverAction stays null when there is
		 * no "action" object, or when ServerAction.parse returns null because "type" or "target"
		 * is absent.
		 */
		public void parseJson(JSONObject obj_json) {
			this.id        = JsonUtil.getInt(obj_json, "id", 				0);
			this.title     = JsonUtil.getString(obj_json, "title", 			"");
			this.image_url = JsonUtil.getString(obj_json, "imgUrl",			"");
			
			JSONObject jsonObject = JsonUtil.getJSONObject(obj_json, "action");
			if(jsonObject != null) {
				serverAction = ServerAction.parse(jsonObject);
			}
		}
		
		public int getId() { return this.id; }
		public String getTitle() { return this.title; }
		public String getImageUrl() { return this.image_url; }
		public ServerAction getServerAction() { return serverAction; }
	}
	
	public class LaunchAd {
		protected String img_url;
		protected String click_url;
		protected String bg_color;
		protected String title;
		protected String app_version;
		protected String app_type;
		
		public String getImgUrl(){
			return img_url;
		}
		
		public String getClickUr(){
			return click_url;
		}
		
		public String getTitle(){
			return title;
		}
		
		/**
		 * Each of the six fields becomes an empty string when its key is absent.
		 */
		public void parseJson(JSONObject obj_json) {
			this.bg_color = JsonUtil.getString(obj_json, "bgColor", "");
			this.img_url  = JsonUtil.getString(obj_json, "imgUrl", "");
			this.title    = JsonUtil.getString(obj_json, "title", "");
			this.app_version  = JsonUtil.getString(obj_json, "appVersion", "");
			this.click_url    = JsonUtil.getString(obj_json, "clickUrl", "");
			this.app_type = JsonUtil.getString(obj_json, "appType", "");
		}
	}
	
	/* basic constructor */
	public PromoteList() {
		// instance members
		lst_data = new ArrayList<PromoteData>();
		launch_ad = null;
	}
	
	public ArrayList<PromoteData> getPromoteData() { return this.lst_data; }
	
	
	
	public boolean requestList() {
		
		String url = Index.URL_REQUEST_PROMOTE_LIST;
		return init(url);
	}
	
	private boolean init(String url) {
		
		boolean bReturn = false;

		// The list is emptied before the download, so a failed request leaves it empty rather than
		// holding the previous result.
		lst_data.clear();
		
		String json_list = HttpUtils.doGet(url);
		// A null response short-circuits to false without calling parse.
		bReturn = json_list != null && parse(json_list);
		
		return bReturn;
	}

	boolean parse(String json_list){
		
		boolean bReturn = true;
		
		try {
			JSONArray json_objs = new JSONArray(json_list);
			for(int idx = 0; idx < json_objs.length(); idx++){
				JSONObject obj_json_item = json_objs.getJSONObject(idx);
				PromoteData data = new PromoteData();
				data.parseJson(obj_json_item);
				lst_data.add(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// On a malformed element, the items parsed before it stay in lst_data while false is
			// returned.
			bReturn = false;
		}
		return bReturn;
	}
	
	
    public void initPromoteList(Context context) {
        String url = Index.URL_REQUEST_PROMOTE_LIST;
        String response = HttpUtils.doGet(url);
        // A null or empty response leaves the previously cached text in place; commit writes the
        // new text synchronously before returning.
        if (null != response && !response.isEmpty()) {
            SharedPreferences sp = context.getSharedPreferences(PROMOTELIST_INIT_CONFIG,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PROMOTELIST_KEY, response);
            edit.commit();
        }
    }
	
	public void parseInitData(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PROMOTELIST_INIT_CONFIG,
                Context.MODE_PRIVATE);
        String data = sp.getString(PROMOTELIST_KEY, "");
        // When nothing is cached, nothing is parsed; otherwise entries are appended to whatever
        // lst_data already holds, since this path does not clear the list.
        if (!TextUtils.isEmpty(data)) {
        	parse(data);
        }
    }
}
