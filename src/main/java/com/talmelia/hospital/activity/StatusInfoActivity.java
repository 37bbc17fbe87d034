/*
 * Shows the status-flow screen: it sets the title, finds the CustomListView and binds the title
 * bar's back button to close the activity. No adapter is set on the list in this class, so it
 * shows only what the layout itself provides.
 */
package com.talmelia.hospital.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.wedgit.CustomListView;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

public class StatusInfoActivity extends Activity {
    private TextView titleText;
    private CustomListView statusList;
    private ImageButton backButton;

    /**
     * Handles only the back button id by finishing the activity; any other view id reaches the
     * default branch and is ignored.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()) {
                case R.id.normal_title_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_info);
        // initViews must run before bindListeners, which uses the backButton found there.
        initViews();
        bindListeners();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.normal_title_text);
        backButton = (ImageButton) findViewById(R.id.normal_title_back);
        statusList = (CustomListView) findViewById(R.id.activity_status_info_listview);
        titleText.setText("状态流程");
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
    }
}
