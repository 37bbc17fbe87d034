/*
 * Lets the signed-in member suspend mobile-payment qualification after giving the query password
 * and the payment password. The member id is filled in from prefs and disabled. Submit checks both
 * passwords locally and asks for confirmation. submitPause then sends the encrypted values with
 * the pause flag "Y" to SipWebService.membPause. The reply is decrypted before parsing. On code
 * "0", a non-cancelable dialog logs the member out and closes every activity in activityStack. Any
 * other code clears both password fields.
 */
package com.talmelia.hospital.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

/**
 * @类名 QPActivity 
 * @功能描述 移动支付资格暂停界面
 */
public class QPActivity extends BaseActivity{

	private Button submitButton;
	private EditText membIdInput;
	private EditText pwdInput;
	private EditText payPwdInput;

	private PrefsHelper prefs;
	
	private String membId;
	private ImageButton backButton;
	private TextView titleText;
	private TextView errorText;
	
	/**
	 * A letter followed by 7 to 19 letters or digits, 8 to 20 characters in total. "a1234567"
	 * passes; "12345678" fails because it starts with a digit.
	 */
	private String payPwdPattern="^[a-zA-Z][a-zA-Z0-9]{7,19}$";
	/**
	 * Exactly six digits, e.g. "123456"; "12345" or "12345a" fails.
	 */
	private String queryPwdPattern="^[0-9]{6}$";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qualification_pause);
		initViews();
		initListeners();
		initData();
	}
	
	@Override
	protected void initViews() {
		prefs=new PrefsHelper(QPActivity.this, "hospital");
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		titleText = (TextView) findViewById(R.id.normal_title_text);
		
		membIdInput = (EditText) findViewById(R.id.activity_qualification_membid);
		pwdInput = (EditText) findViewById(R.id.activity_qualification_pwd);
		payPwdInput = (EditText) findViewById(R.id.activity_qualification_paypwd);
		submitButton = (Button) findViewById(R.id.activity_qualification_btn);
		errorText = (TextView) findViewById(R.id.qpa_error);
	}

	@Override
	protected void initListeners() {
		membIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Shows a number keypad for the query password. The transformation method masks the typed
		// characters.
		pwdInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// The back button shares the submit listener, and the switch on view id tells the two
		// apart.
		backButton.setOnClickListener(submitClickListener);
		submitButton.setOnClickListener(submitClickListener);
	}
	
	@Override
	protected void initData() {
		// Disabled, so membId read from the field on submit is always the prefilled value.
		membIdInput.setEnabled(false);
		titleText.setText("移动支付暂停");
		membId=prefs.getString(JsonParser.RegisterFields.membId.toString());
		membIdInput.setText(prefs.getString(JsonParser.RegisterFields.membId.toString()));
		pwdInput.requestFocus();
	}
	
	DebouncedClickListener submitClickListener=new DebouncedClickListener() {
		
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.normal_title_back:
				QPActivity.this.finish();
				break;
			case R.id.activity_qualification_btn:
				// Overwrites the field with the input. The confirm callback reads membId when it
				// fires.
				membId=membIdInput.getText().toString();
				final String pwd=pwdInput.getText().toString();
				final String payPwd=payPwdInput.getText().toString();
				// Checks run in order: query password empty, its format, payment password empty,
				// its format. The first failure sets the message and returns. Format failures also
				// clear the offending field.
				if(pwd.equals("")){
					errorText.setText("请输入社保公积金查询密码");
					pwdInput.requestFocus();
					return;
				}
				if(!pwd.matches(queryPwdPattern)){
					errorText.setText("社保公积金密码格式不正确(6位数字)");
					pwdInput.setText("");
					pwdInput.requestFocus();
					return;
				}
				if(payPwd.equals("")){
					errorText.setText("请输入支付密码");
					payPwdInput.requestFocus();
					return;
				}
				if(!payPwd.matches(payPwdPattern)){
					errorText.setText("支付密码格式不正确(字母开头,8~20位数字或字母)");
					payPwdInput.requestFocus();
					payPwdInput.setText("");
					return;
				}
				errorText.setText("");
				// A null cancel listener just closes the dialog. Only "确定" sends the request.
				showDualButtonDialog("提示","确定暂停移动支付资格？",
						"取消", null,
						"确定", new DebouncedDialogClickListener() {

							@Override
							public void onDebouncedClick(DialogInterface dialog,
									int which) {
								submitPause(membId, pwd, payPwd, "Y");
							}
						});
				
				break;
			default:
				break;
			}
			
		}
	};
	
	private void submitPause(final String membId,final String pwd,final String payPwd,final String pauseFlag){
		executeTask(new AsyncTask<Object, Void, Object>() {
			
			@Override
			protected void onPreExecute() {
				showProgress("");
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				// The first three values use encodeParam. The pause flag is encrypted with the
				// true option. "1" and the device id are sent unencrypted.
				return SipWebService.membPause(encodeParam((String)params[0]),
						encodeParam((String)params[1]),
						encodeParam((String)params[2]),
						CryptoUtil.encryptString((String)params[3], true),
						"1",DeviceUtil.getDeviceId(QPActivity.this));
			}
			
			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					// Unlike the signature upload, the reply here is decrypted before JsonParser
					// reads the code and message.
					Map<String, String> resultMap = JsonParser.parseCodeMsg(decodeParam(result.toString()).toString());
					if(resultMap.get("code").equals("0")){
						showNonCancelableDialog("移动支付暂停", resultMap.get("msg"),"知道了",
								new DebouncedDialogClickListener() {
							
							@Override
							public void onDebouncedClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								// Login is started before the stack is finished, so the task still
								// has a screen after every tracked activity closes.
								intent.setClass(QPActivity.this, LoginActivity.class);
								startActivity(intent);
								ServerConfig.loggedIn = false;
								// Stores the literal string "null" as the login time, not a Java
								// null.
								prefs.putString("login_time", "null");
								for (Activity activity : activityStack) {
									activity.finish();
								}
								// The stack is cleared after the loop so finished activities are
								// no longer referenced.
								activityStack.clear();
							}
						});
					}else {
						// A failed pause clears both passwords and returns focus to the query
						// password before the server message is shown.
						pwdInput.setText("");
						payPwdInput.setText("");
						pwdInput.requestFocus();
						showConfirmDialog("移动支付暂停",""+resultMap.get("msg"), "知道了", null);
					}
				}else {
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了",null);
				}
			}
			
		}, membId,pwd, payPwd, pauseFlag);
	}
	
	
	// 加密或解密单个Json数据
	private String encodeParam(String param) {
		return CryptoUtil.encryptString(param, false);
	}
	private String decodeParam(String param) {
		return CryptoUtil.decryptString(param, false);
	}
}
