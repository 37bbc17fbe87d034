/*
 * Shows a list screen whose ListView is backed by PersonalClinicAdapter over an in-memory list of
 * string maps. The list is created empty in initViews and then handed to the adapter in
 * bindListeners. The back button closes the screen.
 */
package com.talmelia.hospital.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.adapter.PersonalClinicAdapter;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PersonalRecoderActivity extends Activity {
	private ListView recordList;
	private List<Map<String, String>> records;
	private PersonalClinicAdapter adapter;
	private TextView titleText;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_recoder);
		// Must run before bindListeners, which needs recordList, backButton and the records list
		// created here.
		initViews();
		bindListeners();
	}

	private void initViews() {
		recordList = (ListView) findViewById(R.id.activity_personal_recoder);
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		records = new ArrayList<Map<String, String>>();
		titleText.setText("");
	}

	private void bindListeners() {
		backButton.setOnClickListener(backListener);
		// The adapter holds the records list itself, so what it shows depends on that list.
		adapter = new PersonalClinicAdapter(this, records);
		recordList.setAdapter(adapter);
	}

	/**
	 * 点击事件监听
	 */
	private DebouncedClickListener backListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			// This listener is attached only to the back button, so the switch on its id always
			// leads to finish.
			int id = v.getId();
			switch (id) {
			case R.id.normal_title_back:
				finish();
			}
		}
	};
}
