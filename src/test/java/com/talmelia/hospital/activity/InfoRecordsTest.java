package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.wedgit.CustomListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InfoRecordsTest extends AppTestBase {

    @Test
    public void prescriptionsPageByPageThenOneDetail() {
        logIn("10000001", "123456");
        ClinicQueryActivity menu = launch(ClinicQueryActivity.class, new Intent());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        menu.findViewById(R.id.activity_clinic_query_minfo_item).performClick();
        Intent open = nextStarted(menu, MedicineInfoActivity.class);
        System.out.println("timedelay " + open.getLongExtra("timedelay", 99));
        MedicineInfoActivity records = launch(MedicineInfoActivity.class, open);
        CustomListView list = records.findViewById(R.id.activity_medicine_info_lv);
        waitFor(() -> rows(list) > 0);
        assertEquals(10, rows(list));
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        System.out.println("last " + list.getLastVisiblePosition() + " of " + list.getCount() + " h " + list.getHeight());
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> rows(list) == 11);
    }

    private static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
