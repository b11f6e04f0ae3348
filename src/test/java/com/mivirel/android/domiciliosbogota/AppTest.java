package com.mivirel.android.domiciliosbogota;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Base of the Robolectric tests. The real application starts before each test and installs the image
 * singleton, which outlives the test in the shared sandbox: it is cleared after each test. waitFor
 * is the tests' one wait on the app's background work. The app's tasks run one at a time on one
 * executor that the sandbox shares too, so a test ends only once its tasks have ended, while its
 * stand-ins still answer: none of them then talks to a stopped stand-in or holds up the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void finishTest() throws Exception {
        try {
            finishBackgroundWork();
        } finally {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
    }

    public static void finishBackgroundWork() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier ended = () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
        do {
            waitFor(ended);
            // the result that the last task hands the screen may start another
            shadowOf(Looper.getMainLooper()).idle();
        } while (!ended.getAsBoolean());
    }

    /** Runs the main looper until the condition holds while the tasks talk to the stand-ins (10 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        StringBuilder message = new StringBuilder("timed out");
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String frames = Arrays.toString(stack);
            if (frames.contains("AsyncTask") && frames.contains(".domiciliosbogota.")) {
                message.append("; a task is still at ").append(frames);
            }
        }
        throw new AssertionError(message);
    }
}
