/*
 * Exercises two settings actions. Clearing the cache first asks in a dialog that states the cache
 * size, deletes the files on confirmation and, asked again, reports there is nothing left. Sharing
 * opens a system chooser; the test plays the picked target back through the chooser's result
 * sender, which makes the app report the share and credit points, and then reads the points from
 * the member record. Both tests sleep just over a second between clicks on the same row.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Environment;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class SettingTest extends AppTestBase {

    /**
     * Reads the message view of a dialog built from the generic dialog layout; if the dialog has
     * no such view, getText fails with a NullPointerException.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_generic_htv_message)).getText().toString();
    }

    @Test
    public void clearingTheCacheShowsItsSizeThenEmptiesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingActivity setting = launch(SettingActivity.class, new Intent());
        File page = new File(setting.getExternalCacheDir(), "page.html");
        try (FileOutputStream out = new FileOutputStream(page)) {
            // 2048 zero bytes give 2048 / 1024 = 2.00, the figure the confirm dialog must show;
            // the size is in kilobytes with no unit in the text.
            out.write(new byte[2048]);
        }
        setting.findViewById(R.id.activity_setting_clear).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("缓存大小为2.00,是否清理？", message(ask));
        // Here button2 is the confirming button; it deletes the cache and shows a success toast.
        ask.findViewById(R.id.dialog_generic_btn_button2).performClick();
        assertEquals("清理成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(page.exists());

        // The clear row drops a second click within a second, so the test waits past that window
        // before asking again.
        Thread.sleep(1100);
        setting.findViewById(R.id.activity_setting_clear).performClick();
        // With the file gone, the dialog now says there is no cache to clear instead of giving a
        // size.
        assertEquals("已无缓存，无需清理。", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void pickingWhereToShareEarnsTheSharePointsOnceADay() throws Exception {
        logIn("10000001", "123456");
        SettingActivity setting = launch(SettingActivity.class, new Intent());
        // Two rounds: the first share of the day earns 10 points and says so, the second only
        // reports success. The points read 270 after each round, so the second share adds nothing.
        for (String shown : new String[]{"分享成功，积分+10", "分享成功"}) {
            setting.findViewById(R.id.activity_setting_share).performClick();
            Intent chooser = shadowOf(setting).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));

            // The chooser's result sender is how the app learns which target was picked; sending
            // it with EXTRA_CHOSEN_COMPONENT plays the user picking a mail app.
            IntentSender picked = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
            picked.sendIntent(setting, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                    new ComponentName("com.example.mail", "com.example.mail.Compose")), null, null);
            // The points reply is asynchronous, so the test polls; the first check skips a latest
            // dialog without the generic message view, such as a progress dialog.
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_generic_htv_message) != null
                    && shown.equals(message(ShadowDialog.getLatestDialog())));
            ShadowDialog.getLatestDialog().dismiss();
            // The member id is encrypted with the session key (false), the key Login set up;
            // passing member as the assert message prints the whole record on failure.
            String member = SipWebService.getMembInfo(CryptoUtil.encryptString("10000001", false));
            assertTrue(member, member.contains("\"points\":\"270\""));
            Thread.sleep(1100);
        }
    }
}
