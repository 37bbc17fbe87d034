/*
 * Lets a member suspend their mobile payment eligibility after proving identity with a member id,
 * a six-digit query password and a payment password. A debounced click handler checks the three
 * inputs in a fixed order and stops at the first failure, showing why in the error text. When all
 * three pass, it asks for confirmation; confirming calls submitPause. submitPause encrypts every
 * field and calls SipWebService.membPause on a background task, then decrypts the reply and shows
 * the server's message. The membId field is written by the click handler and read again by the
 * confirm callback.
 */
package com.talmelia.hospital.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DeviceUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

/**移动支付暂停*/
public class QualificationPauseActivity extends BaseActivity{
	
	private ImageButton backButton;
	private TextView titleText,errorText;

	private EditText membIdInput;
	private EditText pwdInput;
	private EditText payPwdInput;
	private Button submitButton;
	private String membId;
	
	/**
	 * A letter followed by 7 to 19 letters or digits, so 8 to 20 characters in all. For example,
	 * "a1234567" (8 characters) matches, while "12345678" fails because it starts with a digit.
	 */
	private String payPwdPattern = "^[a-zA-Z][a-zA-Z0-9]{7,19}$";
	private String socialPwdPattern = "^[0-9]{6}$";
	/**
	 * A member id passes if it matches either of these two patterns, so it must be exactly 8 or
	 * exactly 10 digits; a 9-digit entry fails both.
	 */
	private String membIdPattern8 = "^[0-9]{8}$";
	private String membIdPattern10 = "^[0-9]{10}$";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qualification_pause);
		initViews();
		initData();
		initListeners();
	}
	
	@Override
	protected void initViews() {
		backButton = (ImageButton)findViewById(R.id.normal_title_back);
		titleText = (TextView)findViewById(R.id.normal_title_text);
		membIdInput = (EditText)findViewById(R.id.activity_qualification_membid);
		pwdInput = (EditText)findViewById(R.id.activity_qualification_pwd);
		payPwdInput = (EditText)findViewById(R.id.activity_qualification_paypwd);
		submitButton = (Button)findViewById(R.id.activity_qualification_btn);
		errorText = (TextView)findViewById(R.id.qpa_error);
	}

	@Override
	protected void initData() {
		// Only the member id and query password fields get a numeric keyboard, and only the query
		// password is masked here; the payment password field keeps the settings from its layout.
		membIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		pwdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		backButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
	}

	@Override
	protected void initListeners() {
		titleText.setText("移动支付暂停");
	}
	
	DebouncedClickListener clickListener = new DebouncedClickListener() {
		
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.normal_title_back:
				finish();
				break;
			case R.id.activity_qualification_btn:
				// membId goes into the field rather than a local because the confirm callback
				// below reads it when the user taps confirm; the two passwords are captured as
				// final locals.
				membId = membIdInput.getText().toString();
				final String socialPwd = pwdInput.getText().toString();
				final String payPwd = payPwdInput.getText().toString();
				// An empty field only moves focus to it, while a badly formatted value is also
				// cleared, so the user retypes it from scratch.
				if ("".equals(membId)) {
					errorText.setText("请输入会员编号");
					membIdInput.requestFocus();
				}else if (!membId.matches(membIdPattern8) && !membId.matches(membIdPattern10) ) {
					errorText.setText("会员编号8位或社保卡号10位，请确认！");
					membIdInput.setText("");
					membIdInput.requestFocus();
				} else if ("".equals(socialPwd)) {
					errorText.setText("请输入社保公积金查询密码");
					pwdInput.requestFocus();
				} else if (!socialPwd.matches(socialPwdPattern)) {
					errorText.setText("社保公积金密码格式不正确(6位数字)");
					pwdInput.setText("");
					pwdInput.requestFocus();
				} else if ("".equals(payPwd)) {
					errorText.setText("请输入支付密码");
					payPwdInput.requestFocus();
				} else if(!payPwd.matches(payPwdPattern)){
					errorText.setText("支付密码格式不正确(字母开头,8~20位数字或字母)");
					payPwdInput.setText("");
					payPwdInput.requestFocus();
				} else {
					// Clears any earlier error before asking for confirmation.
					errorText.setText("");
					// The cancel button gets a null listener, so only the confirm button leads to
					// a request.
					showDualButtonDialog("提示", "确定暂停移动支付资格？", "取消", null, "确定",
							new DebouncedDialogClickListener() {
						@Override
						public void onDebouncedClick(DialogInterface dialog,
								int which) {
							// The flag sent is always "N" from this screen.
							submitPause(membId,socialPwd,payPwd,"N");
						}
					});
				} 
				break;

			default:
				break;
			}
		}
	};
	

	private void submitPause(final String membId,final String socialPwd,final String payPwd,final String flag) {
		// The trailing arguments membId, socialPwd, payPwd and flag arrive in doInBackground as
		// params[0] to params[3], in that order.
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				// The four inputs are encrypted with the same mode that decryptField uses on the
				// reply; the "1" and the device id are passed as they are.
				return SipWebService.membPause(encryptField((String) params[0]), encryptField((String) params[1]),
						encryptField((String) params[2]), CryptoUtil.encryptString((String) params[3], true), "1", DeviceUtil.getDeviceId(QualificationPauseActivity.this));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					// The reply is decrypted first and only then parsed into a code and message
					// map.
					Map<String, String> map = JsonParser.parseCodeMsg(decryptField(result.toString()).toString());
					// Code "0" means success: the dialog cannot be dismissed without tapping it,
					// and tapping it closes this screen. Any other code clears both password
					// fields but keeps the member id, then puts focus back on the query password.
					if (map.get("code").equals("0") ) {
						showNonCancelableDialog("移动支付暂停", map.get("msg"), "知道了", new DebouncedDialogClickListener() {
							
							@Override
							public void onDebouncedClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					} else {
						pwdInput.setText("");
						payPwdInput.setText("");
						pwdInput.requestFocus();
						showConfirmDialog("移动支付暂停", ""	+ map.get("msg"), "知道了", null);
					}
				} else {
					// A null result from the web service is reported as a network failure.
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
				}
			}
		}, membId, socialPwd, payPwd, flag);
	}
	
	/**
	 * Both helpers pass true to CryptoUtil, so requests and replies on this screen use the same
	 * mode; SettingActivity passes false instead.
	 */
	private String encryptField(String content) {
		return CryptoUtil.encryptString(content, true);
	}

	private String decryptField(String content) {
		return CryptoUtil.decryptString(content, true);
	}
	
}
