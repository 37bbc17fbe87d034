/*
 * Shows the user agreement with a back button and an accept button. Accepting sends a local
 * broadcast with action "app.broadcast.action" and the extra agreement=agree, then closes the
 * screen. Back closes without broadcasting, so a receiver hears nothing unless the user accepts.
 */
package com.talmelia.hospital.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

public class AgreementActivity extends BaseActivity {

	private ImageButton backButton;
	private Button checkButton;
	private TextView  titleText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		checkButton = (Button) findViewById(R.id.activity_agreement_check_btn);
		titleText = (TextView) findViewById(R.id.normal_title_text);
	}

	@Override
	protected void initData() {
		titleText.setText("用户协议");
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(clickListener);
		checkButton.setOnClickListener(clickListener);
	}

	/**
	 * Although declared after the methods, this field is initialised when the instance is
	 * constructed, before onCreate, so initListeners never attaches a null listener.
	 */
	DebouncedClickListener clickListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.normal_title_back:
				finish();
				break;
			case R.id.activity_agreement_check_btn:
				// A receiver must register with LocalBroadcastManager for this exact action string
				// to get the agreement result.
				Intent intent = new Intent("app.broadcast.action");
				intent.setPackage(getPackageName());
				intent.putExtra("agreement", "agree");
				LocalBroadcastManager.getInstance(AgreementActivity.this).sendBroadcast(intent);
				finish();
				break;
			}
		}
	};

}
