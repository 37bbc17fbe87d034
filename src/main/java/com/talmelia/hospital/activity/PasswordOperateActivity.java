/*
 * Shows the "password management" menu, whose two items lead to the password-change screen and the
 * password-reset screen, and whose back button closes it. All three views share one click listener
 * that branches on the view id.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

public class PasswordOperateActivity extends BaseActivity {

	private RelativeLayout editItem; // 密码修改
	private RelativeLayout resetItem; // 密码重置
	private TextView titleText;
	private ImageButton backButton;
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_password_operate);

		initViews();
		initData();
		initListeners();
	}
	
	@Override
	protected void initViews() {
		
		editItem = (RelativeLayout) findViewById(R.id.activity_password_edit_item);
		resetItem = (RelativeLayout) findViewById(R.id.activity_password_reset_item);
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
	}
	
	@Override
	protected void initData() {
		
		editItem.setOnClickListener(clickListener);
		resetItem.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
	}
	
	@Override
	protected void initListeners() {
		titleText.setText("密码管理");
	}
	
	/**
	 * A new, empty Intent is built on each click and only given a target for the two menu items.
	 */
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		
		@Override
		public void onDebouncedClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.normal_title_back:
				finish();
				break;
			case R.id.activity_password_edit_item:
				// No extras are added, so PasswordEditActivity gets no "first" title and runs as a
				// plain payment-password edit that simply closes on success.
				intent.setClass(PasswordOperateActivity.this, PasswordEditActivity.class);
				startActivity(intent);
				break;
			case R.id.activity_password_reset_item:
				// The reset item opens FirstLoginSetPswActivity, again with no extras.
				intent.setClass(PasswordOperateActivity.this, FirstLoginSetPswActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
}
