/*
 * Loads a list of term introductions from a system-variable query and shows it in an expandable
 * list. initData starts loadPriceNames. That method calls SipWebService.getSysVariableMemb in the
 * background with the encrypted logged-in member id, the section "introduce" and the key "%". When
 * the reply code is "0", the rows are parsed with the fields value, text and number and bound
 * through a PriceExpandableAdapter. A null result or any other code leaves the list empty and
 * shows no message.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.adapter.PriceExpandableAdapter;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.List;
import java.util.Map;

public class PriceNameActivity extends BaseActivity {

	private TextView titleText;
	private ImageButton backButton;
	
	
	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_name);
		initViews();
		initListeners();
		initData();
	}
	
	@Override
	protected void initViews() {
		titleText=(TextView) findViewById(R.id.normal_title_text);
		backButton=(ImageButton) findViewById(R.id.normal_title_back);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(backListener);
	}

	@Override
	protected void initData() {
		titleText.setText("名词介绍");
		loadPriceNames();
	}
	
	private DebouncedClickListener backListener =new DebouncedClickListener() {
		
		@Override
		public void onDebouncedClick(View v) {
			PriceNameActivity.this.finish();
		}
	};
	
	private void loadPriceNames(){
		executeTask(new AsyncTask<Object, Void, Object>(){

			@Override
			protected void onPreExecute() {
		
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				// params[0] and params[1] are the "introduce" and "%" arguments passed to
				// executeTask below. They are encrypted separately.
				String section = encodeParam((String) params[0]);
				String key = encodeParam((String) params[1]);
				// The member id comes from ServerConfig.loggedInMembId, not from preferences as on
				// the other screens.
				return SipWebService.getSysVariableMemb(encodeParam(ServerConfig.loggedInMembId), section,key);
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				Map<String, String> resultCodeMsg = null;
				if (result != null) {
					resultCodeMsg = JsonParser.parseCodeMsg(result.toString());
					if (resultCodeMsg.get("code").equals("0")) {

						List<Map<String, String>> mList;
						// Each row becomes a map holding only these three keys, taken from the
						// same reply text that gave the code.
						mList = JsonParser.parseList(new String[] { "value",
								"text", "number", }, result.toString());

						showList(mList);


					}
				}
			}
			
		},"introduce","%");
	}
	
	private void showList(List<Map<String, String>> list){
		// The list view is looked up on every call, and a new adapter replaces any earlier one.
		ExpandableListView categoryList = (ExpandableListView) findViewById(R.id.category_items);
		PriceExpandableAdapter adapter = new PriceExpandableAdapter(this, list);
		// Passing null removes the default expand/collapse arrow from the group rows.
		categoryList.setGroupIndicator(null);
		categoryList.setAdapter(adapter);
	}
	
	private String encodeParam(String value){
		return CryptoUtil.encryptString(value, false);
	}
}
