/*
 * Drives the message-search screen, MessageHistorySeclector, in Robolectric. Each test logs in,
 * reaches the search from the main screen, sets the date fields and a type filter, runs the
 * search, and checks the result rows and the screen a row opens. openSearch waits for the end date
 * to be filled before any test touches the form. Taps that go through the screen's shared listener
 * are spaced by tapAfterGuard. The expected counts come from the seeded account "10000001": six
 * pay results in the last month, four notice results and six unread on the badge.
 */
package com.talmelia.hospital.activity;

import static com.talmelia.hospital.activity.MessageListTest.badge;
import static com.talmelia.hospital.activity.MessageListTest.click;
import static com.talmelia.hospital.activity.MessageListTest.find;
import static com.talmelia.hospital.activity.MessageListTest.item;
import static com.talmelia.hospital.activity.MessageListTest.openMain;
import static com.talmelia.hospital.activity.MessageListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.service.ReadStatusHelper;
import com.talmelia.hospital.util.ServerConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Map;

/** Searching messages by date range and type, and the "newmessage" reload that reading from there brings. */
public class MessageSearchTest extends AppTestBase {

    /**
     * Both flags are static, so they outlive a test in the same JVM. Clearing them here keeps a
     * read mark made by one test from changing what the next one sees.
     */
    @Before
    public void freshProcess() {
        ReadStatusHelper.success = false;
        ServerConfig.messageMarkedRead = false;
    }

    /**
     * The first search shows a start date 30 days back with the pay filter, giving six rows. The
     * second search moves the end date onto that same day, and the pay bill HIC010003 is not dated
     * that day, so the result is empty.
     */
    @Test
    public void searchByDateRangeAndTypeOpensPayMessage() {
        MessageHistorySeclector search = openSearch(openMain("10000001", "123456"));
        LocalDate monthAgo = LocalDate.now().minusDays(30);
        pickDate(search, R.id.search_starttime, monthAgo);
        // The start field is written without zero padding, so month 3 and day 5 show as "-3-5",
        // not "-03-05". The end field, checked in openSearch, uses LocalDate.toString and is
        // padded.
        assertEquals(monthAgo.getYear() + "-" + monthAgo.getMonthValue() + "-" + monthAgo.getDayOfMonth(),
                ((EditText) search.findViewById(R.id.search_starttime)).getText().toString());
        search.findViewById(R.id.search_message_pay).performClick();
        // The date picker's button was tapped less than a second earlier, so a plain click on the
        // search button would be dropped by the shared listener.
        tapAfterGuard(search.findViewById(R.id.message_btn_search));
        ListView results = search.findViewById(R.id.message_search_listview);
        // Results arrive from the service after the click, so the row count is polled rather than
        // read once.
        waitFor(() -> rows(results) == 6);

        // The row is picked by its hic_sn, not by position, so the test does not depend on the
        // order the service returns.
        int bill = find(results, m -> "HIC010003".equals(m.get("hic_sn")));
        click(results, bill);
        assertEquals("HIC010003", nextStarted(search, MessagePayActivity.class).getStringExtra("hic_sn"));

        // a range with no such message: the last page is empty and the screen says so
        pickDate(search, R.id.search_endtime, monthAgo);
        // The end-date tap came less than a second before this one, so it goes through the guard
        // as well.
        tapAfterGuard(search.findViewById(R.id.message_btn_search));
        waitFor(() -> search.findViewById(R.id.search_nodate).getVisibility() == View.VISIBLE);
    }

    /**
     * The badge counts six unread before the search. Reading one notice from the results and
     * pressing back must bring the main list down to five.
     */
    @Test
    public void readingFromSearchReloadsMainListOnBack() {
        MainActivity main = openMain("10000001", "123456");
        MessageHistorySeclector search = openSearch(main);
        assertEquals("6", badge(main));
        search.findViewById(R.id.search_message_tishi).performClick();
        search.findViewById(R.id.message_btn_search).performClick();
        ListView results = search.findViewById(R.id.message_search_listview);
        waitFor(() -> rows(results) == 4);
        int unread = find(results, m -> "N".equals(m.get("readType")));
        // The row's own map is kept so the wait below can see its readType turn to "Y" in place
        // once the read is recorded.
        Map<String, String> message = item(results, unread);
        click(results, unread);
        nextStarted(search, MessageInfoActivity.class);
        // Marking as read finishes after MessageInfoActivity has been started, so this waits for
        // it.
        waitFor(() -> "Y".equals(message.get("readType")));

        // The back key finishes the search, and the main screen then reloads its list, which is
        // what lowers the badge.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(search.isFinishing());
        waitFor(() -> "5".equals(badge(main)));
    }

    /**
     * Unlike the notice case, the pay row's readType is already "Y" when MessagePayActivity has
     * been started, with no wait needed.
     */
    @Test
    public void payMessageReadFromSearchIsMarkedRead() {
        MessageHistorySeclector search = openSearch(openMain("10000001", "123456"));
        search.findViewById(R.id.search_message_pay).performClick();
        search.findViewById(R.id.message_btn_search).performClick();
        ListView results = search.findViewById(R.id.message_search_listview);
        waitFor(() -> rows(results) > 0);
        int bill = find(results, m -> "N".equals(m.get("readType")));
        Map<String, String> message = item(results, bill);
        click(results, bill);
        nextStarted(search, MessagePayActivity.class);
        assertEquals("Y", message.get("readType"));
    }

    /**
     * The search is launched straight from an empty Intent after logIn, skipping openSearch,
     * because only the key handling is under test.
     */
    @Test
    public void volumeKeyLeavesSearchOpen() {
        logIn("10000001", "123456");
        MessageHistorySeclector search = launch(MessageHistorySeclector.class, new Intent());
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(search.isFinishing());
    }

    /** Opens the search from the all-messages page, with the dates set to the service's day. */
    private static MessageHistorySeclector openSearch(MainActivity main) {
        // The second radio button selects the all-messages page, and its image button starts the
        // search.
        main.findViewById(R.id.fragment_message_rb2).performClick();
        main.findViewById(R.id.fragment_message_imgbtn).performClick();
        // nextStarted hands back the intent MainActivity started, and launch brings that activity
        // up from it.
        MessageHistorySeclector search = launch(MessageHistorySeclector.class, nextStarted(main, MessageHistorySeclector.class));
        // The end date is filled after the screen opens, from the service's day, so this waits for
        // the field to be non-empty before comparing it with today in ISO form.
        waitFor(() -> ((EditText) search.findViewById(R.id.search_endtime)).length() > 0);
        assertEquals(LocalDate.now().toString(), ((EditText) search.findViewById(R.id.search_endtime)).getText().toString());
        return search;
    }

    /** The screen's buttons share one listener that drops a tap within a second of the last. */
    private static void tapAfterGuard(View button) {
        try {
            // Sleeps 1100 ms, 100 ms past the one-second window, so the next tap is not treated as
            // a repeat.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a caller further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        button.performClick();
    }

    private static void pickDate(MessageHistorySeclector search, int field, LocalDate date) {
        tapAfterGuard(search.findViewById(field));
        // The field's tap is expected to open a DatePickerDialog, taken here as the latest dialog
        // shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based while LocalDate's are one-based, so March (3) is passed
        // as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // The positive button writes the picked date into the field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets any work posted by the dialog's listener finish before the
        // caller reads the field.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
