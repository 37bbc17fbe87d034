/*
 * Lets a member reset a six-digit query password in two server round trips: first request a
 * verification code, then submit the reset with that code. The member id, a serial number and a
 * phone number are read from a JSON string in the launching intent. The click listener copies the
 * form into activity fields and checks them in a fixed order. The background tasks and the
 * confirm-dialog callback later read those same fields. A successful code request starts a
 * handler-driven countdown that locks the get-code button, and onDestroy cancels any countdown
 * still pending.
 */
package com.talmelia.hospital.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.bean.DeviceInfo;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DeviceInfoUtil;
import com.talmelia.hospital.util.DeviceUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

public class EtPasswordResetActivity extends BaseActivity {
	
	// 标题
	private ImageButton backButton;
	private TextView titleText;
	
	private DeviceInfo deviceInfo;
	
	private EditText memberIdEdit;		// 会员编号
	private EditText memberNameEdit;	// 姓名
	private EditText idCardEdit;		// 证件号
	private EditText newPasswordEdit;	// 新密码
	private EditText confirmPasswordEdit;// 确认密码
	private EditText verifyCodeEdit;	// 验证码
	private Button getCodeButton;	// 获取
	private Button emptyButton;		// 清空
	private Button submitButton;	// 提交
	
	/**
	 * These are copied from the form on each get-code or submit click, then read later by the
	 * confirm callback and the background tasks.
	 */
	private String memberId;
	private String memberName;
	private String idCardNo;
	private String newPassword;
	private String confirmPassword;
	private String verifyCode;
	/**
	 * serialNo and phoneNo are never typed by the user; initData takes them from the intent JSON.
	 */
	private String serialNo;
	private String phoneNo;
	
	private TextView errorText;
	
	/**
	 * Seconds left before a new code may be requested; it is 60 at rest and is counted down by
	 * countdownHandler.
	 */
	private int countdownSeconds = 60;
	
	// 密码正则表达式为：以字母开头，长度在8~20之间,只能包含字符、数字. 
	private String passwordPattern = "^[a-zA-Z][a-zA-Z0-9]{7,19}$";
	
	/**
	 * The six-digit pattern checks the new password; the eight- and ten-digit patterns are
	 * alternatives for the member id.
	 */
	private String sixDigitPattern = "^[0-9]{6}$";
	private String eightDigitPattern = "^[0-9]{8}$";
	private String tenDigitPattern = "^[0-9]{10}$";

	
	/**
	 * A single listener serves the back, clear, get-code and submit buttons, dispatching on the
	 * view id.
	 */
	DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.activity_btn_check_get:
				
				// Values are stored in fields rather than locals so that the async tasks can read
				// them after this method returns.
				memberId = memberIdEdit.getText().toString();
				memberName = memberNameEdit.getText().toString();
				idCardNo = idCardEdit.getText().toString();
				newPassword = newPasswordEdit.getText().toString();
				confirmPassword = confirmPasswordEdit.getText().toString();
				
				// Checks stop at the first failure, which puts one message in errorText and
				// focuses that field. This path does not require a verification code.
				if ("".equals(memberId)) {
					errorText.setText("请输入会员编号");
					memberIdEdit.requestFocus();
					
				} else if (!memberId.matches(eightDigitPattern)
							&& !memberId.matches(tenDigitPattern)) {
					// Either length passes, for example "12345678" or "1234567890". "123456789"
					// fails both patterns, so the field is cleared.
					errorText.setText("会员编号8位或社保卡号10位，请确认！");
					memberIdEdit.setText("");
					memberIdEdit.requestFocus();
					
				} else if ("".equals(memberName)) {
					errorText.setText("请输入会员姓名");
					memberNameEdit.requestFocus();
					
				} else if ("".equals(idCardNo)) {
					errorText.setText("请输入证件号码");
					idCardEdit.requestFocus();
					
				} else if (idCardNo.length() < 15) {
					// Only the length is checked: 14 characters is rejected, while any 15 or 18
					// characters pass whatever they contain.
					errorText.setText("证件号码不合法");
					idCardEdit.requestFocus();
					
				} else if ("".equals(newPassword)) {
					errorText.setText("请输入新社保公积金查询密码");
					newPasswordEdit.requestFocus();
					
				} else if (!newPassword.matches(sixDigitPattern)) {
					// Exactly six digits pass, as in "123456". "12345" or "12345a" fail, and the
					// new-password field is cleared.
					errorText.setText("社保公积金密码格式不正确(6位数字)");
					newPasswordEdit.setText("");
					newPasswordEdit.requestFocus();
					
				} else if ("".equals(confirmPassword)) {
					errorText.setText("请输入确认密码");
					confirmPasswordEdit.requestFocus();
					
				} else if (!newPassword.equals(confirmPassword)) {
					// Exact equals comparison, so "123456" against "123457" stops here; the
					// confirmation field is kept, not cleared.
					errorText.setText("两次输入的查询密码不一致，请重新输入");
					confirmPasswordEdit.requestFocus();
					
				} else {
					// Only three form values go in; the phone number is added from phoneNo inside
					// the task.
					requestVerifyCode(memberId, memberName, idCardNo);
				} 
				
