/*
 * Checks the payment-record list a page at a time, and the single-payment detail screen. Paging is
 * driven by hand: scrollToEnd fires the idle scroll event that asks for the next page, and pull
 * plays a drag past the header that refreshes from the first page. Rows are counted and read past
 * the list's header views, so indexes in the tests start at the first record. The last test stands
 * up a local HTTP server that answers only the detail request, to see the detail screen close on a
 * reply without the expected JSON.
 */
package com.talmelia.hospital.activity;

import static com.talmelia.hospital.activity.PayBillTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.wedgit.CustomListView;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Payment records a page at a time (refresh, load more) and one payment's detail. */
public class PayRecordsTest extends AppTestBase {

    @Test
    public void recordsPageByPageAndOpenDetail() {
        logIn("10000001", "123456");
        PayInfoActivity records = launch(PayInfoActivity.class, new Intent().putExtra("timedelay", 0L));
        CustomListView list = records.findViewById(R.id.activity_pay_info_list);
        // The first page holds 10 records, starting with HIC010010.
        waitFor(() -> rows(list) == 10);
        assertEquals("HIC010010", row(list, 0).get("hic_sn"));
        TextView money = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.item_pay_info_inmoney);
        assertEquals("费用总额：￥40.00", money.getText().toString());

        // The next page brings a single row, HIC010020, and the footer then says there is nothing
        // more.
        scrollToEnd(list);
        waitFor(() -> rows(list) == 11);
        assertEquals("HIC010020", row(list, 10).get("hic_sn"));
        TextView footer = records.findViewById(R.id.footview_tv);
        assertEquals("没有更多消息了", footer.getText().toString());

        // A refresh drops back to the first 10 rows and resets the footer text; scrolling again
        // loads the 11th row once more.
        pull(list);
        waitFor(() -> rows(list) == 10);
        assertEquals("加载更多消息", footer.getText().toString());
        scrollToEnd(list);
        waitFor(() -> rows(list) == 11);

        // Position header count plus one is the second record, HIC010011, whose hic_sn becomes the
        // detail screen's extra.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        Intent detailIntent = nextStarted(records, PayInfoDetailsActivity.class);
        assertEquals("HIC010011", detailIntent.getStringExtra("hic_sn"));
        PayInfoDetailsActivity detail = launch(PayInfoDetailsActivity.class, detailIntent);
        waitFor(() -> !text(detail, R.id.activity_pay_info_detail_invoicemoney).isEmpty());
        assertEquals("￥63.50", text(detail, R.id.activity_pay_info_detail_invoicemoney));
        assertEquals("￥28.57", text(detail, R.id.activity_pay_info_detail_cashMoney));
        assertEquals("3205000001", text(detail, R.id.activity_pay_info_detail_memSocialId));
    }

    @Test
    public void lastPageWithNoRecordsShowsEmptyView() {
        logIn("10000002", "222222");
        PayInfoActivity records = launch(PayInfoActivity.class, new Intent().putExtra("timedelay", 0L));
        // Member 10000002 has no records, so the empty view shows and rows reads 0, not the -1 of
        // a list with no adapter.
        waitFor(() -> records.findViewById(R.id.payinfo_nodate).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(records.findViewById(R.id.activity_pay_info_list)));
    }

    @Test
    public void detailReplyWithoutCodeClosesTheScreen() throws IOException {
        logIn("10000001", "123456");
        // a service that answers only the detail, with plain text sealed as the app decodes it, not its JSON
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><GetPayDetailResponse><return>" + CryptoUtil.encryptString("系统维护中", false)
                + "</return></GetPayDetailResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // service address.
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/", exchange -> {
            // Requests are told apart by their body. Only a body naming GetPayDetail gets the
            // sealed reply; anything else gets 404 with no body, which is what length -1 means.
            if (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("GetPayDetail")) {
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        service.start();
        // The hospital.serviceUrl property is set to this server's address before the screen makes
        // its request.
        System.setProperty("hospital.serviceUrl", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + service.getAddress().getPort() + "/services/medicalService");
        try {
            PayInfoDetailsActivity detail = launch(PayInfoDetailsActivity.class, new Intent().putExtra("hic_sn", "HIC010011"));
            // The screen ends itself and leaves the amount blank instead of showing a value.
            waitFor(detail::isFinishing);
            assertEquals("", text(detail, R.id.activity_pay_info_detail_invoicemoney));
        } finally {
            // Stopped in finally so that a failing assertion does not leave the server bound.
            service.stop(0);
        }
    }

    /** Scrolls to the last row and lets the list come to rest, which asks for the next page. */
    private static void scrollToEnd(CustomListView list) {
        // At most 20 scrolls of one list height each, stopping as soon as the last row is visible,
        // so a list that keeps growing cannot hang the test.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight());
        }
        // Calls the list's idle scroll callback directly.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Pulls the list down past its header, as a finger does, and lets go. */
    private static void pull(CustomListView list) {
        // First returns to the top, at most 20 screens up, so that the drag starts with the first
        // row shown.
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-list.getHeight());
        }
        long now = SystemClock.uptimeMillis();
        // All four events share one timestamp. The finger goes down at y 10, moves 30 px to 40,
        // then on to 2000, a drag of 1990 px, and lifts there.
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 40, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 2000, 0));
    }

    private static int rows(CustomListView list) {
        // Returns -1 while no adapter is set, so waits for a count cannot pass before the list is
        // filled; otherwise header and footer views are taken off the count.
        return list.getAdapter() == null ? -1 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> row(CustomListView list, int index) {
        // Items are cast to string maps with keys such as hic_sn, and the index is shifted past
        // the headers.
        return (Map<String, String>) list.getItemAtPosition(list.getHeaderViewsCount() + index);
    }
}
