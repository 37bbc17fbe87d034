package com.talmelia.hospital.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import scheme.service.SchemeService;

import java.util.ArrayList;
import java.util.List;

/** The two push services' receivers: ids, alerts, opening the message tab, forced logout. */
public class MessagePushTest extends AppTestBase {

    /**
     * Static so MessageSettingsTest can read the same list. recordPlayers clears it, so index 0 is
     * the first player made in the running test.
     */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // The buffer is static and outlives a test in the same process. Emptying it stops text
        // left by one test from reaching the next.
        GeTuiReceiver.messageBuffer.setLength(0);
        recordPlayers();
    }

    /** Lets every media player play whatever it is given, and keeps it in players. */
    static void recordPlayers() {
        players.clear();
        // Every source reports 500 ms and prepares with no delay, so an alert sound can reach
        // STARTED without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void bindingStoresPushIds() {
        com.baidu.android.pushservice.PushManager.startWork(app, 0, "key");
        com.igexin.sdk.PushManager.getInstance().initialize(app);
        // Binding results arrive as posted callbacks. Both ids are only in the prefs after the
        // main looper has run them.
        shadowOf(Looper.getMainLooper()).idle();
        PrefsHelper prefs = new PrefsHelper(app, "hospital");
        assertNotNull(prefs.getString("channelId"));
        assertNotNull(prefs.getString("clientid"));
    }

    @Test
    public void notificationArrivesWithSoundAndVibration() {
        com.baidu.android.pushservice.PushManager.deliverNotification(app, "缴费通知", "您有一笔费用待支付", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // The receiver's exact pattern is asserted, so changing the vibration timing there breaks
        // this line.
        assertArrayEquals(new long[]{400, 450, 400, 450}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void tappingNotificationOpensMessageTabWithTheNewMessage() throws Exception {
        logIn("10000001", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        ListView today = main.findViewById(MessageListTest.TODAY);
        // Today's list must have loaded its 10 rows before the badge means anything. It reads 5
        // before the push and 6 after.
        waitFor(() -> MessageListTest.rows(today) == 10);
        assertEquals("5", MessageListTest.badge(main));
        // Leave the message tab, so the tap has to bring it back.
        main.findViewById(R.id.personal_radio_button).performClick();

        // The notification's custom content is only "{}". The new message exists only on the
        // service, and the reload after the tap must fetch it. Its readType "N" is what raises the
        // badge to 6.
        SchemeService.addMessage("{\"uniq_sn\":\"MSG019999\",\"membId\":\"10000001\",\"hospName\":\"园区第一人民医院\","
                + "\"date\":\"today 23:59:00\",\"title\":\"缴费通知\",\"content\":\"您有一笔费用待支付\","
                + "\"readType\":\"N\",\"msgType\":\"A01\",\"hic_sn\":\"HIC019999\"}");
        com.baidu.android.pushservice.PushManager.deliverNotification(app, "缴费通知", "您有一笔费用待支付", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        PendingIntent tap = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent;
        tap.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the started intent. controller.newIntent hands it to the
        // MainActivity that is already open.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        controller.newIntent(opened);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) main.findViewById(R.id.contact_radio_button)).isChecked());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("messageFragment").isVisible());
        // The pushed message is expected at position 1 of today's list once the reload lands.
        waitFor(() -> "MSG019999".equals(MessageListTest.item(today, 1).get("uniq_sn")));
        assertEquals("6", MessageListTest.badge(main));
    }

    @Test
    public void tappingNotificationStartsAppThatIsNotRunning() throws Exception {
        // With nobody logged in and no MainActivity built, the same tap starts at
        // PermissionActivity instead.
        com.baidu.android.pushservice.PushManager.deliverNotification(app, "缴费通知", "您有一笔费用待支付", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passThroughMessageOpensMainScreen() {
        com.igexin.sdk.PushManager.deliverMessage(app, "您有一条新消息");
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The extra's key and value are both "pushMessage".
        assertEquals("pushMessage", opened.getStringExtra("pushMessage"));
    }

    @Test
    public void forcedLogoutTextShowsDialogWithIt() {
        MessageListTest.openMain("10000001", "123456");
        com.baidu.android.pushservice.PushManager.deliverNotification(app, "下线通知", "账号已在新设备登录，您被迫下线", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("账号已在新设备登录，您被迫下线", dialogMessage());
        // After a forced logout the login time is stored as the four-letter string "null", not
        // removed.
        assertEquals("null", new PrefsHelper(app, "hospital").getString("login_time"));

        // The second push service's text is only checked with contains, as the dialog may show
        // more than the pushed text.
        com.igexin.sdk.PushManager.deliverMessage(app, "账号在别处登录，被迫下线");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogMessage().contains("账号在别处登录，被迫下线"));
    }

    @Test
    public void ordinaryMessageAfterForcedLogoutShowsNoLogoutAgain() {
        MessageListTest.openMain("10000001", "123456");
        com.igexin.sdk.PushManager.deliverMessage(app, "账号在别处登录，被迫下线");
        shadowOf(Looper.getMainLooper()).idle();
        // Count the dialogs so far. An ordinary message afterwards must add none.
        int dialogs = ShadowDialog.getShownDialogs().size();

        com.igexin.sdk.PushManager.deliverMessage(app, "您有一条新消息");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_generic_htv_message)).getText().toString();
    }
}
