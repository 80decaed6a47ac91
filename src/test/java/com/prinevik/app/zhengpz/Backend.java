package com.prinevik.app.zhengpz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.StubServer;

/** Test support: one stub server for the run with Config.Host pointed at it, and the app's main looper run until a condition holds. */
public class Backend {
    static StubServer stub;

    public static StubServer start() throws Exception {
        if (stub == null) stub = new StubServer(0);
        Config.Host = stub.host;
        Robolectric.setupContentProvider(PicassoProvider.class);
        return stub;
    }

    /** Runs the main looper (its clock too) in steps of 50 ms until done, at most 200 steps. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** MainActivity started as the app starts it, on its 我的 tab. */
    public static MainActivity mine() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_mine).performClick();
        return main;
    }

    /** Activity that the given one started, created as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
