/*
 * Runs a member login screen opened from another flow that passes a member id, payment figures and
 * hospital extras in its Intent. onCreate registers a local agreement receiver, then initViews
 * binds widgets and starts push setup, initData wires listeners and hides the agreement controls,
 * and initListeners locks the account field to the passed membId unless an Oauthlogin extra is
 * present. Click listeners validate input on the UI thread and hand server calls to AsyncTasks via
 * executeTask, whose onPostExecute parses a code/msg map and picks the next activity. The
 * agreement flag, countdown counter, loginInfoMap and currentMembId are shared between these
 * callbacks.
 */
package com.talmelia.hospital.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pushservice.c_2;
import com.igexin.sdk.PushManager;
import com.talmelia.hospital.R;
import com.talmelia.hospital.db.ImageCacheDao;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.base.OtherBaseActivity;
import com.talmelia.hospital.bean.DeviceInfo;
import com.talmelia.hospital.model.LoginData;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.service.soap.ServiceConfig;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.DeviceInfoUtil;
import com.talmelia.hospital.util.DeviceUtil;
import com.talmelia.hospital.util.JniUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录
 */
public class OtherLoginActivity extends OtherBaseActivity {
	//帐号
	private EditText accountInput;
	//密码
	private EditText passwordInput;

	/**
	 * Verification code typed by the user; login refuses to run while it is empty after trimming.
	 */
	private EditText checkCodeInput;
	//登录按钮
	private Button loginButton;
	//记住密码
	private CheckBox rememberCheck;

	/**
	 * Hidden in initData together with rememberCheck, so neither box is ever shown on this screen.
	 */
	private CheckBox rememberPwdCheck;
	//重置密码
	private TextView resetPasswordText;
	//获取验证码
	private TextView getCodeText;
	//错误信息
	private TextView errorText;

	/**
	 * Opens QualificationPauseActivity through qualificationClickListener.
	 */
	private TextView qualificationLink;



	/**
	 * Preferences store named "hospital"; it holds the push channel ids, the saved profile fields
	 * and the encrypted AES values written after login.
	 */
	private PrefsHelper prefs;
	//推送渠道号
	private String channelId;
	private String emptyString = "";
	//传入的会员编号
	private String membId;

	private DeviceInfo deviceInfo;

	/**
	 * Parsed successful login response plus the trimmed account; saveLoginInfo reads it, so it
	 * must be assigned before saveLoginInfo runs.
	 */
	private Map<String,String> loginInfoMap;
	/**
	 * Local image cache keyed by member id; saveLoginInfo inserts or updates the head image entry
	 * for currentMembId.
	 */
	ImageCacheDao imageCache = new ImageCacheDao(this);
	/**
	 * Member id from the last successful login response, used as the image cache key.
	 */
	private String currentMembId;

	/**
	 * Password must be exactly six digits, e.g. "123456" passes and "12345a" or "1234567" fail.
	 */
	private String passwordRegex="^[0-9]{6}$";
	/**
	 * An account passes if it matches either this eight-digit pattern or the ten-digit one below,
	 * so "12345678" and "1234567890" pass while "123456789" fails both.
	 */
	private String shortIdRegex="^[0-9]{8}$";
	private String longIdRegex="^[0-9]{10}$";

