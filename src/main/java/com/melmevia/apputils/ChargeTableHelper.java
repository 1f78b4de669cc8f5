/*
 * Keeps charge tables keyed by a lowercase path of pay codes rooted at "default", fills them from
 * the charge URL, and caches the raw response in shared preferences. request downloads and parses
 * the JSON and only then stores the text under "list" in the "charge" preferences; loadChargeTable
 * replays that cached text through the same parseJson. Nested "extra" objects become deeper keys,
 * and getChargeTable(List) walks back along the pay-code path until it finds a stored table.
 */
package com.melmevia.apputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChargeTableHelper extends HttpRequest {

	private final static String DEFAULT_PAYCODE = "default";

	/**
	 * Always holds a "default" entry: the constructor adds one and each successful parse replaces
	 * it, which ends the fallback recursion below.
	 */
	private Map<String, ChargeTable> map_chargeTable;

	public ChargeTableHelper() {
		map_chargeTable = new HashMap<String, ChargeTable>();
		map_chargeTable.put(DEFAULT_PAYCODE, new ChargeTable());
	}

	@NonNull
	public ChargeTable getChargeTable() {
		return map_chargeTable.get(DEFAULT_PAYCODE);
	}

	@NonNull
	public ChargeTable getChargeTable(List<String> payCodes) {
		return payCodes == null ? getChargeTable() : this.getChargeTable(payCodes.size(), payCodes);
	}

	@NonNull
	private ChargeTable getChargeTable(int tail, @NonNull List<String> payCodes) {
		StringBuilder payCodeBuilder = new StringBuilder(DEFAULT_PAYCODE);
		for (int index = 0; index < tail; index++) {
			payCodeBuilder.append("|");
			payCodeBuilder.append(payCodes.get(index));
		}
		ChargeTable chargeTable = map_chargeTable.get(payCodeBuilder.toString().toLowerCase());
		if (chargeTable == null) {
			chargeTable = this.getChargeTable(tail - 1, payCodes);
		}
		return chargeTable;
	}

	public void requestChargeTable() {
		String url = Index.URL_QUERY_CHARGE_ITEMS;
		request(url);
	}

	public boolean loadChargeTable () {
		boolean loaded = false;
		SharedPreferences preferences = AppUtils.getContext().getSharedPreferences("charge", Context.MODE_PRIVATE);
		if (preferences != null) {
			String json_string = preferences.getString("list", "");
			if (!TextUtils.isEmpty(json_string)) {
				loaded = parseJson(json_string);
			}
		}
		return loaded;
	}

	@Override
	public boolean request(String url) {
		boolean requested = false;
		String json_string = HttpUtils.doGet(url);
		if (json_string != null && !TextUtils.equals(json_string, "")) {
			if (parseJson(json_string)) {
				SharedPreferences preferences = AppUtils.getContext().getSharedPreferences("charge", Context.MODE_PRIVATE);
				if (preferences != null) {
					// The cache is written only after the text parsed, so it receives only
					// responses this parser accepted.
					preferences.edit().putString("list", json_string).commit();
				}
				requested = true;
			}
		}
		return requested;
	}
	
	/**
	 * Does not read response params as the base parser does. A missing code defaults to 0 and so
	 * counts as success.
	 */
	public boolean parseJson(JSONObject jsonObj) {
		boolean parsed = false;
		if (jsonObj != null) {
			JSONObject jsonResult = JsonUtil.getJSONObject(jsonObj, "result");
			if (jsonResult != null) {
				int code = JsonUtil.getInt(jsonResult, "code", 0);
				if (code == 0) {
					// Each parse fills a new default table, so a second load does not repeat its items.
					ChargeTable chargeTableDefault = new ChargeTable();
					map_chargeTable.put(DEFAULT_PAYCODE, chargeTableDefault);
					chargeTableDefault.parse(jsonResult);
					parseExtraNode(DEFAULT_PAYCODE, jsonResult);
					parsed = true;
				}
			}
		}
		return parsed;
	}

	/**
	 * Recurses into each extra entry, giving keys such as "default|x" and, for an extra inside it,
	 * "default|x|y"; a table that parsed empty is not stored, yet its own extra node is still
	 * walked.
	 */
	private void parseExtraNode(String payCode_parent, JSONObject jsonObject) {
		JSONObject jsonExtraData = JsonUtil.getJSONObject(jsonObject, "extra");
		if (jsonExtraData != null) {
			Iterator<String> payCodes = jsonExtraData.keys();
			while (payCodes.hasNext()) {
				String payCode = payCodes.next();
				JSONObject jsonChargeTable = JsonUtil.getJSONObject(jsonExtraData, payCode);
				if (jsonChargeTable != null) {
					ChargeTable chargeTable = new ChargeTable();
					if (chargeTable.parse(jsonChargeTable)) {
						if (!chargeTable.isEmpty()) {
							map_chargeTable.put((payCode_parent + "|" + payCode).toLowerCase(), chargeTable);
						}
					}
					parseExtraNode(payCode_parent + "|" + payCode, jsonChargeTable);
				}
			}
		}
	}
}
