package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import org.json.JSONObject;

/**
 * One goods category of the "list" array of /goods/category.
 */
public class GoodsTypeInfo {
	private String typeId = "";
	private String typeName = "";
	private String typeIcon = "";

	public String getTypeId() { return typeId; }
	public String getTypeName() { return typeName; }
	public String getTypeIcon() { return typeIcon; }

	/**
	 * Fails for a null object or an empty "id"; a missing name or icon gives "".
	 */
	public boolean parseJson(JSONObject jsonObj) {
		if (jsonObj == null)
			return false;
		typeId = JsonUtil.getString(jsonObj, "id", "");
		typeName = JsonUtil.getString(jsonObj, "name", "");
		typeIcon = JsonUtil.getString(jsonObj, "icon", "");
		return !typeId.isEmpty();
	}
}
