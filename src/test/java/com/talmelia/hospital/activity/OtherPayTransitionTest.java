/*
 * Tests OtherPayTransitionActivity, a second entry that takes the same "002" extras as
 * CheckOtherPayActivity. An accepted bill starts OtherLoginActivity with the bill's details and
 * leaves the entry open. A hospital the service refuses returns "-1" after the dialog, and with no
 * network the entry finishes with "-2". Each result is read from the entry's shadow, with the
 * caller's appScheme as the result code.
 */
package com.talmelia.hospital.activity;

import static com.talmelia.hospital.activity.OtherPayTest.SCHEME;
import static com.talmelia.hospital.activity.OtherPayTest.click;
import static com.talmelia.hospital.activity.OtherPayTest.dialogSaying;
import static com.talmelia.hospital.activity.OtherPayTest.payRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The second entry, OtherPayTransitionActivity: the payment check of "002", as far as its code goes. */
public class OtherPayTransitionTest extends AppTestBase {

    @Test
    public void checkedBillOpensTheLoginWithItsDetails() {
        OtherPayTransitionActivity entry = launch(OtherPayTransitionActivity.class,
                payRequest("H001", "3205000001", "HIC010001", "128.50"));
        waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
        Intent login = nextStarted(entry, OtherLoginActivity.class);
        // The member id comes back from the bill check, and invoiceMoney is passed on under the
        // name medAllMoney.
        assertEquals("10000001", login.getStringExtra("membId"));
        assertEquals("128.50", login.getStringExtra("medAllMoney"));
        assertEquals("HIC010001", login.getStringExtra("hic_sn"));
        assertEquals("3205000001", login.getStringExtra("socialCard"));
        // Unlike CheckOtherPayActivity, this entry stays open after starting the login.
        assertFalse(entry.isFinishing());
    }

    @Test
    public void refusedBillReturnsTheServiceMessageToTheCallingApp() {
        // another app names the page; the system starts it for that app only if the page is exported
        Intent request = payRequest("H009", "3205000001", "HIC010001", "128.50").setComponent(
                new ComponentName("com.talmelia.hospital", "com.talmelia.hospital.activity.OtherPayTransitionActivity"));
        // resolveActivity with no flags reads the manifest entry for the named component; exported
        // must be true for another app to start it.
        ActivityInfo page = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0).activityInfo;
        assertTrue(page.exported);
        OtherPayTransitionActivity entry = launch(OtherPayTransitionActivity.class, request);
        click(dialogSaying("该医院应用未开通合作"), R.id.dialog_generic_btn_button1);
        assertTrue(entry.isFinishing());
        assertEquals(SCHEME, shadowOf(entry).getResultCode());
        assertEquals("-1", shadowOf(entry).getResultIntent().getStringExtra("returnCode"));
        assertEquals("该医院应用未开通合作", shadowOf(entry).getResultIntent().getStringExtra("returnMessage"));
    }

    @Test
    public void withNoNetworkThePageReturnsMinusTwo() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected so that no connection is reported at all.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(network).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        OtherPayTransitionActivity entry = launch(OtherPayTransitionActivity.class,
                payRequest("H001", "3205000001", "HIC010001", "128.50"));
        // With no network, the entry finishes without showing a dialog.
        waitFor(entry::isFinishing);
        assertEquals(SCHEME, shadowOf(entry).getResultCode());
        assertEquals("-2", shadowOf(entry).getResultIntent().getStringExtra("returnCode"));
        assertEquals("网络连接失败，请稍后重试", shadowOf(entry).getResultIntent().getStringExtra("returnMessage"));
    }
}
