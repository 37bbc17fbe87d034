/*
 * Lets a member change their payment password, either as a plain edit reached from inside the app
 * or as a forced change during first login, where the intent carries a "first" title and, for a
 * third-party unified login, an "otherfirst" marker plus member data. onCreate reads intent extras
 * and preferences, fills the member ID and social card labels, and wires one click listener to the
 * back and commit buttons. On commit the three inputs are checked locally, then
 * submitPasswordChange encrypts the member ID and both passwords and sends them from a background
 * task. On success the first-login paths record the login in ServerConfig and preferences and open
 * OtherPayActivity or MainActivity, while a plain edit just closes.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.db.ImageCacheDao;
import com.talmelia.hospital.base.OtherBaseActivity;
import com.talmelia.hospital.model.LoginData;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.JsonParser.RegisterFields;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.HashMap;
import java.util.Map;

public class PasswordEditActivity extends OtherBaseActivity {
	
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private Button commitButton;
	private TextView titleText;
	private TextView membIdText;
	private TextView socialCardText;
	private ImageButton backButton;
	private PrefsHelper prefs;
	private String savedMembId;
	private String firstTitle;
	private String otherFirst;
	private String extraMembId;
	/**
	 * Set by the first hardware back press and cleared 2000 ms later by MSG_RESET_BACK; a second
	 * press while it is true leaves the screen.
	 */
	private boolean exitPending = false;
	private TextView errorText;
	/**
	 * A letter first, then 7 to 19 letters or digits, so 8 to 20 characters in all: "a1234567"
	 * matches, while "1abcdefg" (digit first) and "abc12" (too short) do not.
	 */
	private String passwordPattern = "^[a-zA-Z][a-zA-Z0-9]{7,19}$";
	
	ImageCacheDao imageCacheDao = new ImageCacheDao(this);
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_password_edit);
		
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		// A non-null "first" title means this screen is a forced password change during first
		// login, and it switches several branches below.
		firstTitle = getIntent().getStringExtra("first");
		// 如果otherFirst不为空，说明本次登录是第三方统一登录
		otherFirst = getIntent().getStringExtra("otherfirst");
		prefs = new PrefsHelper(this, "hospital");
		savedMembId = prefs.getString(RegisterFields.membId.toString());
		// Member ID handed over by the third-party login; only used when otherFirst is set, since
		// a normal login reads savedMembId from preferences.
		extraMembId = getIntent().getStringExtra("membId");
		
		oldPasswordEdit = (EditText) findViewById(R.id.activity_password_edit_password_g);
		newPasswordEdit = (EditText) findViewById(R.id.activity_password_edit_password_n);
		confirmPasswordEdit = (EditText) findViewById(R.id.activity_password_edit_password_c);
		titleText = (TextView) findViewById(R.id.normal_title_text);
		commitButton = (Button) findViewById(R.id.activity_password_edit_commit);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		socialCardText = (TextView) findViewById(R.id.activity_password_edit_cityid);
		membIdText = (TextView) findViewById(R.id.activity_password_edit_parkid);
		errorText = (TextView) findViewById(R.id.password_edit_error);
	}
	
	@Override
	protected void initData() {
		commitButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
	}
	
	@Override
	protected void initListeners() {
		// 如果不为空的话，说明是首次登录修改密码
		if (firstTitle != null) {
			titleText.setText(firstTitle);
			backButton.setOnClickListener(clickListener);
			// 判断是否是第三方登录
			if (otherFirst != null) {
				// 第三方登录，显示传递过来的ID和卡号
				membIdText.setText(extraMembId);
				socialCardText.setText(getIntent().getStringExtra("socialCard"));
			} else {
				membIdText.setText(savedMembId);// 显示保存好的
				socialCardText.setText(prefs.getString(RegisterFields.membIdSocial.toString()));
			}
			
		} else {
			titleText.setText("支付密码修改");
			membIdText.setText(savedMembId);
			socialCardText.setText(prefs.getString(RegisterFields.membIdSocial.toString()));
			backButton.setOnClickListener(clickListener);
		}
		
	}
	
	/**
	 * One listener serves both the title back button and the commit button and branches on the
	 * clicked view's id.
	 */
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
				case R.id.normal_title_back:
					
					// 第三方登录时，返回即取消登录
					if (otherFirst != null) {
						// A back press in third-party mode counts as cancelling the login, so the
						// result code "-1" and a cancel message are stored on
						// CheckOtherPayActivity's static fields before closing.
						CheckOtherPayActivity.returnCode = "-1";
						CheckOtherPayActivity.returnMessage = "取消登录";
						showCenterToast("取消登录！");
						finish();
					} else {
						// 如果不是第三方登录进入的业务，就是本程序内部跳到密码修改
						finish();
					}
					break;
				case R.id.activity_password_edit_commit:
					
					String oldText = oldPasswordEdit.getText().toString();
					String newText = newPasswordEdit.getText().toString();
					String confirmText = confirmPasswordEdit.getText().toString();
					
					// Checks run in order and only the first failure is reported: empty old
					// password, empty new password, bad new-password format (which also clears the
					// new field), empty confirmation, then a mismatch shown in a dialog.
					if("".equals(oldText)) {
						errorText.setText("请输入原支付密码");
						oldPasswordEdit.requestFocus();
					}else if("".equals(newText)) {
						errorText.setText("请输入新支付密码");
						newPasswordEdit.requestFocus();
					}else if(!newText.matches(passwordPattern)) {
						errorText.setText("新支付密码格式不正确：字母加数字，字母开头至少8位，不超过20位。");
						newPasswordEdit.setText("");
						newPasswordEdit.requestFocus();
					}
                    else if("".equals(confirmText)) {
                        errorText.setText("请确认支付密码");
						confirmPasswordEdit.requestFocus();
					}else if(!newText.equals(confirmText)){
						showConfirmDialog("支付密码确认", "两次输入新密码不一致", "重新输入", null);
						confirmPasswordEdit.setText("");
						confirmPasswordEdit.requestFocus();
					}
					// 可以提交所有数据
					else {
						errorText.setText("");
						// The member ID sent must match the account shown: the one passed in by
						// the third-party login, otherwise the one saved in preferences.
						if (otherFirst != null) {
							submitPasswordChange(extraMembId, oldText, newText);
						} else {
							submitPasswordChange(savedMembId, oldText, newText);
						}
					}
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * 提交密码修改
	 * 
	 * @param membId
	 *            用户的唯一ID
	 * @param oldPassword
	 *            用户原密码
	 * @param newPassword
	 *            用户新密码
	 */
	public void submitPasswordChange(String membId, String oldPassword, String newPassword) {
		// The three arguments after the task arrive in doInBackground as params[0], params[1] and
		// params[2], in the order membId, oldPassword, newPassword.
		executeTask(new AsyncTask<Object, Void, Object>() {
			
			@Override
			protected void onPreExecute() {
				showProgress("");
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				// Each value is run through encryptParam before the call, so the raw passwords are
				// not passed to SipWebService.
				return SipWebService.changePayWord(encryptParam((String) params[0]), encryptParam((String) params[1]), encryptParam((String) params[2]));
			}
			
			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				// A null result is handled as a failed connection and only a dialog is shown; the
				// input fields keep their contents.
				if (result != null) {// 有返回
					
					Map<String, String> parserResult = JsonParser.parseCodeMsg(result.toString());
					// A response code of "0" means the change succeeded; any other code clears all
					// three fields and shows the server's message.
					if (parserResult.get("code").equals("0")) {
						if (firstTitle != null) {
							showToast("密码修改成功！");
							// 再判断是否是第三方统一登录
							if (otherFirst != null) {
								// Marks the session as logged in before leaving, so onResume
								// forwards to the payment screen if this activity comes back to
								// the front.
								ServerConfig.loggedIn = true;
								ServerConfig.openMainOnResume = true;
								Intent intent = new Intent(PasswordEditActivity.this, OtherPayActivity.class);
								// 第三方登录，重新保存登录信息
								
								LoginData loginData = (LoginData) getIntent().getSerializableExtra("logindata");
								ServerConfig.loggedInMembId = loginData.getMembId();
								prefs.putString(RegisterFields.membIdSocial.toString(), loginData.getMembIdSocial());
								prefs.putString(RegisterFields.membName.toString(), loginData.getMembName());
								prefs.putString(RegisterFields.membPhoneNO.toString(), loginData.getMembPhoneNo());
								prefs.putString(RegisterFields.smsState.toString(), loginData.getSmsState());
								prefs.putString(RegisterFields.headImg.toString(), loginData.getHeadImg());
								prefs.putString(RegisterFields.password.toString(), prefs.getBoolean("isChecked", true) && prefs.getBoolean("", false) ? getIntent().getStringExtra("password") : null);
								prefs.putString(RegisterFields.membId.toString(), loginData.getMembId());
								prefs.putString("account", loginData.getAccount());
								// 判断有没有保存这个用户的头像
								if (!imageCacheDao.hasImage(extraMembId)) {
									Map<String, String> imgMap = new HashMap<String, String>();
									imgMap.put("img_memb", extraMembId);
									imgMap.put("img_time", System.currentTimeMillis() + "");
									imgMap.put("img_file", loginData.getHeadImg());
									imageCacheDao.insert(imgMap);
								} else {
									imageCacheDao.updateImage(extraMembId, loginData.getHeadImg());
								}
								
								// Passes the payment details from the incoming intent on to
								// OtherPayActivity, with otherLogin set to true.
								intent.putExtra("membId", extraMembId);
								intent.putExtra("socialCard", getIntent().getStringExtra("socialCard"));
								intent.putExtra("medAllMoney", getIntent().getStringExtra("medAllMoney"));
								intent.putExtra("hic_sn", getIntent().getStringExtra("hic_sn"));
								intent.putExtra("mInvoiceMoney", getIntent().getStringExtra("mInvoiceMoney"));
								intent.putExtra("otherLogin", true);
								prefs.putString("login_time", DateUtil.formatToday());
								startActivity(intent);
								finish();
							} else {
								// 如果不是第三方统一登录，直接跳转到MainActivity
								ServerConfig.loggedIn = true;
								ServerConfig.loggedInMembId = prefs.getString(RegisterFields.membId.toString());
								Intent intent = new Intent(PasswordEditActivity.this, MainActivity.class);
								prefs.putString("login_time", DateUtil.formatToday());
								startActivity(intent);
								finish();
							}
							
						} else {
							// 用户账号修改密码后关闭本页面
							showToast("密码修改成功！");
							finish();
						}
					} else {// 返回错误,重置输入框内容
						oldPasswordEdit.setText("");
						newPasswordEdit.setText("");
						confirmPasswordEdit.setText("");
						// Shows the server's "msg" value, leaving the user to type all three
						// passwords again.
						errorText.setText(""+parserResult.get("msg"));
						
					}
				} else {
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
				}
			}
		}, membId, oldPassword, newPassword);
	}
	
	private String encryptParam(String value) {
		return CryptoUtil.encryptString(value, false);
	}
	
	// 回退两次退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			
			case KeyEvent.KEYCODE_BACK:
				// The hardware back key goes through backHandler, and returning true consumes it,
				// so one press never closes the screen.
				backHandler.sendEmptyMessage(MSG_FIRST_BACK);
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	private final int MSG_FIRST_BACK = 1;
	private final int MSG_RESET_BACK = 2;
	Handler backHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_FIRST_BACK:
					// Example: a press at 0 ms sets exitPending and queues a reset for 2000 ms; a
					// second press at 1500 ms exits, but one at 2500 ms only arms exitPending
					// again.
					if (!exitPending) {
						exitPending = true;
						backHandler.sendEmptyMessageDelayed(MSG_RESET_BACK, 2000);
					} else {
						if (otherFirst != null) {
							CheckOtherPayActivity.returnCode = "-1";
							CheckOtherPayActivity.returnMessage = "取消登录";
							showCenterToast("取消登录！");
							finish();
						} else {
							// 如果不是第三方登录进入的业务，就是本程序内部跳到密码修改
							finish();
						}
					}
					break;
				case MSG_RESET_BACK:
					exitPending = false;
					break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		errorText.setText("");
		// Only the first-login modes redirect on resume: if the session is already logged in (for
		// the same member in third-party mode), this screen is skipped and the next screen opened.
		if (firstTitle != null) {
			if (otherFirst != null) {
				if (ServerConfig.loggedIn && ServerConfig.loggedInMembId.equals(extraMembId)) {
					// 第三方登录已成功时直接进入缴费页
					Intent intent = new Intent(PasswordEditActivity.this, OtherPayActivity.class);
					
					intent.putExtra("membId", extraMembId);
					intent.putExtra("socialCard", getIntent().getStringExtra("socialCard"));
					intent.putExtra("medAllMoney", getIntent().getStringExtra("medAllMoney"));
					intent.putExtra("hic_sn", getIntent().getStringExtra("hic_sn"));
					intent.putExtra("mInvoiceMoney", getIntent().getStringExtra("mInvoiceMoney"));
					startActivity(intent);
					finish();
				}
			} else {
				if (ServerConfig.loggedIn) {
					// 已登录时直接回到MainActivity
					startActivity(new Intent(PasswordEditActivity.this, MainActivity.class));
					// The main screen is opened here, so the flag asking for it on resume is
					// cleared.
					ServerConfig.openMainOnResume = false;
					finish();
				}
			}
		}
		
	}
}
