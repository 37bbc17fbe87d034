/*
 * Lets a member set or reset the payment password: the member ID is filled from saved preferences
 * or the launch intent, and the form asks for the query password, ID card number, a new password
 * entered twice and an SMS check code. The "get code" button and the submit button run the same
 * field checks, with submit also needing a code and a confirmation dialog. Each one then starts an
 * AsyncTask that encrypts its arguments off the main thread and calls SipWebService. After the
 * code request succeeds, countdownHandler locks the button for a countdown. After a successful
 * submit, the value of otherPay and firstLogin decides the next screen.
 */
package com.talmelia.hospital.activity;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

public class OtherFirstLoginSetPswActivity extends BaseActivity {

    private ImageButton backButton;
    private TextView    titleText;
    private EditText    memberIdInput;
    private EditText    queryPswInput;
    private EditText    idCardInput;
    private EditText    newPswInput;
    private EditText    confirmPswInput;
    private EditText    checkCodeInput;
    private TextView    getCodeButton;
    private Button      submitButton;
    private PrefsHelper prefs;

    /**
     * Copies of the field text, refreshed on every click, so the AsyncTask and the confirmation
     * dialog callback read what the user had typed when they clicked.
     */
    private String memberId;
    private String queryPsw;
    private String idCard;
    private String newPsw;
    private String confirmPsw;
    private String checkCode;

    /**
     * Seconds left on the resend lock; countdownHandler lowers it on each tick and sets it back to
     * 60 when the lock ends.
     */
    private int    countdown      = 60;
    private String pswPattern     = "^[a-zA-Z][a-zA-Z0-9]{7,19}$";
    private String sixDigitPattern = "^[0-9]{6}$";
    private String eightDigitPattern = "^[0-9]{8}$";
    private String tenDigitPattern = "^[0-9]{10}$";
    /**
     * Matches exactly one ASCII letter and is applied only to the first character of the new
     * password.
     */
    private String letterPattern =  "^[a-zA-Z]$";
    /**
     * Loaded from the "firstlogin" preference; a non-empty value means the screen resets an
     * existing password instead of setting the first one.
     */
    private String firstLogin = "";
    private String firstChar = "";
    /**
     * Loaded from the "otherPay" preference; "yes" makes a successful submit continue to
     * OtherPayActivity.
     */
    private String otherPay = "";

