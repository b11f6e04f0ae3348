/*
 * Wraps a Socket.IO connection for the chat of one order. It is kept as a single shared instance,
 * which is replaced when a different order id is requested. The handshake runs in order: connect;
 * on the connect event, emit credentials; on socketAuthenticated, store the session token,
 * announce the user and register the message, history and agent listeners. Incoming events are
 * parsed into ChatMessage objects and forwarded to the current ChatSocketListener, which may be
 * null. Outgoing emits carry the session token and the order id, and read receipts also need the
 * conversation id taken from the history.
 */
package com.mivirel.android.domiciliosbogota.chat;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatSocketClient {
    private static final String TAG = ChatSocketClient.class.getSimpleName();
    /**
     * Single shared client; getInstance replaces it when asked for a different order.
     */
    private static ChatSocketClient instance;
    private String url;
    /**
     * Session token from the socketAuthenticated reply. It is null until authentication succeeds
     * and is sent with every later emit.
     */
    private String token;
    private String authToken;
    /**
     * Id of the first conversation in the history payload. It stays null until a history arrives
     * and is sent by sendMessageRead.
     */
    private String conversationId;
    private ChatSocketListener listener;
    /**
     * Static, so every instance shares it. It holds the order id last passed to getInstance,
     * setOrderId or the constructor.
     */
    private static String orderId;
    private Socket socket;

    public static ChatSocketClient getInstance(String orderId, String authToken, String url, ChatSocketListener listener) {
        // A new client is made only when none exists or the order id differs. Otherwise the
        // existing one is reused, and only its listener and auth token are refreshed.
        if (instance == null) {
            instance = new ChatSocketClient(orderId, authToken, url);
        } else if (instance != null && !instance.getOrderId().equals(orderId)) {
            instance = new ChatSocketClient(orderId, authToken, url);
        }
        instance.setListener(listener);
        instance.setOrderId(orderId);
        instance.setAuthToken(authToken);
        return instance;
    }

    private ChatSocketClient(String orderId, String authToken, String url) {
        this.orderId = orderId;
        this.url = url;
        this.authToken = authToken;
    }

    public void connect() throws URISyntaxException {
        Logger.info(TAG, "Conectando chat...");
        // IO.socket throws URISyntaxException for a malformed url, before any connection is
        // attempted.
        socket = IO.socket(url);
        socket.connect();
        // Runs on each connect event, so after a reconnect the handshake repeats and the listeners
        // removed on disconnect are registered again.
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    authenticate();
                    if (listener != null)
                        listener.onStatusChanged("Conectado");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "Error connecting SocketIO: " + e.getMessage());
                }
            }
        });
    }

    public void authenticate() throws JSONException {
        JSONObject userToken = new JSONObject()
                .put("authorization_token", authToken)
                .put("external_id", AppConfig.getUserId())
                .put("username", AppConfig.getUserName())
                .put("email", AppConfig.getEmail());
        socket.emit("authentication", userToken);

        // removeListeners clears this listener on disconnect, before the next connect adds it
        // again.
        socket.on("socketAuthenticated", new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                Logger.info(TAG, "socketAuthenticated");
                try {
                    JSONObject socketAuthenticated = JSONObjectInstrumentation.init(args[0]
                            .toString());
                    // When allow is false, the server's message is logged and no chat listeners
                    // are registered, so no messages or history arrive.
                    if (socketAuthenticated.getBoolean("allow")) {

                        token = socketAuthenticated.getString("token");
                        // The token must be stored first, because announceConnection sends it.
                        announceConnection();

                        listenForMessages();
                        listenForConversation();
                        registerAgentEvents();
                    } else {
                        Logger.error(TAG, "Error conectando el chat: " + socketAuthenticated.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static String getOrderId() {
        return orderId;
    }

    public static void setOrderId(String orderId) {
        ChatSocketClient.orderId = orderId;
    }

    public void disconnect() {
        // The listener is cleared first, so the disconnect handler reports no status to the old
        // listener.
        setListener(null);
        socket.disconnect();
        removeListeners();
    }

    public void removeListeners() {
        // Only the listeners added after authentication are removed. The connect, disconnect,
        // connecting and reconnecting handlers stay registered.
        socket.off("socketAuthenticated");
        socket.off("agentWriting");
        socket.off("agentStopWriting");
        socket.off("userConversationReceived");
        socket.off("agentToUser");
    }

    public void announceConnection() throws JSONException {
        // Socket.connect() returns the same socket, and its id() is the session id the server
        // assigned.
        String socketId = socket.connect().id();

        JSONObject loginData = new JSONObject();
        loginData.put("username", AppConfig.getUserName())
                .put("email", AppConfig.getEmail())
                .put("order_id", orderId)
                .put("external_id", AppConfig.getUserId())
                .put("socket_id", socketId)
                .put("token", token)
                .put("app_id", DeliveryUtils.getApiClientId());
        // org.json drops a key that is put with a null value, so userConnected is emitted only
        // when the socket id is known.
        if (loginData.has("socket_id")) {
            socket.emit("userConnected", JSONObjectInstrumentation.toString(loginData));
        }
    }

    public void sendMessage(ChatMessage message) throws JSONException {
        JSONObject messageData = new JSONObject()
                .put("content", message.getText())
                .put("order_id", orderId)
                .put("user_type", "user")
                .put("token", token)
                .put("time_stamp", message.getDate().toString());
        if (message.hasImage())
            messageData.put("image", message.getImageUrl());
        // Sent as a JSON string, like userConnected and messageRead. The writing events send the
        // JSONObject itself instead.
        socket.emit("userMessage", JSONObjectInstrumentation.toString(messageData));
    }

    public void listenForMessages() {
        socket.on("agentToUser", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.info(TAG, "receiveMessage: " + args[0].toString());
                try {
                    // Expects an object with _id, message, created and User.name. A missing field,
                    // or a created value that does not parse, drops the message and logs an error.
                    JSONObject data = JSONObjectInstrumentation.init(args[0].toString());
                    JSONObject user = data.getJSONObject("User");
                    String created = data.getString("created");
                    String id = data.getString("_id");
                    String sender = user.getString("name");
                    String msg = data.getString("message");
                    Date date = ChatDateFormatter.parseDate(created);
                    // Live messages from this event are never marked as from the user and never
                    // carry an image.
                    ChatMessage message = new ChatMessage(id, sender, msg, date, false, false);
                    if (listener != null) {
                        listener.onMessageReceived(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "receiveMessage " + e.getMessage());
                } catch (ParseException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "receiveMessage " + e.getMessage());
                }
            }
        });
    }

    public void listenForConversation() {
        socket.on("userConversationReceived", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.info(TAG, "receiveConversation: " + args[0].toString());
                List<ChatMessage> messageList = new ArrayList<>();
                try {
                    // The payload is an array whose first element is the conversation. Its
                    // Messages array and its _id are read from separate parses of the same text.
                    JSONArray conversation = JSONArrayInstrumentation.init(args[0].toString())
                            .getJSONObject(0).getJSONArray("Messages");
                    conversationId = JSONArrayInstrumentation.init(args[0].toString())
                            .getJSONObject(0).getString("_id");
                    for (int i = 0; i < conversation.length(); i++) {
                        JSONObject data = conversation.getJSONObject(i);
                        JSONObject user = data.getJSONObject("User");

                        boolean fromUser = false;
                        // Any message_type other than operator counts as written by the user.
                        if (!data.getString("message_type").equals("operator")) {
                            fromUser = true;
                        }
                        String id = data.getString("_id");
                        String sender = user.getString("name");
                        String msg = data.getString("message");
                        // One bad message aborts the whole loop, so the partial list is discarded
                        // and onHistoryReceived is not called.
                        Date date = ChatDateFormatter.parseDate(data.getString("created"));

                        ChatMessage message = new ChatMessage(id, sender, msg, date, fromUser, false);
                        messageList.add(message);
                    }

                    // An empty Messages array still reaches the listener as an empty list, which
                    // ChatPresenter shows as the empty state.
                    if (listener != null) {
                        listener.onHistoryReceived(messageList);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, e.getMessage());
                } catch (ParseException e) {
                    e.printStackTrace();
                    Logger.error(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Marks the conversation read, using the id from the last history and the session token.
     */
    public void sendMessageRead() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", conversationId)
                .put("token", token);
        socket.emit("messageRead", JSONObjectInstrumentation.toString(data));
    }

    public void sendCustomerWriting() throws JSONException {
        JSONObject messageData = new JSONObject()
                .put("order_id", orderId)
                .put("token", token);
        socket.emit("customerWriting", messageData);
    }

    public void sendCustomerStopWriting() throws JSONException {
        JSONObject messageData = new JSONObject()
                .put("order_id", orderId)
                .put("token", token);
        socket.emit("customerStopWriting", messageData);
    }

    /**
     * Called after each successful authentication. It forwards agent typing events and reports
     * connection status changes to the listener.
     */
    public void registerAgentEvents() {

        socket.on("agentWriting", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                if (listener != null) {
                    listener.onAgentWriting();
                }
            }
        });

        socket.on("agentStopWriting", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                if (listener != null) {
                    listener.onAgentStopWriting();
                }
            }
        });

        // On disconnect the status is reported and the authenticated-only listeners are removed,
        // so they come back only after the next authentication. The status listeners stay through
        // a reconnect, so the ones from the last authentication are replaced, not added to.
        socket.off("disconnect");
        socket.off("connecting");
        socket.off("reconnecting");
        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                if (listener != null) {
                    listener.onStatusChanged("Desconectado");
                }
                // Removing the reply and message listeners here means no chat events are handled
                // until the next connect repeats authentication.
                removeListeners();
            }
        });

        socket.on("connecting", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                if (listener != null) {
                    listener.onStatusChanged("Conectando...");
                }
            }
        });

        socket.on("reconnecting", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                if (listener != null) {
                    listener.onStatusChanged("Reconectando...");
                }
            }
        });
    }

    public void setListener(ChatSocketListener listener) {
        this.listener = listener;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
