/*
 * Covers the query menu: the prescription list, which pages, refreshes and opens one
 * prescription's medicines, and the failure path once the service is stopped. It also covers the
 * timedelay extra that moves the list's cutoff and the two qualification screens with their
 * refusal dialog. The static helpers at the bottom are shared with other tests in this package.
 * loadMore and pull act on a list as scrolling and touch would, and the tests then wait on row
 * counts rather than on fixed delays.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.dialog.LoadingDialog;
import com.talmelia.hospital.wedgit.CustomListView;
import com.talmelia.hospital.wedgit.MyLListview;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import scheme.service.SchemeService;

/** The query menu: prescription records and their medicines, and the two qualification queries. */
public class InfoRecordsTest extends AppTestBase {

    /**
     * One day in milliseconds, 86,400,000; the 24L keeps the product long. -365 * DAY =
     * -31,536,000,000, which would not fit in an int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void prescriptionsPageByPageThenOneDetail() {
        logIn("10000001", "123456");
        ClinicQueryActivity menu = launch(ClinicQueryActivity.class, new Intent());
        // Waits until the most recent dialog has closed before the menu row is clicked.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        menu.findViewById(R.id.activity_clinic_query_minfo_item).performClick();
        Intent open = nextStarted(menu, MedicineInfoActivity.class);
        // the stand-in shares this machine's clock: the offset is under a second (the server sends whole seconds)
        assertTrue(Math.abs(open.getLongExtra("timedelay", Long.MAX_VALUE)) < 2000);

        MedicineInfoActivity records = launch(MedicineInfoActivity.class, open);
        CustomListView list = records.findViewById(R.id.activity_medicine_info_lv);
        // First page ten rows, loadMore brings an eleventh and the end note, then a pull refreshes
        // back to the first page of ten.
        waitFor(() -> rows(list) == 10);
        View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("园区第一人民医院", text(first, R.id.item_medicine_info_hospital_name));
        assertEquals("￥382.60", text(first, R.id.item_medicine_info_tprice));
        loadMore(list);
        waitFor(() -> rows(list) == 11);
        assertEquals("已经到底了", text(records, R.id.footview_tv));
        pull(list);
        waitFor(() -> rows(list) == 10);

        // Clicking the first data row, just after the headers, starts the detail screen with that
        // row's hic_sn.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent detailIntent = nextStarted(records, MedicineInfoDetialActivity.class);
        assertEquals("HIC010010", detailIntent.getStringExtra("hic_sn"));
        MedicineInfoDetialActivity detail = launch(MedicineInfoDetialActivity.class, detailIntent);
        MyLListview medicines = detail.findViewById(R.id.activity_medicine_info_detail_lv);
        // The medicines list is read from adapter position 0 with no header offset; ten rows
        // first, then loadMore brings it to twelve, with index 11 the last.
        waitFor(() -> rows(medicines) == 10);
        assertEquals("园区第一人民医院", text(detail, R.id.activity_medicine_info_detail_hospname));
        assertEquals("￥382.60", text(detail, R.id.activity_medicine_info_detail_total));
        assertEquals("阿莫西林胶囊", text(medicines.getAdapter().getView(0, null, medicines), R.id.item_medicine_detail_mname));
        loadMore(medicines);
        waitFor(() -> rows(medicines) == 12);
        assertEquals("藿香正气水", text(medicines.getAdapter().getView(11, null, medicines), R.id.item_medicine_detail_mname));
    }

    /** The medicines' request gets no reply (the service is down): the screen says so and closes. */
    @Test
    public void detailWithoutAReplySaysSoAndCloses() {
        logIn("10000001", "123456");
        // The service is stopped before the screen opens, so its medicines request gets no reply.
        SchemeService.stop();
        MedicineInfoDetialActivity detail = launch(MedicineInfoDetialActivity.class,
                new Intent().putExtra("hic_sn", "HIC010010"));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("获取数据失败,请稍后重试！", text(ShadowToast.getLatestToast().getView(), R.id.toast_text));
        // isFinishing is true once the activity has called finish.
        assertTrue(detail.isFinishing());
    }

