/*
 * Fetches one product's detail and fills the inherited fields from the response's info object.
 */
package com.melmevia.apputils;

import android.text.TextUtils;

import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.StringTools;
import com.melmevia.utils.network.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodDetail extends GoodData {

    public boolean requestGoodDetail(int gid) {
        boolean parsed = false;
        String url = Index.URL_REQUEST_PRODUCT_DETAIL;
        // The product id goes into the {gid} placeholder of the detail URL.
        url = url.replace("{gid}", StringTools.int2String(gid));
        String json_string = HttpUtils.doGet(url);
        if (!TextUtils.isEmpty(json_string)) {
            try {
                // Malformed JSON or a missing info object leaves the result false; only the info
                // object reaches the inherited parseJson.
                JSONObject obj_result = JsonUtil.getJSONObject(new JSONObject(json_string), "info");
                if (obj_result != null) {
                    parsed = super.parseJson(obj_result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parsed;
    }
}
