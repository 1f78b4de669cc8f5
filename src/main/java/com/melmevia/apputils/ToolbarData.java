/*
 * Loads toolbar buttons from the Index.URL_TOOLBAR endpoint as a JSON array and turns each element
 * into a ToolbarItem in listToolbarBtn. requestToolbarItemData fetches and parses in one step,
 * while initToolbarData only caches the raw reply in preferences and parseInitData parses that
 * cached copy later. Each parse appends to the list without clearing it.
 */
package com.melmevia.apputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melmevia.utils.network.HttpUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolbarData extends HttpRequest {
	private final String TOOLBARDATA_INIT_CONFIG = "toolbardata_init";
	private final String TOOLBAR_ITEM_DATA_KEY = "toolbarItem_data_json";

	private ArrayList<ToolbarItem> listToolbarBtn;

	public ToolbarData() {
		listToolbarBtn = new ArrayList<>();
	}
	
	public ArrayList<ToolbarItem> getListToolbarBtn(){
		return listToolbarBtn;
	}
	
	/**
	 * Returns false for a null or empty reply, a reply that is not a JSON array, or a failed
	 * parse.
	 */
	public boolean requestToolbarItemData(){
		boolean ret = false;

		String url = Index.URL_TOOLBAR;
		String json_string = HttpUtils.doGet(url);
		if (json_string == null || TextUtils.equals(json_string, "")) {
			return false;
		}

		try {
			JSONArray json_list = new JSONArray(json_string);
			ret = parseToolbarItemJson(json_list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Elements whose parse returns false are skipped without failing the call. An element that is
	 * not an object stops the loop and returns false, leaving the items added before it in the
	 * list.
	 */
	public boolean parseToolbarItemJson(JSONArray json_list){
		boolean ret = false;
		
		if (json_list == null) {
			return false;
		}
		
		try {
			for (int idx = 0; idx < json_list.length(); ++idx) {
				JSONObject obj_json_item = json_list.getJSONObject(idx);

				ToolbarItem item = new ToolbarItem();
				if (item.parse(obj_json_item)) {
					listToolbarBtn.add(item);
				}
			}
			ret = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return ret;
	}
	
	/**
	 * Stores the reply unparsed; a null or empty reply leaves any earlier cached copy in place.
	 */
	public void initToolbarData(Context context){
		String url = Index.URL_TOOLBAR;
		String response = HttpUtils.doGet(url);

		if(response == null || response.isEmpty()){
			return;
		}

		SharedPreferences sp = context.getSharedPreferences(TOOLBARDATA_INIT_CONFIG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(TOOLBAR_ITEM_DATA_KEY, response);
		edit.commit();
	}

	public void parseInitData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(TOOLBARDATA_INIT_CONFIG,
				Context.MODE_PRIVATE);
		String data = sp.getString(TOOLBAR_ITEM_DATA_KEY, "");
		// When nothing is cached, nothing is parsed; a cached reply that is not a JSON array is
		// only logged.
		if (!data.isEmpty()) {
			try {
				parseToolbarItemJson(new JSONArray(data));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
