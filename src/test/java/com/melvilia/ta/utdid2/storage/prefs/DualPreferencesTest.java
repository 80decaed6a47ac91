/*
 * Tests DualPreferences, which pairs the app's SharedPreferences named prefs with an
 * ExternalPreferences file of the same name in a dir folder on external storage. setUp marks
 * external storage as mounted so the folder can be made. It then builds store over that folder so
 * tests can read or seed the file side directly. The tests pin the merge rules. Committed values
 * reach the file, and a wiped local side is refilled from it. On open, the side with the larger t
 * wins, or with multiProcess the side with the smaller t2.
 */
package com.melvilia.ta.utdid2.storage.prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Job 12: a preference set kept in the app's SharedPreferences and in a copy on external storage. */
@RunWith(RobolectricTestRunner.class)
public class DualPreferencesTest {
    Context context;
    SharedPreferences local;
    ExternalPreferencesStore store;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        local = context.getSharedPreferences("prefs", 0);
        File dir = new File(Environment.getExternalStorageDirectory(), "dir");
        dir.mkdirs();
        store = new ExternalPreferencesStore(dir.getPath());
    }

    DualPreferences open(boolean multiProcess) {
        // Each call builds a new instance, so every open repeats whatever syncing DualPreferences
        // does when constructed.
        return new DualPreferences(context, "dir", "prefs", true, multiProcess);
    }

    @Test
    public void committedValuesOutliveClearedAppPrefs() {
        DualPreferences first = open(false);
        first.putString("id", "abc");
        first.putString("gone", "x");
        first.commit();
        first.remove("gone");
        first.commit();
        // A fresh ExternalPreferences is read each time, so this checks what commit wrote to disk.
        assertEquals("abc", store.getPreferences("prefs", 0).getString("id", ""));
        // remove followed by commit must delete the key from the file, not leave the old value x.
        assertEquals("", store.getPreferences("prefs", 0).getString("gone", ""));
        assertEquals("abc", open(false).getString("id"));

        // Wiping the app's side stands for lost app data; the next open is expected to refill it
        // from the file.
        local.edit().clear().commit();
        DualPreferences restored = open(false);
        assertEquals("abc", restored.getString("id"));
        assertEquals("", restored.getString("gone"));
        assertEquals("abc", local.getString("id", ""));
    }

    @Test
    public void newerSideIsCopiedOverTheOther() {
        local.edit().putLong("t", 100L).putString("id", "local").commit();
        // The file's t of 200 beats the local 100, so its values are copied in, including n, which
        // local never had.
        store.getPreferences("prefs", 0).edit().putLong("t", 200L).putString("id", "external").putInt("n", 7).commit();
        assertEquals("external", open(false).getString("id"));
        assertEquals(7, local.getInt("n", 0));

        // Now local t is 300, newer than the file's 200, so opening copies local over the file.
        local.edit().putLong("t", 300L).putString("id", "local").commit();
        open(false);
        assertEquals("local", store.getPreferences("prefs", 0).getString("id", ""));
    }

    @Test
    public void multiProcessKeepsTheFirstCreatedSide() {
        // a fresh install's prefs were made after the external copy: the copy's older "t2" wins
        local.edit().putLong("t2", 200L).putString("id", "reinstalled").commit();
        store.getPreferences("prefs", 0).edit().putLong("t2", 100L).putString("id", "original").commit();
        // With multiProcess the smaller t2 wins, here the file's 100, which is the reverse of the
        // t rule.
        assertEquals("original", open(true).getString("id"));
        assertEquals("original", local.getString("id", ""));
    }
}
