/*
 * Static download page that sets its title and wires a back button that closes the activity.
 * Nothing is loaded; the layout holds all the content.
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

public class AppDownloadActivity extends BaseActivity {

	private TextView titleText;
	private ImageButton backButton;

	// 返回按钮监听
	private DebouncedClickListener backClickListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View v) {

			// The view id is not checked, so any view given this listener closes the screen; only
			// the back button receives it here.
			finish();
		}
	};

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_download);
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
	}

	@Override
	protected void initData() {
		backButton.setOnClickListener(backClickListener);
	}

	@Override
	protected void initListeners() {
		titleText.setText("App下载");
	}

}
