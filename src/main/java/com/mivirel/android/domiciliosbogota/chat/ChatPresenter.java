/*
 * Mediates between a chat screen and the socket client. It connects when constructed, turns socket
 * callbacks into view updates, and turns taps and typing into socket emits. detach can clear the
 * view at any time, so each socket callback checks the view for null before using it. The active
 * flag is set by attach and cleared by pause, and it decides whether incoming messages are
 * acknowledged as read. A writing event is sent on every text change, and a stop-writing event
 * follows after a short idle time.
 */
package com.mivirel.android.domiciliosbogota.chat;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ChatPresenter implements TextWatcher, View.OnClickListener, ChatSocketListener, ChatLifecycle {
    private static final String TAG = ChatPresenter.class.toString();
    /** The chat server's URL, a setting: tests point it at a stand-in. */
    public static String chatUrl = "https://chat.service.example";
    /**
     * Shared instance from ChatSocketClient.getInstance, which also registers this presenter as
     * its listener.
     */
    private ChatSocketClient socket;
    private ChatView view;
    /**
     * True between attach and pause. Received messages are marked read only while it is true.
     */
    private boolean active;
    /**
     * Time of the latest text change in epoch milliseconds, read later by the idle timer.
     */
    private long lastTypingTime;

    public ChatPresenter(String orderId, String authToken, ChatView view) {
        this.view = view;
        socket = ChatSocketClient
                .getInstance(orderId, authToken, chatUrl, this);
        try {
            socket.connect();
        } catch (URISyntaxException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    @Override
    public void detach() {
        view = null;
        // The listener is cleared before disconnecting, so events from the closing socket do not
        // reach this presenter.
        socket.setListener(null);
        socket.disconnect();
    }

    @Override
    public void attach() {
        active = true;
        if (view != null) view.enableInput();
        try {
            socket.sendMessageRead();
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    @Override
    public void pause() {
        active = false;
    }

    public void sendMessage(String message) {
        // The message gets the literal id "null", is marked as from the user, and carries no
        // image.
        ChatMessage chatMessage = new ChatMessage("null", AppConfig.getUserName(),
                message, new Date(), true, false);

        try {
            socket.sendMessage(chatMessage);
            // The view is updated only if the emit built its payload without a JSONException.
            if (view != null) {
                view.setEmptyState(false);
                view.clearInput();
                view.addSentMessage(chatMessage);
                view.refreshView();
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void sendCustomerWriting() {
        try {
            socket.sendCustomerWriting();
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void sendStopWriting() {
        try {
            socket.sendCustomerStopWriting();
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(ChatMessage message) {
        // With no view, the message is dropped and no read receipt is sent.
        if (view != null) {
            view.addReceivedMessage(message);
            view.refreshView();
        } else return;
        if (active) {
            try {
                socket.sendMessageRead();
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onHistoryReceived(List<ChatMessage> messageList) {
        if (view != null) {
            view.enableInput();
            view.setTypingText();
            view.hideStatus();
            if (messageList.size() > 0) {
                view.setEmptyState(false);
                view.showMessages(messageList);
                view.showConversation();
            } else {
                view.setEmptyState(true);
            }
            view.showList();
            view.hideProgressBar();
        } else return;
    }

    @Override
    public void onAgentWriting() {
        if (view != null)
            view.showTyping();
        else return;
    }

    @Override
    public void onAgentStopWriting() {
        if (view != null)
            view.hideTyping();
        else return;
    }

    @Override
    public void onStatusChanged(String status) {
        if (view != null) {
            // The literal "Conectado" matches the status that ChatSocketClient reports after
            // connecting. Any other status is shown as it is.
            if (!status.equals("Conectado")) {
                view.showStatus(status);
            } else {
                view.setTypingText();
                view.hideStatus();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                if (!view.getInputText().toString().equals("")) {
                    sendMessage(view.getInputText());
                    view.clearInput();
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        lastTypingTime = System.currentTimeMillis();
        sendCustomerWriting();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each text change schedules its own one-shot timer. After 600 ms it sends stop-writing
        // only if no change came in the last 300 ms. For example, with changes at 0 and 400 ms,
        // the first timer fires at 600 ms with 200 ms idle and sends nothing; the second fires at
        // 1000 ms with 600 ms idle and sends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastTypingTime > 300) {
                    sendStopWriting();
                }
                // Cancelling ends this Timer's background thread after its single run.
                timer.cancel();
            }
        }, 600);
    }
}
