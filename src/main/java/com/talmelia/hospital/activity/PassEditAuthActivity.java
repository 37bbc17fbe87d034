/*
 * Lets a member change the payment password. The commit button checks the old, new and
 * confirmation entries on the device, then submitPassword encrypts the member ID and both
 * passwords and sends them to the web service on a background task. On a success code, the intent
 * extras pick the next screen. With "otherfirst" it saves the carried login data and opens
 * OtherPayActivity, and with "OauthPsd" it saves the OAuth login and opens AuthActivity. Otherwise
 * it opens MainActivity, or just finishes when no "first" title was passed. The back key goes
 * through a Handler that needs two presses within two seconds, and onResume can skip this screen
 * when ServerConfig already marks the member as logged in.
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
import com.talmelia.hospital.base.OtherBaseActivity;
import com.talmelia.hospital.db.ImageCacheDao;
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

/**
 * executeTask, showProgress, dismissProgress and showToast are not defined here and come from the
 * OtherBaseActivity chain.
 */
public class PassEditAuthActivity extends OtherBaseActivity {

	private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
	private TextView titleText, socialCardText, membIdText;
	private Button commitButton;
	private ImageButton backButton;
	private PrefsHelper prefs;
	private String firstTitle;// 传入的标题，非空时按跳转来源处理
	private String otherFirst;// 如果是跳转其他支付进行密码认证返回键返回数据时使用
	private String membId;// 会员编号
	/**
	 * Read from the "oauthmemId" extra; submission uses it in place of the stored membId whenever
	 * it is set.
	 */
	private String oauthMemberId;
	/**
	 * Set by the first back press and cleared by the delayed resetWhat message, so a second press
	 * only exits while it is still true.
	 */
	private boolean backPressed = false;
	private TextView errorText;
	/**
	 * Requires a letter first, then 7 to 19 letters or digits, so 8 to 20 characters in all:
	 * "a1234567" passes, while "1abcdefg" and "abc" fail.
	 */
	private String passwordPattern = "^[a-zA-Z][a-zA-Z0-9]{7,19}$";
	/**
	 * Message codes for the back-key handler: exitWhat for a press, resetWhat for the two-second
	 * timeout.
	 */
	private final int exitWhat = 1;
	private final int resetWhat = 2;
	/**
	 * Built at field initialisation, before onCreate runs; used only after a successful change to
	 * cache the head image under oauthMemberId.
	 */
	ImageCacheDao imageCacheDao = new ImageCacheDao(this);
	/**
	 * One debounced listener serves both the commit and back buttons and dispatches on the view
	 * ID.
	 */
	private DebouncedClickListener clickListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {

			case R.id.activity_password_edit_commit:// 提交
				// 获取到输入的信息
				String oldPassword = oldPasswordEdit.getText().toString();
				String newPassword = newPasswordEdit.getText().toString();
				String confirmPassword = confirmPasswordEdit.getText()
						.toString();

				// Checks run in a fixed order and each failure breaks out of the switch, so only
				// the first problem is shown and nothing is sent.
				if ("".equals(oldPassword)) {
					errorText.setText("请输入原支付密码");
					oldPasswordEdit.requestFocus();
					break;
				}

				if ("".equals(newPassword)) {
					errorText.setText("请输入新支付密码");
					newPasswordEdit.requestFocus();
					break;
				} else if (!newPassword.matches(passwordPattern)) {
					errorText
							.setText("新支付密码格式不正确：字母加数字，字母开头至少8位，不超过20位。");
					newPasswordEdit.setText("");
					newPasswordEdit.requestFocus();
					break;
				}

				if ("".equals(confirmPassword)) {
					errorText.setText("请确认支付密码");
					confirmPasswordEdit.requestFocus();
					break;
				} else if (!confirmPassword.matches(passwordPattern)) {
					errorText.setText("密码格式错误：字母加数字，字母开头至少8位，不超过20位。");
					confirmPasswordEdit.setText("");
					confirmPasswordEdit.requestFocus();
					break;
				} else if (!newPassword.equals(confirmPassword)) {
					errorText.setText("两次输入新密码不一致。");
					confirmPasswordEdit.setText("");
					confirmPasswordEdit.requestFocus();
					break;
				}
				// Clears any earlier error once all checks pass, before the request starts.
				errorText.setText("");
				// Entry from another payment always submits oauthMemberId; every other entry uses
				// it only when present and falls back to the stored membId.
				if (otherFirst != null) {
					// 从其他支付进入
					submitPassword(oauthMemberId, oldPassword, newPassword);
				} else {
					submitPassword(oauthMemberId != null ? oauthMemberId : membId, oldPassword, newPassword);
				}

				break;
			case R.id.normal_title_back:// 返回
				// Blanking CheckOtherPayActivity's static return fields before finishing; both
				// branches finish the activity.
				if (otherFirst != null) {
					CheckOtherPayActivity.returnCode = "";
					CheckOtherPayActivity.returnMessage = "";
					PassEditAuthActivity.this.finish();
				} else {
					PassEditAuthActivity.this.finish();
				}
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
		setContentView(R.layout.activity_password_edit);
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {

		// Intent extras are read before the views because later setup and submission depend on
		// them.
		firstTitle = getIntent().getStringExtra("first");
		otherFirst = getIntent().getStringExtra("otherfirst");
		// Opens the "hospital" preferences, where the stored membId and social ID are read and,
		// after success, login data is written.
		prefs = new PrefsHelper(this, "hospital");
		// 获取到会员编号
		membId = prefs.getString(RegisterFields.membId.toString());
		oauthMemberId = getIntent().getStringExtra("oauthmemId");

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
		// Commit and back click handling is attached here.
		commitButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
	}

	@Override
	protected void initListeners() {

		// Title and shown IDs depend on the extras. A "first" title with "otherfirst" shows the
		// OAuth member ID and "socialCard", and with "OauthPsd" it shows the OAuth extras.
		// Otherwise the stored membId and social ID are shown.
		if (firstTitle != null) {
			titleText.setText(firstTitle);
			backButton.setOnClickListener(clickListener);
			if (otherFirst != null) {
				// 表示从其他支付跳转过来的
				membIdText.setText(oauthMemberId);
				socialCardText.setText(getIntent().getStringExtra("socialCard"));
			} else if (getIntent().getStringExtra("OauthPsd") != null) {
				membIdText.setText(getIntent().getStringExtra("oauthmemId"));
				socialCardText.setText(getIntent().getStringExtra(
						"oauthsocialId"));
			} else {
				// 从登陆那里过来的修改密码
				membIdText.setText(membId);
				socialCardText.setText(prefs
						.getString(RegisterFields.membIdSocial.toString()));
			}
		} else {
			titleText.setText("支付密码修改");
			membIdText.setText(membId);
			socialCardText.setText(prefs
					.getString(RegisterFields.membIdSocial.toString()));
			backButton.setOnClickListener(clickListener);

		}

	}

	/**
	 * 正常修改支付密码
	 */

	public void submitPassword(final String memberId, final String oldPassword,
			final String newPassword) {

		// The three trailing arguments reach doInBackground as params[0] to params[2]: member ID,
		// old password, new password.
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				// Each value is encrypted before the call. A null result counts as failure in
				// onPostExecute.
				return SipWebService.changePayWord(
						encryptParam((String) params[0]),
						encryptParam((String) params[1]),
						encryptParam((String) params[2]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {

					Map<String, String> payResultMap = JsonParser
							.parseCodeMsg(result.toString());

					// A "code" of "0" means success. Any other code clears all three fields and
					// shows the server's "msg".
					if (payResultMap.get("code").equals("0")) {
						// Without a "first" title, success only toasts and finishes.
						if (firstTitle != null) {
							showToast("密码修改成功！");
							if (otherFirst != null) {
								// 从跳转支付进入的密码确认后的后续界面跳转
								ServerConfig.loggedIn = true;
								ServerConfig.loggedInMembId = getIntent()
										.getStringExtra("membId");
								Intent intent = new Intent(
										PassEditAuthActivity.this,
										OtherPayActivity.class);
								// 保存登陆信息:所有登陆信息存储在RegisterFields中
								LoginData loginData = (LoginData) getIntent()
										.getSerializableExtra("logindata");
								// Copies the LoginData fields into preferences under the
								// RegisterFields keys, the same keys initViews reads membId from.
								prefs.putString(
										RegisterFields.membIdSocial.toString(),
										loginData.getMembIdSocial());
								prefs.putString(
										RegisterFields.membName.toString(),
										loginData.getMembName());
								prefs.putString(
										RegisterFields.membPhoneNO.toString(),
										loginData.getMembPhoneNo());
								prefs.putString(
										RegisterFields.smsState.toString(),
										loginData.getSmsState());
								prefs.putString(
										RegisterFields.headImg.toString(),
										loginData.getHeadImg());
								// 存储登陆密码
								prefs.putString(
										RegisterFields.password.toString(),
										prefs.getBoolean("isChecked", true) && prefs.getBoolean("", false)
												? getIntent().getStringExtra("password") : null);
								prefs.putString(
										RegisterFields.membId.toString(),
										loginData.getMembId());
								prefs.putString("account", loginData.getAccount());

								// Updates the cached head image if a row exists for oauthMemberId,
								// otherwise inserts one with the current time in milliseconds as
								// text.
								if (imageCacheDao.hasImage(oauthMemberId)) {
									imageCacheDao.updateImage(oauthMemberId,
											loginData.getHeadImg());
								} else {
									Map<String, Object> imgMap = new HashMap<String, Object>();
									imgMap.put("img_memb", oauthMemberId);
									imgMap.put("img_time", "" + System
											.currentTimeMillis());
									imgMap.put("img_file", loginData.getHeadImg());
									imageCacheDao.insert(imgMap);

								}

								// Forwards the payment extras so OtherPayActivity can continue the
								// payment as an other-login session.
								intent.putExtra("membId", oauthMemberId);
								intent.putExtra("socialCard",
										getIntent().getStringExtra("socialCard"));

								intent.putExtra("medAllMoney", getIntent()
										.getStringExtra("medAllMoney"));
								intent.putExtra("hic_sn",
										getIntent().getStringExtra("hic_sn"));
								intent.putExtra("mInvoiceMoney", getIntent()
										.getStringExtra("mInvoiceMoney"));

								intent.putExtra("otherLogin", true);
								startActivity(intent);
								PassEditAuthActivity.this.finish();

							} else {
								// 从oauth跳转登陆进入
								if (getIntent().getStringExtra("OauthPsd") != null) {
									ServerConfig.loggedIn = true;
									ServerConfig.loggedInMembId = memberId;
									ServerConfig.openMainOnResume = true;
									Intent intent = new Intent();
									intent.setClass(PassEditAuthActivity.this,
											AuthActivity.class);

									// 保存登陆信息
									LoginData loginData = (LoginData) getIntent()
											.getSerializableExtra("oauth");

									prefs.putString(RegisterFields.membIdSocial
											.toString(), loginData.getMembIdSocial());
									prefs.putString(
											RegisterFields.membName.toString(),
											loginData.getMembName());
									prefs.putString(
											RegisterFields.membPhoneNO
													.toString(),
											loginData.getMembPhoneNo());
									prefs.putString(
											RegisterFields.smsState.toString(),
											loginData.getSmsState());
									prefs.putString(
											RegisterFields.headImg.toString(),
											loginData.getHeadImg());
									prefs.putString(
											RegisterFields.membId.toString(),
											loginData.getMembId());
									// 存储登陆密码
									prefs.putString(
											RegisterFields.password.toString(),
											prefs.getBoolean("isChecked", true) && prefs.getBoolean("", false)
													? getIntent().getStringExtra(
													"password") : null);
									prefs.putString("account",
											loginData.getAccount());

									// Passes the hospital extras on, plus an "Oauthloginok"
									// marker, to AuthActivity.
									intent.putExtra("hospId",
											getIntent().getStringExtra("hospId"));
									intent.putExtra("hospUser",
											getIntent()
													.getStringExtra("hospUser"));
									intent.putExtra("Oauthloginok",
											"Oauthloginok");
									intent.putExtra("hospUnique",
											getIntent().getStringExtra(
													"hospUnique"));
									// Saves today's date as the login time, as onResume also does
									// on its OAuth shortcut.
									prefs.putString("login_time",
											DateUtil.formatToday());
									startActivity(intent);
									PassEditAuthActivity.this.finish();
								} else {
									// Plain change from login: the logged-in ID comes from the
									// stored "account" value, not from membId.
									ServerConfig.loggedIn = true;
									ServerConfig.loggedInMembId = prefs.getString("account");

									Intent intent = new Intent(
											PassEditAuthActivity.this,
											MainActivity.class);
									startActivity(intent);
									PassEditAuthActivity.this.finish();
								}

							}
						} else {
							showToast("密码修改成功！");
							PassEditAuthActivity.this.finish();
						}

					} else {
						oldPasswordEdit.setText("");
						newPasswordEdit.setText("");
						confirmPasswordEdit.setText("");
						// Concatenating with an empty string always yields text for the error
						// view, whatever "msg" holds.
						errorText.setText(payResultMap.get("msg") + "");
					}
				} else {
					// No response from the service at all; the fields keep their contents so the
					// member can retry.
					showToast("修改密码失败，请稍后重试!");
				}
			}
		}, memberId, oldPassword, newPassword);
	}

