/*
 * Adds one purchase's billing figures to a product record. parseJson reads paid, cost, period and
 * luckyCodes, then passes the nested "goods" object to ProductData.parseJson. It returns true only
 * when "goods" exists and that parse succeeds.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import org.json.JSONObject;

public class BillingResult extends ProductData {
    protected int cost;
    protected int paid;
    protected int period;
    protected String luckyCodes;
    /**
     * Never filled by parseJson; only setData sets it.
     */
    protected Object data;
    public int getCost() {
        return cost;
    }

    public int getPaid() {
        return paid;
    }

    public int getPeriod() {
        return period;
    }

    public String getLuckyCodes() {
        return luckyCodes;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public boolean parseJson(JSONObject obj_json) {
        // The billing fields are set even when the result is false, e.g. when "goods" is missing.
        if(obj_json != null){
            paid = JsonUtil.getInt(obj_json, "paid", 0);
            cost = JsonUtil.getInt(obj_json, "cost", 0);
            period = JsonUtil.getInt(obj_json, "period", 0);
            luckyCodes = JsonUtil.getString(obj_json, "luckyCodes", "");
            JSONObject obj_json_good = JsonUtil.getJSONObject(obj_json, "goods");
            if(obj_json_good != null){
                return super.parseJson(obj_json_good);
            }
        }

        return false;
    }
}
