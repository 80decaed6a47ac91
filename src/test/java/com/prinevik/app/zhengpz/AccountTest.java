/*
 * Drives the account screens end to end against the stub server. Each test starts from
 * MainActivity on its 我的 tab, taps a button, and builds the activity from the intent that was
 * started. sendCode reads the code the stub recorded for a phone and type, so a test can submit
 * the real code or a wrong one. MineTest.login, run from a new MainActivity, then checks which
 * phone and password the server accepts. Waits go through Backend.waitFor because replies arrive
 * on OkHttp threads and UI updates are posted to the main looper.
 */
package com.prinevik.app.zhengpz;

import static com.prinevik.app.zhengpz.Backend.mine;
import static com.prinevik.app.zhengpz.Backend.next;
import static com.prinevik.app.zhengpz.Backend.type;
import static com.prinevik.app.zhengpz.Backend.waitFor;
import static com.prinevik.app.zhengpz.MineTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.StubServer;

/** Jobs 9 to 11: register, reset the password and change the phone number with codes sent by SMS. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = Backend.start();
    }

    /** Types the number, taps send and returns the code that the stub's SMS gateway got. */
    String sendCode(Activity activity, int phoneId, int buttonId, String phone, String type) throws Exception {
        // The key is phone + "/" + type, for example 13900000001/register. Removing it first means
        // a code left from an earlier send can't be returned if this send fails.
        stub.codes.remove(phone + "/" + type);
        type(activity, phoneId, phone);
        activity.findViewById(buttonId).performClick();
        Button button = activity.findViewById(buttonId);
        // The test treats this resend label as proof that the server accepted the send and the
        // countdown began.
        waitFor(() -> button.getText().toString().equals("60秒后重新发送"));
        // The button is still locked when the countdown label shows.
        assertFalse(button.isClickable());
        return stub.codes.get(phone + "/" + type);
    }

    /** Fills the code and password of a register or reset screen and submits it. */
    static void submit(Activity activity, String code, String password) {
        // Resetting first ensures the latest toast comes from this submit.
        ShadowToast.reset();
        type(activity, R.id.resetpass_edit_codenum, code);
        type(activity, R.id.resetpass_edit_password, password);
        activity.findViewById(R.id.resetpass_btn_login).performClick();
    }

    @Test
    public void registeredNumberLogsIn() throws Exception {
        MainActivity main = mine();
        main.findViewById(R.id.home_btn_register).performClick();
        // next asserts that the started intent targets RegisterActivity before building it.
        RegisterActivity register = next(main, RegisterActivity.class);
        String code = sendCode(register, R.id.resetpass_edit_phonenum, R.id.resetpass_btn_send_code, "13900000001", "register");
        submit(register, code, "reg111");
        waitFor(register::isFinishing);
        // This is the server's msg, shown by the success branch just before finish.
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // A fresh MainActivity shows the account exists on the server, not just in this screen's
        // state.
        assertTrue(login(mine(), "13900000001", "reg111"));
    }

    @Test
    public void resetPasswordReplacesTheOld() throws Exception {
        stub.addAccount("13900000002", "old111");
        MainActivity main = mine();
        main.findViewById(R.id.home_btn_forgotpassword).performClick();
        ResetPasswordActivity reset = next(main, ResetPasswordActivity.class);
        String code = sendCode(reset, R.id.resetpass_edit_phonenum, R.id.resetpass_btn_send_code, "13900000002", "findpwd");
        submit(reset, code, "new222");
        waitFor(reset::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // login returns false when a toast appears instead of the settings panel, so the old
        // password must now be refused.
        assertFalse(login(mine(), "13900000002", "old111"));
        assertTrue(login(mine(), "13900000002", "new222"));
    }

    @Test
    public void resetRefusesWrongCodeAndEmptyFields() throws Exception {
        stub.addAccount("13900000005", "pw5");
        // No code is on record for this number, so any code submitted here is wrong.
        stub.codes.remove("13900000005/findpwd");
        MainActivity main = mine();
        main.findViewById(R.id.home_btn_forgotpassword).performClick();
        ResetPasswordActivity reset = next(main, ResetPasswordActivity.class);
        // Ten digits, one short of the 11 the screen requires.
        type(reset, R.id.resetpass_edit_phonenum, "1390000000");
        submit(reset, "1234", "x");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.resetpass_edit_phonenum, "13900000005");
        // With the phone now valid, each empty field is refused on the client before any request.
        submit(reset, "", "x");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        submit(reset, "1234", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        submit(reset, "1234", "x");
        // Only this last submit reaches the server, so its refusal arrives as a toast after the
        // round trip.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A refused code leaves the screen open for another try.
        assertFalse(reset.isFinishing());
        assertTrue(login(mine(), "13900000005", "pw5"));
    }

    /**
     * Logs in first, then opens ChangePhoneActivity from the 我的 tab's change-phone row.
     */
    ChangePhoneActivity changePhone(String phone, String password) throws Exception {
        MainActivity main = mine();
        assertTrue(login(main, phone, password));
        main.findViewById(R.id.mine_ll_changephone).performClick();
        return next(main, ChangePhoneActivity.class);
    }

    @Test
    public void changedNumberLogsInAndOldDoesNot() throws Exception {
        stub.addAccount("13900000003", "pw3");
        ChangePhoneActivity change = changePhone("13900000003", "pw3");
        // Both codes use type findpwd. The old and new numbers each have their own field and send
        // button on the same screen.
        String oldCode = sendCode(change, R.id.resetpass_edit_phonenum, R.id.resetpass_btn_send_code, "13900000003", "findpwd");
        String newCode = sendCode(change, R.id.resetpass_edit_phonenum_new, R.id.resetpass_btn_send_code_new, "13900000004", "findpwd");
        type(change, R.id.resetpass_edit_codenum, oldCode);
        type(change, R.id.resetpass_edit_codenum_new, newCode);
        ShadowToast.reset();
        change.findViewById(R.id.resetpass_btn_login).performClick();
        waitFor(change::isFinishing);
        assertEquals("手机号更换成功", ShadowToast.getTextOfLatestToast());
        // The password follows the account to the new number, and the old number no longer logs
        // in.
        assertTrue(login(mine(), "13900000004", "pw3"));
        assertFalse(login(mine(), "13900000003", "pw3"));
    }

    @Test
    public void changePhoneRefusesShortNumberAndWrongCode() throws Exception {
        stub.addAccount("13900000006", "pw6");
        ChangePhoneActivity change = changePhone("13900000006", "pw6");
        ShadowToast.reset();
        type(change, R.id.resetpass_edit_phonenum_new, "139000");
        // Six digits are refused with a toast before any code is sent.
        change.findViewById(R.id.resetpass_btn_send_code_new).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        String oldCode = sendCode(change, R.id.resetpass_edit_phonenum, R.id.resetpass_btn_send_code, "13900000006", "findpwd");
        type(change, R.id.resetpass_edit_codenum, oldCode);
        type(change, R.id.resetpass_edit_phonenum_new, "13900000007");
        // A made-up code for the new number, which the server must refuse.
        type(change, R.id.resetpass_edit_codenum_new, "1234");
        change.findViewById(R.id.resetpass_btn_login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // After the refusal, the submit button is clickable again.
        assertTrue(((TextView) change.findViewById(R.id.resetpass_btn_login)).isClickable());
        // The account and its number are unchanged after the refused change.
        assertTrue(login(mine(), "13900000006", "pw6"));
        change.findViewById(R.id.btn_back).performClick();
        assertTrue(change.isFinishing());
    }
}
