/*
 * Shows a clinic's name, taken from the "clinic" extra, as the screen title, with a back button
 * that closes the screen.
 */
package com.talmelia.hospital.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

/**
 * description : 就诊检索之具体门诊信息activity
 */
public class ClinicDetailActivity extends Activity {
    private TextView titleText;
    private ImageButton backButton;
    private String clinicName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_detail);
        // bindViews must run first, because loadClinicName, called from setupListeners, writes to
        // titleText.
        bindViews();
        setupListeners();
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.normal_title_text);
        backButton = (ImageButton) findViewById(R.id.normal_title_back);
    }

    private void setupListeners() {
        loadClinicName();
        backButton.setOnClickListener(backClickListener);
    }

    /**
     * Acts only on the back button id; any other view id is ignored.
     */
    private DebouncedClickListener backClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View clickView) {
            switch (clickView.getId()) {
                case R.id.normal_title_back:
                    ClinicDetailActivity.this.finish();
                    break;
            }
        }
    };

    private void loadClinicName() {
        Intent intent = getIntent();
        // A missing extra simply gives null; the catch only logs.
        try {
            clinicName = intent.getStringExtra("clinic");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty name leaves the layout's default title unchanged.
        if (null != clinicName && !clinicName.equals("")) {
            titleText.setText(clinicName);
        }
    }
}
