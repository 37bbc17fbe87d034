/*
 * Settings screen for new-message alerts, which keeps three switches in the hospital preferences:
 * notify, isvoice and isvibrator, all read with true as the default. MyPushMessageReceiver reads
 * the same keys to decide whether to clear notifications, vibrate or play a sound. Each toggle's
 * click writes its key at once, and turning notify off also clears and locks the sound and
 * vibration switches.
 */
package com.talmelia.hospital.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.VibrationUtil;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

public class MessageVoiceActivity extends BaseActivity {
	private PrefsHelper prefs;
	private ImageButton backButton;
	private TextView titleView;
	private boolean isVoiceOn = false, isVibratorOn = false;
	/**
	 * Read once in initViews and then kept in step by notifyListener, whereas isvoice and
	 * isvibrator are reread on every onResume.
	 */
	private boolean notify;
	private ToggleButton voiceToggle, vibratorToggle, newMessageToggle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vibrator);
		initViews();
		initListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rereading here puts the switches back in step with the stored values each time the
		// screen returns.
		initData();
	}


	@Override
	protected void initViews() {
		prefs = new PrefsHelper(this, "hospital");
		titleView = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		voiceToggle = (ToggleButton) findViewById(R.id.mesaage_voice);
		vibratorToggle = (ToggleButton) findViewById(R.id.message_vibrator);
		newMessageToggle = (ToggleButton) findViewById(R.id.message_new);
		notify = prefs.getBoolean("notify", true);
	}

	@Override
	protected void initData() {
		titleView.setText("新消息通知");	
		isVoiceOn = prefs.getBoolean("isvoice", true);
		isVibratorOn = prefs.getBoolean("isvibrator", true);
		// With notifications off, the sound and vibration switches stay visible but cannot be
		// changed.
		if(notify){
			newMessageToggle.setChecked(true);
			voiceToggle.setEnabled(true);
			vibratorToggle.setEnabled(true);
		}else{
			newMessageToggle.setChecked(false);
			voiceToggle.setEnabled(false);
			vibratorToggle.setEnabled(false);
		}
		
		if (isVoiceOn) {
			voiceToggle.setChecked(true);
		} else {
			voiceToggle.setChecked(false);
		}
		if (isVibratorOn) {
			vibratorToggle.setChecked(true);
		} else {
			vibratorToggle.setChecked(false);
		}

		
		
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(backListener);
		voiceToggle.setOnClickListener(voiceListener);
		vibratorToggle.setOnClickListener(vibratorListener);
		newMessageToggle.setOnClickListener(notifyListener);
	}

	private DebouncedClickListener backListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View view) {
			MessageVoiceActivity.this.finish();
		}
	};

	private DebouncedClickListener voiceListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View v) {
			if (voiceToggle.isChecked()) {
				prefs.putBoolean("isvoice", true);
			} else {
				prefs.putBoolean("isvoice", false);
			}
		}
	};

	private DebouncedClickListener vibratorListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View v) {
			if (vibratorToggle.isChecked()) {
				prefs.putBoolean("isvibrator", true);
				// Switching vibration on gives immediate feedback through VibrationUtil.vibrate
				// with 500.
				VibrationUtil.vibrate(MessageVoiceActivity.this, 500);
			} else {
				prefs.putBoolean("isvibrator", false);
			}
		}
	};

	private DebouncedClickListener notifyListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View v) {
			if (newMessageToggle.isChecked()) {
				 notify=true;
				// Turning notify back on only re-enables the other switches. Sound and vibration
				// stay off until each is switched on again.
				voiceToggle.setEnabled(true);
				vibratorToggle.setEnabled(true);
			} else {
				notify=false;
				// Both keys are written false, not only unchecked, so they remain off after notify
				// is turned back on.
				prefs.putBoolean("isvoice", false);
				prefs.putBoolean("isvibrator", false);
				voiceToggle.setChecked(false);
				vibratorToggle.setChecked(false);
				voiceToggle.setEnabled(false);
				vibratorToggle.setEnabled(false);
			}
			prefs.putBoolean("notify", notify);
		}
	};
}
