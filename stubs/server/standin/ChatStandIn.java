/*
 * Stand-in for the chat server that chat/ChatSocketClient talks to over socket.io (the real one cannot
 * be had here): netty-socketio on 127.0.0.1, a free port. A user whose authorization token is not empty
 * gets a session token; each order has one conversation kept in memory. Messages and writing events are
 * relayed between the user and the agent connections of that order; an agent connection joins an order
 * by emitting agentConnected {order_id, name}.
 */
package standin;

import com.corundumstudio.socketio.BroadcastOperations;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ChatStandIn {
    private final SocketIOServer server;
    private final int port;
    private final ObjectMapper json = new ObjectMapper();
    /** Granted session token to the user's name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Order id to its conversation: {_id, order_id, Messages}. */
    private final Map<String, Map<String, Object>> conversations = new ConcurrentHashMap<>();

    public ChatStandIn() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);

        server.addEventListener("authentication", Object.class, (client, data, ack) -> {
            Map<String, Object> auth = map(data);
            Map<String, Object> reply = new LinkedHashMap<>();
            String authorization = (String) auth.get("authorization_token");
            if (authorization == null || authorization.isEmpty()) {
                reply.put("allow", false);
                reply.put("message", "authorization_token requerido");
            } else {
                String token = UUID.randomUUID().toString();
                sessions.put(token, String.valueOf(auth.get("username")));
                reply.put("allow", true);
                reply.put("token", token);
            }
            client.sendEvent("socketAuthenticated", reply);
        });
        server.addEventListener("userConnected", Object.class, (client, data, ack) -> {
            Map<String, Object> login = map(data);
            if (session(login) == null) return;
            String order = String.valueOf(login.get("order_id"));
            client.joinRoom("user:" + order);
            List<Object> history = new ArrayList<>();
            history.add(conversation(order));
            client.sendEvent("userConversationReceived", history);
            agents(order).sendEvent("userConnected", login);
        });
        server.addEventListener("userMessage", Object.class, (client, data, ack) -> {
            Map<String, Object> msg = map(data);
            String name = session(msg);
            if (name == null) return;
            String order = String.valueOf(msg.get("order_id"));
            store(order, "user", name, (String) msg.get("content"));
            agents(order).sendEvent("userMessage", msg);
        });
        server.addEventListener("agentConnected", Object.class, (client, data, ack) -> {
            Map<String, Object> agent = map(data);
            client.set("name", String.valueOf(agent.get("name")));
            client.joinRoom("agent:" + agent.get("order_id"));
        });
        server.addEventListener("agentToUser", Object.class, (client, data, ack) -> {
            Map<String, Object> msg = map(data);
            String order = String.valueOf(msg.get("order_id"));
            Map<String, Object> stored = store(order, "operator", client.get("name"), (String) msg.get("message"));
            users(order).sendEvent("agentToUser", stored);
        });
        for (String event : new String[] {"agentWriting", "agentStopWriting"}) {
            server.addEventListener(event, Object.class, (client, data, ack) ->
                    users(String.valueOf(map(data).get("order_id"))).sendEvent(event));
        }
        for (String event : new String[] {"customerWriting", "customerStopWriting"}) {
            server.addEventListener(event, Object.class, (client, data, ack) -> {
                Map<String, Object> writing = map(data);
                if (session(writing) != null)
                    agents(String.valueOf(writing.get("order_id"))).sendEvent(event, writing);
            });
        }
        server.addEventListener("messageRead", Object.class, (client, data, ack) -> {
            Map<String, Object> read = map(data);
            if (session(read) == null) return;
            for (Map<String, Object> conversation : conversations.values()) {
                if (conversation.get("_id").equals(read.get("id"))) {
                    for (Map<String, Object> message : messages(conversation)) {
                        if ("operator".equals(message.get("message_type"))) message.put("read", true);
                    }
                    agents((String) conversation.get("order_id")).sendEvent("messageRead", read);
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Keeps an earlier message in the order's conversation, sent at created (yyyy-MM-dd HH:mm:ss). */
    public void keep(String order, String type, String sender, String text, String created) {
        store(order, type, sender, text).put("created", created);
    }

    private BroadcastOperations agents(String order) {
        return server.getRoomOperations("agent:" + order);
    }

    private BroadcastOperations users(String order) {
        return server.getRoomOperations("user:" + order);
    }

    /** The user's name for the session token that the payload carries, or null. */
    private String session(Map<String, Object> data) {
        Object token = data.get("token");
        return token == null ? null : sessions.get(token);
    }

    private synchronized Map<String, Object> conversation(String order) {
        return conversations.computeIfAbsent(order, o -> {
            Map<String, Object> conversation = new LinkedHashMap<>();
            conversation.put("_id", UUID.randomUUID().toString());
            conversation.put("order_id", o);
            conversation.put("Messages", new ArrayList<Map<String, Object>>());
            return conversation;
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> messages(Map<String, Object> conversation) {
        return (List<Map<String, Object>>) conversation.get("Messages");
    }

    private synchronized Map<String, Object> store(String order, String type, String sender, String text) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("name", sender);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("_id", UUID.randomUUID().toString());
        message.put("message", text);
        message.put("message_type", type);
        message.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        message.put("User", user);
        messages(conversation(order)).add(message);
        return message;
    }

    /** The client emits some payloads as JSON objects and others as JSON text. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> map(Object data) throws IOException {
        return data instanceof String ? json.readValue((String) data, Map.class) : (Map<String, Object>) data;
    }
}
