/*
 * Shows a settings screen that only sets its title and closes when the title-bar back button is
 * pressed; onCreate inflates the layout and then calls initViews, initData and initListeners in
 * that order.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

/**
 * 支付设置
 */
public class PaySettingActivity extends BaseActivity {

    /**
     * title
     */
    private TextView titleView;
    private ImageButton backButton;

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paysetting);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        // title
        titleView = (TextView) findViewById(R.id.normal_title_text);
        backButton = (ImageButton) findViewById(R.id.normal_title_back);

    }

    @Override
    protected void initData() {
        // The listener is attached in initData, so initViews must already have found backButton.
        backButton.setOnClickListener(backClickListener);
    }

    @Override
    protected void initListeners() {
        titleView.setText("支付设置");
       
    }

    /**
     * 返回
     */
    private DebouncedClickListener backClickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View v) {
            // Only the back button id finishes the activity; other ids fall through to no action.
            switch (v.getId()) {
            case R.id.normal_title_back:
                finish();
                break;
            default:
                break;
            }
        }
    };

}