    /** timedelay is an offset from now: 30 days back leaves the older prescriptions, one page (code "1"). */
    @Test
    public void timeOffsetMovesTheCutoffAndTheLastPageStopsPaging() {
        logIn("10000001", "123456");
        MedicineInfoActivity records = launch(MedicineInfoActivity.class,
                new Intent().putExtra("timedelay", -30 * DAY));
        CustomListView list = records.findViewById(R.id.activity_medicine_info_lv);
        waitFor(() -> rows(list) == 7);
        // row reads hic_sn from the map at the data row's position, offset past the headers.
        assertEquals("HIC010014", row(list, 0));
        // No waitFor follows, because on a known last page the list sends no request; it only
        // changes the footer note.
        loadMore(list);
        // the last page is known: no further request, only the note that nothing more comes
        assertEquals("没有更多消息了", text(records, R.id.footview_tv));
        assertEquals(7, rows(list));

        // A year back leaves nothing: the no-data view shows and the list has zero rows.
        MedicineInfoActivity none = launch(MedicineInfoActivity.class, new Intent().putExtra("timedelay", -365 * DAY));
        waitFor(() -> none.findViewById(R.id.medicine_nodate).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(none.findViewById(R.id.activity_medicine_info_lv)));
    }

    @Test
    public void specialProjectQualificationAndRefusal() {
        logIn("10000001", "123456");
        ClinicQueryActivity menu = launch(ClinicQueryActivity.class, new Intent());
        menu.findViewById(R.id.activity_clinic_query_sinfo_item).performClick();
        SpecProjectQueryActivity spec = launch(SpecProjectQueryActivity.class, nextStarted(menu, SpecProjectQueryActivity.class));
        ListView list = spec.findViewById(R.id.activity_spec_pro_listview);
        waitFor(() -> rows(list) == 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("门诊透析", text(first, R.id.item_spec_clinic));
        assertEquals("开始时间：2024-01-01", text(first, R.id.item_spec_start_time));
        assertEquals("社保卡号：3205000001", text(spec, R.id.activity_spec_pro_socialid));

        // The second member has no qualification. The screen opens with an empty intent, shows the
        // refusal dialog, and its button closes the screen.
        logIn("10000002", "222222");
        SpecProjectQueryActivity refused = launch(SpecProjectQueryActivity.class, new Intent());
        assertEquals("未查询到相关资格", refusal());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_generic_btn_button1).performClick();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void rescueQualificationAndRefusal() {
        logIn("10000001", "123456");
        ClinicQueryActivity menu = launch(ClinicQueryActivity.class, new Intent());
        menu.findViewById(R.id.activity_clinic_query_hinfo_item).performClick();
        HelpingActivity rescue = launch(HelpingActivity.class, nextStarted(menu, HelpingActivity.class));
        ListView list = rescue.findViewById(R.id.activity_helping_listview);
        waitFor(() -> rows(list) == 1);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("救助类型：", text(first, R.id.item_helping));
        assertEquals("低保对象", text(first, R.id.item_spec_clinic));

        logIn("10000002", "222222");
        HelpingActivity refused = launch(HelpingActivity.class, new Intent());
        assertEquals("未查询到相关资格", refusal());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_generic_btn_button1).performClick();
        assertTrue(refused.isFinishing());
    }

    /** The message of the dialog the screen shows after its request (not the progress dialog). */
    static String refusal() {
        // While the request runs, the latest dialog is the LoadingDialog, so the wait skips past
        // it; the dialog after it must be showing.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        return text(shown.getWindow().getDecorView(), R.id.dialog_generic_htv_message);
    }

    static int rows(ListView list) {
        // Returns -1 until an adapter is set, so a wait for zero rows cannot pass before the list
        // has loaded. Data rows are the count minus headers and footers: 12 in all, with one
        // header and one footer, gives 10.
        return list.getAdapter() == null ? -1 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @SuppressWarnings("unchecked")
    private static String row(ListView list, int index) {
        // Each item is a map of field names; the position is offset past the headers so index 0 is
        // the first data row.
        return ((java.util.Map<String, String>) list.getItemAtPosition(list.getHeaderViewsCount() + index)).get("hic_sn");
    }

    static String text(View in, int id) {
        // If the id is not in the tree, findViewById gives null and getText throws a
        // NullPointerException.
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    static String text(Activity in, int id) {
        return text(in.getWindow().getDecorView(), id);
    }

    /** Scrolls the list to its end as a finger would, and lets it settle there. */
    static <T extends ListView & AbsListView.OnScrollListener> void loadMore(T list) {
        // Scrolls half a height per step, at most 20 steps, until the last position (footer
        // included) is visible; the idle call after it ends the scroll.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Pulls the list down from its top and lets go. */
    static void pull(CustomListView list) {
        // Scrolls back to the first position, at most 20 half-height steps, so the pull starts at
        // the top.
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-list.getHeight() / 2);
        }
        long now = SystemClock.uptimeMillis();
        // The events go straight to onTouchEvent: down at y 10, a move of 30, a long move to y
        // 2000, then up. All share one event time.
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 40, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 2000, 0));
    }
}