				break;
			case R.id.activity_password_edit_empty:
				// The member id is left as it is, since it was prefilled from the intent.
				memberNameEdit.setText("");
				idCardEdit.setText("");
				newPasswordEdit.setText("");
				confirmPasswordEdit.setText("");
				verifyCodeEdit.setText("");
				
				break;
			case R.id.activity_password_edit_submit:
				// Same checks as the get-code branch, in the same order, plus a non-empty
				// verification code at the end.
				memberId = memberIdEdit.getText().toString();
				memberName = memberNameEdit.getText().toString();
				idCardNo = idCardEdit.getText().toString();
				newPassword = newPasswordEdit.getText().toString();
				confirmPassword = confirmPasswordEdit.getText().toString();
				verifyCode = verifyCodeEdit.getText().toString();

				if ("".equals(memberId)) {
					errorText.setText("请输入会员编号");
					memberIdEdit.requestFocus();
					
				} else if (!memberId.matches(eightDigitPattern)
							&& !memberId.matches(tenDigitPattern)) {
					errorText.setText("会员编号8位或社保卡号10位，请确认！");
					memberIdEdit.setText("");
					memberIdEdit.requestFocus();
					
				} else if ("".equals(memberName)) {
					errorText.setText("请输入会员姓名");
					memberNameEdit.requestFocus();
					
				} else if ("".equals(idCardNo)) {
					errorText.setText("请输入证件号码");
					idCardEdit.requestFocus();
					
				} else if (idCardNo.length() < 15) {
					errorText.setText("证件号码不合法");
					idCardEdit.requestFocus();
					
				} else if ("".equals(newPassword)) {
					errorText.setText("请输入新社保公积金查询密码");
					newPasswordEdit.requestFocus();
					
				} else if (!newPassword.matches(sixDigitPattern)) {
					errorText.setText("社保公积金密码格式不正确(6位数字)");
					newPasswordEdit.setText("");
					newPasswordEdit.requestFocus();
					
				} else if ("".equals(confirmPassword)) {
					errorText.setText("请输入确认密码");
					confirmPasswordEdit.requestFocus();
					
				} else if (!newPassword.equals(confirmPassword)) {
					errorText.setText("两次输入的查询密码不一致，请重新输入");
					confirmPasswordEdit.requestFocus();
					
				} else if ("".equals(verifyCode)) {
					errorText.setText("请输入验证码");
					verifyCodeEdit.requestFocus();
					
				} else {
					errorText.setText("");
					
					// No listener is given for the cancel button, so only the confirm button calls
					// submitPasswordReset.
					showDualButtonDialog("提示", "确定重置社保公积金查询密码？",
							"取消", null, "确定", new DebouncedDialogClickListener() {
								@Override
								public void onDebouncedClick(DialogInterface dialog, int which) {
									// The arguments are the activity fields as they stand when
									// confirm is clicked; serialNo comes from initData.
									submitPasswordReset(serialNo, memberId, memberName, 
											idCardNo, verifyCode, newPassword);
								}
							});
				}
				
