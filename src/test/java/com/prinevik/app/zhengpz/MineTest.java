/*
 * Tests the 我的 tab's login panel, settings panel and about info against the stub server, each from
 * a newly built MainActivity switched to that tab. login is shared with AccountTest. It taps quit
 * so the login panel shows from either state, types the credentials, then waits for the settings
 * panel or a toast and reports which one came. The account 13800138000 is used without being
 * added, and the asserted texts and stored preference values are what the app must show and keep
 * for it.
 */
package com.prinevik.app.zhengpz;

import static com.prinevik.app.zhengpz.Backend.mine;
import static com.prinevik.app.zhengpz.Backend.type;
import static com.prinevik.app.zhengpz.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 8: the 我的 tab logs in and out and shows the about info. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Logs out, then in on the 我的 tab: true when the settings panel shows, false on a toast. */
    static boolean login(MainActivity main, String phone, String password) throws Exception {
        main.findViewById(R.id.mine_ll_quit).performClick();
        ShadowToast.reset();
        type(main, R.id.home_edit_phonenum, phone);
        type(main, R.id.home_edit_password, password);
        main.findViewById(R.id.home_btn_login).performClick();
        // A toast marks a refusal. The reset just before ensures an older toast can't end the wait
        // early.
        waitFor(() -> shown(main, R.id.mine_ll_setting) || ShadowToast.getLatestToast() != null);
        return shown(main, R.id.mine_ll_setting);
    }

    @Test
    public void loginShowsSettingsAndStoresPrefs() throws Exception {
        MainActivity main = mine();
        assertTrue(login(main, "13800138000", "123456"));
        assertEquals(View.GONE, main.findViewById(R.id.mine_ll_login_bg).getVisibility());
        // The phone is masked to its first 3 and last 4 digits: 13800138000 shows as 138****8000.
        assertEquals("手机号：138****8000\nUid: 00001", text(main, R.id.mine_text_name));
        SharedPreferences prefs = main.getSharedPreferences("playownmoney", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isLogin", false));
        assertEquals("00001", prefs.getString("uid", ""));
        assertEquals("13800138000", prefs.getString("phonenum", ""));
        // Both phone and password are stored; logoutShowsLoginFilled later expects the same two
        // values back in the form.
        assertEquals("123456", prefs.getString("password", ""));
    }

    @Test
    public void wrongInputIsRefused() throws Exception {
        MainActivity main = mine();
        assertFalse(login(main, "13800138000", "wrong"));
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Ten digits are refused on the client without a request, so the toast is checked right
        // after the click.
        type(main, R.id.home_edit_phonenum, "1380013800");
        main.findViewById(R.id.home_btn_login).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(main, R.id.home_edit_phonenum, "13800138000");
        // A lone space must be refused as an empty password, so the input has to be trimmed before
        // the check.
        type(main, R.id.home_edit_password, " ");
        main.findViewById(R.id.home_btn_login).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(main, R.id.mine_ll_setting));
    }

    @Test
    public void logoutShowsLoginFilled() throws Exception {
        MainActivity main = mine();
        assertTrue(login(main, "13800138000", "123456"));
        main.findViewById(R.id.mine_ll_quit).performClick();
        assertTrue(shown(main, R.id.mine_ll_login_bg));
        assertFalse(shown(main, R.id.mine_ll_setting));
        assertEquals("13800138000", text(main, R.id.home_edit_phonenum));
        assertEquals("123456", text(main, R.id.home_edit_password));
        // With a default of true, this passes only if isLogin was written as false, not merely
        // removed.
        assertFalse(main.getSharedPreferences("playownmoney", Context.MODE_PRIVATE).getBoolean("isLogin", true));
    }

    @Test
    public void aboutFillsBothPanelsAndCopies() throws Exception {
        MainActivity main = mine();
        // The about texts are filled asynchronously, so the test waits for the first one before
        // checking both panels.
        waitFor(() -> text(main, R.id.tv_developer).length() > 0);
        // Each value appears twice, in the panel with _ll ids and the one without, and both must
        // match.
        for (int id : new int[] {R.id.tv_developer, R.id.tv_developer_ll}) assertEquals("开发者：演示工作室", text(main, id));
        for (int id : new int[] {R.id.tv_slogon, R.id.tv_slogon_ll}) assertEquals("玩应用，赚零钱", text(main, id));
        for (int id : new int[] {R.id.tv_version, R.id.tv_version_ll}) assertEquals("版本号：1.0.0.5", text(main, id));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int id : new int[] {R.id.btn_copy, R.id.btn_copy_ll}) {
            // Clearing the clipboard first ensures each button's own copy is what gets checked.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            ShadowToast.reset();
            main.findViewById(id).performClick();
            assertEquals("zpz_kefu", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("复制成功!", ShadowToast.getTextOfLatestToast());
        }
    }
}
