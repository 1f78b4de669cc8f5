/*
 * Describes one floating notice and builds it from the data object of the notice response.
 */
package com.melmevia.apputils;

import com.melmevia.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatNoticeMessage {
    int id;
    boolean enableClose;
    boolean closeAfterClick;
    String messageContent;
    /**
     * parseJson never sets this, so it stays 0 unless setType is called.
     */
    int type;
    ServerAction serverAction;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isCloseAfterClick() {
        return closeAfterClick;
    }

    public void setCloseAfterClick(boolean closeAfterClick) {
        this.closeAfterClick = closeAfterClick;
    }

    public boolean isEnableClose() {
        return enableClose;
    }

    public void setEnableClose(boolean enableClose) {
        this.enableClose = enableClose;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ServerAction getServerAction() {
        return serverAction;
    }

    public void setServerAction(ServerAction serverAction) {
        this.serverAction = serverAction;
    }

    /**
     * Returns null for a null object, or when id or content is absent or of the wrong type, since
     * getInt and getString throw JSONException and the catch discards the partly filled object.
     */
    public static FloatNoticeMessage parseJson(JSONObject jsonObject) {
        FloatNoticeMessage floatNoticeMessage = null;
        if (jsonObject != null) {
            try {
                floatNoticeMessage = new FloatNoticeMessage();
                floatNoticeMessage.setId(jsonObject.getInt("id"));
                // Only the value 1 counts as true: a missing enableclose means closable, a missing
                // closeafterclick means the notice stays open, and a value such as 2 gives false
                // for both.
                floatNoticeMessage.setEnableClose(jsonObject.optInt("enableclose", 1) == 1);
                floatNoticeMessage.setCloseAfterClick(jsonObject.optInt("closeafterclick", 0) == 1);
                floatNoticeMessage.setMessageContent(jsonObject.getString("content"));
                // The action is optional; without it getServerAction returns null.
                JSONObject jsonAction = JsonUtil.getJSONObject(jsonObject, "action");
                if (jsonAction != null) {
                    ServerAction serverAction = ServerAction.parse(jsonAction);
                    floatNoticeMessage.setServerAction(serverAction);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                floatNoticeMessage = null;
            }
        }
        return floatNoticeMessage;
    }
}