    /**
     * Shared error line; each validation failure overwrites it, so only the first failing check is
     * shown.
     */
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login_psw);
        // initListeners runs before initData, so the TYPE_NULL input type set in initData replaces
        // the number keypad type set in initListeners.
        initViews();
        initListeners();
        initData();
    }

    @Override
    protected void initViews() {
        backButton = (ImageButton) findViewById(R.id.normal_title_back);
        titleText = (TextView) findViewById(R.id.normal_title_text);

        memberIdInput = (EditText) findViewById(R.id.activity_setpayps_id);
        queryPswInput = (EditText) findViewById(R.id.activity_set_payps_queryps);
        idCardInput = (EditText) findViewById(R.id.activity_set_payps_persid);
        newPswInput = (EditText) findViewById(R.id.activity_set_payps_once);
        confirmPswInput = (EditText) findViewById(R.id.activity_set_payps_twice);
        checkCodeInput = (EditText) findViewById(R.id.activity_set_payps_checkid);

        getCodeButton = (TextView) findViewById(R.id.activity_set_payps_getcheck);
        submitButton = (Button) findViewById(R.id.activity_submit_fsloginpsw_btn);
        errorText = (TextView)findViewById(R.id.fs_psw_edit_error);
    }

    @Override
    protected void initData() {
        // Preferences come from the "hospital" file; the "firstlogin" and "otherPay" values read
        // here are the ones the success handler checks later.
        prefs = new PrefsHelper(OtherFirstLoginSetPswActivity.this, "hospital");
        otherPay = prefs.getString("otherPay");
        firstLogin = prefs.getString("firstlogin");
        // The equals test comes first and is false for null, so the null check is what keeps a
        // missing preference on the first-login branch.
        if(!"".equals(firstLogin) && firstLogin != null){
            titleText.setText("重设支付密码");
            memberIdInput.setText(prefs.getString("membId"));
        }else{
            titleText.setText("设置支付密码");
            // On a first login the member ID comes from JSON in the intent extra whose key is the
            // literal "result.toString()", and only its "membId" field is used.
            Map<String,String> map = JsonParser.parseFirst(new String[]{"membId"},getIntent().getStringExtra("result.toString()"));
            memberIdInput.setText(map.get("membId"));
        }
        // Because this is applied last, the member ID field keeps the prefilled value and no input
        // type is set for editing it.
        memberIdInput.setInputType(InputType.TYPE_NULL);
    }

    @Override
    protected void initListeners() {

        //设置数字小键盘输入
        memberIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The three password fields are masked, but the ID card and check code fields are left as
        // plain text.
        queryPswInput
                .setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
        newPswInput
                .setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
        confirmPswInput
                .setTransformationMethod(PasswordTransformationMethod
                        .getInstance());

        // All three buttons share one debounced listener, which tells them apart by view ID.
        backButton.setOnClickListener(clickListener);
        getCodeButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
    }
    
    /**
     * Both form cases check the fields in the same order and stop at the first failure, which sets
     * errorText and focuses the field to fix.
     */
    DebouncedClickListener clickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.normal_title_back:
                    finish();
                    break;
                // 获取验证码
                case R.id.activity_set_payps_getcheck:
                    memberId = memberIdInput.getText().toString();
                    idCard = idCardInput.getText().toString();
                    queryPsw = queryPswInput.getText().toString();
                    newPsw = newPswInput.getText().toString();
                    confirmPsw = confirmPswInput.getText().toString();

                    // The member ID must be exactly 8 or 10 digits: "12345678" passes, but
                    // "123456789" matches neither pattern and the field is cleared.
                    if("".equals(memberId)){
                        errorText.setText("请输入会员编号");
                        memberIdInput.requestFocus();
                    }else if (!memberId.matches(eightDigitPattern)
                            && !memberId.matches(tenDigitPattern)) {
                        errorText.setText("会员编号8位或社保卡号10位，请确认！");
                        memberIdInput.setText("");
                        memberIdInput.requestFocus();
                    }else if("".equals(queryPsw)){
                        errorText.setText("请输入社保公积金查询密码");
                        queryPswInput.requestFocus();
                    }else if ("".equals(idCard)) {
                        errorText.setText("请输入证件号码");
                        idCardInput.requestFocus();
                    } else if(idCard.length() < 15){
                        errorText.setText("证件号码不合法");
                        idCardInput.requestFocus();
                    }else {
                        // firstChar is only taken from a non-empty password, since
                        // subSequence(0,1) on "" would throw; the empty case is then caught by the
                        // next check.
                        if(!"".equals(newPsw)){
                            firstChar = newPsw.subSequence(0,1).toString();
                        }
                        if ("".equals(newPsw)) {
                            errorText.setText("请输入新支付密码");
                            newPswInput.requestFocus();
                        } else if (newPsw.length() < 8) {
                            errorText.setText("密码长度小于8位");
                            newPswInput.setText("");
                            newPswInput.requestFocus();
                        } else if (!firstChar.matches(letterPattern)) {
                            errorText.setText("密码首位不是英文");
                            newPswInput.setText("");
                            newPswInput.requestFocus();
                        }else if ("".equals(confirmPsw)) {
                            errorText.setText("请输入确认密码");
                            confirmPswInput.requestFocus();
                        }  else if (!newPsw.equals(confirmPsw)) {
                            errorText.setText("两次输入的新支付密码不一致，请重新输入");
                            confirmPswInput.requestFocus();
                        } else {
                            // The code request gets only the member ID, query password and ID
                            // card, yet a valid new password and a matching confirmation must
                            // already be entered first.
                            requestVerifyCode(memberId, queryPsw, idCard);
                        }
                    }
                    break;
                // 设置支付密码
                case R.id.activity_submit_fsloginpsw_btn:
                    // Same checks as the code request, with one more at the end for a non-empty
                    // check code.
                    memberId = memberIdInput.getText().toString();
                    idCard = idCardInput.getText().toString();
                    queryPsw = queryPswInput.getText().toString();
                    newPsw = newPswInput.getText().toString();
                    confirmPsw = confirmPswInput.getText().toString();
                    checkCode = checkCodeInput.getText().toString();
                    if("".equals(memberId)){
                        errorText.setText("请输入会员编号");
                        memberIdInput.requestFocus();
                    }else if (!memberId.matches(eightDigitPattern)
                            && !memberId.matches(tenDigitPattern)) {
                        errorText.setText("会员编号8位或社保卡号10位，请确认！");
                        memberIdInput.setText("");
                        memberIdInput.requestFocus();
                    }else if("".equals(queryPsw)){
                        errorText.setText("请输入社保公积金查询密码");
                        queryPswInput.requestFocus();
                    }else if ("".equals(idCard)) {
                        errorText.setText("请输入证件号码");
                        idCardInput.requestFocus();
                    } else if(idCard.length() < 15){
                        errorText.setText("证件号码不合法");
                        idCardInput.requestFocus();
                    }else {
                        if(!"".equals(newPsw)){
                            firstChar = newPsw.subSequence(0,1).toString();
                        }
                        if ("".equals(newPsw)) {
                            errorText.setText("请输入新支付密码");
                            newPswInput.requestFocus();
                        } else if (newPsw.length() < 8) {
                            errorText.setText("密码长度小于8位");
                            newPswInput.setText("");
                            newPswInput.requestFocus();
                        }  else if (!firstChar.matches(letterPattern)) {
                            errorText.setText("密码首位不是英文");
                            newPswInput.setText("");
                            newPswInput.requestFocus();
                        } else if ("".equals(confirmPsw)) {
                            errorText.setText("请输入确认密码");
                            confirmPswInput.requestFocus();
                        } else if (!newPsw.equals(confirmPsw)) {
                            errorText.setText("两次输入的新支付密码不一致，请重新输入");
                            confirmPswInput.requestFocus();
                        } else if ("".equals(checkCode)) {
                            errorText.setText("请输入验证码");
                            checkCodeInput.requestFocus();
                        } else {
                            errorText.setText("");
                            // The submit request is sent only when the user presses "确定"; "取消" has
                            // no listener, so it only closes the dialog.
                            showDualButtonDialog("提示", "确定设置此支付密码？", "取消", null, "确定", new DebouncedDialogClickListener() {
                                @Override
                                public void onDebouncedClick(DialogInterface dialog, int which) {
                                submitSetPayPsw(memberId, idCard, queryPsw,checkCode, newPsw);
                                }
                            });
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Driven only by what == 0 messages; one tick per second, started by a successful code request
     * and stopped by onDestroy.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each message shows the current count, decrements it and schedules the next
                    // tick one second later. When the count reaches zero the button is re-enabled.
                    // Every run shows 60 down to 1.
                    if (countdown > 0) {
                        getCodeButton.setText("重新获取(" + countdown + ")");
                        getCodeButton.setAlpha(0.6f);
                        countdown--;
                        getCodeButton.setEnabled(false);
                        getCodeButton.setClickable(false);
                        // Delayed sends chain one tick into the next: after a success the tick at
                        // 1 s shows 60, the tick at 60 s shows 1, and the tick at 61 s takes the
                        // else branch that re-enables the button.
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        getCodeButton.setAlpha(1.0f);
                        getCodeButton.setText("重新获取");
                        getCodeButton.setClickable(true);
                        getCodeButton.setEnabled(true);
                        // Resetting the count here lets the next successful request start a new
                        // run of 60 ticks.
                        countdown = 60;
                    }
                    break;
            }
        }

    };

    /**
     * 设置支付密码
     */
    private void submitSetPayPsw(final String memberId,final String idCard,final String queryPsw,final String checkCode,final String newPay) {
        // executeTask receives the five values as varargs, and doInBackground reads them by
        // position in the order passed at the end of this call.
        executeTask(new AsyncTask<Object, Void, Object>() {

            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {

                // Every argument is encrypted separately with CryptoUtil on the background thread
                // before resetPayPwdBug gets them, in the order member ID, ID card, query
                // password, code, new password.
                String memberId = encryptParam((String) params[0]);
                String idCard = encryptParam((String) params[1]);
                String queryPsw = encryptParam((String) params[2]);
                String checkCode = encryptParam((String) params[3]);
                String newPay = encryptParam((String) params[4]);

                return SipWebService.resetPayPwdBug(memberId, idCard, queryPsw, checkCode, newPay);
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgress();
                errorText.setText("");
                // A null result is treated as a network failure; otherwise the text is parsed
                // straight into "code" and "msg".
                if (result != null) {
                    Map<String, String> map = JsonParser.parseCodeMsg(result
                            .toString());
                    final String webcode = map.get("code");
                    // Code "0" means success and opens a dialog that cannot be cancelled, so the
                    // user has to press "知道了" to go on to the next screen.
                    if (webcode.equals("0")) {
                        showNonCancelableDialog("设置支付密码", map.get("msg"),"知道了",new DebouncedDialogClickListener() {
                            @Override
                            public void onDebouncedClick(DialogInterface dialog, int which) {
                                // When paying for another person, the payment extras this screen
                                // received are passed on to OtherPayActivity together with the
                                // member ID that was just set.
                                if("yes".equals(otherPay)){
                                    Intent intent = new Intent(OtherFirstLoginSetPswActivity.this, OtherPayActivity.class);
                                 intent.putExtra("membId",memberId);
                                 intent.putExtra("hic_sn",getIntent().getStringExtra("hospId"));
                                 intent.putExtra("InvoiceMoney",getIntent().getStringExtra("InvoiceMoney"));
                                 intent.putExtra("InsuFree",getIntent().getStringExtra("InsuFree"));
                                 intent.putExtra("CashTotal",getIntent().getStringExtra("CashTotal"));
                                 intent.putExtra("medAllMoney",getIntent().getStringExtra("medAllMoney"));
                                 intent.putExtra("socialCard",getIntent().getStringExtra("socialCard"));
                                 intent.putExtra("hic_sn",getIntent().getStringExtra("hic_sn"));
                                 intent.putExtra("mInvoiceMoney",getIntent().getStringExtra("mInvoiceMoney"));
                                 startActivity(intent);
                                 finish();
                            }else if(!"".equals(firstLogin) && firstLogin != null){
                                finish();
                            }else{
                                    Intent intent = new Intent(OtherFirstLoginSetPswActivity.this,MainActivity.class);
                                    // On a first-time set, the process-wide login state in
                                    // ServerConfig is filled in before MainActivity starts.
                                    ServerConfig.loggedIn = true;
                                ServerConfig.loggedInMembId = memberId;
                                    // Writing "no" makes firstLogin non-empty next time, so later
                                    // visits open in reset mode with the stored member ID.
                                    prefs.putString("firstlogin","no");
                                 startActivity(intent);
                                 finish();
                            }
                        }

                        });
                    } else {
                        // Any code other than "0" shows the server's msg in a dialog, and the form
                        // keeps its values so the user can try again.
                        showConfirmDialog("设置支付密码", ""
                                + map.get("msg"), "知道了", null);
                    }
                } else {
                    showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
                }
            }

        }, memberId,idCard,queryPsw,checkCode, newPay);
    }

    /**
     * 请求获取验证码
     */
    private void requestVerifyCode(final String memberId, final String queryPsw, final String idCard) {

        // The parameters are passed in the order member ID, query password, ID card, which differs
        // from the order used by submitSetPayPsw.
        executeTask(new AsyncTask<Object, Void, Object>() {

            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                String memberId = encryptParam((String) params[0]);
                String queryPsw = encryptParam((String) params[1]);
                String idCard = encryptParam((String) params[2]);

                // The three encrypted values go to getSCode in the same order they were read from
                // params.
                return SipWebService.getSCode(memberId, queryPsw, idCard);
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgress();
                // This response is decrypted before parsing, and a null result skips decryption
                // and is reported as a network failure.
                String results = result != null ? decryptParam(result.toString()) : null;
                errorText.setText("");
                if (results != null) {
                    Map<String, String> map = JsonParser.parseCodeMsg(results);
                    String webcode = map.get("code");
                    if (webcode.equals("0")) {
                        // The first tick is posted one second later, and that tick disables the
                        // button and shows 60.
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        showConfirmDialog("验证码获取", "" + map.get("msg"),"知道了", null);
                    }
                } else {
                    showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
                }
            }

        }, memberId, queryPsw, idCard);
    }
    //参数加密
    private String encryptParam(String src) {
        // The same CryptoUtil call with false is used for every request parameter, and
        // decryptParam below uses the matching decrypt call.
        return CryptoUtil.encryptString(src, false);
    }
    //参数解密
    private String decryptParam(String src) {
        return CryptoUtil.decryptString(src, false);
    }

    @Override
    protected void onDestroy() {
        // Pending ticks are removed so the handler does not update getCodeButton after the
        // activity has been destroyed.
        countdownHandler.removeMessages(0);
        super.onDestroy();
    }
}
