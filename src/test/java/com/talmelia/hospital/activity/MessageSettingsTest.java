/*
 * Checks the notification-centre screens against the settings they store, and the push path that
 * reads those settings. The first test goes from NotifyCenterActivity to MessageVoiceActivity,
 * flips the vibration and new-message toggles, and after each flip delivers a push through
 * PushManager.deliverNotification. It then checks the vibrator, the notification manager and the
 * media players recorded by MessagePushTest. The second test turns the SMS reminder off, saves it
 * to the service, and logs in again to see the saved state come back. Stored values are read
 * through PrefsHelper on the "hospital" file.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.android.pushservice.PushManager;
import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The notification centre: new-message, sound and vibration switches, and the SMS reminder. */
public class MessageSettingsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void recordPlayers() {
        // Lets MessagePushTest.players collect the media players that the pushes below create, so
        // the sound checks can read them.
        MessagePushTest.recordPlayers();
    }

    @Test
    public void switchesAreKeptAndRuleThePushAlert() {
        // setup runs the activity through resume; with default settings the summary label shows
        // its "on" text.
        ActivityController<NotifyCenterActivity> center = Robolectric.buildActivity(NotifyCenterActivity.class).setup();
        assertEquals("已开启", ((TextView) center.get().findViewById(R.id.notify_center)).getText().toString());
        center.get().findViewById(R.id.activity_notify_new_message).performClick();
        MessageVoiceActivity voice = launch(MessageVoiceActivity.class, nextStarted(center.get(), MessageVoiceActivity.class));
        ToggleButton sound = voice.findViewById(R.id.mesaage_voice);
        ToggleButton vibration = voice.findViewById(R.id.message_vibrator);
        ToggleButton newMessage = voice.findViewById(R.id.message_new);
        assertTrue(sound.isChecked() && vibration.isChecked() && newMessage.isChecked());

        // The click writes the setting at once: reading "isvibrator" with a default of true still
        // gives false.
        vibration.performClick();
        PrefsHelper prefs = new PrefsHelper(app, "hospital");
        assertFalse(prefs.getBoolean("isvibrator", true));
        PushManager.deliverNotification(app, "缴费通知", "您有一笔费用待支付", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // A null pattern means this push did not vibrate, while the assertion below shows its
        // sound still started in the first recorded player.
        assertNull(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertEquals(ShadowMediaPlayer.State.STARTED, MessagePushTest.players.get(0).getState());

        // Turning new messages off also stores "isvoice" as false, unchecks the sound toggle and
        // disables both remaining toggles.
        newMessage.performClick();
        assertFalse(prefs.getBoolean("notify", true) || prefs.getBoolean("isvoice", true));
        assertFalse(sound.isChecked() || sound.isEnabled() || vibration.isEnabled());
        PushManager.deliverNotification(app, "缴费通知", "您有一笔费用待支付", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // This push posts no notification, and no second player is created, so no sound plays.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(1, MessagePushTest.players.size());

        // Pausing and resuming makes the centre read the stored setting again, so the label
        // switches to its "off" text.
        center.pause().resume();
        assertEquals("已关闭", ((TextView) center.get().findViewById(R.id.notify_center)).getText().toString());
    }

    @Test
    public void smsReminderIsChangedOnTheService() {
        // The reminder is saved to the service for the logged-in member, so a login comes first.
        logIn("10000001", "123456");
        MessageNotifyActivity sms = launch(MessageNotifyActivity.class, new Intent());
        ToggleButton reminder = sms.findViewById(R.id.activity_message_notify_tb);
        assertTrue(reminder.isChecked());
        reminder.performClick();
        sms.findViewById(R.id.activity_message_notify_save).performClick();
        // The save completes after the click, so the test waits until "smsState" is stored as "N"
        // before checking the toast.
        waitFor(() -> "N".equals(new PrefsHelper(app, "hospital").getString("smsState")));
        assertEquals("已关闭短信提醒", ShadowToast.getTextOfLatestToast());

        // a new login brings the setting back from the service
        logIn("10000001", "123456");
        sms = launch(MessageNotifyActivity.class, new Intent());
        // The toggle is now off although nothing was changed on this screen, so its state comes
        // from the new login.
        assertFalse(((ToggleButton) sms.findViewById(R.id.activity_message_notify_tb)).isChecked());
    }
}
