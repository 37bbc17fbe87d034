/*
 * Sets up an activity that runs the base class's three init hooks in order, but it sets no layout
 * and all three hooks are empty, so it shows nothing of its own.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.talmelia.hospital.base.BaseActivity;

public class SetPayPasswordActivity extends BaseActivity {

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		initData();
		initListeners();
	}
	
	@Override
	protected void initViews() {
		
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void initListeners() {
		
	}

	

}
