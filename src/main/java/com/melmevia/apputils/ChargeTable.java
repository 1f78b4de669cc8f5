/*
 * A list of charge items plus a ratio, filled from one JSON object by parse.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeTable extends ArrayList<ChargeItem> {

    private int ratio = 0;

    public int getRatio() {
		return ratio;
	}

	public void setRatio(int radio) {
		this.ratio = radio;
	}

    public boolean parse(JSONObject jsonObj) {
		boolean parsed = false;
		if (jsonObj != null) {

			setRatio(JsonUtil.getInt(jsonObj, "ratio", 0));

			// A positive ratio replaces the data array with one placeholder item; ratio 3, for
			// example, yields a single item with SKU "0", and data is not read.
			if( getRatio() > 0)
			{
				ChargeItem fakeItem = new ChargeItem();
				fakeItem.parseFake();
				add(fakeItem);
			}
			else
			{
				JSONArray jsonData = JsonUtil.getJSONArray(jsonObj, "data");
				if(jsonData != null) {
					for (int i = 0; i < JsonUtil.getArraySize(jsonData); i++) {
						JSONObject jsonItem = JsonUtil.getAt(jsonData, i);
						if (jsonItem != null) {
							ChargeItem item = new ChargeItem();
							if (item.parse(jsonItem)) {
								add(item);
							}
						}
					}
				}
			}
			// Any non-null object counts as parsed, even with no data array or no usable items.
			parsed = true;
		}
		return parsed;
	}

}
