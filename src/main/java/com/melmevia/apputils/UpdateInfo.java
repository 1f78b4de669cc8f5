/*
 * Turns the JSON body of the update check into an UpdateInfo through the static parse method;
 * callers get either null, meaning no usable offer, or an object whose strings default to "" when
 * the keys are missing.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import org.json.JSONObject;

/**
 * The app update offered by /update, e.g.
 * {"result":{"code":0,"version_code":27,"version_name":"1.0.27","description":"...",
 * "download_url":"...","md5":"...","update_mode":1}}.
 */
public class UpdateInfo {
	private int versionCode;
	private int updateMode;
	private String versionName;
	private String description;
	private String downloadURL;
	private String md5;

	public int getVersionCode() { return versionCode; }
	public int getUpdateMode() { return updateMode; }
	public String getVersionName() { return versionName; }
	public String getDescription() { return description; }
	public String getDownloadURL() { return downloadURL; }
	public String getMd5() { return md5; }

	/**
	 * Returns null when "result" is missing, its code is not 0, or version_code is missing or 0.
	 */
	public static UpdateInfo parse(JSONObject body) {
		JSONObject result = JsonUtil.getJSONObject(body, "result");
		// A result without "code" reads as 0 and is accepted.
		if (result == null || JsonUtil.getInt(result, "code", 0) != 0)
			return null;

		UpdateInfo info = new UpdateInfo();
		// A missing version_code also reads as 0, so 0 counts as no update on offer; e.g.
		// {"result":{"code":0}} gives null.
		info.versionCode = JsonUtil.getInt(result, "version_code", 0);
		if (info.versionCode == 0)
			return null;
		info.updateMode = JsonUtil.getInt(result, "update_mode", 0);
		info.versionName = JsonUtil.getString(result, "version_name", "");
		info.description = JsonUtil.getString(result, "description", "");
		info.downloadURL = JsonUtil.getString(result, "download_url", "");
		info.md5 = JsonUtil.getString(result, "md5", "");
		return info;
	}
}
