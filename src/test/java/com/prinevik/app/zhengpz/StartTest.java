/*
 * Drives the app's start screens under Robolectric against the local stub backend that
 * Backend.start returns before each test. The splash tests cover each way out to MainActivity: the
 * countdown after the ad image arrives, the skip button, a failed ad image, and a tap on the ad.
 * That tap either hands the ad page to MainActivity's web view or, when the ad carries an APK
 * address, enqueues a download. The Home tests wait for the RecyclerView rows built from the
 * article list, then check one row's texts and image, and check that a tap opens a page or
 * downloads an APK. Tests that need other ad data edit the stub's JSON in place and put the field
 * back in a finally block.
 */
package com.prinevik.app.zhengpz;

import static com.prinevik.app.zhengpz.Backend.next;
import static com.prinevik.app.zhengpz.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.StubServer;

/** Jobs 1 to 5: the splash with its ad, then MainActivity's Home list, web view and download. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = Backend.start();
    }

    /**
     * setup() runs the activity through create, start and resume, so its ad request has already
     * gone out when the test receives it.
     */
    SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void adLoadsThenCountdownOpensMain() throws Exception {
        SplashActivity splash = splash();
        ImageView ad = splash.findViewById(R.id.imv_ads);
        waitFor(() -> ad.getDrawable() != null);
        // No activity has been started before the main looper's clock moves, so it is the
        // countdown below that opens MainActivity, not the image load.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Advancing the paused main looper by 3 seconds runs any delayed posts due by then, which
        // is what lets the countdown finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void skipOpensMainAtOnce() {
        SplashActivity splash = splash();
        splash.findViewById(R.id.btn_next).performClick();
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void adImageErrorOpensMainAtOnce() throws Exception {
        // The stub reads this same JSONObject each time it answers the ad request, so changing it
        // here changes what the next splash receives.
        JSONObject ad = stub.data.getJSONArray("ad").getJSONObject(0);
        String thumb = ad.getString("thumb");
        // This points the thumb at a file name the stub is expected to lack, so its /files/
        // handler answers 404 and the image load fails.
        ad.put("thumb", stub.host + "/files/missing.png");
        try {
            SplashActivity splash = splash();
            // This waits for any started activity instead of a drawable, because on failure the
            // splash moves on without ever showing an image.
            waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            next(splash, MainActivity.class);
        } finally {
            ad.put("thumb", thumb);
        }
    }

    @Test
    public void adTapOpensItsPageOrDownloadsItsApk() throws Exception {
        SplashActivity splash = splash();
        // This waits for the ad's click listener instead of its drawable, since performClick
        // before a listener is attached would do nothing.
        waitFor(() -> splash.findViewById(R.id.imv_ads).hasOnClickListeners());
        splash.findViewById(R.id.imv_ads).performClick();
        MainActivity main = next(splash, MainActivity.class);
        // the ad's url has no scheme: http:// is put in front
        String page = stub.host + "/files/page.html";
        assertEquals(page, main.getIntent().getStringExtra("adUrl"));
        WebView web = main.findViewById(R.id.main_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        JSONObject ad = stub.data.getJSONArray("ad").getJSONObject(0);
        ad.put("apkurl", stub.host + "/files/demo.apk");
        try {
            SplashActivity second = splash();
            waitFor(() -> second.findViewById(R.id.imv_ads).hasOnClickListeners());
            second.findViewById(R.id.imv_ads).performClick();
            MainActivity withApk = next(second, MainActivity.class);
            // With an apkurl set, the tap passes no adUrl and starts a download instead.
            assertNull(withApk.getIntent().getStringExtra("adUrl"));
            assertDownloads(withApk, stub.host + "/files/demo.apk");
        } finally {
            ad.put("apkurl", "");
        }
    }

    /**
     * Checks that exactly one download was enqueued and that it is for url. If a second enqueue
     * happened, getCount would be 2 and the check would fail. Robolectric's shadow then finds the
     * original Request by its id so that its notification visibility can be checked.
     */
    static void assertDownloads(Context context, String url) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor downloads = manager.query(new DownloadManager.Query());
        // The cursor must be moved onto its first row before columns can be read, and an empty
        // result fails here.
        assertTrue(downloads.moveToFirst());
        assertEquals(1, downloads.getCount());
        assertEquals(url, downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_URI)));
        DownloadManager.Request request = shadowOf(manager).getRequest(downloads.getLong(downloads.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
    }

    /**
     * This waits because the rows exist only after the article list has loaded and the list has
     * been laid out. Until then, findViewHolderForAdapterPosition returns null.
     */
    RecyclerView.ViewHolder row(MainActivity main, int position) throws Exception {
        RecyclerView list = main.findViewById(R.id.home_recycleview);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void homeListShowsTheArticles() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = row(main, 0).itemView;
        // Three matches the number of articles the stub serves, so an extra or a dropped row would
        // fail here.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.home_recycleview)).getAdapter().getItemCount());
        assertEquals("每日签到领红包", ((TextView) row.findViewById(R.id.home_list_item_tv_title)).getText().toString());
        assertEquals("连续签到7天，红包翻倍", ((TextView) row.findViewById(R.id.home_list_item_tv_content)).getText().toString());
        // The expected text ends with a space after its last flag word, so the exact joining of
        // the flags is part of the check.
        assertEquals("热门 签到 ", ((TextView) row.findViewById(R.id.home_list_item_tv_flag)).getText().toString());
        assertEquals("去看看", ((TextView) row.findViewById(R.id.home_list_item_btn_go)).getText().toString());
        waitFor(() -> ((ImageView) row.findViewById(R.id.home_list_item_imv)).getDrawable() != null);
    }

    @Test
    public void rowOpensWebPageOrDownloadsApk() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.main_webview);
        row(main, 0).itemView.performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(stub.host + "/files/page.html", shadowOf(web).getLastLoadedUrl());

        // Row 1 is tapped on its go button rather than on the row itself, and this is the path
        // expected to enqueue the APK download.
        row(main, 1).itemView.findViewById(R.id.home_list_item_btn_go).performClick();
        assertDownloads(main, stub.host + "/files/demo.apk");
    }
}
