/*
 * Callbacks that ChatSocketClient fires as socket events arrive; ChatPresenter implements them to
 * update the chat screen.
 */
package com.mivirel.android.domiciliosbogota.chat;

import java.util.List;

public interface ChatSocketListener {

    void onMessageReceived(ChatMessage message);

    void onHistoryReceived(List<ChatMessage> messageList);

    void onAgentWriting();

    void onAgentStopWriting();

    void onStatusChanged(String status);
}
