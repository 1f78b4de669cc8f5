/*
 * Fetches the goods type list and keeps the parsed GoodsTypeInfo entries.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsTypeList extends HttpRequest {

    private ArrayList<GoodsTypeInfo> listTypeInfo = new ArrayList<GoodsTypeInfo>();
    /**
     * Never assigned in this class, so it stays -1.
     */
    private int code = -1;

    public ArrayList<GoodsTypeInfo> getListTypeInfo() {
        return listTypeInfo;
    }

    public int getCode() {
        return code;
    }

    public boolean requestGoodsTypeList() {
        String url = Index.URL_GET_GOODS_TYPELIST;
        return request(url);
    }

    /**
     * Overrides the base parser without calling it, so response params stay unset. Old entries are
     * cleared only once a list array is found; a response without one returns false and keeps the
     * previous entries, and entries that fail to parse are skipped.
     */
    public boolean parseJson(JSONObject jsonObj) {
        boolean parsed = false;
        if (jsonObj != null) {
            JSONArray jsonArray = JsonUtil.getJSONArray(jsonObj, "list");
            if (jsonArray != null) {
                listTypeInfo.clear();
                for (int n = 0; n < JsonUtil.getArraySize(jsonArray); n++) {
                    GoodsTypeInfo typeInfo = new GoodsTypeInfo();
                    if (typeInfo.parseJson(JsonUtil.getAt(jsonArray, n))) {
                        listTypeInfo.add(typeInfo);
                    }
                }
                parsed = true;
            }
        }
        return parsed;
    }
}
