/*
 * Exercises the main screen: switching tabs between the message and personal fragments, the unread
 * badge of the chosen message page, and the today and all lists as they page, refresh and delete
 * by swipe. It also covers reading messages, which counts the badge down, and the newmessage
 * broadcast. Gestures go through drag as timed MotionEvents, so the lists see the scrolls and
 * swipes a finger makes. openMain turns on touch mode before launching and waits until both lists
 * have adapters. ReadStatusHelper.success is static and outlives a test in the same JVM, so it is
 * cleared before each one.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.service.ReadStatusHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import scheme.service.SchemeService;

import java.util.Map;
import java.util.function.Predicate;

/** The main screen's tabs and badge, and the today / all message lists. */
public class MessageListTest extends AppTestBase {

    /**
     * Ids of the two lists: TODAY is on the first message page and ALL on the second.
     */
    static final int TODAY = R.id.viewpager_message_this_listview;
    static final int ALL = R.id.viewpager_message_history_listview;

    @Before
    public void freshProcess() {
        // Clears the static flag so each test starts as a newly started process would.
        ReadStatusHelper.success = false;
    }

    @Test
    public void tabsSwitchAndBadgeShowsUnreadOfThePage() {
        MainActivity main = openMain("10000001", "123456");
        // The badge counts the unread messages of the page shown: five on the first page and,
        // after fragment_message_rb2 is clicked, six on the second.
        assertEquals("5", badge(main));
        Fragment messages = main.getSupportFragmentManager().findFragmentByTag("messageFragment");

        main.findViewById(R.id.personal_radio_button).performClick();
        // Fragment transactions run on the main looper; idling it applies the hide and show before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("personalFragment").isVisible());
        main.findViewById(R.id.contact_radio_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isVisible());

        main.findViewById(R.id.fragment_message_rb2).performClick();
        assertEquals("6", badge(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_message_imgbtn).getVisibility());
    }

    @Test
    public void listsLoadPageByPageToTheLastAndRefresh() {
        MainActivity main = openMain("10000001", "123456");
        ListView today = main.findViewById(TODAY);
        assertEquals(10, rows(today));
        // getChildAt takes an index among the visible children, so list position 1 becomes an
        // index by subtracting the first visible position.
        View afternoon = today.getChildAt(1 - today.getFirstVisiblePosition());
        assertEquals("14:44:00", ((TextView) afternoon.findViewById(R.id.activity_tmessage_item_time)).getText().toString());
        scrollToEnd(today);
        // The today list goes from 10 to 11 rows and ends with its end note, and a refresh returns
        // it to 10. The all list goes from 10 to 16 rows.
        waitFor(() -> rows(today) == 11);
        assertEquals("没有更多消息了", ((TextView) footer(today).findViewById(R.id.footview_tv)).getText().toString());
        pullDown(today);
        waitFor(() -> rows(today) == 10);

        main.findViewById(R.id.fragment_message_rb2).performClick();
        ListView all = main.findViewById(ALL);
        assertEquals(10, rows(all));
        scrollToEnd(all);
        waitFor(() -> rows(all) == 16);
    }

    @Test
    public void swipeMenuDeletesMessageFromListAndService() {
        MainActivity main = openMain("10000002", "222222");
        ListView today = main.findViewById(TODAY);
        assertEquals(1, rows(today));
        assertEquals("1", badge(main));

        // Swipes the row at position 1 left through its middle, from x 300 to 100; the row's
        // second child holds the menu, and its first button deletes.
        ViewGroup row = (ViewGroup) today.getChildAt(1 - today.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        drag(today, 300, y, 100, y);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        waitFor(() -> rows(today) == 0);
        // With no unread left the badge is hidden, which badge reports as "".
        assertEquals("", badge(main));

        // A refresh shows the empty view and no rows, so the deletion held on the service.
        pullDown(today);
        waitFor(() -> main.findViewById(R.id.viewpager_message_this_nullm).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(today));
    }

    @Test
    public void readingMessagesMarksThemReadAndCountsDown() {
        MainActivity main = openMain("10000001", "123456");
        ListView today = main.findViewById(TODAY);
        // Type A01 opens the pay screen, so the plain message is the first unread one of any other
        // type.
        int plain = find(today, m -> "N".equals(m.get("readType")) && !"A01".equals(m.get("msgType")));
        // message is the map the adapter returned; the wait below watches it until its readType
        // becomes Y.
        Map<String, String> message = item(today, plain);
        click(today, plain);
        Intent info = nextStarted(main, MessageInfoActivity.class);
        // The badge drops from 5 to 4 on the click itself.
        assertEquals("4", badge(main));
        waitFor(() -> "Y".equals(message.get("readType")));
        MessageInfoActivity screen = launch(MessageInfoActivity.class, info);
        assertEquals(message.get("title"), ((TextView) screen.findViewById(R.id.normal_title_text)).getText().toString());
        assertEquals(message.get("content"), ((TextView) screen.findViewById(R.id.messageinfo_content)).getText().toString());

        int pay = find(today, m -> "N".equals(m.get("readType")) && "A01".equals(m.get("msgType")));
        String hicSn = item(today, pay).get("hic_sn");
        click(today, pay);
        Intent bill = nextStarted(main, MessagePayActivity.class);
        assertEquals(hicSn, bill.getStringExtra("hic_sn"));
        assertEquals("3", badge(main));
        MessagePayActivity payScreen = launch(MessagePayActivity.class, bill);
        waitFor(() -> ((TextView) payScreen.findViewById(R.id.activity_message_pay_invoicemoney)).length() > 0);

        // the service keeps both as read: a refresh brings the same count
        pullDown(today);
        // Waits for both the full page and the pay message's read mark, since the refreshed list
        // may first show fewer rows.
        waitFor(() -> rows(today) == 10 && "Y".equals(item(today, pay).get("readType")));
        assertEquals("3", badge(main));
        // The plain message also stays read after the refresh.
        assertFalse("N".equals(item(today, plain).get("readType")));
    }

    @Test
    public void listsLoadOnATabletWithoutMobileRadio() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected Wi-Fi network as the active one and removes the mobile network info, as
        // on a device with no mobile radio.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        MainActivity main = openMain("10000001", "123456");
        assertEquals(10, rows(main.findViewById(TODAY)));
        assertEquals("5", badge(main));
    }