	private TextView agreementLink;
	private CheckBox agreementCheck;
	/**
	 * Starts false so the hidden agreement box is not required; checkAgreement sets it true when
	 * the server answers "-2", after which login and code requests need the box ticked.
	 */
	private boolean agreementRequired=false;
	DebouncedClickListener qualificationClickListener=new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			// The "isLogin" extra tells the opened activity it was started from the login screen.
			Intent intent = new Intent(OtherLoginActivity.this, QualificationPauseActivity.class);
			intent.putExtra("isLogin","");
			startActivity(intent);
		}
	};

	//登录按钮点击事件
	DebouncedClickListener loginClickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			// type stays empty when a "channelId" preference already exists; it becomes "1" or "3"
			// only when that preference is missing, depending on whether a "clientid" preference
			// is found after calling c_2.a.
			String type="";
			channelId = prefs.getString("channelId");
			if (channelId == null){
				c_2.a(OtherLoginActivity.this);
				// With no "channelId" stored, the "clientid" value is sent as the channel id
				// instead.
				channelId = prefs.getString("clientid");
				if(channelId == null){
					type = "1";
				}else {
					//getui
					type = "3";
				}
			}
			String account=getAccountText();
			String pwd=getPasswordText();
			String checkCode = getCheckCodeText();
			//检查输入信息合法性
			if("".equals(account)) {
				errorText.setText("");
				accountInput.requestFocus();
			}else if(!account.matches(shortIdRegex)&&!account.matches(longIdRegex)){
				errorText.setText("");
				// An account that is non-empty but neither 8 nor 10 digits is cleared before focus
				// returns, so the user retypes it.
				accountInput.setText("");
				accountInput.requestFocus();
			}else if("".equals(pwd)) {
				errorText.setText("");
				passwordInput.requestFocus();
			}else if(!pwd.matches(passwordRegex)){
				errorText.setText("");
				passwordInput.setText("");
				passwordInput.requestFocus();
			}else if("".equals(checkCode)){
				errorText.setText("");
				checkCodeInput.requestFocus();
			}
			else if(agreementRequired&&!agreementCheck.isChecked()){
				errorText.setText("请先确认掌上客户端使用协议");
			}
			else {
				errorText.setText("");
				// Device details come from the snapshot taken once in initViews; only the device
				// id is read fresh here.
				String model = deviceInfo.getModel();
				String osVersion = deviceInfo.getOsVersion();
				String networkType = deviceInfo.getNetworkType();
				String phoneNumber = deviceInfo.getPhoneNumber();
				String deviceId = DeviceUtil.getDeviceId(OtherLoginActivity.this);
				login(account, pwd,checkCode, channelId,model,osVersion,networkType,phoneNumber,deviceId,type);
			}
		}
	};
	//重置密码
	DebouncedClickListener resetClickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			// Unlike the login path this reads the raw text without trim, so leading or trailing
			// spaces make the regex checks fail.
			String memId = accountInput.getText().toString();
			//检查输入信息合法性
			if("".equals(memId)) {
				errorText.setText("请输入会员编号");
				accountInput.requestFocus();
			}else if(!memId.matches(shortIdRegex)&&!memId.matches(longIdRegex)) {
				errorText.setText("");
				accountInput.setText("");
				accountInput.requestFocus();
			}else{
				//会员白名单校验
				verifyForReset(memId);
			}
		}
	};
	//获取验证码
	DebouncedClickListener getCodeClickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			// Only emptiness is checked here; account and password formats are not validated
			// before asking for a code.
			String account=getAccountText();
			String pwd = getPasswordText();
			//检查输入信息合法性
			if("".equals(account)) {
				errorText.setText("");
				accountInput.requestFocus();
			}
			else if("".equals(pwd)){
				errorText.setText("");
				passwordInput.requestFocus();
			}
			else if(agreementRequired&&!agreementCheck.isChecked()){
				errorText.setText("");
				passwordInput.requestFocus();
			}else{
				errorText.setText("");
				// The current box state is sent so the server can tell whether the user has
				// already accepted the agreement.
				checkAgreement(account,pwd,agreementCheck.isChecked());
			}
		}
	};
	DebouncedClickListener agreementClickListener =new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
		Intent intent = new Intent(OtherLoginActivity.this, AgreementActivity.class);
		startActivity(intent);
		}
	};

	//获取验证码倒计时的handler
	Handler countdownHandler = new Handler(){
		// Counts down the resend delay one second per message: checkAgreement posts the first tick
		// 1000 ms after success, ticks show 60 down to 1 while the view stays disabled, and the
		// next tick, with the counter at 0, restores the label, re-enables the view and resets the
		// counter to 60, about 61 seconds in all.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					if(countdownSeconds>0){
						getCodeText.setText(countdownSeconds+")");
						countdownSeconds--;
						getCodeText.setEnabled(false);
						getCodeText.setClickable(false);
						// Each tick schedules the next, so the chain ends only at the zero branch
						// or when onDestroy removes pending messages.
						countdownHandler.sendEmptyMessageDelayed(0, 1000);
					}else{
						getCodeText.setText("");
						getCodeText.setClickable(true);
						getCodeText.setEnabled(true);
						countdownSeconds=60;
					}
					break;
			}
		}
	};
	//60s后可重新获取验证码
	private int countdownSeconds=60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Registered here and unregistered in onDestroy, so agreement broadcasts reach the screen
		// only while it exists.
		IntentFilter intentFilter = new IntentFilter("app.broadcast.action");
		LocalBroadcastManager.getInstance(this).registerReceiver(agreeReceiver, intentFilter);
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews(){
		prefs = new PrefsHelper(this,"hospital");
		// The igexin push service is initialized only when no channel id has been stored yet.
		if (prefs.getString("channelId") == null){
			PushManager.getInstance().initialize(this.getApplicationContext());
		}
		// Captured once; the login listener reuses these values on every attempt.
		deviceInfo = DeviceInfoUtil.collectDeviceInfo(OtherLoginActivity.this);
		checkCodeInput=(EditText) findViewById(R.id.activity_login_check_et);
		accountInput=(EditText) findViewById(R.id.activity_login_account_et);
		passwordInput=(EditText) findViewById(R.id.activity_login_password_et);
		// Numeric input plus a password transformation gives a masked digit-only field, matching
		// the six-digit password rule.
		passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

		getCodeText=(TextView)findViewById(R.id.activity_login_gain_checkc);
		loginButton=(Button)findViewById(R.id.activity_login_login_btn);
		qualificationLink=(TextView) findViewById(R.id.activity_login_qualification);
		rememberCheck=(CheckBox)findViewById(R.id.activity_login_remember_cb);
		rememberPwdCheck=(CheckBox)findViewById(R.id.activity_login_remember_cb_pwd);
		resetPasswordText=(TextView)findViewById(R.id.activity_login_psreset);
		agreementLink=(TextView)findViewById(R.id.activity_agreement_open);
		agreementCheck=(CheckBox)findViewById(R.id.activity_agreement_check);

		errorText=(TextView)findViewById(R.id.login_error);
		TextView title=(TextView) findViewById(R.id.activity_login_title);
		// The title shows ServiceConfig.namespace as a string.
		title.setText(ServiceConfig.namespace+"");
	}

	@Override
	protected void initData() {
		loginButton.setOnClickListener(loginClickListener);
		getCodeText.setOnClickListener(getCodeClickListener);

				rememberCheck.setVisibility(View.GONE);
				rememberPwdCheck.setVisibility(View.GONE);

		resetPasswordText.setOnClickListener(resetClickListener);
		agreementLink.setOnClickListener(agreementClickListener);
		// The agreement box and link start unchecked, disabled and fully transparent;
		// checkAgreement makes them usable after a "-2" response.
		agreementCheck.setChecked(false);
		agreementCheck.setEnabled(false);
		agreementCheck.setAlpha(0f);
		agreementLink.setEnabled(false);
		agreementLink.setAlpha(0f);
		qualificationLink.setOnClickListener(qualificationClickListener);

	}

	@Override
	protected void initListeners(){
		// Without an Oauthlogin extra the screen is a fixed-member login: the account field is
		// disabled and filled from the membId extra, which the non-OAuth success path later
		// reuses.
		if(getIntent().getStringExtra("Oauthlogin") ==null){
			accountInput.setEnabled(false);
			//传入membID
			membId= getIntent().getStringExtra("membId");
			accountInput.setText(membId);
		}
	}

	/**
	 * Runs the whitelist check off the UI thread; memId is passed to executeTask and arrives as
	 * params[0].
	 */
	private void verifyForReset(final String memId){
		executeTask(new AsyncTask<Object,Void,Object>(){
			@Override
			protected void onPreExecute(){
				showProgress("");
			}
			@Override
			protected Object doInBackground(Object...params) {
				//渠道号、会员编号、类型、设备编号
				return SipWebService.sipWhiteListCheck(encrypt(ServerConfig.channelCode),encrypt((String) params[0]),"1",DeviceUtil.getDeviceId(OtherLoginActivity.this));
			}
			@Override
			protected void onPostExecute(Object result){
				dismissProgress();
				if(result!=null){
					Map<String,String> currentMap=JsonParser.parseCodeMsg(result.toString());
					// Code "0" proceeds to EtPasswordResetActivity with the raw response; any
					// other code shows the server message, and a null result shows a generic
					// dialog.
					if(currentMap.get("code").equals("0")){
						Intent intent = new Intent(OtherLoginActivity.this,EtPasswordResetActivity.class);
						intent.putExtra("result.toString()", result.toString());
						startActivity(intent);
					}else{
						showConfirmDialog("",currentMap.get("msg")+"", "", null);
					}
				}else{
					showConfirmDialog("","", "", null);
				}
			}
		},memId);
	}
	private String getAccountText(){
		return accountInput.getText().toString().trim();
	}

	private String getPasswordText(){
		return passwordInput.getText().toString().trim();
	}

	private String getCheckCodeText(){
		return checkCodeInput.getText().toString().trim();
	}

	/**
	 * The ten arguments are passed to executeTask in this order and read back by index in
	 * doInBackground, so changing the order or count here means changing the indexes there too.
	 */
	private void login(final String account,final String password,final String checkCode,String channelId,
					  final String model,final String osVersion,final String networkType,final String phoneNumber,final String deviceId,final String type){
		executeTask(new AsyncTask<Object,Void,Object>(){
			@Override
			protected void onPreExecute(){
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object...params) {
				String result = null;
				try {
					//用户名、密码、验证码、类型、渠道号、设备信息、设备编号
					result = SipWebService.login(encrypt((String) params[0]),encrypt((String) params[1]),encrypt((String) params[2]),
							(String)params[9],encrypt((String) params[3]),encrypt((String) params[4]),encrypt((String) params[5]),encrypt((String) params[6]),encrypt((String) params[7]),(String) params[8]);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPostExecute(Object result){
				dismissProgress();
				if(result!=null){
					Map<String,String> currentMap=JsonParser.parseCodeMsg(result.toString());
					// "-1" is a failed login; "2" is a first login needing a new password; "1"
					// means an initial password change on the OAuth or fixed-member path; any
					// other code is a full login.
					if(!currentMap.get("code").equals("-1")){
						if(currentMap.get("code").equals("2")){//第一次登录
							Intent intent = new Intent(OtherLoginActivity.this, OtherFirstLoginSetPswActivity.class);
							Map<String, String> firstMap = JsonParser.parseFirst(new String[]{JsonParser.RegisterFields.membId.toString(),
									JsonParser.RegisterFields.membIdSocial.toString(),
									JsonParser.RegisterFields.membName.toString(),
									JsonParser.RegisterFields.membPhoneNO.toString(),
									JsonParser.RegisterFields.headImg.toString(),
									JsonParser.RegisterFields.smsState.toString(),
									"aes_key", "aes_iv"}, result.toString()
							);
							//保存个人信息
							prefs.putString(JsonParser.RegisterFields.membId.toString(), firstMap.get(JsonParser.RegisterFields.membId.toString()));
							prefs.putString(JsonParser.RegisterFields.membIdSocial.toString(), firstMap.get(JsonParser.RegisterFields.membIdSocial.toString()));
							prefs.putString(JsonParser.RegisterFields.membName.toString(), firstMap.get(JsonParser.RegisterFields.membName.toString()));
							prefs.putString(JsonParser.RegisterFields.membPhoneNO.toString(), firstMap.get(JsonParser.RegisterFields.membPhoneNO.toString()));
							prefs.putString(JsonParser.RegisterFields.smsState.toString(), firstMap.get(JsonParser.RegisterFields.smsState.toString()));
							prefs.putString("account", getAccountText());
							// The password is stored only when both preference flags are true;
							// otherwise null is written.
							prefs.putString(JsonParser.RegisterFields.password.toString(), prefs.getBoolean("isChecked", true) && prefs.getBoolean("", false) ? getPasswordText() : null);
							// The AES iv and key from the response are both handed to jniUtil and
							// saved encrypted in preferences.
							ServerConfig.jniUtil.PutServerAESiv(BaseActivity.getAppContext(), firstMap.get("aes_iv"));
							ServerConfig.jniUtil.PutServerAESkey(BaseActivity.getAppContext(), firstMap.get("aes_key"));
							prefs.putString("checkOtherPayAvoidLogin_iv", CryptoUtil.encryptString(firstMap.get("aes_iv"), true));
							prefs.putString("checkOtherPayAvoidLogin_key", CryptoUtil.encryptString(firstMap.get("aes_key"), true));
							prefs.putString("firstlogin", "");
							prefs.putString("otherPay","yes");
							intent.putExtra("result.toString()", result.toString());
							// Forwards the membId extra read in initListeners, which is null on
							// the OAuth path.
							intent.putExtra("membId", membId);
							intent.putExtra("hospId", getIntent().getStringExtra("hospId"));

							intent.putExtra("InvoiceMoney", getIntent().getStringExtra("InvoiceMoney"));
							intent.putExtra("InsuFree", getIntent().getStringExtra("InsuFree"));
							intent.putExtra("CashTotal", getIntent().getStringExtra("CashTotal"));
							intent.putExtra("hic_sn", getIntent().getStringExtra("hic_sn"));


							intent.putExtra("InvoiceMoney", getIntent().getStringExtra("mInvoiceMoney"));
							intent.putExtra("InsuFree", getIntent().getStringExtra("socialCard"));
							intent.putExtra("CashTotal", getIntent().getStringExtra("medAllMoney"));

							intent.putExtra("medAllMoney", getIntent().getStringExtra("medAllMoney"));
							intent.putExtra("socialCard", getIntent().getStringExtra("socialCard"));
							intent.putExtra("hic_sn", getIntent().getStringExtra("hic_sn"));
							intent.putExtra("mInvoiceMoney", getIntent().getStringExtra("mInvoiceMoney"));

							// finish follows every navigation so Back from the next screen does
							// not return to this login form.
							startActivity(intent);
							finish();
						}else{//登录成功
							Map<String, String> jsonAllData = JsonParser.parseFirst(new String[]{JsonParser.RegisterFields.membId.toString(),
									JsonParser.RegisterFields.membIdSocial.toString(),
									JsonParser.RegisterFields.membName.toString(),
									JsonParser.RegisterFields.membPhoneNO.toString(),
									JsonParser.RegisterFields.headImg.toString(),
									JsonParser.RegisterFields.smsState.toString(),
									"aes_key", "aes_iv"}, result.toString()
							);
							jsonAllData.put("account",getAccountText());
							// These two fields must be set before saveLoginInfo is called in
							// either branch below, since it reads both.
							loginInfoMap =jsonAllData;
							currentMembId=jsonAllData.get(JsonParser.RegisterFields.membId.toString());
							ServerConfig.jniUtil.PutServerAESiv(BaseActivity.getAppContext(), jsonAllData.get("aes_iv"));
							ServerConfig.jniUtil.PutServerAESkey(BaseActivity.getAppContext(), jsonAllData.get("aes_key"));
							prefs.putString("checkOtherPayAvoidLogin_iv", CryptoUtil.encryptString(jsonAllData.get("aes_iv"), true));
							prefs.putString("checkOtherPayAvoidLogin_key", CryptoUtil.encryptString(jsonAllData.get("aes_key"), true));

							LoginData loginData = new LoginData(
									jsonAllData.get(JsonParser.RegisterFields.membId.toString()),
									jsonAllData.get(JsonParser.RegisterFields.membIdSocial.toString()),
									jsonAllData.get(JsonParser.RegisterFields.membName.toString()),
									jsonAllData.get(JsonParser.RegisterFields.membPhoneNO.toString()),
									jsonAllData.get(JsonParser.RegisterFields.headImg.toString()),
									jsonAllData.get(JsonParser.RegisterFields.smsState.toString()),
									getAccountText()
							);

							// An Oauthlogin extra selects the third-party path to
							// PassEditAuthActivity or AuthActivity; without it the flow goes to
							// PasswordEditActivity or OtherPayActivity.
							if (getIntent().getStringExtra("Oauthlogin") != null) {
								if(currentMap.get("code").equals("1")){//初次登录
									Intent intent=new Intent();
									intent.setClass(OtherLoginActivity.this, PassEditAuthActivity.class);
									intent.putExtra("first", "");
									intent.putExtra("OauthPsd", "OauthPsd");
									// Passes the untrimmed password text, unlike getPasswordText.
									intent.putExtra("password", passwordInput.getText().toString());
									intent.putExtra("oauthmemId", jsonAllData.get(JsonParser.RegisterFields.membId.toString()));
									intent.putExtra("oauthsocialId", jsonAllData.get(JsonParser.RegisterFields.membIdSocial.toString()));
									intent.putExtra("oauth", loginData);
									intent.putExtra("hospId", getIntent().getStringExtra("hospId"));
									intent.putExtra("hospUser", getIntent().getStringExtra("hospUser"));
									intent.putExtra("hospUnique", getIntent().getStringExtra("hospUnique"));
									intent.putExtra("hospUnique", getIntent().getStringExtra("hospUnique"));
									intent.putExtra("account", getAccountText());
									startActivity(intent);
									finish();
								}else{//设置登录状态
									saveLoginInfo();
									ServerConfig.loggedIn = true;
									// On this path the logged-in member id comes from the server
									// response, whereas the non-OAuth path below takes it from the
									// membId extra.
									ServerConfig.loggedInMembId = jsonAllData.get(JsonParser.RegisterFields.membId.toString());
									ServerConfig.offlineMode = true;
									ServerConfig.openMainOnResume = true;
									Intent intent = new Intent();
									intent.setClass(OtherLoginActivity.this,AuthActivity.class);
									//第三方登录成功
									intent.putExtra("Oauthloginok", "Oauthloginok");
									intent.putExtra("hospId", getIntent().getStringExtra("hospId"));
									intent.putExtra("hospUser", getIntent().getStringExtra("hospUser"));
									intent.putExtra("hospUnique", getIntent().getStringExtra("hospUnique"));
									prefs.putString("login_time", DateUtil.formatToday());
									prefs.putString(JsonParser.RegisterFields.membId.toString(), jsonAllData.get(JsonParser.RegisterFields.membId.toString()));
									prefs.putString(JsonParser.RegisterFields.membIdSocial.toString(), jsonAllData.get(JsonParser.RegisterFields.membIdSocial.toString()));
									prefs.putString(JsonParser.RegisterFields.membName.toString(), jsonAllData.get(JsonParser.RegisterFields.membName.toString()));
									prefs.putString(JsonParser.RegisterFields.membPhoneNO.toString(), jsonAllData.get(JsonParser.RegisterFields.membPhoneNO.toString()));
									prefs.putString(JsonParser.RegisterFields.smsState.toString(), jsonAllData.get(JsonParser.RegisterFields.smsState.toString()));
									prefs.putString("account", getAccountText());
									prefs.putString(JsonParser.RegisterFields.password.toString(), prefs.getBoolean("isChecked", true) && prefs.getBoolean("", false) ? getPasswordText() : null);

									startActivity(intent);
									finish();
								}
							} else {
								Intent intent = new Intent();
								// Code "1" sends the user to change the initial password with the
								// login data; any other success code marks the session logged in
								// and opens OtherPayActivity with the payment extras.
								if(currentMap.get("code").equals("1")){//初次登录
									intent.setClass(OtherLoginActivity.this, PasswordEditActivity.class);
									intent.putExtra("otherfirst", "otherfirst");
									intent.putExtra("first", "");
									intent.putExtra("logindata", loginData);
									intent.putExtra("membId", getIntent().getStringExtra("membId"));
									intent.putExtra("password", passwordInput.getText().toString());

									intent.putExtra("socialCard", getIntent().getStringExtra("socialCard"));
									intent.putExtra("medAllMoney", getIntent().getStringExtra("medAllMoney"));
									intent.putExtra("hic_sn", getIntent().getStringExtra("hic_sn"));
									intent.putExtra("mInvoiceMoney", getIntent().getStringExtra("mInvoiceMoney"));

									startActivity(intent);
									finish();
								}else{//设置登录状态
									saveLoginInfo();
									ServerConfig.loggedIn = true;
									ServerConfig.loggedInMembId = getIntent().getStringExtra("membId");
									ServerConfig.openMainOnResume = true;


									intent.putExtra("mInvoiceMoney", getIntent().getStringExtra("mInvoiceMoney"));
									intent.putExtra("membId", getIntent().getStringExtra("membId"));
									intent.putExtra("socialCard", getIntent().getStringExtra("socialCard"));
									intent.putExtra("medAllMoney", getIntent().getStringExtra("medAllMoney"));
									intent.putExtra("hic_sn", getIntent().getStringExtra("hic_sn"));


									intent.setClass(OtherLoginActivity.this,OtherPayActivity.class);
									intent.putExtra("otherLogin",true);
									prefs.putString("login_time", DateUtil.formatToday());
									startActivity(intent);
									finish();
								}
							}
						}
					}else{
						// On "-1" both secret fields are cleared and focus returns to the password
						// before the server message is shown.
						passwordInput.setText("");
						checkCodeInput.setText("");
						passwordInput.requestFocus();
						showConfirmDialog("",currentMap.get("msg"), "", null);
					}
				}else
					showConfirmDialog("","", "", null);
			}
		},account,password,checkCode,channelId,model,osVersion,networkType,phoneNumber,deviceId,type);
	}

	/**
	 * Asks the server for agreement status before a code is sent; account, password and the box
	 * state arrive as params[0..2].
	 */
	private void checkAgreement(final String account,final String password,final boolean agreed){
		executeTask(new AsyncTask<Object,Void,Object>(){
			@Override
			protected void onPreExecute(){
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object...params) {
				//用户名、密码、渠道号、协议确认、类型、设备编号
				return SipWebService.getElectronicAgreement(encrypt((String) params[0]),encrypt((String) params[1]),encrypt(prefs.getString("channelId")),
						(boolean)params[2]?encrypt(""):encrypt(""),"1",DeviceUtil.getDeviceId(OtherLoginActivity.this));
			}
			@Override
			protected void onPostExecute(Object result){
				dismissProgress();
				if(result!=null){
					Map<String,String> currentMap=JsonParser.parseCodeMsg(result.toString());
					// "0" starts the resend countdown and ticks the box; "-2" shows the message
					// and reveals and enables the agreement controls with the box unchecked,
					// making agreement required; other codes only show the message.
					if (currentMap.get("code").equals("0")) {
						countdownHandler.sendEmptyMessageDelayed(0,1000);
						agreementCheck.setChecked(true);
					}else if(currentMap.get("code").equals("-2")){
						showConfirmDialog("",currentMap.get("msg"), "", null);
						agreementRequired=true;
						agreementCheck.setChecked(false);
						agreementCheck.setEnabled(true);
						agreementCheck.setAlpha(1f);
						agreementLink.setEnabled(true);
						agreementLink.setAlpha(1f);
					}
					else{
						showConfirmDialog("",currentMap.get("msg"), "", null);
					}
				}else{
					showConfirmDialog("","", "", null);
				}
			}
		},account,password,agreed);
	}
	/**
	 * Every encrypted request value goes through here, always with the flag true.
	 */
	private String encrypt(String text){
		return CryptoUtil.encryptString(text, true);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets a "-1" return code on CheckOtherPayActivity and finishes; false is returned
		// for every key, including Back.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			CheckOtherPayActivity.returnCode="-1";
			CheckOtherPayActivity.returnMessage="";
			finish();
		}
		return false;
	}

	/**
	 * Writes the profile from loginInfoMap to preferences and records the head image for
	 * currentMembId, adding a row with the current time if none exists, otherwise updating it;
	 * callers must set both fields first.
	 */
	public void saveLoginInfo(){
		prefs.putString(JsonParser.RegisterFields.membId.toString(), loginInfoMap.get(JsonParser.RegisterFields.membId.toString()));
		prefs.putString(JsonParser.RegisterFields.membIdSocial.toString(), loginInfoMap.get(JsonParser.RegisterFields.membIdSocial.toString()));
		prefs.putString(JsonParser.RegisterFields.membName.toString(), loginInfoMap.get(JsonParser.RegisterFields.membName.toString()));
		prefs.putString(JsonParser.RegisterFields.membPhoneNO.toString(), loginInfoMap.get(JsonParser.RegisterFields.membPhoneNO.toString()));
		prefs.putString(JsonParser.RegisterFields.smsState.toString(), loginInfoMap.get(JsonParser.RegisterFields.smsState.toString()));
		prefs.putString(JsonParser.RegisterFields.headImg.toString(),loginInfoMap.get(JsonParser.RegisterFields.headImg.toString()));
		// Stores the untrimmed password text only when both preference flags are true, else null.
		prefs.putString(JsonParser.RegisterFields.password.toString(), prefs.getBoolean("isChecked", true) && prefs.getBoolean("", false) ? passwordInput.getText().toString() : null);
		prefs.putString("acount", getAccountText());

		if(!imageCache.hasImage(currentMembId)){
			Map<String ,String> map = new HashMap<String,String>();
			map.put("img_memb",currentMembId);
			map.put("img_time",System.currentTimeMillis()+"");
			map.put("img_file",loginInfoMap.get(JsonParser.RegisterFields.headImg.toString()));
			imageCache.insert(map);
		}else{
			imageCache.updateImage(currentMembId,loginInfoMap.get(JsonParser.RegisterFields.headImg.toString()));
		}
	}
	/**
	 * Ticks the agreement box when a local broadcast carries agreement "agree"; other values leave
	 * it unchanged.
	 */
	BroadcastReceiver agreeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String agreement = bundle.getString("agreement");
			if("agree".equals(agreement)){
				agreementCheck.setChecked(true);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removing pending countdown messages stops the tick chain from touching views after the
		// activity is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(agreeReceiver);
		countdownHandler.removeMessages(0);
		super.onDestroy();
	}
}
