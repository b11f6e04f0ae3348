/*
 * Screen operations that ChatPresenter calls to show history, new messages, typing and connection
 * status, and to read and clear the message input.
 */
package com.mivirel.android.domiciliosbogota.chat;

import java.util.List;

public interface ChatView {

    void showMessages(List<ChatMessage> messages);

    void addSentMessage(ChatMessage message);

    void addReceivedMessage(ChatMessage message);

    void enableInput();

    void setTypingText();

    void showStatus(String status);

    void hideStatus();

    void showTyping();

    void hideTyping();

    void refreshView();

    void showList();

    void hideProgressBar();

    void clearInput();

    String getInputText();

    void showConversation();

    void setEmptyState(boolean isEmpty);
}
