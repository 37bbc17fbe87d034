/*
 * Tests the pay-password screens and confirms each change against the service directly. After
 * logIn, PasswordOperateActivity leads either to PasswordEditActivity, which changes the password
 * given the old one, or to FirstLoginSetPswActivity, which resets it with the query password and
 * ID card number. A member without a pay password who comes in through the "001" flow gets
 * PassEditAuthActivity, which stores the member and moves on to AuthActivity. changePayWord sends
 * the same password as both old and new, so a "0" reply shows the service holds that password.
 */
package com.talmelia.hospital.activity;

import static com.talmelia.hospital.activity.PayBillTest.click;
import static com.talmelia.hospital.activity.PayBillTest.dialogSaying;
import static com.talmelia.hospital.activity.PayBillTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import scheme.service.SchemeService;

/** Password management: change the pay password, reset it with an SMS code, and the OAuth first-login change. */
public class PasswordTest extends AppTestBase {

    @Test
    public void changePayPasswordFromPasswordMenu() throws InterruptedException {
        logIn("10000001", "123456");
        PasswordOperateActivity menu = launch(PasswordOperateActivity.class, new Intent());
        menu.findViewById(R.id.activity_password_edit_item).performClick();
        PasswordEditActivity edit = launch(PasswordEditActivity.class, nextStarted(menu, PasswordEditActivity.class));
        assertEquals("支付密码修改", text(edit, R.id.normal_title_text));
        assertEquals("10000001", text(edit, R.id.activity_password_edit_parkid));

        // A wrong old password is tried first. The service's error appears inline after the reply
        // arrives, and the old-password field is cleared.
        submit(edit, "abc99999", "xyz12345", "xyz12345");
        waitFor(() -> "原支付密码错误".equals(text(edit, R.id.password_edit_error)));
        assertEquals("", text(edit, R.id.activity_password_edit_password_g));

        // Spaces the second commit more than a second after the first.
        Thread.sleep(1100);
        submit(edit, "abc12345", "xyz12345", "xyz12345");
        waitFor(edit::isFinishing);
        // The success toast is read through its own view; see toastText.
        assertEquals("密码修改成功！", toastText());
        assertTrue(changePayWord("10000001", "xyz12345"));
    }

    @Test
    public void newPayPasswordRulesAreCheckedBeforeSending() throws InterruptedException {
        logIn("10000001", "123456");
        PasswordEditActivity edit = launch(PasswordEditActivity.class, new Intent());
        // "1abcdefg" starts with a digit, which breaks the new-password rule. The rule is checked
        // on the screen, the error is shown inline and the new field is cleared.
        submit(edit, "abc12345", "1abcdefg", "1abcdefg");
        assertEquals("新支付密码格式不正确：字母加数字，字母开头至少8位，不超过20位。", text(edit, R.id.password_edit_error));
        assertEquals("", text(edit, R.id.activity_password_edit_password_n));

        Thread.sleep(1100);
        // A confirmation that does not match the new password is reported in a dialog, not inline,
        // and only the confirm field is cleared.
        submit(edit, "abc12345", "xyz12345", "xyz12346");
        dialogSaying("两次输入新密码不一致");
        assertEquals("", text(edit, R.id.activity_password_edit_password_c));
    }

    @Test
    public void resetPayPasswordWithSmsCode() {
        logIn("10000001", "123456");
        PasswordOperateActivity menu = launch(PasswordOperateActivity.class, new Intent());
        menu.findViewById(R.id.activity_password_reset_item).performClick();
        FirstLoginSetPswActivity reset = launch(FirstLoginSetPswActivity.class, nextStarted(menu, FirstLoginSetPswActivity.class));
        assertEquals("重设支付密码", text(reset, R.id.normal_title_text));
        assertEquals("10000001", text(reset, R.id.activity_setpayps_id));

        submitPayPassword(reset, "10000001", "123456", "320501198001010011", "new12345");
        // The second button confirms the new password; the first then acknowledges the success
        // notice, which closes the screen.
        click(dialogSaying("确定设置此支付密码？"), R.id.dialog_generic_btn_button2);
        click(dialogSaying("支付密码设置成功"), R.id.dialog_generic_btn_button1);
        assertTrue(reset.isFinishing());
        assertTrue(changePayWord("10000001", "new12345"));
    }

    @Test
    public void resetRefusesWrongIdCard() {
        logIn("10000001", "123456");
        FirstLoginSetPswActivity reset = launch(FirstLoginSetPswActivity.class, new Intent());
        type(reset, R.id.activity_set_payps_queryps, "123456");
        // This ID number differs from the member's, 320501198001010011 in the reset test above, so
        // the service refuses the query password and ID pair.
        type(reset, R.id.activity_set_payps_persid, "320501198001010099");
        type(reset, R.id.activity_set_payps_once, "new12345");
        type(reset, R.id.activity_set_payps_twice, "new12345");
        // The check is sent when this button is pressed.
        reset.findViewById(R.id.activity_set_payps_getcheck).performClick();
        dialogSaying("查询密码或身份证号不正确");
    }

    @Test
    public void firstOAuthLoginChangesPayPasswordOfThatMember() {
        // Member 10000003 logs in through the "001" authorisation flow and is sent to
        // PassEditAuthActivity instead of AuthActivity.
        OtherLoginActivity login = launch(OtherLoginActivity.class, OtherPayTest.next(
                OtherPayTest.call(OtherAuthTest.authRequest("H001")), OtherLoginActivity.class));
        PassEditAuthActivity edit = launch(PassEditAuthActivity.class,
                OtherPayTest.otherLogIn(login, "10000003", "333333", PassEditAuthActivity.class));
        assertEquals("10000003", text(edit, R.id.activity_password_edit_parkid));

        submit(edit, "bcd12345", "new12345", "new12345");
        waitFor(edit::isFinishing);
        Intent next = nextStarted(edit, AuthActivity.class);
        // The hospital from the authorisation request is carried on to AuthActivity.
        assertEquals("H001", next.getStringExtra("hospId"));
        // The member id is stored under the name of the RegisterFields constant.
        assertEquals("10000003", prefs().getString(JsonParser.RegisterFields.membId.toString()));
        assertNull(prefs().getString(JsonParser.RegisterFields.password.toString())); // remember-password not ticked
        assertTrue(changePayWord("10000003", "new12345"));
    }

    private static void submit(Activity screen, String old, String fresh, String again) {
        type(screen, R.id.activity_password_edit_password_g, old);
        type(screen, R.id.activity_password_edit_password_n, fresh);
        type(screen, R.id.activity_password_edit_password_c, again);
        screen.findViewById(R.id.activity_password_edit_commit).performClick();
    }

    /** Whether the service now takes this pay password as the member's (it is kept as it is). */
    private static boolean changePayWord(String membId, String payPassword) {
        // Each value is encrypted the same way before it is sent, and the password goes as both
        // the old and the new one.
        String reply = SipWebService.changePayWord(CryptoUtil.encryptString(membId, false),
                CryptoUtil.encryptString(payPassword, false), CryptoUtil.encryptString(payPassword, false));
        // parseCodeMsg splits the reply, and a "code" of "0" means the service accepted the old
        // password.
        return "0".equals(JsonParser.parseCodeMsg(reply).get("code"));
    }

    private static String toastText() {
        // The toast uses a custom layout, so its text is read from the toast_text view inside it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static PrefsHelper prefs() {
        // The same "hospital" prefs file the app writes the logged-in member to.
        return new PrefsHelper(RuntimeEnvironment.getApplication(), "hospital");
    }
}
