/*
 * Fetches and totals billing results for a set of orders. requestResults sends the query and
 * returns the raw reply, and parseResults turns that text into BillingResult entries through
 * parseJson. getCost and getPaid sum over the entries.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.network.HttpUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingResultList extends RequestList {
    protected ArrayList<BillingResult> mBillingResult = new ArrayList<>();
    public ArrayList<BillingResult> getBillingResult() {
        return mBillingResult;
    }
    public static String requestResults(String order_snlist, String uid, String token){
        String url = Index.URL_REQUEST_QUERY_BILLING_RESULT + "";
        // Order numbers, uid and token are substituted as given, without URL encoding.
        return HttpUtils.doGet(url.replace("{order_sn}", order_snlist).replace("{uid}", uid).replace("{token}", token));
    }

    public boolean parseResults(String result){
        JSONObject obj_json = null;
        try {
            obj_json = new JSONObject(result);
            return parseJson(obj_json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean parseJson(JSONObject obj_json) {
        if(super.parseJson(obj_json)){
            JSONObject obj_result = JsonUtil.getJSONObject(obj_json, "result");
            if(obj_result != null){
                JSONArray obj_list = JsonUtil.getJSONArray(obj_result, "list");
                if(obj_list != null){
                    int count = JsonUtil.getArraySize(obj_list);
                    for(int idx = 0; idx < count; idx++){
                        BillingResult data = new BillingResult();
                        // Entries that fail to parse, such as ones without "goods", are dropped,
                        // yet the call still returns true while "list" exists. New entries are
                        // added to earlier ones.
                        if(data.parseJson(JsonUtil.getAt(obj_list, idx))){
                            mBillingResult.add(data);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public int getCost(){
        // Costs 3 and 5 give 8; an empty list gives 0.
        int cost = 0;
        for(BillingResult data : mBillingResult){
            cost += data.getCost();
        }

        return cost;
    }

    public int getPaid(){
        int paid = 0;
        for(BillingResult data : mBillingResult){
            paid += data.getPaid();
        }

        return paid;
    }
}
