/*
 * Renders the two screens a user sees first and prints what they show: the splash with its ad and
 * countdown label, then the Home list rows with their titles and button texts. Each step waits on
 * the main looper until images and adapter rows are in place. The test then advances the looper's
 * clock by hand, which is what moves the splash countdown along.
 */
package com.prinevik.app.zhengpz;

import static com.prinevik.app.zhengpz.Backend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start, as the app's host does it: mvn -q test -Dtest=StartApp. Runs the stub server on a free loopback port,
 * launches SplashActivity, lets the ad load and the countdown open MainActivity's Home list, and saves both screens
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // setup() has already laid out the decor view, so its size is the full window. NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        // mkdirs does nothing when target/screens already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // For PNG, which is lossless, the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in at " + Backend.start().host);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView ad = splash.findViewById(R.id.imv_ads);
        waitFor(() -> ad.getDrawable() != null);
        // Half a second more lets drawing settle before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("splash: the ad image, and " + ((TextView) splash.findViewById(R.id.btn_next)).getText());
        save(splash, "splash.png");

        // Another 2.5 s, 3 s in all since the ad loaded, lets the countdown start MainActivity,
        // which getNextStartedActivity then returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Built from the splash's intent so any extras it carries reach onCreate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.home_recycleview);
        // Waits until every adapter item has a child view, meaning rows are laid out and not just
        // fetched.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        // Only the first row's image is awaited before the capture.
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.home_list_item_imv)).getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("home row " + i + ": " + ((TextView) row.findViewById(R.id.home_list_item_tv_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.home_list_item_btn_go)).getText());
        }
        save(main, "home.png");
    }
}
