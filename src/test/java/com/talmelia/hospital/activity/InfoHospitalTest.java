/*
 * Logs in, opens the hospital list from the help menu, pages it from ten rows to twelve, and
 * checks the end note and the last hospital's name. It then clicks a row and follows the route
 * screen to the map intent it fires. Each screen is launched from the intent the screen before it
 * started, so it receives the extras the app put there.
 */
package com.talmelia.hospital.activity;

import static com.talmelia.hospital.activity.InfoRecordsTest.loadMore;
import static com.talmelia.hospital.activity.InfoRecordsTest.rows;
import static com.talmelia.hospital.activity.InfoRecordsTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.amap.RouteActivity;
import com.talmelia.hospital.wedgit.CustomListView;

import org.junit.Test;

/** Cooperating hospitals page by page, and the route to one of them. */
public class InfoHospitalTest extends AppTestBase {

    @Test
    public void hospitalsPageByPageThenRoute() {
        logIn("10000001", "123456");
        HelpAndFeedBack menu = launch(HelpAndFeedBack.class, new Intent());
        menu.findViewById(R.id.activity_helpfeedback_hospital_item).performClick();
        HospitalInfoActivity hospitals = launch(HospitalInfoActivity.class, nextStarted(menu, HospitalInfoActivity.class));
        CustomListView list = hospitals.findViewById(R.id.activity_hospital_info_list);
        // The first page holds ten rows; loadMore scrolls to the end, which brings a second page
        // of two, and the footer then shows the end note.
        waitFor(() -> rows(list) == 10);
        loadMore(list);
        waitFor(() -> rows(list) == 12);
        assertEquals("已经到底了", text(hospitals, R.id.footview_tv));
        // Adapter positions count the headers first, so header count + 11 is the twelfth data row,
        // the last one loaded.
        assertEquals("斜塘社区卫生服务中心",
                text(list.getAdapter().getView(list.getHeaderViewsCount() + 11, null, list), R.id.hos_name));

        // Header count + 1 is the second data row; that hospital's name goes into the route intent
        // as hospName.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        Intent routeIntent = nextStarted(hospitals, RouteActivity.class);
        assertEquals("园区中医医院", routeIntent.getStringExtra("hospName"));
        RouteActivity route = launch(RouteActivity.class, routeIntent);
        assertEquals("目的地：园区中医医院", text(route, R.id.activity_route_destination));
        route.findViewById(R.id.activity_route_navigate).performClick();
        // The navigate button starts a VIEW intent whose geo URI carries the URI-encoded hospital
        // name as its query.
        Intent map = org.robolectric.Shadows.shadowOf(route).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=" + Uri.encode("园区中医医院"), map.getDataString());
    }
}
