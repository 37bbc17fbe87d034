/*
 * Entry screen for policy interpretation, titled from a string resource, with two rows that open
 * SocialInsuranceActivity and MedicalInsuranceActivity. One click listener is shared by the back
 * button and both rows and chooses the action by view id. Back finishes this screen. Each row
 * starts its target screen and leaves this one on the stack to return to.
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

/**
 * @功能描述 政策解读首页界面
 */
public class PolicyInterpretationActivity extends BaseActivity{
	
	private TextView titleText;
	private ImageButton backButton;

	private RelativeLayout medicalInsuranceItem;
	private RelativeLayout socialInsuranceItem;
	
	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policy_interpretation);
		initViews();
		initListeners();
		initData();
	}
	
	@Override
	protected void initViews() {
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		socialInsuranceItem = (RelativeLayout) findViewById(R.id.activity_social_insurance_item);
		medicalInsuranceItem = (RelativeLayout) findViewById(R.id.activity_medical_insurance_item);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(clickListener);
		socialInsuranceItem.setOnClickListener(clickListener);
		medicalInsuranceItem.setOnClickListener(clickListener);
	}

	@Override
	protected void initData() {
		// The title comes from resources rather than a literal, unlike the other screens here.
		titleText.setText(getResources().getString(R.string.str_policy_interpretation));
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A fresh Intent is built for each click. The back branch never uses it.
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.normal_title_back:
				PolicyInterpretationActivity.this.finish();
				break;
			case R.id.activity_social_insurance_item:
				intent.setClass(PolicyInterpretationActivity.this, SocialInsuranceActivity.class);
				startActivity(intent);
				break;
			case R.id.activity_medical_insurance_item:
				intent.setClass(PolicyInterpretationActivity.this, MedicalInsuranceActivity.class);
				startActivity(intent);
				break;
			// Views with other ids are ignored. Only the three views registered in initListeners
			// reach this listener.
			default:
				break;
			}
		}
	};

}
