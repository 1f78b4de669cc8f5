/*
 * Contract letting callbacks read the current message list and mark a message as read.
 */
package com.melmevia.utils;

import com.melmevia.apputils.MessageList;

public interface PrivateMessageHandler {
    void notifyMessageHasRead(String msgId);
    MessageList getMessageList();

}
