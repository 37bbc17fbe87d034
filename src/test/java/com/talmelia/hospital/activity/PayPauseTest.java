/*
 * Covers the pay settings screen and pausing a logged-in member's mobile payment on QPActivity,
 * which needs the query password, the pay password and a confirmation. It borrows text,
 * dialogSaying and click from PayBillTest, so each dialog is answered before the next one is
 * awaited.
 */
package com.talmelia.hospital.activity;

import static com.talmelia.hospital.activity.PayBillTest.click;
import static com.talmelia.hospital.activity.PayBillTest.dialogSaying;
import static com.talmelia.hospital.activity.PayBillTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Pausing mobile payment while logged in, and the pay settings screen. */
public class PayPauseTest extends AppTestBase {

    @Test
    public void pauseMobilePaymentLogsTheMemberOut() {
        logIn("10000001", "123456");
        QPActivity pause = launch(QPActivity.class, new Intent());
        assertEquals("10000001", text(pause, R.id.activity_qualification_membid));
        type(pause, R.id.activity_qualification_pwd, "123456");
        type(pause, R.id.activity_qualification_paypwd, "abc12345");
        pause.findViewById(R.id.activity_qualification_btn).performClick();
        click(dialogSaying("确定暂停移动支付资格？"), R.id.dialog_generic_btn_button2);
        click(dialogSaying("移动支付资格已暂停"), R.id.dialog_generic_btn_button1);

        // After the pause the next screen is LoginActivity and the pause screen finishes. The
        // login flag is off and the stored login_time reads the literal string null.
        LoginActivity login = launch(LoginActivity.class, nextStarted(pause, LoginActivity.class));
        assertTrue(pause.isFinishing());
        assertFalse(ServerConfig.loggedIn);
        assertEquals("null", new PrefsHelper(RuntimeEnvironment.getApplication(), "hospital").getString("login_time"));
        type(login, R.id.activity_login_account_et, "10000001");
        type(login, R.id.activity_login_password_et, "123456");
        // Logging in again with the same account is refused with the pause message.
        login.findViewById(R.id.activity_login_gain_checkc).performClick();
        dialogSaying("移动支付资格已暂停，无法登录");
    }

    @Test
    public void wrongPasswordsAreRefusedAndCleared() {
        logIn("10000001", "123456");
        QPActivity pause = launch(QPActivity.class, new Intent());
        type(pause, R.id.activity_qualification_pwd, "123456");
        type(pause, R.id.activity_qualification_paypwd, "abc99999");
        pause.findViewById(R.id.activity_qualification_btn).performClick();
        click(dialogSaying("确定暂停移动支付资格？"), R.id.dialog_generic_btn_button2);
        // A wrong pay password brings an error dialog and empties the pay password field, and the
        // member stays logged in.
        dialogSaying("查询密码或支付密码错误");
        assertEquals("", text(pause, R.id.activity_qualification_paypwd));
        assertTrue(ServerConfig.loggedIn);
    }

    @Test
    public void paySettingsShowsItsTitleAndGoesBack() {
        // There is no logIn here, so the settings screen opens without a session.
        PaySettingActivity settings = launch(PaySettingActivity.class, new Intent());
        assertEquals("支付设置", text(settings, R.id.normal_title_text));
        settings.findViewById(R.id.normal_title_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
