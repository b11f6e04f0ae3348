/*
 * Chat screen for one order. It reads the order number from the launching intent and a stored
 * token, hands both to a ChatPresenter, and then serves as that presenter's ChatView. The
 * presenter receives the input field's text changes and the send button's clicks, and drives the
 * screen back through the view callbacks. Each callback that touches a widget posts its change
 * with runOnUiThread, so it can be called from any thread. Lifecycle calls are passed on in order:
 * attach on resume, pause on pause, and detach on destroy or when the close button is tapped.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.BaseFormActivity;
import com.mivirel.android.domiciliosbogota.adapter.ChatMessageAdapter;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.chat.ChatLifecycle;
import com.mivirel.android.domiciliosbogota.chat.ChatMessage;
import com.mivirel.android.domiciliosbogota.chat.ChatPresenter;
import com.mivirel.android.domiciliosbogota.chat.ChatView;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.peru.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ChatActivity extends BaseFormActivity implements ChatView {
    TextView sendButton;
    EditText messageInput;
    ListView messageList;
    /**
     * Created in onCreate before initViews, because initViews registers this same object as the
     * text watcher and click listener. It is set to null after detach in onDestroy.
     */
    ChatLifecycle presenter;
    /**
     * Replaced as a whole by showMessages. addReceivedMessage and addSentMessage append to
     * whichever adapter is current at that moment.
     */
    ChatMessageAdapter adapter;
    View initialMessageView;
    String orderNumber;
    TextView titleView;
    View closeButton;
    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setTitle("");

        // Runs before the presenter is built, so any empty user field in the shared AppConfig is
        // already filled from preferences.
        ensureUserSession();

        Bundle extras = getIntent().getExtras();
        // Precondition: the starting intent must carry extras. A missing order number extra leaves
        // orderNumber null.
        orderNumber = extras.getString("numero_orden");
        // An empty string is passed when no token has been stored.
        String authToken = settingsPreferences.getString("oauth_verifier", "");
        presenter = new ChatPresenter(orderNumber, authToken, this);

        // Must follow presenter creation, since the listeners registered in initViews are the
        // presenter itself.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.attach();
    }

    @Override
    protected ScreenName getScreenName() {
        return ScreenName.chat;
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();
        presenter = null;
    }


    private void initViews() {
        messageList = (ListView) findViewById(R.id.listView);
        messageInput = (EditText) findViewById(R.id.send_text);
        // The field's text changes go to the presenter, which can use them to report typing.
        messageInput.addTextChangedListener(presenter);

        sendButton = (TextView) findViewById(R.id.btn_send);
        // The cast works only if the presenter also implements View.OnClickListener. Otherwise it
        // throws ClassCastException when the screen is created.
        sendButton.setOnClickListener((View.OnClickListener) presenter);

        // Starts empty. The real history arrives through showMessages, which swaps in a new
        // adapter built on the given list.
        List<ChatMessage> messages = new ArrayList<ChatMessage>();

        initialMessageView = findViewById(R.id.initial_message);
        adapter = new ChatMessageAdapter(ChatActivity.this, R.layout.chat_message_item, messages);
        messageList.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        setupActionBar();
    }

    private void setupActionBar() {
        getActionBar().setCustomView(R.layout.title_action_bar_chat);
        // titleView serves as both the typing indicator and the status line. The hide methods use
        // INVISIBLE, so the bar keeps the view's space.
        titleView = (TextView) getActionBar().getCustomView().findViewById(R.id.writing_title);
        closeButton = getActionBar().getCustomView().findViewById(R.id.but_close_chat);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Detaches before finishing, so the presenter stops driving the view as the screen
                // closes.
                presenter.detach();
                ChatActivity.this.finish();
            }
        });
    }


    @Override
    public void addReceivedMessage(final ChatMessage message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addMessage(message);
            }
        });
    }


    @Override
    public void showMessages(final List<ChatMessage> messages) {
        // Replaces the adapter instead of adding rows. The given list becomes the backing history,
        // and later appended messages join it.
        adapter = new ChatMessageAdapter(this, R.layout.chat_message_item, messages);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageList.setAdapter(adapter);
                adapter.refresh();
            }
        });

    }

    @Override
    public void showTyping() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideTyping() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void hideProgressBar() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void setEmptyState(final boolean empty) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the initial message only while there are no messages. GONE lets the list
                // take its space otherwise.
                if (empty)
                    initialMessageView.setVisibility(View.VISIBLE);
                else
                    initialMessageView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showStatus(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(message);
            }
        });
    }

    @Override
    public void hideStatus() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Clears the text input.
     */
    @Override
    public void clearInput() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageInput.setText("");
            }
        });
    }


    @Override
    public void addSentMessage(final ChatMessage sent) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addMessage(sent);
            }
        });
    }

    @Override
    public void showList() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Visibility changes only from GONE. An INVISIBLE list stays INVISIBLE.
                if (messageList.getVisibility() == View.GONE)
                    messageList.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void showConversation() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Jumps to the last row without animation. For example, with 12 messages it
                // selects position 11.
                messageList.setSelection(adapter.getCount() - 1);
            }
        });
    }


    @Override
    public void refreshView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Smoothly scrolls to the last row, so a newly appended message comes into view.
                messageList.smoothScrollToPosition(adapter.getCount() - 1);
            }
        });

    }

    @Override
    public void enableInput() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turns the field and the send button back on together.
                messageInput.setEnabled(true);
                sendButton.setEnabled(true);
            }
        });
    }


    @Override
    public String getInputText() {
        // Read directly, without runOnUiThread, so the caller gets the current text synchronously.
        return messageInput.getText().toString();
    }

    @Override
    public void setTypingText() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets the text only. Visibility is left to showTyping and hideTyping.
                titleView.setText(getString(R.string.writing_text));
            }
        });
    }


    /**
     * Treats null and the empty string alike as unset. User id, email and name are each filled on
     * their own from their own preference key. A missing key stores an empty string, so that field
     * is checked again on the next call.
     */
    public void ensureUserSession() {

        if (AppConfig.getUserId() == null || AppConfig.getUserId().equals("")) {
            AppConfig.setUserId(settingsPreferences.getString("User", ""));
        }
        if (AppConfig.getEmail() == null || AppConfig.getEmail().equals("")) {
            AppConfig.setEmail(settingsPreferences.getString("email", ""));
        }
        if (AppConfig.getUserName() == null || AppConfig.getUserName().equals("")) {
            AppConfig.setUserName(settingsPreferences.getString("nombre", ""));
        }
    }


}
