/*
 * Drives the login flow against SchemeService: app start with permissions granted or denied, the
 * SMS check code and its countdown, the usage agreement, login outcomes for different test
 * members, forced logout while logged in, and the reset and pause screens reachable before login.
 * Tests share state through ServerConfig's login fields, the "hospital" preferences and the native
 * key store, and take the SMS code from SchemeService.lastSmsCode. Members differ by id: 10000001
 * logs in normally, 10000002 logs in for the first time, 10000003 must change the pay password and
 * 10000004 has not accepted the agreement. Most checks poll message() with waitFor, since replies
 * arrive asynchronously.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.JniUtil;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import scheme.service.SchemeService;

/** Starting the app, logging in and out, and what the login screen offers before login. */
public class StartLoginTest extends AppTestBase {

    // --- start

    @Test
    public void startWithPermissionsAllowedShowsLoginScreen() {
        // The argument decides whether the permission request is granted; with it granted and no
        // stored login the start ends on the login screen.
        Activity screen = startApp(true);
        assertTrue(screen instanceof LoginActivity);
        assertNotNull(screen.findViewById(R.id.activity_login_login_btn));
    }

    @Test
    public void startWithPermissionDeniedEndsWithToast() {
        Activity launcher = startApp(false);
        // Denial finishes the launcher instead of moving on. The toast uses its own view, so the
        // text is read from toast_text rather than from ShadowToast's text.
        assertTrue(launcher.isFinishing());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("请先同意用户使用权限", toast.getText().toString());
    }

    @Test
    public void startWithLoginStoredTodayGoesToMainScreenWithSessionKey() {
        logIn("10000001", "123456");
        // Saved before they are wiped below, so the restart can be checked to restore exactly
        // these values.
        String key = JniUtil.GetServerAESkey(null);
        String iv = JniUtil.GetServerAESiv(null);
        // a new process: no login state and no session key in the native store
        ServerConfig.loggedIn = false;
        ServerConfig.loggedInMembId = null;
        JniUtil.PutServerAESkey(null, null);
        JniUtil.PutServerAESiv(null, null);

        // Because login_time holds today's date, the start skips the login screen and restores the
        // logged-in state on its own.
        assertTrue(startApp(true) instanceof MainActivity);
        assertTrue(ServerConfig.loggedIn);
        assertEquals("10000001", ServerConfig.loggedInMembId);
        // the session key and IV that Login handed out are back in the native store
        assertEquals(key, JniUtil.GetServerAESkey(null));
        assertEquals(iv, JniUtil.GetServerAESiv(null));
    }

    // --- check code

    @Test
    public void checkCodeSentStartsCountdown() {
        LoginActivity login = fill(launch(LoginActivity.class, new Intent()), "10000001", "123456", "");
        // For a member who has accepted the agreement, the reply to the code request checks the
        // agreement box, which is the sign that the reply has come back.
        click(login, R.id.activity_login_gain_checkc);
        CheckBox agreement = login.findViewById(R.id.activity_agreement_check);
        waitFor(agreement::isChecked);
        assertNotNull(SchemeService.lastSmsCode("10000001"));

        // One simulated second on the main looper advances the countdown by one tick; meanwhile
        // the button stays disabled and its label ends with the remaining count, "60)" at this
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView getCode = login.findViewById(R.id.activity_login_gain_checkc);
        assertFalse(getCode.isEnabled());
        assertEquals("60)", getCode.getText().toString());
    }

    @Test
    public void agreementAskedThenAcceptedLetsMemberLogIn() {
        // 10000004 has not accepted the agreement, so asking for a code brings up the agreement
        // prompt instead of sending one.
        LoginActivity login = fill(launch(LoginActivity.class, new Intent()), "10000004", "444444", "");
        click(login, R.id.activity_login_gain_checkc);
        waitFor(() -> message() != null);
        assertEquals("请阅读并同意掌上客户端使用协议", message());
        CheckBox agreement = login.findViewById(R.id.activity_agreement_check);
        // The box is left for the user to tick, and the link to the agreement text stays usable.
        assertTrue(agreement.isEnabled() && !agreement.isChecked());
        assertTrue(login.findViewById(R.id.activity_agreement_open).isEnabled());

        // not accepted yet: the login is stopped by the app
        type(login, R.id.activity_login_check_et, "123456");
        // The refusal appears in the login_error text, not in a dialog.
        click(login, R.id.activity_login_login_btn);
        assertEquals("请先确认掌上客户端使用协议", text(login, R.id.login_error));

        click(login, R.id.activity_agreement_open);
        AgreementActivity reading = launch(AgreementActivity.class, nextStarted(login, AgreementActivity.class));
        click(reading, R.id.activity_agreement_check_btn);
        // Idling the main looper lets the acceptance on the agreement screen reach the login
        // screen and tick the box.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agreement.isChecked());

        // The code button was clicked less than a second ago, and its listener drops clicks within
        // a second.
        oneSecond();
        click(login, R.id.activity_login_gain_checkc);
        // Now that the agreement is accepted, the same request issues an SMS code.
        waitFor(() -> SchemeService.lastSmsCode("10000004") != null);
        type(login, R.id.activity_login_check_et, SchemeService.lastSmsCode("10000004"));
        click(login, R.id.activity_login_login_btn);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        nextStarted(login, MainActivity.class);
    }

