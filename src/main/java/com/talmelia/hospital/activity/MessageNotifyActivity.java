/*
 * Screen for turning SMS reminders on or off. The toggle starts from the smsState stored in
 * preferences; the save button maps it to "Y" or "N" and sends it, encrypted, through
 * SipWebService.changeSmsState. Only a "0" reply code writes the new value back to preferences,
 * and the server's message is shown whether it succeeded or not.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.Map;

/**
 * 短信提醒设置
 * 
 */
public class MessageNotifyActivity extends BaseActivity {

	private ImageButton backButton;
	private PrefsHelper storage;
	/**
	 * smsState carries "Y" or "N", first from preferences, then from the toggle at save time.
	 */
	private String userId,smsState;
	private TextView titleView;
	private ToggleButton smsToggle;
	private Button saveButton;

	private DebouncedClickListener clickListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.normal_title_back:// 退出
				finish();
				break;
			case R.id.activity_message_notify_save:
				// Checked maps to "Y", unchecked to "N"; this overwrites the stored value held in
				// the field.
				if (smsToggle.isChecked()) {
					smsState = "Y";
				}else {
					smsState = "N";
				}
				saveSmsSetting(userId, smsState);
				break;

			default:
				break;
			}
		}
	};

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_notify);
		initViews();
		initListeners();
		initData();
	}

	@Override
	protected void initViews() {
		storage = new PrefsHelper(this, "hospital");
		userId = storage.getString(JsonParser.RegisterFields.membId.toString());
		smsState = storage.getString(JsonParser.RegisterFields.smsState.toString());
		titleView = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		smsToggle = (ToggleButton)findViewById(R.id.activity_message_notify_tb);
		saveButton = (Button) findViewById(R.id.activity_message_notify_save);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
	}

	@Override
	protected void initData() {
		titleView.setText("短信提醒通知");
		// Any stored value other than "Y" leaves the toggle unchecked.
		if (smsState.equals("Y")) {
			smsToggle.setChecked(true);
		}else {
			smsToggle.setChecked(false);
		}
	}
	// 保存更改
	private void saveSmsSetting(String userId,String smsState) {
		// The trailing arguments arrive in doInBackground as args[0] (user id) and args[1]
		// (state).
		executeTask(new AsyncTask<Object, Void, Object>() {

			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... args) {
				String userId = encrypt((String) args[0]);
				String smsState = encrypt((String) args[1]);
				return SipWebService.changeSmsState(userId, smsState);
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {

					Map<String, String> codeMsg = JsonParser.parseCodeMsg(result
							.toString());
					// Preferences are updated only on code "0", so the stored state changes only
					// when the server accepted it.
					if (codeMsg.get("code").equals("0")) {
						storage.putString(JsonParser.RegisterFields.smsState.toString(),
								smsState);
						showSimpleToast(codeMsg.get("msg"));
					} else {
						showSimpleToast(codeMsg.get("msg"));
					}
				} else {
					// A null result means no response was obtained, and a fixed failure message is
					// shown instead of the server's.
					showSimpleToast("获取数据失败！");
				}
			};
		}, userId, smsState);
	}
	private String encrypt(String source) {
		return CryptoUtil.encryptString(source, false);
	}
	}
