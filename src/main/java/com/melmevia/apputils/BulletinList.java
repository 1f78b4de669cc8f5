/*
 * Fetches the bulletin list over HTTP and turns the response's result.list array into BulletinItem
 * objects. requestBulletin passes the URL to the inherited request, which downloads the text and
 * reaches the parseJson override below; callers then read getRetCode and getListBul.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulletinList extends HttpRequest {
    ArrayList<BulletinItem>	listBul = new ArrayList<BulletinItem>();
    /**
     * Stays -1 until a response with a result object is parsed, then holds result.code, or -1 when
     * that key is absent.
     */
    int		retCode = -1;
    
    public ArrayList<BulletinItem> getListBul() {
        return listBul;
    }

    public int getRetCode() {
        return retCode;
    }
    
    public boolean requestBulletin() {
        String url = Index.URL_GET_BULLETIN;
        return request(url);
    }	

    @Override
    public boolean parseJson(JSONObject jsonObj) {
        boolean parsed = false;
        if(super.parseJson(jsonObj)) {
            JSONObject jsonResult = JsonUtil.getJSONObject(jsonObj, "result");
            if(jsonResult != null) {
                retCode = JsonUtil.getInt(jsonResult, "code", -1);
                if (retCode == 0) {
                    JSONArray jsonData = JsonUtil.getJSONArray(jsonResult, "list");
                    if(jsonData != null) {
                        for (int idx = 0; idx < JsonUtil.getArraySize(jsonData); idx++) {
                            BulletinItem item = new BulletinItem();
                            item.parseJson(JsonUtil.getAt(jsonData, idx));
                            listBul.add(item);
                        }
                    }
                    // Success needs only code 0, so a response with no list still counts as parsed
                    // and adds nothing.
                    parsed = true;
                }
            }
        }
        return parsed;
    }
}