    // --- login

    @Test
    public void loginOpensMainScreen() {
        // logIn returns the intent that the login started; for this member it targets the main
        // screen.
        Intent next = logIn("10000001", "123456");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ServerConfig.loggedIn);
        assertEquals("10000001", ServerConfig.loggedInMembId);
        // A successful login stores today's date as login_time, which a later start compares with,
        // and sets firstlogin to no.
        assertEquals(DateUtil.formatToday(), prefs().getString("login_time"));
        assertEquals("no", prefs().getString("firstlogin"));
    }

    @Test
    public void loginAskingForNewPayPasswordOpensPasswordEdit() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // The login reply for 10000003 asks for a new pay password; button1 opens the edit screen
        // with a "first" extra, and the member stays logged out.
        submitLogin(login, "10000003", "333333");
        waitFor(() -> "请修改支付密码".equals(message()));
        click(ShadowDialog.getLatestDialog(), R.id.dialog_generic_btn_button1);
        assertTrue(nextStarted(login, PasswordEditActivity.class).hasExtra("first"));
        assertFalse(ServerConfig.loggedIn);
    }

    @Test
    public void firstLoginSetsPayPasswordThenOpensMainScreen() {
        // A first login leads to the pay-password setup screen instead of the main screen, and
        // that screen shows the member id.
        FirstLoginSetPswActivity setting = launch(FirstLoginSetPswActivity.class,
                nextIs(logIn("10000002", "222222"), FirstLoginSetPswActivity.class));
        assertEquals("10000002", text(setting, R.id.activity_setpayps_id));
        // After the form is submitted, button2 confirms it, and button1 on the success message
        // starts the main screen and completes the login.
        submitPayPassword(setting, "10000002", "222222", "320501198502020022", "xyz12345");
        click(ShadowDialog.getLatestDialog(), R.id.dialog_generic_btn_button2);
        waitFor(() -> "支付密码设置成功".equals(message()));
        click(ShadowDialog.getLatestDialog(), R.id.dialog_generic_btn_button1);

        nextStarted(setting, MainActivity.class);
        assertTrue(ServerConfig.loggedIn);
        assertEquals("10000002", ServerConfig.loggedInMembId);
        assertEquals("no", prefs().getString("firstlogin"));
    }

    @Test
    public void loginWithWrongPasswordShowsMessageAndClearsFields() {
        // The query password is wrong, so the service refuses it; the app empties the password and
        // code fields and starts nothing.
        LoginActivity login = fill(launch(LoginActivity.class, new Intent()), "10000001", "654321", "123456");
        click(login, R.id.activity_login_login_btn);
        waitFor(() -> "查询密码错误".equals(message()));
        assertEquals("", text(login, R.id.activity_login_password_et));
        assertEquals("", text(login, R.id.activity_login_check_et));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginWithWrongCheckCodeIsRefused() {
        LoginActivity login = fill(launch(LoginActivity.class, new Intent()), "10000001", "123456", "");
        click(login, R.id.activity_login_gain_checkc);
        waitFor(() -> SchemeService.lastSmsCode("10000001") != null);
        // Prefixing a digit keeps the code numeric but makes it differ from the one the service
        // issued.
        type(login, R.id.activity_login_check_et, "1" + SchemeService.lastSmsCode("10000001"));
        click(login, R.id.activity_login_login_btn);
        waitFor(() -> "验证码错误".equals(message()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(ServerConfig.loggedIn);
    }

    @Test
    public void loginWithoutReplyShowsFailureDialog() {
        LoginActivity login = fill(launch(LoginActivity.class, new Intent()), "10000001", "123456", "123456");
        // With the service stopped the request gets no reply; the failure dialog shows an empty
        // message, hence the comparison with "" rather than null.
        SchemeService.stop();
        click(login, R.id.activity_login_login_btn);
        waitFor(() -> "".equals(message()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(ServerConfig.loggedIn);
    }

    @Test
    public void badInputStopsLoginBeforeAnyRequest() {
        // Each row breaks one field: a seven-digit account, a five-digit password, then an empty
        // code. Entry i of cleared is the field the app empties for row i.
        String[][] inputs = {{"1234567", "123456", "1111"}, {"10000001", "12345", "1111"}, {"10000001", "123456", ""}};
        int[] cleared = {R.id.activity_login_account_et, R.id.activity_login_password_et, R.id.activity_login_check_et};
        for (int i = 0; i < inputs.length; i++) {
            LoginActivity login = fill(launch(LoginActivity.class, new Intent()), inputs[i][0], inputs[i][1], inputs[i][2]);
            click(login, R.id.activity_login_login_btn);
            // Nothing is sent, so no dialog of any kind appears.
            assertNull(ShadowDialog.getLatestDialog()); // no request on its way
            assertEquals("", text(login, cleared[i]));
        }
    }

    @Test
    public void loginRemembersAccountAndPassword() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((CheckBox) login.findViewById(R.id.activity_login_remember_cb_pwd)).setChecked(true);
        // The remember box is ticked before the login so that account and password are stored for
        // the next login screen.
        submitLogin(login, "10000001", "123456");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        LoginActivity again = launch(LoginActivity.class, new Intent());
        // A fresh login screen fills both fields from what was stored.
        assertEquals("10000001", text(again, R.id.activity_login_account_et));
        assertEquals("123456", text(again, R.id.activity_login_password_et));
    }

    @Test
    public void loginWithoutRememberPasswordKeepsNoPassword() {
        logIn("10000001", "123456");
        // Without the remember box no password is stored, whether the login goes to the main
        // screen or, for 10000002, to pay-password setup.
        assertNull(prefs().getString("password"));
        nextIs(logIn("10000002", "222222"), FirstLoginSetPswActivity.class);
        assertNull(prefs().getString("password"));
    }

    // --- while logged in

    @Test
    public void loginOnAnotherDeviceForcesLogoutOnResume() {
        logIn("10000001", "123456");
        // A controller is kept so that pause and resume can be driven later; each resume asks the
        // service whether this device still holds the login.
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        oneSecond(); // the resume's check has come back: this device is the one logged in
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(message());
        assertTrue(ServerConfig.loggedIn);

        // the member logs in on another device
        String pwd = CryptoUtil.encryptString("123456", true);
        // Both values are encrypted with the local key (true), as the login calls below take them.
        String membId = CryptoUtil.encryptString("10000001", true);
        // The agreement call comes first, as behind the code button; the login then uses the SMS
        // code the service last issued for this member, with another device id and push id.
        SipWebService.getElectronicAgreement(membId, pwd, null, null, "1", "other-device");
        SipWebService.login(membId, pwd, CryptoUtil.encryptString(SchemeService.lastSmsCode("10000001"), true), "3",
                CryptoUtil.encryptString("other-device-push-id", true), null, null, null, null, "other-device");

        // This resume's check is answered with the other device's login, so the app shows the
        // forced-logout message and sets login_time to the string "null".
        screen.pause().resume();
        waitFor(() -> "您的账号在另外一台设备登录，您已被迫下线".equals(message()));
        assertFalse(ServerConfig.loggedIn);
        assertEquals("null", prefs().getString("login_time"));
    }

    @Test
    public void logedBroadcastForcesLogout() {
        logIn("10000001", "123456");
        SettingActivity screen = launch(SettingActivity.class, new Intent());
        // The "loged" broadcast carries the text to show in its description extra; the open screen
        // shows that text and logs the member out.
        screen.sendBroadcast(new Intent("loged").putExtra("description", "您已在另一台设备登录，被迫下线"));
        waitFor(() -> "您已在另一台设备登录，被迫下线".equals(message()));
        assertFalse(ServerConfig.loggedIn);
    }

    @Test
    public void logoutFromSettingsReturnsToLoginScreen() {
        logIn("10000001", "123456");
        SettingActivity setting = launch(SettingActivity.class, new Intent());
        click(setting, R.id.activity_setting_logout);
        // button2 confirms the logout.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_generic_btn_button2);
        waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);

        nextStarted(setting, LoginActivity.class);
        assertFalse(ServerConfig.loggedIn);
        assertEquals("null", prefs().getString("login_time"));
        // the service has closed the session
        assertNull(SipWebService.getMembInfo(CryptoUtil.encryptString("10000001", false)));
    }

    // --- before login

    @Test
    public void pauseMobilePaymentBeforeLogin() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // The pause screen opens from the login screen without any login.
        click(login, R.id.activity_login_qualification);
        QualificationPauseActivity pause = launch(QualificationPauseActivity.class,
                nextStarted(login, QualificationPauseActivity.class));
        type(pause, R.id.activity_qualification_membid, "10000003");
        type(pause, R.id.activity_qualification_pwd, "333333");
        type(pause, R.id.activity_qualification_paypwd, "bcd12345");
        click(pause, R.id.activity_qualification_btn);
        // button2 confirms the pause request.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_generic_btn_button2);
        waitFor(() -> "移动支付资格已暂停".equals(message()));

        // Once paid use is paused, even a request for a check code is refused for this member.
        LoginActivity again = fill(launch(LoginActivity.class, new Intent()), "10000003", "333333", "");
        click(again, R.id.activity_login_gain_checkc);
        waitFor(() -> "移动支付资格已暂停，无法登录".equals(message()));
    }

    @Test
    public void resetQueryPasswordBeforeLogin() {
        LoginActivity login = fill(launch(LoginActivity.class, new Intent()), "10000001", "", "");
        // The account typed on the login screen appears prefilled on the reset screen.
        click(login, R.id.activity_login_psreset);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        EtPasswordResetActivity reset = launch(EtPasswordResetActivity.class,
                nextStarted(login, EtPasswordResetActivity.class));
        assertEquals("10000001", text(reset, R.id.activity_memid_edit));
        type(reset, R.id.activity_memname_edit, "张明");
        type(reset, R.id.activity_persid_edit, "320501198001010011");
        type(reset, R.id.activity_et_password_edit_once, "654321");
        type(reset, R.id.activity_et_password_edit_twice, "654321");
        // The reset screen issues its own SMS code, which must be typed before submitting.
        click(reset, R.id.activity_btn_check_get);
        waitFor(() -> SchemeService.lastSmsCode("10000001") != null);
        type(reset, R.id.activity_et_password_edit_check, SchemeService.lastSmsCode("10000001"));
        oneSecond(); // the two buttons share one listener
        click(reset, R.id.activity_password_edit_submit);
        // button2 confirms the reset.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_generic_btn_button2);
        waitFor(() -> "查询密码重置成功".equals(message()));

        // The new query password works for a normal login afterwards.
        assertEquals(MainActivity.class.getName(), logIn("10000001", "654321").getComponent().getClassName());
    }

    // --- helpers

    private static LoginActivity fill(LoginActivity login, String account, String password, String code) {
        // Each field is typed in order; an empty string leaves that field empty.
        type(login, R.id.activity_login_account_et, account);
        type(login, R.id.activity_login_password_et, password);
        type(login, R.id.activity_login_check_et, code);
        // Returns the same activity so that a call can wrap launch.
        return login;
    }

    /** Asks for a check code, types it in and taps login. */
    private static void submitLogin(LoginActivity login, String account, String password) {
        fill(login, account, password, "");
        click(login, R.id.activity_login_gain_checkc);
        // The code is read from the service only after it is issued, so the login uses the real
        // code.
        waitFor(() -> SchemeService.lastSmsCode(account) != null);
        type(login, R.id.activity_login_check_et, SchemeService.lastSmsCode(account));
        click(login, R.id.activity_login_login_btn);
    }

    /** A click listener takes one click a second (DebouncedClickListener, real clock). */
    private static void oneSecond() {
        try {
            // 1001 ms is just past the one-second window.
            Thread.sleep(1001);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Asserts which class the intent targets and returns it, so it can be passed straight to
     * launch.
     */
    private static Intent nextIs(Intent next, Class<?> expected) {
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the app's dialog on show, or null (none, or the progress dialog). */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShowing excludes dialogs already dismissed, so the message of a closed dialog is not
        // returned.
        TextView message = dialog == null || !dialog.isShowing() ? null
                : (TextView) dialog.findViewById(R.id.dialog_generic_htv_message);
        return message == null ? null : message.getText().toString();
    }

    private static PrefsHelper prefs() {
        // Same preference file name, "hospital", as the one the tests read the app's stored login
        // values from.
        return new PrefsHelper(RuntimeEnvironment.getApplication(), "hospital");
    }
}
