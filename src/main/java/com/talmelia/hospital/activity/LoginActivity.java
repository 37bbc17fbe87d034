/*
 * Runs the member login screen. It checks the account, the six-digit password and the verification
 * code, gathers device details, encrypts each value and sends them to the web service on a
 * background task. On success it stores the returned member fields and key material, then picks
 * the next screen from the result code. The get-code button first calls the electronic agreement
 * service: a "0" reply starts a 60-second countdown that the Handler re-posts to itself each
 * second, and a "-2" reply reveals the agreement checkbox and sets protocolPending, which both
 * click handlers then enforce. Remember-account and remember-password choices are restored from
 * PrefsHelper at start and written back only after a successful login, while the reset-password
 * link checks the account against a whitelist service before opening the reset screen.
 */
package com.talmelia.hospital.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pushservice.c_2;
import com.igexin.sdk.PushManager;
import com.talmelia.hospital.R;
import com.talmelia.hospital.db.ImageCacheDao;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.bean.DeviceInfo;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.service.soap.ServiceConfig;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.DeviceInfoUtil;
import com.talmelia.hospital.util.DeviceUtil;
import com.talmelia.hospital.util.JniUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.JsonParser.RegisterFields;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    private EditText verifyCodeEdit;       // 验证码输入框
    private EditText accountEdit;          // 账号输入框
    private EditText passwordEdit;         // 密码输入框
    private TextView getCodeText;          // 获取验证码按钮
    private Button loginButton;            // 登录按钮
    private TextView qualificationText;    // 资质异常按钮
    private TextView resetPasswordText;    // 重置密码按钮
    private TextView agreementOpenText;    // 电子协议文本
    /**
     * Hidden and disabled by initData; it becomes visible and usable only after the agreement
     * service answers "-2".
     */
    private CheckBox agreementCheck;       // 店铺签约协议阅读选项

    private DeviceInfo deviceInfo;         // 手机信息
    private TextView errorText;            // 错误提示文本

    private CheckBox rememberAccountCheck;    // 账号保存选择
    private CheckBox rememberPasswordCheck;   // 密码保存选择

    private PrefsHelper prefs;             // 持久化
    private String firstLoginFlag;         // 是否重新登录
    /**
     * Set in the login click handler from the "channelId" preference, with "clientid" read as a
     * second choice when that is missing.
     */
    private String clientId;               // 推送ID

    /**
     * The handler counts this down once per tick and puts it back to 60 when it reaches zero, so
     * the next countdown starts full.
     */
    private int countdownSeconds = 60;     // 倒计时总秒数
    /**
     * Built during field initialization with this activity as context; after a login it records or
     * updates the member's head image.
     */
    ImageCacheDao imageDao = new ImageCacheDao(this);

    // 只能输入6位数字的正则表达式，即密码
    private String sixDigitPattern = "^[0-9]{6}$";
    // 只能输入8位数字的正则表达式，即会员号
    private String eightDigitPattern = "^[0-9]{8}$";
    // 只能输入10位数字的正则表达式，即会员号
    private String tenDigitPattern = "^[0-9]{10}$";
    // 需要同意商户签约协议
    private boolean protocolPending = false;

    /**
     * 触发登录按钮点击事件
     */
    DebouncedClickListener loginClickListener = new DebouncedClickListener() {
        // Reads the push id, validates the inputs in a fixed order and hands everything to
        // doLogin.
        @Override
        public void onDebouncedClick(View v) {
            // type stays empty when channelId is stored. It becomes "1" when neither push id is
            // stored and "3" when only clientid is, e.g. channelId null and clientid "abc" gives
            // clientId "abc" and type "3".
            String type = "";
            clientId = prefs.getString("channelId");
            if (clientId == null) {
                c_2.a(LoginActivity.this);
                clientId = prefs.getString("clientid");
                if (clientId == null) {
                    type = "1";
                } else {
                    type = "3";
                }
            }

            // Inputs are checked in order: account, password, code, then agreement. The first
            // failure focuses its field and returns, so later fields are not checked.
            String account = getAccountInput();
            String password = getPasswordInput();
            String checkCode = getVerifyCodeInput();
            if ("".equals(account)) {
                errorText.setText("");
                accountEdit.requestFocus();
                return;
            } else if (!account.matches(eightDigitPattern) && !account.matches(tenDigitPattern)) {
                // The account must be exactly 8 or 10 digits; "1234567" or "12345678a" fails both
                // patterns and the field is cleared.
                errorText.setText("");
                accountEdit.requestFocus();
                accountEdit.setText("");
                return;
            } else if ("".equals(password)) {
                errorText.setText("");
                passwordEdit.requestFocus();
                return;
            } else if (!password.matches(sixDigitPattern)) {
                // The password must be exactly six digits, so "12345" or "1234567" is cleared.
                passwordEdit.setText("");
                passwordEdit.requestFocus();
                return;
            } else if ("".equals(checkCode)) {
                errorText.setText("");
                verifyCodeEdit.setText("");
                verifyCodeEdit.requestFocus();
                return;
            } else if (protocolPending && !agreementCheck.isChecked()) {
                // Only enforced once a "-2" reply from checkAgreement has set protocolPending.
                errorText.setText("请先确认掌上客户端使用协议");
                return;
            }

            errorText.setText("");
            // deviceInfo cannot be null here because initViews replaces a null result with a new
            // DeviceInfo.
            String model = deviceInfo.getModel();
            String osVersion = deviceInfo.getOsVersion();
            String networkType = deviceInfo.getNetworkType();
            String phoneNumber = deviceInfo.getPhoneNumber();
            // The device id is read fresh from DeviceUtil instead of from deviceInfo.
            String deviceId = DeviceUtil.getDeviceId(LoginActivity.this);
            // The network call runs on a background task inside doLogin, so this handler returns
            // at once.
            doLogin(account, password, checkCode, clientId, model, osVersion,
                    networkType, phoneNumber, deviceId, type);

        }
    };

    /**
     * 触发获取验证码按钮点击事件
     */
    DebouncedClickListener getCodeClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // Unlike login, only emptiness is checked here; the 8/10-digit and 6-digit patterns
            // are not applied before asking for a code.
            String account = getAccountInput();
            String password = getPasswordInput();
            if ("".equals(account)) {
                errorText.setText("");
                accountEdit.requestFocus();
                return;
            } else if ("".equals(password)) {
                errorText.setText("");
                passwordEdit.requestFocus();
                return;
            } else if (protocolPending && !agreementCheck.isChecked()) {
                // When the agreement is pending and unticked, focus moves to the password field.
                errorText.setText("");
                passwordEdit.requestFocus();
                return;
            }

            errorText.setText("");
            // The current checkbox state is passed as the agreed flag.
            checkAgreement(account, password, agreementCheck.isChecked());
        }
    };
    /**
     * 触发电子协议文本点击事件
     */
    DebouncedClickListener agreementClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // 跳转合同协议页面
            Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
            // The agreement checkbox is ticked only by agreementReceiver, when a local broadcast
            // carries agreement "agree".
            startActivity(intent);
        }
    };

    /**
     * 触发资格异常按钮点击事件
     */
    DebouncedClickListener qualificationClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(LoginActivity.this, QualificationPauseActivity.class);
            intent.putExtra("isLogin","");
            startActivity(intent);
        }
    };

    /**
     * 触发重置密码按钮点击事件
     */
    DebouncedClickListener resetPasswordClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // This reads the text without trim, unlike getAccountInput, so a leading or trailing
            // space fails both patterns and clears the field.
            String account = accountEdit.getText().toString();
            if ("".equals(account)) {
                errorText.setText("请输入会员编号");
                accountEdit.requestFocus();
                return;
            } else if (account.matches(eightDigitPattern) || account.matches(tenDigitPattern)) {
                // Only an account of exactly 8 or 10 digits reaches the whitelist service.
                checkWhiteList(account);
            } else {
                errorText.setText("");
                accountEdit.setText("");
                accountEdit.requestFocus();
                return;
            }
        }
    };

    /**
     * 倒计时
     */
    Handler countdownHandler = new Handler() {
        // The countdown runs on the thread that created this Handler, the main thread, so it can
        // change views directly. Message 0 is the only code it handles.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // checkAgreement posts the first tick 1 s after a "0" reply. The label then
                    // shows 60, 59 ... 1, and the tick after 1 restores the button, about 61 s in
                    // all.
                    if (countdownSeconds > 0) {
                        getCodeText.setText(countdownSeconds + ")");
                        getCodeText.setAlpha(0.6f);
                        countdownSeconds--;
                        getCodeText.setEnabled(false);
                        getCodeText.setClickable(false);
                        // Each tick posts the next one 1000 ms later. The chain stops only at zero
                        // or when removeMessages(0) is called by a successful login or onDestroy.
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        getCodeText.setAlpha(1f);
                        getCodeText.setText("");
                        getCodeText.setClickable(true);
                        getCodeText.setEnabled(true);
                        // Resetting here lets a later get-code reply start a fresh 60-second run.
                        countdownSeconds = 60;
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 接受阅读完电子协议消息
     */
    BroadcastReceiver agreementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String agreement = bundle.getString("agreement");
            // Any other value leaves the checkbox unchanged; this receiver never unticks it.
            if ("agree".equals(agreement)){
                agreementCheck.setChecked(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // 动态注册广播接受器
        IntentFilter intentFilter = new IntentFilter("app.broadcast.action");
        // Registered through LocalBroadcastManager, so only in-process broadcasts with this action
        // arrive; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(agreementReceiver, intentFilter);
        // Order matters. initViews creates prefs and finds the views; initData installs the
        // remember-account listener; initListeners then restores the saved states that depend on
        // both.
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {

        // 初始化推送
        prefs = new PrefsHelper(this, "hospital");
        // The push SDK is initialized only when no channelId has been stored yet.
        if (prefs.getString("channelId") == null) {
            PushManager.getInstance().initialize(this.getApplicationContext());
        }

        // 更改顶部标题为配置标题
        TextView textView = (TextView) findViewById(R.id.activity_login_title);
        // The title shows ServiceConfig.namespace instead of a layout string.
        textView.setText("" + ServiceConfig.namespace);

        // 初始化手机信息对象
        deviceInfo = DeviceInfoUtil.collectDeviceInfo(this);
        // An empty DeviceInfo keeps the getters in the login handler callable when collection
        // returns null.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }

        verifyCodeEdit = (EditText) findViewById(R.id.activity_login_check_et);
        accountEdit = (EditText) findViewById(R.id.activity_login_account_et);
        passwordEdit = (EditText) findViewById(R.id.activity_login_password_et);
        // The numeric input type opens a digit keypad, and the transformation method masks what is
        // typed.
        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        getCodeText = (TextView) findViewById(R.id.activity_login_gain_checkc);
        loginButton = (Button) findViewById(R.id.activity_login_login_btn);
        qualificationText = (TextView) findViewById(R.id.activity_login_qualification);
        resetPasswordText = (TextView) findViewById(R.id.activity_login_psreset);
        agreementOpenText = (TextView) findViewById(R.id.activity_agreement_open);
        agreementCheck = (CheckBox) findViewById(R.id.activity_agreement_check);
        rememberAccountCheck = (CheckBox) findViewById(R.id.activity_login_remember_cb);
        rememberPasswordCheck = (CheckBox) findViewById(R.id.activity_login_remember_cb_pwd);
        errorText = (TextView)findViewById(R.id.login_error);
    }

    @Override
    protected void initData() {
        loginButton.setOnClickListener(loginClickListener);
        qualificationText.setOnClickListener(qualificationClickListener);
        resetPasswordText.setOnClickListener(resetPasswordClickListener);

        firstLoginFlag = prefs.getString("firstlogin");
        agreementOpenText.setOnClickListener(agreementClickListener);
        // The agreement checkbox and its text start unchecked, disabled and fully transparent
        // until checkAgreement gets a "-2".
        agreementCheck.setChecked(false);
        agreementCheck.setEnabled(false);
        agreementCheck.setAlpha(0);
        agreementOpenText.setEnabled(false);
        agreementOpenText.setAlpha(0);
        getCodeText.setOnClickListener(getCodeClickListener);

        // Unchecking remember-account also unchecks and dims remember-password, so a password
        // cannot be remembered without the account. Re-checking enables it again but does not tick
        // it.
        rememberAccountCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!rememberAccountCheck.isChecked()) {
                    rememberPasswordCheck.setEnabled(false);
                    rememberPasswordCheck.setAlpha(0.4f);
                    rememberPasswordCheck.setChecked(false);
                } else {
                    rememberPasswordCheck.setEnabled(true);
                    rememberPasswordCheck.setAlpha(1f);
                }
            }
        });
    }

    @Override
    protected void initListeners() {
        // The remember-password flag defaults to false when nothing has been saved.
        boolean rememberPassword = prefs.getBoolean("", false);
        if (rememberPassword) {
            rememberPasswordCheck.setChecked(true);
        } else {
            rememberPasswordCheck.setChecked(false);
        }
        // Remember-account defaults to true, so a first launch shows account remembering on and
        // password remembering off but enabled.
        boolean rememberAccount = prefs.getBoolean("isChecked", true);
        if (rememberAccount) {
            rememberAccountCheck.setChecked(true);
            rememberPasswordCheck.setEnabled(true);
            rememberPasswordCheck.setAlpha(1f);
        } else {
            rememberAccountCheck.setChecked(false);
            rememberPasswordCheck.setChecked(false);
            rememberPasswordCheck.setEnabled(false);
            rememberPasswordCheck.setAlpha(0.4f);
        }
        // Both restore methods read the checkbox states, so they must run after those are set
        // above.
        restoreAccount();
        restorePassword();
    }

    private String getAccountInput() {
        // Each input getter trims spaces before validation or sending.
        return accountEdit.getText().toString().trim();
    }

    private String getPasswordInput() {
        return passwordEdit.getText().toString().trim();
    }

    private String getVerifyCodeInput() {
        return verifyCodeEdit.getText().toString().trim();
    }


    /**
     * The values are passed both as final parameters and as task varargs. doInBackground reads
     * params by position 0 to 9, so the varargs order at the end of this call must match.
     */
    private void doLogin(final String account, final String password,
                         final String code, final String pushId, final String model,
                         final String osVersion, final String networkType, final String phoneNumber,
                         final String deviceId, final String type) {
        executeTask(new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                Object result = null;
                String password = (String) params[1];
                String code = (String) params[2];
                String pushId = (String) params[3];
                String model = (String) params[4];
                String osVersion = (String) params[5];
                String account = (String) params[0];
                String networkType = (String) params[6];
                String phoneNumber = (String) params[7];
                String deviceId = (String) params[8];
                String type = (String) params[9];

                // Every value except deviceId and type goes through encryptValue before it is
                // sent.
                password = encryptValue(password);
                account = encryptValue(account);
                code = encryptValue(code);
                pushId = encryptValue(pushId);
                model = encryptValue(model);
                osVersion = encryptValue(osVersion);
                networkType = encryptValue(networkType);
                phoneNumber = encryptValue(phoneNumber);
                // Any exception leaves result null, which onPostExecute treats like no reply.
                try {
                    result = SipWebService.login(account, password, code, type, pushId,
                            model, osVersion, networkType, phoneNumber, deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgress();
                // A null result shows a confirm dialog without navigating.
                if (result != null) {
                    final Map<String, String> codeMap = JsonParser.parseCodeMsg(result.toString());
                    // Code "-1" is a failed login: the password and code are cleared and the
                    // server's msg is shown.
                    if (codeMap.get("code").equals("-1")) {//登录失败
                        passwordEdit.setText("");
                        verifyCodeEdit.setText("");
                        passwordEdit.requestFocus();
                        showConfirmDialog("",
                                codeMap.get("msg"), "",
                                null);
                        return;
                    }

                    // Code "2" stores the member fields and key material, then opens the
                    // first-login password screen and finishes this activity.
                    if (codeMap.get("code").equals("2")) {//直接跳转设置密码界面

                        Intent intent =new Intent(LoginActivity.this, FirstLoginSetPswActivity.class);
                        Map<String, String> fieldsMap = JsonParser.parseFirst(new String[]{
                                JsonParser.RegisterFields.membId.toString(), JsonParser.RegisterFields.membIdSocial.toString(),
                                JsonParser.RegisterFields.membName.toString(), JsonParser.RegisterFields.membPhoneNO.toString(),
                                JsonParser.RegisterFields.headImg.toString(), JsonParser.RegisterFields.smsState.toString(),
                                "aes_key", "aes_iv"}, result.toString());
                        // These values go under the same keys as in a normal login, so later
                        // screens read them the same way.
                        prefs.putString(RegisterFields.membId.toString(), fieldsMap.get(RegisterFields.membId.toString()));
                        prefs.putString(RegisterFields.membIdSocial.toString(), fieldsMap.get(RegisterFields.membIdSocial.toString()));
                        prefs.putString(RegisterFields.membName.toString(), fieldsMap.get(RegisterFields.membName.toString()));
                        prefs.putString(RegisterFields.membPhoneNO.toString(), fieldsMap.get(RegisterFields.membPhoneNO.toString()));
                        prefs.putString(RegisterFields.smsState.toString(), fieldsMap.get(RegisterFields.smsState.toString()));
                        prefs.putString("account", getAccountInput());
                        // The password is stored only when remember-password is checked; otherwise
                        // null is written over any earlier value.
                        prefs.putString(RegisterFields.password.toString(), rememberPasswordCheck.isChecked() ? getPasswordInput() : null);


                        // The server's AES iv and key go to JniUtil and are also stored, encrypted
                        // by CryptoUtil, under the checkOtherPayAvoidLogin preference keys.
                        JniUtil.PutServerAESiv(BaseActivity.getAppContext(), fieldsMap.get("aes_iv"));
                        JniUtil.PutServerAESkey(BaseActivity.getAppContext(), fieldsMap.get("aes_key"));

                        //聚合支付用
                        prefs
                                .putString("checkOtherPayAvoidLogin_iv",
                                        CryptoUtil
                                                .encryptString(
                                                        fieldsMap
                                                                .get("aes_iv"),
                                                        true));
                        prefs
                                .putString("checkOtherPayAvoidLogin_key",
                                        CryptoUtil
                                                .encryptString(
                                                        fieldsMap
                                                                .get("aes_key"),
                                                        true));
                        prefs.putString("firstlogin", "");

                        // The extra's key is the literal text "result.toString()", so the
                        // receiving screen has to read that exact key.
                        intent.putExtra("result.toString()", result.toString());
                        startActivity(intent);
                        finish();
                        return;
                    }

                    if (prefs.getString("channelId") == null) {
                    }
                    // Stops any running get-code countdown before leaving the screen.
                    countdownHandler.removeMessages(0);

                    // Marks that the member has completed a normal login.
                    prefs.putString("firstlogin", "no");

                    // Parses the same eight fields as the code "2" branch.
                    final Map<String, String> fields = JsonParser.parseFirst(
                            new String[]{RegisterFields.membId.toString(),
                                    RegisterFields.membIdSocial.toString(),
                                    RegisterFields.membName.toString(),
                                    RegisterFields.membPhoneNO.toString(),
                                    RegisterFields.headImg.toString(),
                                    RegisterFields.smsState.toString(), "aes_key",
                                    "aes_iv"}, result.toString());

                    prefs.putString(RegisterFields.membId.toString(), fields
                            .get(RegisterFields.membId.toString()));
                    prefs.putString(RegisterFields.membIdSocial.toString(), fields
                            .get(RegisterFields.membIdSocial.toString()));
                    prefs.putString(RegisterFields.membName.toString(), fields
                            .get(RegisterFields.membName.toString()));
                    prefs.putString(RegisterFields.membPhoneNO.toString(), fields
                            .get(RegisterFields.membPhoneNO.toString()));
                    prefs.putString(RegisterFields.smsState.toString(), fields
                            .get(RegisterFields.smsState.toString()));
                    prefs.putString("account", getAccountInput());
                    prefs.putString(RegisterFields.password.toString(), rememberPasswordCheck.isChecked() ? getPasswordInput() : null);

                    JniUtil.PutServerAESiv(BaseActivity.getAppContext(),
                            fields.get("aes_iv"));
                    JniUtil.PutServerAESkey(BaseActivity.getAppContext(),
                            fields.get("aes_key"));
                    //聚合支付用
                    prefs
                            .putString("checkOtherPayAvoidLogin_iv",
                                    CryptoUtil
                                            .encryptString(
                                                    fields.get("aes_iv"),
                                                    true));
                    prefs
                            .putString("checkOtherPayAvoidLogin_key",
                                    CryptoUtil
                                            .encryptString(fields
                                                            .get("aes_key"),
                                                    true));

                    //保存头像信息
                    String membId = fields.get(RegisterFields.membId.toString());
                    // The first login of a member on this device inserts a row with the current
                    // time in milliseconds; later logins only update the image value.
                    if (!imageDao.hasImage(membId)) {
                        Map<String, String> imgMap = new HashMap<String, String>();
                        imgMap.put("img_memb", fields.get(RegisterFields.membId.toString()));
                        imgMap.put("img_time", System.currentTimeMillis() + "");
                        imgMap.put("img_file", fields.get(RegisterFields.headImg.toString()));
                        imageDao.insert(imgMap);
                    } else {
                        imageDao.updateImage(membId, fields.get(RegisterFields.headImg.toString()));
                    }


                    // The remember choices are saved only here, after a successful login. When
                    // remember-account is off the password flag is not written, but initListeners
                    // then forces remember-password off anyway.
                    if (rememberAccountCheck.isChecked()) {
                        prefs.putBoolean("isChecked", true);
                        if (rememberPasswordCheck.isChecked()) {
                            prefs.putBoolean("", true);
                        } else {
                            prefs.putBoolean("", false);
                        }
                    } else {
                        prefs.putBoolean("isChecked", false);
                    }
                    // When the server sends a message, navigation waits for the dialog button;
                    // otherwise the same routing runs at once.
                    if (!codeMap.get("msg").equals("")) {
                        showConfirmDialog("",
                                "" + codeMap.get("msg"), "",
                                new DebouncedDialogClickListener() {
                                    @Override
                                    public void onDebouncedClick(
                                            DialogInterface dialog, int whichButton) {
                                        // Code "1" sends the member to change their password; any
                                        // other code marks them logged in and opens the main
                                        // screen.
                                        if (codeMap.get("code").equals("1")) {
                                            Intent intent = new Intent();
                                            intent.setClass(LoginActivity.this,
                                                    PasswordEditActivity.class);
                                            intent.putExtra("first", "");
                                            startActivity(intent);
                                            finish();
                                        } else {

                                            // loggedInMembId comes from the parsed reply here and
                                            // from prefs in the no-message branch; both hold the
                                            // value stored a few steps earlier.
                                            ServerConfig.loggedIn = true;
                                            ServerConfig.loggedInMembId = fields.get(RegisterFields.membId.toString());
                                            Intent intent = new Intent();
                                            // The login date is recorded as today's formatted date
                                            // before the main screen opens.
                                            prefs.putString("login_time", DateUtil.formatToday());
                                            intent.setClass(LoginActivity.this,
                                                    MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                });
                    } else {
                        if (codeMap.get("code").equals("1")) {
                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this, PasswordEditActivity.class);
                            intent.putExtra("first", "");
                            startActivity(intent);
                            finish();
                        } else {
                            ServerConfig.loggedIn = true;
                            ServerConfig.loggedInMembId = prefs.getString(
                                    RegisterFields.membId.toString());
                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this,
                                    MainActivity.class);
                            prefs.putString("login_time", DateUtil.formatToday());
                            startActivity(intent);
                            finish();
                        }
                    }

                } else {
                    showConfirmDialog("",
                            "", "",
                            null);
                }
            }
        }, account, password, code, pushId, model, osVersion,
                networkType, phoneNumber, deviceId, type);

    }


    /**
     * 校验电子协议并获取验证码
     */
    private void checkAgreement(final String account, final String password, final boolean agreed) {
        executeTask(new AsyncTask<Object, Void, Object>() {

            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                // params holds account, password and the agreed Boolean, in the order passed at
                // the end of this method.
                String membId = encryptValue((String) params[0]);
                String password = encryptValue((String) params[1]);
                // The push id sent here comes only from the "channelId" preference, with no
                // fallback to "clientid".
                String pushId = encryptValue(prefs.getString("channelId"));
                String code = ((Boolean) params[2]).booleanValue() ? encryptValue("") : encryptValue("");
                // Terminal type "1" is sent together with the device id.
                return SipWebService.getElectronicAgreement(membId,
                        password, pushId, code, "1", DeviceUtil.getDeviceId(LoginActivity.this));
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgress();
                if (result != null) {

                    final Map<String, String> resultMap = JsonParser.parseCodeMsg(result.toString());
                    // Code "0" starts the countdown after 1 s and ticks the agreement checkbox.
                    if (resultMap.get("code").equals("0")) {
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                        agreementCheck.setChecked(true);
                    } else if (resultMap.get("code").equals("-2")) {

                        // Code "-2" shows the server message and reveals the agreement controls.
                        // From then on, login and get-code both need the box ticked.
                        showConfirmDialog("",
                                resultMap.get("msg"), "",
                                null);
                        //显示协议判断条件
                        protocolPending = true;
                        agreementCheck.setChecked(false);
                        agreementCheck.setEnabled(true);
                        agreementCheck.setAlpha(1);
                        agreementOpenText.setEnabled(true);
                        agreementOpenText.setAlpha(1);
                    } else {

                        // Any other code just shows the server message.
                        showConfirmDialog("",
                                resultMap.get("msg"), "",
                                null);
                    }

                } else {
                    showConfirmDialog("",
                            "", "",
                            null);
                }
            }
        }, account, password, agreed);

    }

    /**
     * 恢复登录的账号
     */
    private void restoreAccount() {
        // The saved account is filled in only while remember-account is checked.
        String account = prefs.getString("account");
        if (account != null && rememberAccountCheck.isChecked()) {
            accountEdit.setText(account);
        }
    }

    /**
     * 恢复登录的密码
     */
    private void restorePassword() {
        String password = prefs.getString(RegisterFields.password.toString());
        // The saved password needs both checkboxes ticked, matching the rule kept by the
        // remember-account listener.
        if (password != null && rememberPasswordCheck.isChecked() && rememberAccountCheck.isChecked()) {
            passwordEdit.setText(password);
        }
    }

    /**
     * 更换密码需要验证账号是否在ET的白名单中
     */
    private void checkWhiteList(final String account) {
        executeTask(new AsyncTask<Object, Void, Object>() {

            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                // The channel code and account are encrypted; the terminal type and device id are
                // sent as they are.
                String channelCode = encryptValue(ServerConfig.channelCode);
                String account = encryptValue((String) params[0]);
                String terminalType = "1";
                String terminalID = DeviceUtil.getDeviceId(LoginActivity.this);

                return SipWebService.sipWhiteListCheck(channelCode,
                        account, terminalType, terminalID);
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgress();
                if (result != null) {
                    final Map<String, String> resultMap = JsonParser.parseResult(result.toString(), true);
                    // Code "0" opens the reset screen with the raw reply. This activity stays
                    // open, so going back returns here.
                    if (resultMap.get("code").equals("0")) {
                        Intent intent = new Intent(LoginActivity.this, EtPasswordResetActivity.class);
                        intent.putExtra("result.toString()", result.toString());
                        startActivity(intent);
                    } else {

                        // Any other code shows the server message with no navigation.
                        showConfirmDialog("",
                                "" + resultMap.get("msg"), "",
                                null);
                    }
                } else {
                    showConfirmDialog("",
                            "", "",
                            null);
                }
            }
        }, account);
    }

    /**
     * 加密字符串
     *
     * @param value 原始字符串
     * @return String 加密后的字符串
     */
    private String encryptValue(String value) {
        // Every encrypted field in this activity passes through here with the flag set to true.
        return CryptoUtil.encryptString(value, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly. The method returns false for every key, so each
        // event is reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    // 销毁广播接收器
    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, and removing message 0 stops a running countdown
        // from ticking after the views are gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(agreementReceiver);
        countdownHandler.removeMessages(0);
        super.onDestroy();
    }
}
