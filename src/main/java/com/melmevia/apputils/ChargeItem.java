/*
 * Holds one purchasable charge option read from a JSON object, or a zero-valued placeholder built
 * by parseFake.
 */
package com.melmevia.apputils;

import com.melmevia.R;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class ChargeItem implements Serializable {
	private String cid;
	private int price;
	private int vpnCount;
	private String currency;
	private String icon;
	private int taobi;

	/**
	 * Returns the value read from the JSON id key.
	 */
	public String getSKU() {
		return cid;
	}

	public int getPrice() {
		return price;
	}

	public int getVpnCount() {
		return vpnCount;
	}

	public String getCurrency() {
		return currency;
	}

	public String getIcon() {
		return icon;
	}

    public int getTaobi() {
        return taobi;
    }

	/**
	 * Not read from JSON: every item returns the same string resource.
	 */
	public String getGName() {
		return AppUtils.getString(R.string.traffic_good_name);
	}

	/**
	 * A null object returns false and leaves the fields unchanged; an absent key falls back to an
	 * empty string or 0, so any non-null object parses.
	 */
	public boolean parse(JSONObject jsonObj) {
		boolean parsed = false;
		if (jsonObj != null) {
			cid = JsonUtil.getString(jsonObj, "id", "");
			price = JsonUtil.getInt(jsonObj, "price", 0);
			vpnCount = JsonUtil.getInt(jsonObj, "vpn", 0);
			currency = JsonUtil.getString(jsonObj, "currency", "");
			icon = JsonUtil.getString(jsonObj, "icon", "");
            taobi = JsonUtil.getInt(jsonObj, "taobi", 0);
			parsed = true;
		}

		return parsed;
	}

	public void parseFake() {
		cid = "0";
		price = 0;
		vpnCount = 0;
		currency = "";
		icon = "";
        taobi = 0;
	}
}