	/**
	 * Encrypts each outgoing value the same way, always passing false as the second argument to
	 * CryptoUtil.encryptString.
	 */
	private String encryptParam(String value) {
		return CryptoUtil.encryptString(value, false);
	}

	// 两秒内连按两次返回键才退出
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// The first exitWhat sets backPressed and posts resetWhat 2000 ms later. Another exitWhat
		// before that finishes the activity, and after the reset the next press starts over.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case exitWhat:
				if (backPressed) {
					if (otherFirst != null) {
						CheckOtherPayActivity.returnCode = "";
						CheckOtherPayActivity.returnMessage = "";
						finish();
					} else {
						finish();
					}
				} else {
					backPressed = true;
					sendEmptyMessageDelayed(resetWhat, 2000);
				}
				break;
			case resetWhat:
				backPressed = false;
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is consumed here (true is returned), so the default back action never
			// finishes the activity directly.
			handler.sendEmptyMessage(exitWhat);
			break;
		default:
			// Other keys keep their default handling.
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears any stale error each time the screen returns to the foreground.
		errorText.setText("");

		// Already logged in through OAuth, so the screen goes straight on to AuthActivity and is
		// not shown again.
		if (ServerConfig.loggedIn
				&& getIntent().getStringExtra("OauthPsd") != null) {
			Intent intent = new Intent();

			intent.setClass(this, AuthActivity.class);
			intent.putExtra("Oauthloginok", "Oauthloginok");
			intent.putExtra("hospId", getIntent().getStringExtra("hospId"));
			intent.putExtra("hospUser", getIntent().getStringExtra("hospUser"));
			intent.putExtra("hospUnique", getIntent()
					.getStringExtra("hospUnique"));
			prefs.putString("login_time",
					DateUtil.formatToday());
			startActivity(intent);
			PassEditAuthActivity.this.finish();
		} else if (ServerConfig.loggedIn
				&& ServerConfig.loggedInMembId.equals(membId)) {
			if (otherFirst != null) {
				Intent intent = new Intent(PassEditAuthActivity.this,
						OtherPayActivity.class);
				intent.putExtra("mInvoiceMoney",
						getIntent().getStringExtra("mInvoiceMoney"));
				intent.putExtra("membId", getIntent().getStringExtra("membId"));
				intent.putExtra("socialCard",
						getIntent().getStringExtra("socialCard"));
				intent.putExtra("medAllMoney",
						getIntent().getStringExtra("medAllMoney"));
				intent.putExtra("hic_sn", getIntent().getStringExtra("hic_sn"));

				intent.setClass(PassEditAuthActivity.this,
						OtherPayActivity.class);
				startActivity(intent);
				PassEditAuthActivity.this.finish();
			}
		}

	}

}