    @Test
    public void newMessageShowsAfterTheTenthRequest() {
        MainActivity main = openMain("10000001", "123456");
        ListView today = main.findViewById(TODAY);
        pullDown(today);
        // Each reload is followed by idle so it runs before the next broadcast starts another.
        idle();
        for (int reload = 0; reload < 3; reload++) {
            main.sendBroadcast(new Intent("newmessage"));
            idle();
        }
        // nine requests done: this reload's today request is the tenth, the all-messages one the eleventh
        SchemeService.addMessage("{\"uniq_sn\":\"MSG019999\",\"membId\":\"10000001\",\"hospName\":\"园区第一人民医院\","
                + "\"date\":\"today 23:59:00\",\"title\":\"缴费通知\",\"content\":\"您有一笔费用待支付\","
                + "\"readType\":\"N\",\"msgType\":\"A01\",\"hic_sn\":\"HIC019999\"}");
        main.sendBroadcast(new Intent("newmessage"));
        waitFor(() -> "MSG019999".equals(item(today, 1).get("uniq_sn")));
    }

    @Test
    public void closedMainScreenLeavesNoMessageReceiver() {
        logIn("10000001", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        waitFor(() -> ((ListView) controller.get().findViewById(TODAY)).getAdapter() != null);
        // Runs the screen through pause, stop and destroy, after which no registered receiver may
        // still listen for newmessage.
        controller.pause().stop().destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getIntentFilter().hasAction("newmessage"));
        }
    }

    /** Logs the member in and opens the main screen with both message lists loaded. */
    static MainActivity openMain(String account, String password) {
        // a finger works the screen (setSelection keeps to the list's top row, as on a touch screen)
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        logIn(account, password);
        MainActivity main = launch(MainActivity.class, new Intent());
        waitFor(() -> ((ListView) main.findViewById(TODAY)).getAdapter() != null
                && ((ListView) main.findViewById(ALL)).getAdapter() != null);
        return main;
    }

    /** The badge's count as the main screen shows it; "" while hidden. */
    static String badge(MainActivity main) {
        TextView badge = main.findViewById(R.id.activity_main_message_badge);
        // A hidden badge reads as "", so an empty count and a hidden badge look the same to the
        // tests.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    static int rows(ListView list) {
        // Returns 0 without an adapter, unlike the -1 of the helper in InfoRecordsTest; the count
        // leaves out headers and footers.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> item(ListView list, int position) {
        return (Map<String, String>) list.getItemAtPosition(position);
    }

    /** The list position of the first message that matches. */
    static int find(ListView list, Predicate<Map<String, String>> matches) {
        // Only data positions are searched, headers and footers skipped; the first match wins, and
        // no match fails the test.
        for (int position = list.getHeaderViewsCount(); position < list.getCount() - list.getFooterViewsCount(); position++) {
            if (matches.test(item(list, position))) {
                return position;
            }
        }
        throw new AssertionError("no such message");
    }

    static void click(ListView list, int position) {
        // The view passed is the visible child at that position; if the row is off screen,
        // getChildAt gives null.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    static View footer(ListView list) {
        // The footer is the last position in the list's adapter.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    /** Moves a finger slowly over the view from one point to another, as a user scrolls or swipes. */
    static void drag(View view, float x, float y, float toX, float toY) {
        // Down at the start, then ten moves 100 ms apart in equal tenths: from y 300 to 100, step
        // 3 is at y 240. A final move comes at 2000 ms on the end point, so the release carries
        // little or no speed, and up follows 100 ms later.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 2100, MotionEvent.ACTION_UP, toX, toY, 0));
        // Idles the main looper so the list handles what the gesture set off before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls up until the end of the list shows, where the list asks for the next page. */
    static void scrollToEnd(ListView list) {
        // Up to eight drags, each from near the bottom to near the top, stopping once the last
        // position (the footer) is visible.
        for (int tries = 0; tries < 8 && list.getLastVisiblePosition() < list.getCount() - 1; tries++) {
            drag(list, 160, list.getHeight() - 10, 160, 10);
        }
    }

    /** Scrolls down to the top of the list and pulls it further down, which refreshes it. */
    static void pullDown(ListView list) {
        // Drags downward until the first position shows, at most eight times; the one further drag
        // from the top pulls past it.
        for (int tries = 0; tries < 8 && list.getFirstVisiblePosition() > 0; tries++) {
            drag(list, 160, 10, 160, list.getHeight() - 10);
        }
        drag(list, 160, 10, 160, list.getHeight() - 10);
    }
}
