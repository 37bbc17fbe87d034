/*
 * Tests the "002" payment request that another app sends to CheckOtherPayActivity, and holds
 * helpers the other entry tests import. The entry checks the bill with the service, opens the
 * login, pay or first-login password screen, and goes to the back. When the last screen has
 * finished, the entry is restarted and returns a result with returnCode and returnMessage extras,
 * using the caller's appScheme as the result code. Helpers follow that order: call, next, the
 * screen's own helper such as otherLogIn or payWith, then returned. Refusals and parameter errors
 * appear as a dialog on the entry and are read by refused and paramError.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import scheme.service.SchemeService;

/** A hospital's app starts CheckOtherPayActivity with "002" to have a member pay a bill. */
public class OtherPayTest extends AppTestBase {

    /**
     * The appScheme every request carries. The entry hands it back as the result code, so the
     * assertions compare against it.
     */
    static final int SCHEME = 7;

    @Test
    public void memberNotLoggedInLogsInAndPays() {
        ActivityController<CheckOtherPayActivity> caller = call(payRequest("H001", "3205000001", "HIC010001", "128.50"));
        Intent toLogin = next(caller, OtherLoginActivity.class);
        OtherLoginActivity login = launch(OtherLoginActivity.class, toLogin);
        // The login opens with the account that belongs to the bill's social card, 3205000001,
        // already filled in.
        assertEquals("10000001", text(login, R.id.activity_login_account_et));
        OtherPayActivity pay = launch(OtherPayActivity.class, otherLogIn(login, "10000001", "123456", OtherPayActivity.class));
        // The amount sent as "128.50" is shown with the currency sign in front.
        assertEquals("￥128.50", text(pay, R.id.pay_totalmoney));

        payWith(pay, "abc12345");
        Intent result = returned(caller, pay);
        // "1" marks a paid bill; refusals and back give "-1", a cancel gives "2" and parameter
        // errors "-2".
        assertEquals("1", result.getStringExtra("returnCode"));
        assertEquals("支付成功！", result.getStringExtra("returnMessage"));
        assertEquals("HIC010001", result.getStringExtra("hic_sn"));
        // the bill is paid: the hospital app cannot hand it over again
        refused(call(payRequest("H001", "3205000001", "HIC010001", "128.50")), "费用信息不符");
    }

    @Test
    public void memberLoggedInTodayGoesStraightToPayAndCancels() {
        // A login made earlier today lets the entry skip the login and open the pay screen
        // directly.
        logIn("10000001", "123456");
        ActivityController<CheckOtherPayActivity> caller = call(payRequest("H002", "3205000001", "HIC010003", "56.80"));
        OtherPayActivity pay = launch(OtherPayActivity.class, next(caller, OtherPayActivity.class));

        pay.findViewById(R.id.normal_title_otherpay_cancle).performClick();
        // On the cancel question, the second button confirms; the first button then acknowledges
        // the notice that the payment is cancelled.
        click(dialogSaying("是否取消支付？"), R.id.dialog_generic_btn_button2);
        click(dialogSaying("已取消支付"), R.id.dialog_generic_btn_button1);
        Intent result = returned(caller, pay);
        assertEquals("2", result.getStringExtra("returnCode"));
        assertEquals("支付失败(支付取消)", result.getStringExtra("returnMessage"));
    }

    @Test
    public void firstLoginSetsThePayPasswordThenPays() {
        // Member 10000002, with social card 3205000002, has no pay password yet, so the login
        // leads to OtherFirstLoginSetPswActivity instead of the pay screen.
        ActivityController<CheckOtherPayActivity> caller = call(payRequest("H001", "3205000002", "HIC020001", "88.00"));
        OtherLoginActivity login = launch(OtherLoginActivity.class, next(caller, OtherLoginActivity.class));
        OtherFirstLoginSetPswActivity set = launch(OtherFirstLoginSetPswActivity.class,
                otherLogIn(login, "10000002", "222222", OtherFirstLoginSetPswActivity.class));
        assertEquals("10000002", text(set, R.id.activity_setpayps_id));
        submitPayPassword(set, "10000002", "222222", "320501198502020022", "xyz98765");
        click(dialogSaying("确定设置此支付密码？"), R.id.dialog_generic_btn_button2);
        click(dialogSaying("支付密码设置成功"), R.id.dialog_generic_btn_button1);

        // After the password is set, the pay screen is started by the password screen, not by the
        // entry.
        OtherPayActivity pay = launch(OtherPayActivity.class, nextStarted(set, OtherPayActivity.class));
        payWith(pay, "xyz98765");
        assertEquals("1", returned(caller, pay).getStringExtra("returnCode"));
    }

