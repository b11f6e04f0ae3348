package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.mivirel.android.peru.R;

import org.junit.Rule;
import org.junit.Test;

import java.time.Duration;

/** J36 the city's branding banner on Home (ConfigLoadTask, get_brandings). */
public class BrandingBannerTest extends AppTest {
    @Rule
    public final RegisteredSession session = new RegisteredSession();

    @Test
    public void homeShowsTheCitysHomeBannerInsteadOfTheDefaultImage() throws Exception {
        HomeActivity home = session.openHome();
        ImageView banner = home.findViewById(R.id.img_bkg_banner_logged);
        // the layout shows the default image banner_login until the city's banner has loaded; the image
        // loader hands its results over in batches 200 ms apart, so the (simulated) clock must run
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(banner.getDrawable()).getCreatedFromResId() != R.drawable.banner_login;
        });
        assertEquals(1, session.backend.received("/img/banner_home.png").size());
        assertTrue(banner.isShown());
    }
}
