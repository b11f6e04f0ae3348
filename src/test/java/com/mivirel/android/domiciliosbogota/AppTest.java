package com.mivirel.android.domiciliosbogota;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Base of the Robolectric tests. The real application starts before each test and installs the image
 * singleton, which outlives the test in the shared sandbox: it is cleared after each test. waitFor
 * is the tests' one wait on the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void clearImageSingleton() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Runs the main looper until the condition holds while the tasks talk to the stand-ins (10 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