				break;
			case R.id.normal_title_back:
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_et_password_reset);
		
		// initListeners runs before initData, so the TYPE_NULL set in initData replaces the
		// TYPE_CLASS_NUMBER set here for the member id.
		initViews();
		initListeners();
		initData();
	}
	
	@Override
	protected void initViews() {
		
		deviceInfo = DeviceInfoUtil.collectDeviceInfo(this);
		// An empty DeviceInfo is used when nothing is collected, so deviceInfo is never null
		// afterwards.
		if (deviceInfo == null) deviceInfo = new DeviceInfo();
		
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		titleText = (TextView) findViewById(R.id.normal_title_text);
		
		memberIdEdit = (EditText) findViewById(R.id.activity_memid_edit);
		memberNameEdit = (EditText) findViewById(R.id.activity_memname_edit);
		idCardEdit = (EditText) findViewById(R.id.activity_persid_edit);
		newPasswordEdit = (EditText) findViewById(R.id.activity_et_password_edit_once);
		confirmPasswordEdit = (EditText) findViewById(R.id.activity_et_password_edit_twice);
		verifyCodeEdit = (EditText) findViewById(R.id.activity_et_password_edit_check);
		
		getCodeButton = (Button) findViewById(R.id.activity_btn_check_get);
		emptyButton = (Button) findViewById(R.id.activity_password_edit_empty);
		submitButton = (Button) findViewById(R.id.activity_password_edit_submit);
		
		errorText = (TextView) findViewById(R.id.et_reset_edit_error);
	}
	
	@Override
	protected void initData() {
		titleText.setText("重置社保公积金查询密码");
		
		// The reply arrives under the literal extra key "result.toString()", and parseFirst
		// returns the listed keys as a map.
		String replyJson = getIntent().getStringExtra("result.toString()");
		String[] replyKeys = new String[]{"membId", "membIdSocial", "membPhoneNO", "serialNO"};
		Map<String, String> replyFields = JsonParser.parseFirst(replyKeys, replyJson);
		memberIdEdit.setText(replyFields.get("membId"));
		// TYPE_NULL stops keyboard input, so the prefilled member id stays as received.
		memberIdEdit.setInputType(InputType.TYPE_NULL);
		// serialNo is sent with the reset request and phoneNo with the code request.
		serialNo = replyFields.get("serialNO");
		phoneNo = replyFields.get("membPhoneNO");
	}
	
	@Override
	protected void initListeners() {
		memberIdEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// 新查询密码
		newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// 确认密码
		confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		backButton.setOnClickListener(clickListener);
		emptyButton.setOnClickListener(clickListener);
		getCodeButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
	}
	
	private void submitPasswordReset(String serialNo, String memberId, String memberName, 
							String idCardNo, String verifyCode, String newPassword) {
		// The six trailing arguments become params[0] to params[5] in doInBackground, in this
		// order. Reordering either list changes which value the server gets in each slot.
		executeTask(new AsyncTask<Object, Void, Object>() {
			
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				
				// Every user-supplied value and the channel code are passed through encrypt() first; the
				// literal "1" and the device id are sent unencrypted.
				return SipWebService.resetPassword(encrypt(ServerConfig.channelCode), 
						encrypt((String)params[0]), encrypt((String)params[1]), encrypt((String)params[2]), 
						encrypt((String)params[3]), encrypt((String)params[4]), encrypt((String)params[5]), 
						"1", DeviceUtil.getDeviceId(EtPasswordResetActivity.this));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				
				errorText.setText("");
				
				// A null result is reported as a connection failure. Otherwise code "0" shows the
				// server message in a non-cancelable dialog whose button finishes the activity,
				// and any other code shows the message and keeps the form open.
				if (result != null) {
					Map<String, String> jsonMap = JsonParser.parseCodeMsg(result.toString());
					
					if (jsonMap.get("code").equals("0")) {
						showNonCancelableDialog("重置社保公积金查询密码", jsonMap.get("msg"), 
								"知道了", new DebouncedDialogClickListener() {
							@Override
							public void onDebouncedClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						
					} else {
						// Concatenating with "" turns a missing msg into the text "null" instead
						// of passing null.
						showConfirmDialog("重置社保公积金查询密码", jsonMap.get("msg") + "", "知道了", null);
					}
					
				} else {
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
				}
				
			}
		}, serialNo, memberId, memberName, idCardNo, verifyCode, newPassword);
	}
	
	private void requestVerifyCode(String memberId, String memberName, String idCardNo) {
		executeTask(new AsyncTask<Object, Void, Object>() {
			
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				
				// params[0] to params[2] are memberId, memberName and idCardNo; phoneNo is read
				// straight from the field and encrypted as the last argument.
				return SipWebService.sdkGetSCode(encrypt((String)params[0]), 
						encrypt((String)params[1]), encrypt((String)params[2]),
						"1", DeviceUtil.getDeviceId(EtPasswordResetActivity.this),
						encrypt(phoneNo));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				
				errorText.setText("");
				
				if (result != null) {
					Map<String, String> jsonMap = JsonParser.parseCodeMsg(result.toString());
					
					// The first tick is posted one second later, so the button stays enabled for
					// that first second.
					if (jsonMap.get("code").equals("0")) {
						// 开始按钮倒计时
						countdownHandler.sendEmptyMessageDelayed(0, 1000);
						
					} else {
						showConfirmDialog("验证码获取", jsonMap.get("msg") + "", "知道了", null);
					}
					
				} else {
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
				}
				
			}
		}, memberId, memberName, idCardNo);
	}
	
	/**
	 * Each message 0 shows the count, decrements it and reposts itself one second later. With a
	 * start of 60, ticks show 60 down to 1, and the tick that finds 0 re-enables the button about
	 * 61 seconds after the successful request.
	 */
	Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (countdownSeconds > 0) {
					getCodeButton.setText("重新获取(" + countdownSeconds + ")");
					getCodeButton.setAlpha(0.6f);
					countdownSeconds--;
					getCodeButton.setEnabled(false);
					getCodeButton.setClickable(false);
					countdownHandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					getCodeButton.setAlpha(1f);
					getCodeButton.setText("重新获取");
					getCodeButton.setClickable(true);
					getCodeButton.setEnabled(true);
					// The counter is reset to 60, so every countdown shows 60 down to 1.
					countdownSeconds = 60;
				}
			default:
				break;
			}
		}
	};
	
	private String encrypt(String value) {
		// Both requests encrypt their values through this one method, so changing it affects both.
		return CryptoUtil.encryptString(value, true);
	}

	@Override
	protected void onDestroy() {
		// Pending countdown messages are removed so that no tick touches the button after the
		// activity is destroyed.
		countdownHandler.removeMessages(0);
		super.onDestroy();
	}
	
}
