/*
 * Requests pages of products by sort, by type or by keyword and collects the parsed GoodData items
 * in list_goods. Each request method fills the list URL placeholders and calls request, whose JSON
 * ends in the parseJson override; append then merges a later page into an existing list.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodList extends RequestList {
    protected ArrayList<GoodData> list_goods = new ArrayList<>();

    public ArrayList<GoodData> getGoodList() {
        return list_goods;
    }

    /**
     * Drops the first skipCount items of the incoming page and adds the rest at the end; when
     * skipCount reaches the page size nothing is added and the attributes are not updated.
     */
    public void append(GoodList lst) {
        if (lst != null) {
            int pageSize = lst.getGoodList().size();
            int skipCount = getSkipCount(lst.getTotalCnt(), pageSize);
            if (skipCount < pageSize) {
                list_goods.addAll(list_goods.size(), lst.getGoodList().subList(skipCount, pageSize));
                updateAttrs(lst);
            }
        }
    }

    /**
     * True exactly when append would add nothing from this page.
     */
    public boolean isInvalidData(GoodList lst) {
        int pageSize = lst.getGoodList().size();
        int skipCount = getSkipCount(lst.getTotalCnt(), pageSize);

        return skipCount >= pageSize;
    }

    public boolean requestGoodList(int sort, int page, int type) {
        String url = Index.URL_REQUEST_GOOD_LIST;
        url = url.replace("{pageNum}", "" + page);
        // The sort index is sent one higher, so sort 0 sends sortId 1; sortId 0 is what the type
        // and keyword requests send.
        url = url.replace("{sortId}", "" + (sort + 1));
        url = url.replace("{typeId}", "" + type);
        return request(url);
    }

    public boolean requestGoodListByType(int type, int page) {
        String url = Index.URL_REQUEST_GOOD_LIST;
        url = url.replace("{pageNum}", "" + page).replace("{sortId}", "0");
        url = url.replace("{typeId}", "" + type);
        return request(url);
    }

    public boolean searchGoods(String keyword, int page) {
        boolean request;

        // A null or empty keyword returns false without any network call.
        if (keyword == null || keyword.isEmpty()) {
            request = false;
        } else {
            String url = Index.URL_REQUEST_GOOD_LIST;
            url = url.replace("{pageNum}", "" + page).replace("{sortId}", "0").replace("{typeId}", "0");
            // 使用keywords参数进行搜索
            url += "&keywords=";
            // The one-argument encode uses the platform default charset.
            String keywordEnc = URLEncoder.encode(keyword);
            url += keywordEnc;

            request = request(url);
        }

        return request;
    }

    @Override
    public boolean parseJson(JSONObject obj_json) {
        super.parseJson(obj_json);

        if (hasResponseParams()) {
            params.checkAndSetCurrency();
        }

        JSONArray obj_list = JsonUtil.getJSONArray(obj_json, "list");
        // Without a list array the response counts as failed, even if params were parsed.
        if (obj_list == null) {
            return false;
        }

        return parseJson(obj_list);
    }

    public boolean parseJson(JSONArray jsonArray) {
        boolean parsed;

        if (jsonArray == null) {
            parsed = false;
        } else {
            // Items are appended without clearing, and any that fail to parse are left out.
            for (int idx = 0; idx < JsonUtil.getArraySize(jsonArray); idx++) {
                GoodData data = new GoodData();
                if (data.parseJson(JsonUtil.getAt(jsonArray, idx))) {
                    list_goods.add(data);
                }
            }
            parsed = true;
        }

        return parsed;
    }
}