    @Test
    public void billTheServiceRefusesReturnsItsMessage() {
        // The same bill with a different amount, 99.00 instead of 128.50, is refused, and the
        // hic_sn still comes back in the result.
        Intent result = refused(call(payRequest("H001", "3205000001", "HIC010001", "99.00")), "费用信息不符");
        assertEquals("HIC010001", result.getStringExtra("hic_sn"));
    }

    @Test
    public void leavingTheLoginReturnsMinusOne() {
        ActivityController<CheckOtherPayActivity> caller = call(payRequest("H001", "3205000001", "HIC010001", "128.50"));
        OtherLoginActivity login = launch(OtherLoginActivity.class, next(caller, OtherLoginActivity.class));
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent result = returned(caller, login);
        assertEquals("-1", result.getStringExtra("returnCode"));
        // Leaving the login this way gives "-1" with an empty message rather than a service text.
        assertEquals("", result.getStringExtra("returnMessage"));
    }

    /**
     * Three malformed starts are covered. With neither interfaceType nor appScheme, the parameter
     * error comes back under result code -110, since there is no scheme to echo. With cashMoney
     * missing, the error comes back under SCHEME. An unknown type, "003", leaves the entry open
     * and starts nothing.
     */
    @Test
    public void badStartsEndAsTheCodeHandlesThem() {
        Intent noType = payRequest("H001", "3205000001", "HIC010001", "128.50");
        noType.removeExtra("interfaceType");
        noType.removeExtra("appScheme");
        CheckOtherPayActivity check = call(noType).get();
        assertEquals(-110, paramError(check));

        Intent missing = payRequest("H001", "3205000001", "HIC010001", "128.50");
        missing.removeExtra("cashMoney");
        assertEquals(SCHEME, paramError(call(missing).get()));

        CheckOtherPayActivity unknown = call(payRequest("H001", "3205000001", "HIC010001", "128.50").putExtra("interfaceType", "003")).get();
        // Running the looper first makes sure any posted work has run before the test checks that
        // nothing happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unknown.isFinishing());
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    /** The extras a hospital app sends to pay a bill. */
    static Intent payRequest(String hospId, String membIdSocial, String hicSn, String invoiceMoney) {
        Intent intent = new Intent().putExtra("interfaceType", "002").putExtra("hospId", hospId)
                .putExtra("membIdSocial", membIdSocial).putExtra("hic_sn", hicSn).putExtra("invoiceMoney", invoiceMoney)
                .putExtra("appScheme", SCHEME);
        // The ten breakdown amounts are sent present but empty. The missing-cashMoney case shows
        // that leaving out a key is a parameter error while an empty value is not.
        for (String key : new String[]{"selfMoney", "zlMoney", "zfuMoney", "A1Money", "A4Money", "A6Money", "missMoney",
                "cashMoney", "clinicSpecMoney", "medicalSpecMoney"}) {
            intent.putExtra(key, "");
        }
        return intent;
    }

    /** Starts CheckOtherPayActivity as the calling app does. */
    static ActivityController<CheckOtherPayActivity> call(Intent request) {
        // setup takes the entry through resume, which starts its service check.
        return Robolectric.buildActivity(CheckOtherPayActivity.class, request).setup();
    }

    /** The screen the entry starts next (after its service check); the entry goes to the back. */
    static Intent next(ActivityController<CheckOtherPayActivity> caller, Class<?> expected) {
        // The check is asynchronous, so the test waits for the next start. pause().stop() then
        // puts the entry in the background, as the new screen would, so the restart in returned is
        // a valid lifecycle step.
        waitFor(() -> shadowOf(caller.get()).peekNextStartedActivity() != null);
        caller.pause().stop();
        return nextStarted(caller.get(), expected);
    }

    /** Logs in on OtherLoginActivity as a member does; the intent it starts next. */
    static Intent otherLogIn(OtherLoginActivity login, String account, String password, Class<?> expected) {
        type(login, R.id.activity_login_account_et, account);
        type(login, R.id.activity_login_password_et, password);
        // The SMS code is requested after the account and password are typed. The test then waits
        // until SchemeService has recorded a code for that account and types it in.
        login.findViewById(R.id.activity_login_gain_checkc).performClick();
        waitFor(() -> SchemeService.lastSmsCode(account) != null);
        type(login, R.id.activity_login_check_et, SchemeService.lastSmsCode(account));
        login.findViewById(R.id.activity_login_login_btn).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The login finishes itself when it starts its next screen.
        assertTrue(login.isFinishing());
        return nextStarted(login, expected);
    }

    static void payWith(OtherPayActivity pay, String password) {
        type(pay, R.id.other_pay_password, password);
        pay.findViewById(R.id.other_pay_btn).performClick();
        // A hidden pay button marks the payment as done. Advancing the looper 2.2 s then lets
        // delayed work the screen posted run, so that by the time returned is called the screen
        // has finished.
        waitFor(() -> !pay.findViewById(R.id.other_pay_btn).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
    }

    /** The result the entry hands the calling app once the flow's last screen has finished. */
    static Intent returned(ActivityController<? extends Activity> caller, Activity last) {
        return returned(caller, last, SCHEME);
    }

    /** The same with the result code the entry hands back (the caller's appScheme on "002"). */
    static Intent returned(ActivityController<? extends Activity> caller, Activity last, int resultCode) {
        assertTrue(last.isFinishing());
        // restart().resume() brings the entry back to the front, which is when it finishes and
        // sets its result.
        caller.restart().resume();
        assertTrue(caller.get().isFinishing());
        assertEquals(resultCode, shadowOf(caller.get()).getResultCode());
        // The result code is checked before the entry is destroyed; the result intent is read from
        // its shadow afterwards.
        caller.pause().stop().destroy();
        return shadowOf(caller.get()).getResultIntent();
    }

    /** The result ("-1" and the service's message) after the entry's refusal dialog is acknowledged. */
    static Intent refused(ActivityController<CheckOtherPayActivity> caller, String message) {
        // On a refusal the entry starts no screen; acknowledging its dialog with the first button
        // finishes it with "-1".
        click(dialogSaying(message), R.id.dialog_generic_btn_button1);
        assertTrue(caller.get().isFinishing());
        assertEquals(SCHEME, shadowOf(caller.get()).getResultCode());
        Intent result = shadowOf(caller.get()).getResultIntent();
        assertEquals("-1", result.getStringExtra("returnCode"));
        assertEquals(message, result.getStringExtra("returnMessage"));
        return result;
    }

    static int paramError(CheckOtherPayActivity check) {
        click(dialogSaying("校验失败，参数错误！"), R.id.dialog_generic_btn_button1);
        assertTrue(check.isFinishing());
        assertEquals("-2", shadowOf(check).getResultIntent().getStringExtra("returnCode"));
        assertEquals("校验失败，参数错误", shadowOf(check).getResultIntent().getStringExtra("returnMessage"));
        // The result code is returned rather than checked here, because it is -110 or SCHEME
        // depending on whether appScheme was sent.
        return shadowOf(check).getResultCode();
    }

    static Dialog dialogSaying(String message) {
        // Polls until the latest dialog is showing and its message view has exactly this text. A
        // closed dialog, or one without that view, does not match.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialog_generic_htv_message);
            return shown != null && message.equals(shown.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Running the looper lets work posted by the button's listener, such as finishing the
        // activity, happen before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        // The cast to TextView also covers EditText fields, since EditText extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
