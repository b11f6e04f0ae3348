/*
 * Checks ChatActivity against a ChatStandIn socket.io server that each test starts and stops. The
 * first test plays the agent itself with a second socket.io client: it joins with the order's
 * fields, waits for the user to come in, reads what the user sends and answers, while the
 * activity's list grows to two bubbles. The second test stores an agent message dated a week back
 * on the server and checks how its timestamp is printed.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.chat.ChatPresenter;
import com.mivirel.android.peru.R;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ChatStandIn;

/** J29: the user chats with an agent about one order, through the chat stand-in. */
public class ChatActivityTest extends AppTest {
    private ChatStandIn chat;
    /**
     * Set only by the first test; stopChat disconnects it when present so no agent stays connected
     * into the next test.
     */
    private Socket agent;

    @Before
    public void startChat() throws Exception {
        // Each test gets its own server, and ChatPresenter.chatUrl is static, so setting it here
        // points every ChatActivity built in the test at it.
        chat = new ChatStandIn();
        chat.start();
        ChatPresenter.chatUrl = chat.url();
    }

    @After
    public void stopChat() {
        if (agent != null) agent.disconnect();
        chat.stop();
    }

    @Test
    public void messageReachesAgentAndAnswerShows() throws Exception {
        CountDownLatch joined = new CountDownLatch(1);
        CountDownLatch userIn = new CountDownLatch(1);
        BlockingQueue<JSONObject> fromUser = new LinkedBlockingQueue<>();
        Map<String, Object> order = new HashMap<>();
        order.put("order_id", "1001");
        order.put("name", "Ana");
        IO.Options options = new IO.Options();
        // forceNew gives the agent its own connection rather than a manager socket.io-client would
        // share with any other client built for the same URL in this JVM.
        options.forceNew = true;
        agent = IO.socket(chat.url(), options);
        // The agent joins inside the connect handler, and the server's acknowledgement releases
        // joined; the test waits on it before opening the screen, so the agent is present when the
        // user arrives.
        agent.on(Socket.EVENT_CONNECT, args -> agent.emit("agentConnected", new JSONObject(order), (Ack) ack -> joined.countDown()));
        agent.on("userConnected", args -> userIn.countDown());
        // Events arrive on the client's own thread, so each user message is parsed there and
        // handed to the test through the blocking queue; a parse failure is rethrown as an
        // AssertionError.
        agent.on("userMessage", args -> {
            try {
                fromUser.add(new JSONObject(args[0].toString()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        agent.connect();
        assertTrue(joined.await(10, TimeUnit.SECONDS));

        Context context = RuntimeEnvironment.getApplication();
        // The screen reads the user's token and name from the "settings" preferences; commit()
        // writes them before the activity is built.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("oauth_verifier", "user-token").putString("nombre", "Luis")
                .putString("email", "luis@example.com").commit();
        Intent intent = new Intent(context, ChatActivity.class).putExtra("numero_orden", "1001");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity activity = controller.get();
        // userConnected from the server shows that the activity's own socket has joined for order
        // 1001.
        assertTrue(userIn.await(10, TimeUnit.SECONDS));

        View send = activity.findViewById(R.id.btn_send);
        send.performClick();
        ((EditText) activity.findViewById(R.id.send_text)).setText("Hola");
        send.performClick();

        // The first message the agent gets is the typed one: the empty click sent nothing.
        JSONObject message = fromUser.poll(10, TimeUnit.SECONDS);
        // poll returns null when nothing arrives within ten seconds, and getString on it then
        // fails the test.
        assertEquals("Hola", message.getString("content"));
        order.put("message", "Buenas, ya reviso su pedido");
        // The agent reuses the order map, now with a message field, so the answer is addressed to
        // the same order_id 1001.
        agent.emit("agentToUser", new JSONObject(order));

        ListView list = activity.findViewById(R.id.listView);
        // Waits for at least two rows and then asserts exactly two, so an extra row, such as one
        // for the empty click, would still fail.
        waitFor(() -> list.getAdapter().getCount() >= 2);
        assertEquals(2, list.getAdapter().getCount());
        // The user's own bubble is server_layout, the agent's is user_layout (ChatMessageAdapter).
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.server_layout).getVisibility());
        assertEquals("Hola", ((TextView) row.findViewById(R.id.txt_content_s)).getText().toString());
        row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.user_layout).getVisibility());
        assertEquals("Buenas, ya reviso su pedido", ((TextView) row.findViewById(R.id.txt_content)).getText().toString());
        // The input box is cleared once a message has been sent.
        assertEquals("", ((EditText) activity.findViewById(R.id.send_text)).getText().toString());
        // Ends the activity's lifecycle before stopChat stops the server.
        controller.pause().stop().destroy();
    }

    @Test
    public void anAgentsNoonMessageOfAWeekAgoShowsItsDateAndNoon() throws Exception {
        // The message time is today minus seven days at 12:30:00.000 local time, so it is older
        // than yesterday whatever hour the test runs.
        Calendar sent = Calendar.getInstance();
        sent.add(Calendar.DAY_OF_MONTH, -7);
        sent.set(Calendar.HOUR_OF_DAY, 12);
        sent.set(Calendar.MINUTE, 30);
        sent.set(Calendar.SECOND, 0);
        sent.set(Calendar.MILLISECOND, 0);
        // Stored for order 1002 before the screen opens, so the single row comes from the server's
        // history with no live event sent.
        chat.keep("1002", "operator", "Marta", "Su pedido va en camino",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sent.getTime()));

        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("oauth_verifier", "user-token").putString("nombre", "Luis").commit();
        Intent intent = new Intent(context, ChatActivity.class).putExtra("numero_orden", "1002");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // the same weekday a week back is older than yesterday, so the row shows the date; hour 12 is noon
        View row = list.getAdapter().getView(0, null, list);
        // Example: 12:30 with the pattern h:mm a prints 12:30 PM, so the row must show day, month,
        // two-digit year and 12:30 PM in the default locale.
        assertEquals(new SimpleDateFormat("dd-MM-yy h:mm a").format(sent.getTime()),
                ((TextView) row.findViewById(R.id.txt_timestamp)).getText().toString());
        controller.pause().stop().destroy();
    }
}
