/*
 * Opens PostOrderActivity with the confirmation intent built by RateAppPromptTest.confirmation, as
 * user 101 with SHOW_SURVEY set, and works the survey dialog tagged FromWhere. openSurvey keeps
 * the ActivityController so a test can recreate the screen, and answer waits until the backend
 * records an answer, then returns it. The first test confirms a choice. The second cancels, then
 * checks the cleared flag, a recreated screen and how many survey requests the backend received.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * J24: after a new user's first order the confirmation fetches the "how did you hear about us"
 * survey (get_encuesta) and sends the answer with the order (responder_encuesta).
 */
public class SurveyDialogTest extends AppTest {
    @Rule
    public final GuestSession session = new GuestSession();
    /**
     * Set by openSurvey; recreate() on it rebuilds the same screen to check that the survey is not
     * shown again.
     */
    private ActivityController<PostOrderActivity> controller;

    @Before
    public void start() throws Exception {
        // as the guest checkout leaves them after placing the order
        session.settings.edit().putString("User", "101").putBoolean("SHOW_SURVEY", true).commit();
    }

    @Test
    public void confirmedChoiceIsSentWithTheOrder() throws Exception {
        DialogFragment survey = openSurvey();
        RadioGroup options = survey.getView().findViewById(R.id.radio_options);
        assertEquals(4, options.getChildCount());
        // The first option starts checked, so confirming without a click still sends a choice.
        assertTrue(((RadioButton) options.getChildAt(0)).isChecked());
        assertEquals("Me lo recomendó un amigo", ((RadioButton) options.getChildAt(1)).getText().toString());

        // The second radio button is the one sent as opcion_id "2" below.
        options.getChildAt(1).performClick();
        survey.getView().findViewById(R.id.rb_but_confirm_alert).performClick();
        JSONObject answer = answer();
        assertEquals("101", answer.getString("usuario_id"));
        assertEquals("2", answer.getString("opcion_id"));
        // pedido_id is the order number given to the confirmation intent, 9001 here.
        assertEquals("9001", answer.getString("pedido_id"));
    }

    @Test
    public void closingWithoutConfirmingSendsMinusOneAndTheSurveyIsAskedOnce() throws Exception {
        // Cancelling the dialog counts as no answer and is sent as opcion_id "-1".
        openSurvey().getDialog().cancel();
        assertEquals("-1", answer().getString("opcion_id"));
        // The read defaults to true, so the check passes only if a false was stored once the
        // survey was cancelled.
        assertFalse(session.settings.getBoolean("SHOW_SURVEY", true));
        // the closed survey is gone, and a recreated screen neither shows it nor answers again
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("FromWhere"));
        assertNull(controller.recreate().get().getSupportFragmentManager().findFragmentByTag("FromWhere"));
        // Pending background work finishes before counting, so a late second answer would show up
        // in the count.
        finishBackgroundWork();
        assertEquals(1, session.backend.state().surveyAnswers().size());

        Robolectric.buildActivity(PostOrderActivity.class, RateAppPromptTest.confirmation(session, "9002", "20002")).setup();
        // A second confirmation, now with SHOW_SURVEY false, does not fetch the survey: the
        // backend saw get_encuesta once, from the first screen.
        assertEquals(1, session.backend.received("/get_encuesta").size());
    }

    private DialogFragment openSurvey() throws Exception {
        controller = Robolectric.buildActivity(PostOrderActivity.class,
                RateAppPromptTest.confirmation(session, "9001", "20001")).setup();
        PostOrderActivity screen = controller.get();
        // The dialog appears only after get_encuesta returns, so the test waits for the fragment
        // instead of reading it at once.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("FromWhere") != null);
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FromWhere");
    }

    /** The one answer the stand-in recorded. */
    private JSONObject answer() throws Exception {
        waitFor(() -> !session.backend.state().surveyAnswers().isEmpty());
        // Exactly one answer, so a duplicate send fails here.
        assertEquals(1, session.backend.state().surveyAnswers().size());
        return session.backend.state().surveyAnswers().get(0);
    }
}
