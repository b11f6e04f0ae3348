/*
 * Edits the backend's delivery-app entry before Home opens, then checks what Home shows for the
 * version get_version returns, against the installed 1.0. latest is the object the backend serves,
 * so a put in a test changes the next answer to get_version. storeUrl is read before any edit and
 * is the address that each prompt must open.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** J32 the update prompt on Home, from get_version (the installed version is the manifest's 1.0). */
public class UpdatePromptTest extends AppTest {
    @Rule
    public final RegisteredSession session = new RegisteredSession();
    private JSONObject latest;
    private String storeUrl;

    @Before
    public void logIn() throws Exception {
        // JUnit runs the rule's setup before @Before methods, so the backend is already up here.
        latest = session.backend.state().seed("aplicaciones").getJSONObject("delivery-app");
        storeUrl = latest.getString("url_estatica");
    }

    @Test
    public void anOptionalUpdateShowsTheBannerThatOpensTheStore() throws Exception {
        // A newer minor version at level trivial gives the banner, not a dialog.
        latest.put("version", "1.1").put("level", "trivial");
        HomeActivity home = session.openHome();
        View banner = home.findViewById(R.id.layout_update_app);
        waitFor(banner::isShown);
        assertEquals(home.getString(R.string.text_popup_content_trivial), updateText(home));
        banner.performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        // The banner opens the store with ACTION_VIEW on the url_estatica address.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(storeUrl, store.getDataString());
    }

    @Test
    public void aForcedUpdateShowsTheDialogWithoutCancel() throws Exception {
        // A newer major version at level critical gives a dialog tagged showCriticalMsg.
        latest.put("version", "2.0").put("level", "critical");
        HomeActivity home = session.openHome();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("showCriticalMsg") != null);
        View dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("showCriticalMsg")).getView();
        assertEquals(home.getString(R.string.text_download_new_app),
                ((TextView) dialog.findViewById(R.id.text_custom_message)).getText().toString());
        // With the cancel button gone, the dialog offers no way to dismiss the forced update.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_cancel_dialog).getVisibility());
        dialog.findViewById(R.id.button_update_dialog).performClick();
        assertEquals(storeUrl, shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void noPromptForTheSameVersionAndOnlyTextForABadDate() throws Exception {
        HomeActivity same = session.openHome();
        // The test waits for the later last-orders answer before asserting that nothing is shown,
        // so a prompt that arrives late cannot slip by unseen.
        waitForLastOrders(same);
        assertEquals(View.GONE, same.findViewById(R.id.layout_update_app).getVisibility());
        // No fragments at all means no update dialog was added.
        assertEquals(0, same.getSupportFragmentManager().getFragments().size());

        // An unreadable date at level normal still sets the update text, but the banner stays
        // hidden.
        latest.put("version", "2.0").put("level", "normal").put("date", "pronto");
        HomeActivity badDate = session.openHome();
        waitForLastOrders(badDate);
        assertEquals(badDate.getString(R.string.text_trivial_update), updateText(badDate));
        assertEquals(View.GONE, badDate.findViewById(R.id.layout_update_app).getVisibility());
    }

    /** Home asks for the last orders after the version, on the same serial executor: their answer comes later. */
    private static void waitForLastOrders(HomeActivity home) throws Exception {
        waitFor(() -> home.findViewById(R.id.get_orders).isShown());
    }

    private static String updateText(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.text_update_content)).getText().toString();
    }
}
