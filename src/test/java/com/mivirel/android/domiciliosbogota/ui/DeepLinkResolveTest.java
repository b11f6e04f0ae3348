/*
 * Checks how WhereAreYouActivity.resolveDeepLink maps link queries to a landing intent and a check
 * task, using activities built without any lifecycle. Its settings are assigned by hand,
 * resolveDeepLink is called, and the resulting deepLinkIntent and deepLinkTask fields are
 * inspected for promo, product, restaurant and unrelated links. A second test checks that the
 * manifest routes a browsable link to the splash screen.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.tasks.GetPromosTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * J5: a deep link names a promo, a product or a restaurant; WhereAreYouActivity.resolveDeepLink
 * turns it into the landing intent and the check to run for the user's location.
 */
public class DeepLinkResolveTest extends AppTest {

    @Test
    public void linkQueryChoosesTheLandingAndItsCheck() {
        // The global location is copied into each intent as GPS_LOCATION.
        AppConfig.setGps("4.6,-74.08");
        WhereAreYouActivity activity = newActivity();
        // A promo link with direct=1 sets FROM_PROMO, promo_id and direct, and uses a
        // GetPromosTask.
        activity.resolveDeepLink(Uri.parse("https://food-orders.example/l?promo_id=9&direct=1"));
        assertEquals(DeepLinkOrPushResultActivity.class.getName(),
                activity.deepLinkIntent.getComponent().getClassName());
        assertTrue(activity.deepLinkIntent.getBooleanExtra("FROM_PROMO", false));
        assertEquals("9", activity.deepLinkIntent.getStringExtra("promo_id"));
        assertTrue(activity.deepLinkIntent.getBooleanExtra("direct", false));
        assertEquals("4.6,-74.08", activity.deepLinkIntent.getStringExtra("GPS_LOCATION"));
        assertTrue(activity.deepLinkTask instanceof GetPromosTask);

        // The same activity is reused, and each call replaces the intent and task; a product link
        // carries both ids and also uses GetPromosTask.
        activity.resolveDeepLink(Uri.parse("https://food-orders.example/l?product_id=4&restaurant_id=12"));
        assertTrue(activity.deepLinkIntent.getBooleanExtra("FROM_PRODUCT", false));
        assertEquals("4", activity.deepLinkIntent.getStringExtra("product_id"));
        assertEquals("12", activity.deepLinkIntent.getStringExtra("restaurant_id"));
        assertTrue(activity.deepLinkTask instanceof GetPromosTask);

        // A restaurant-only link sets neither flag, leaves direct false and uses another kind of
        // task.
        activity.resolveDeepLink(Uri.parse("https://food-orders.example/l?restaurant_id=12"));
        assertEquals("12", activity.deepLinkIntent.getStringExtra("restaurant_id"));
        assertFalse(activity.deepLinkIntent.hasExtra("FROM_PROMO") || activity.deepLinkIntent.hasExtra("FROM_PRODUCT"));
        assertFalse(activity.deepLinkIntent.getBooleanExtra("direct", true));
        assertFalse(activity.deepLinkTask instanceof GetPromosTask);

        // A fresh activity makes sure a null intent cannot be hidden by an earlier link's result.
        WhereAreYouActivity other = newActivity();
        other.resolveDeepLink(Uri.parse("https://food-orders.example/l?utm_source=mail"));
        assertNull(other.deepLinkIntent);
    }

    @Test
    public void aLinkOpenedInABrowserStartsTheSplash() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://food-orders.example/l?promo_id=71&utm_source=mail"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution uses the manifest's intent filters; the extra utm_source parameter does not
        // affect the match.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(SplashScreenActivity.class.getName(), found.activityInfo.name);
    }

    private static WhereAreYouActivity newActivity() {
        // get() runs no lifecycle callbacks, so settingsPreferences has to be assigned by hand.
        WhereAreYouActivity activity = Robolectric.buildActivity(WhereAreYouActivity.class).get();
        activity.settingsPreferences = activity.getSharedPreferences("settings", 0);
        return activity;
    }
}
