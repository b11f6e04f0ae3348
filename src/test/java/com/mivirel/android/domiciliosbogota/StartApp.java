package com.mivirel.android.domiciliosbogota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.chat.ChatPresenter;
import com.mivirel.android.domiciliosbogota.model.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.BackendStandIn;
import standin.ChatStandIn;

/**
 * Starts the app as its launcher icon would, with the stand-in servers on 127.0.0.1: the manifest's
 * launcher activity through the real application, then each screen the app opens by itself. Prints
 * each screen with its visible texts and saves the last one as target/app-start.png. Asserts nothing.
 * Run it with the README's start command; the test run leaves it out (its name is no test's).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        AppConfig.apiUrl = backend.start();
        AppConfig.geocoderUrl = backend.geocoderUrl();
        ChatStandIn chat = new ChatStandIn();
        chat.start();
        ChatPresenter.chatUrl = chat.url();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        for (int screens = 0; intent != null && screens < 8; screens++) {
            shown = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = null;
            // The screen loads its data from the stand-ins; wait for it, or for the next screen it opens.
            for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
                Thread.sleep(20);
            }
            View root = shown.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            StringBuilder texts = new StringBuilder();
            visibleTexts(root, texts);
            System.out.println("Screen: " + shown.getClass().getSimpleName() + texts);
        }
        View root = shown.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen saved as target/app-start.png");
        chat.stop();
        backend.stop();
    }

    private static void visibleTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
