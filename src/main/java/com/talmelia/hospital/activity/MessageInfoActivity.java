/*
 * Shows one message's title, date and body, received as Intent extras from the message history
 * list; the back button simply closes the screen.
 */
package com.talmelia.hospital.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

public class MessageInfoActivity extends BaseActivity {

	private ImageButton backButton;
	private TextView hospNameView, dateTimeView,titleView , contentView;
	private String userId;
	private PrefsHelper storage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmcrashinfo);
		initViews();
		initListeners();
		initData();
	}

	@Override
	protected void initViews() {
		storage = new PrefsHelper(this, "hospital");
		userId = storage.getString(JsonParser.RegisterFields.membId.toString());
		titleView = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		hospNameView = (TextView) findViewById(R.id.messageinfo_hospname);
		dateTimeView = (TextView) findViewById(R.id.messageinfo_datatime);
		contentView = (TextView) findViewById(R.id.messageinfo_content);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onDebouncedClick(View v) {
				finish();
				
			}
		});
	}

	@Override
	protected void initData() {
		Intent intent = getIntent();
		// The extra keys "title", "date" and "content" match those put by
		// MessageHistorySeclector's item click.
		titleView.setText(intent.getStringExtra("title"));
		dateTimeView.setText(intent.getStringExtra("date"));
		// 如果字符长度大于200，那么字体变成14sp
		String content = intent.getStringExtra("content");
		// Bodies longer than 200 characters drop to 14sp to fit more text; a missing body skips
		// this and shows nothing.
		if (content != null && content.length() > 200) {
			contentView.setTextSize(14.0f);
		}
		contentView.setText(content);
		
	}

}
