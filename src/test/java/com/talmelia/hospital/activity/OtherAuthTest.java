/*
 * Tests the "001" authorisation request that another app sends to CheckOtherPayActivity, using
 * OtherPayTest's helpers to start the entry, follow the screen it opens and read the result it
 * hands back. With no login the entry goes to OtherLoginActivity and then AuthActivity; after
 * logIn it goes straight to AuthActivity. Each test ends on the returnCode and returnMessage
 * extras, and a successful grant also echoes the caller's hospUser and hospUnique.
 */
package com.talmelia.hospital.activity;

import static com.talmelia.hospital.activity.OtherPayTest.call;
import static com.talmelia.hospital.activity.OtherPayTest.click;
import static com.talmelia.hospital.activity.OtherPayTest.dialogSaying;
import static com.talmelia.hospital.activity.OtherPayTest.next;
import static com.talmelia.hospital.activity.OtherPayTest.otherLogIn;
import static com.talmelia.hospital.activity.OtherPayTest.SCHEME;
import static com.talmelia.hospital.activity.OtherPayTest.returned;
import static com.talmelia.hospital.activity.OtherPayTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** A hospital's app starts CheckOtherPayActivity with "001" to have a member log in and authorise it. */
public class OtherAuthTest extends AppTestBase {

    /** The entry hands back the caller's appScheme as the result code, on "001" as on "002". */
    static final int AUTH_RESULT = SCHEME;

    @Test
    public void memberLogsInAndAuthorisesTheHospitalApp() {
        // The member is not logged in here, so the entry's next screen is the special login page.
        ActivityController<CheckOtherPayActivity> caller = call(authRequest("H001"));
        OtherLoginActivity login = launch(OtherLoginActivity.class, next(caller, OtherLoginActivity.class));
        AuthActivity auth = launch(AuthActivity.class, otherLogIn(login, "10000001", "123456", AuthActivity.class));
        // The hospital name is filled after the screen loads, so the test waits for it before
        // reading the member's name and social card.
        waitFor(() -> "园区第一人民医院".equals(text(auth, R.id.autho_hospital)));
        assertEquals("张明", text(auth, R.id.autho_menbname));
        assertEquals("3205000001", text(auth, R.id.autho_socialCard));

        auth.findViewById(R.id.autho_btn).performClick();
        // The grant goes to the service after the click, and the screen finishes once it returns.
        waitFor(auth::isFinishing);
        Intent result = returned(caller, auth, AUTH_RESULT);
        assertEquals("0", result.getStringExtra("returnCode"));
        assertEquals("授权成功", result.getStringExtra("returnMessage"));
        assertEquals("user-7", result.getStringExtra("hospUser"));
        assertEquals("unique-7", result.getStringExtra("hospUnique"));
    }

    @Test
    public void loginFromTheHospitalAppKeepsNoPassword() {
        OtherLoginActivity login = launch(OtherLoginActivity.class, next(call(authRequest("H001")), OtherLoginActivity.class));
        otherLogIn(login, "10000001", "123456", AuthActivity.class);
        // A member logging in on behalf of a hospital app leaves no stored password in the
        // "hospital" prefs.
        assertNull(new PrefsHelper(login, "hospital").getString("password"));
    }

    @Test
    public void hospitalWithoutAnAppIsRefused() {
        logIn("10000001", "123456");
        ActivityController<CheckOtherPayActivity> caller = call(authRequest("H003"));
        AuthActivity auth = launch(AuthActivity.class, next(caller, AuthActivity.class));
        // H003 is a hospital whose app is not set up for cooperation, so the grant is refused only
        // after the button is pressed.
        waitFor(() -> "园区妇幼保健院".equals(text(auth, R.id.autho_hospital)));

        auth.findViewById(R.id.autho_btn).performClick();
        // Acknowledging the refusal with the first button ends the screen, and the refusal text is
        // passed back as returnMessage.
        click(dialogSaying("该医院应用未开通合作"), R.id.dialog_generic_btn_button1);
        Intent result = returned(caller, auth, AUTH_RESULT);
        assertEquals("-1", result.getStringExtra("returnCode"));
        assertEquals("该医院应用未开通合作", result.getStringExtra("returnMessage"));
    }

    @Test
    public void backOnTheAuthorisationCancelsIt() {
        logIn("10000001", "123456");
        ActivityController<CheckOtherPayActivity> caller = call(authRequest("H001"));
        Activity auth = launch(AuthActivity.class, next(caller, AuthActivity.class));
        // onKeyDown is called directly, so only the activity's own back handling runs.
        auth.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent result = returned(caller, auth, AUTH_RESULT);
        assertEquals("-1", result.getStringExtra("returnCode"));
        assertEquals("授权取消", result.getStringExtra("returnMessage"));
    }

    /**
     * Builds a "001" request. appScheme is set to SCHEME, so the entry's result code can be
     * compared with AUTH_RESULT.
     */
    static Intent authRequest(String hospId) {
        return new Intent().putExtra("interfaceType", "001").putExtra("hospId", hospId)
                .putExtra("hospUser", "user-7").putExtra("hospUnique", "unique-7").putExtra("appScheme", SCHEME);
    }
}
