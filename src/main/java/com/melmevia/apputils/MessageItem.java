/*
 * Holds one user message parsed from a server JSON object, plus two local UI flags for read and
 * clicked state, and implements Serializable so instances can be written with Java serialization.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;
import com.melmevia.utils.StringTools;

import java.io.Serializable;

import org.json.JSONObject;

public class MessageItem implements Serializable {

    // type
    private int msgType;
    private String msgId;
    private String msgTitle;
    private String msgContent;
    /**
     * Boxed Long, set from add_time or, when that key is absent, from the current time in
     * milliseconds.
     */
    private Long msgTimestamp;
    private String param1;
    private String param2;

    // UI
    private boolean read;
    /**
     * Local UI state only; parseJson never sets it.
     */
    private boolean clicked;

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int type) {
        msgType = type;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String id) {
        msgId = id;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String title) {
        msgTitle = title;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String content) {
        msgContent = content;
    }

    public Long getMsgTimestamp() {
        return msgTimestamp;
    }

    public void setMsgTimestamp(Long timestamp) {
        msgTimestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean status) {
        read = status;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean status) {
        clicked = status;
    }

    public String getParam1() {
        return param1;
    }

    public String getParam2() {
        return param2;
    }

    /**
     * Returns false only for null input; otherwise it overwrites every field except clicked, and
     * missing keys give defaults.
     */
    public boolean parseJson(JSONObject jsonObj) {
        boolean bResult = false;
        if (jsonObj == null)
            return bResult;

        // The type arrives as a string with a default of "0" and is converted by
        // StringTools.string2Int.
        String svalue = JsonUtil.getString(jsonObj, "type", "0");
        msgType = StringTools.string2Int(svalue);
        msgId = JsonUtil.getString(jsonObj, "message_id", "");
        msgTitle = JsonUtil.getString(jsonObj, "title", "");
        msgContent = JsonUtil.getString(jsonObj, "content", "");
        msgTimestamp = JsonUtil.getLong(jsonObj, "add_time", System.currentTimeMillis());
        // Any nonzero read_status marks the message as read.
        int value = JsonUtil.getInt(jsonObj, "read_status", 0);
        read = (value != 0);
        param1 = JsonUtil.getString(jsonObj, "param1", "");
        param2 = JsonUtil.getString(jsonObj, "param2", "");
        bResult = true;

        return bResult;

    }

}
