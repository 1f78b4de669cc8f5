/*
 * Holds one announcement (its id, icon, link, title, description and time) and fills these from a
 * JSON object in parseJson. The fields stay null until set or parsed.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import org.json.JSONObject;

/**
 * 每条公告数据
 */
public class BulletinItem {
    String bulId;//公告ID
    String bulIcon;//公告图标
    String bulUrl;//公告跳转链接
    String bulTitle;//公告标题
    String bulDesc;//公告描述
    Long bulTimestamp;//公告的添加时间
    public BulletinItem() {
    }

    public String getBulId() {
        return bulId;
    }

    public void setBulId(String bulId) {
        this.bulId = bulId;
    }

    public String getBulIcon() {
        return bulIcon;
    }

    public void setBulIcon(String bulIcon) {
        this.bulIcon = bulIcon;
    }

    public String getBulUrl() {
        return bulUrl;
    }

    public void setBulUrl(String bulUrl) {
        this.bulUrl = bulUrl;
    }

    public String getBulTitle() {
        return bulTitle;
    }

    public void setBulTitle(String bulTitle) {
        this.bulTitle = bulTitle;
    }

    public String getBulDesc() {
        return bulDesc;
    }

    public void setBulDesc(String bulDesc) {
        this.bulDesc = bulDesc;
    }

    public Long getBulTimestamp() {
        return bulTimestamp;
    }

    public void setBulTimestamp(Long bulTimestamp) {
        this.bulTimestamp = bulTimestamp;
    }

    public boolean parseJson(JSONObject jsonObj) {
        boolean bResult = false;
        // A null object returns false and leaves earlier values in place.
        if (jsonObj != null) {
            this.bulId = JsonUtil.getString(jsonObj, "id", "");
            this.bulIcon = JsonUtil.getString(jsonObj, "icon", "");
            this.bulUrl = JsonUtil.getString(jsonObj, "url", "");
            this.bulTitle = JsonUtil.getString(jsonObj, "title", "");
            // The description comes from the key "des".
            this.bulDesc = JsonUtil.getString(jsonObj, "des", "");
            // A missing "addtime" falls back to the current time in milliseconds, so a parsed item
            // always has a timestamp; a server value is stored as read.
            this.bulTimestamp = JsonUtil.getLong(jsonObj, "addtime", System.currentTimeMillis());
            bResult = true;
        }
        return bResult;
    }

}
