package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;

import org.junit.Test;

public class MessageListTest extends AppTestBase {

    static void drag(View v, float x, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explore() {
        Intent main = logIn("10000001", "123456");
        MainActivity activity = launch(MainActivity.class, main);
        ListView lv = (ListView) activity.findViewById(R.id.viewpager_message_this_listview);
        waitFor(() -> lv.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("count " + lv.getCount() + " first " + lv.getFirstVisiblePosition() + " last " + lv.getLastVisiblePosition() + " ch " + lv.getChildCount());
        for (int k = 0; k < 5; k++) {
        drag(lv, 160, 350, 160, 10);
        System.out.println("count " + lv.getCount() + " first " + lv.getFirstVisiblePosition() + " last " + lv.getLastVisiblePosition());
        }
        waitFor(() -> lv.getCount() == 13);
        View fv = lv.getAdapter().getView(lv.getCount() - 1, null, lv);
        TextView foot = fv.findViewById(R.id.footview_tv);
        System.out.println("after load count " + lv.getCount() + " foot " + foot.getText());
        lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("top first " + lv.getFirstVisiblePosition());
        drag(lv, 160, 10, 160, 360);
        View hv = lv.getAdapter().getView(0, null, lv);
        System.out.println("hdr " + ((TextView) hv.findViewById(R.id.tv_listview_header_state)).getText() + " h " + hv.getMeasuredHeight());
        waitFor(() -> lv.getCount() == 12);
        System.out.println("after refresh count " + lv.getCount());
        // swipe
        View row = lv.getChildAt(1);
        System.out.println("row " + row + " top " + row.getTop() + " h " + row.getHeight());
        drag(lv, 250, row.getTop() + 20, 100, row.getTop() + 20);
        android.view.ViewGroup menu = (android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(1);
        System.out.println("menu vis " + menu.getVisibility() + " children " + menu.getChildCount());
    }
}
