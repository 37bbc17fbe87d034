/*
 * Collects a member number, query password, ID number and a new payment password entered twice,
 * checks them locally, then runs two encrypted background calls: one asks the server for a
 * verification code and starts a 60-second resend countdown, the other submits the new password
 * with that code. Shared preferences named "hospital" set the mode. A stored non-empty
 * "firstlogin" value means a reset using the saved member number; otherwise the member number
 * comes from JSON passed in the launching intent. Views must be bound in initViews before initData
 * and initListeners use them. After a successful submit, the "otherPay" flag and the first-login
 * state decide whether payment opens, the main screen opens, or the screen just closes.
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

/**
 * 说明：设置或重置支付密码
 */
public class FirstLoginSetPswActivity extends BaseActivity
{

    private ImageButton backButton;
    private EditText memberIdInput, queryPasswordInput, idCardInput,
            newPasswordInput, confirmPasswordInput, verifyCodeInput;
    private TextView titleText;
    private TextView getCodeButton;
    private String idCardNo, newPassword, confirmPassword, verifyCode;
    private Button submitButton;
    private String memberId, queryPassword;
    private String passwordPattern = "^[a-zA-Z][a-zA-Z0-9]{7,19}$";
    /**
     * The member number must match eightDigitPattern or tenDigitPattern exactly, e.g. "12345678"
     * or "1234567890"; a nine-digit entry fails both.
     */
    private String tenDigitPattern = "^[0-9]{10}$";
    private String eightDigitPattern = "^[0-9]{8}$";
    private String sixDigitPattern = "^[0-9]{6}$";
    /**
     * Matches exactly one ASCII letter and is applied only to firstChar.
     */
    private String letterPattern = "^[a-zA-Z]$";
    /**
     * Read from prefs in initListeners; empty or null means first-time setup, anything else means
     * reset, and it also steers navigation after a successful submit.
     */
    private String firstLogin = "";
    /**
     * Holds the new password's first character between its extraction and the letter check in the
     * click handler.
     */
    private String firstChar = "";
    private TextView errorText;
    private PrefsHelper prefs;
    /**
     * Loaded from prefs; only the exact value "yes" sends the user on to PayActivity after a
     * successful submit.
     */
    private String otherPay = "";
    /**
     * Seconds left on the resend lock; the handler counts it down from 60 to 0 and restores it to
     * 60 when the button is re-enabled.
     */
    private int countdownSeconds = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login_psw);
        // initViews must run first because initData and initListeners both dereference the views
        // it binds. initData runs before initListeners, so the input type set on the member field
        // in initListeners is the one that stays.
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews()
    {
        backButton = (ImageButton) findViewById(R.id.normal_title_back);
        //区别哪里来的
        titleText = (TextView) findViewById(R.id.normal_title_text);
        memberIdInput = (EditText) findViewById(R.id.activity_setpayps_id);
        queryPasswordInput = (EditText) findViewById(R.id.activity_set_payps_queryps);
        idCardInput = (EditText) findViewById(R.id.activity_set_payps_persid);
        newPasswordInput = (EditText) findViewById(R.id.activity_set_payps_once);
        confirmPasswordInput = (EditText) findViewById(R.id.activity_set_payps_twice);
        verifyCodeInput = (EditText) findViewById(R.id.activity_set_payps_checkid);
        getCodeButton = (TextView) findViewById(R.id.activity_set_payps_getcheck);
        submitButton = (Button) findViewById(R.id.activity_submit_fsloginpsw_btn);
        errorText = (TextView) findViewById(R.id.fs_psw_edit_error);
    }

    @Override
    protected void initListeners()
    {
        // The "hospital" preferences supply otherPay and firstlogin; the prefs field is kept for
        // the write after first-time setup.
        prefs = new PrefsHelper(this, "hospital");
        otherPay = prefs.getString("otherPay");
        firstLogin = prefs.getString("firstlogin");
        // A non-null, non-empty stored value means the password is being reset, so the saved
        // member number is shown; otherwise first-time setup reads membId from the launching
        // intent.
        if (!"".equals(firstLogin) && firstLogin != null)
        {
            titleText.setText("重设支付密码");
            memberIdInput.setText(prefs.getString("membId"));
        } else
        {
            titleText.setText("设置支付密码");
            // The JSON text arrives under the intent extra key "result.toString()", and parseFirst
            // extracts only the membId field.
            Map<String, String> userInfo = JsonParser.parseFirst(new String[]{"membId"}, getIntent().getStringExtra("result.toString()"));
            memberIdInput.setText(userInfo.get("membId"));

        }
        // TYPE_NULL stops the soft keyboard from opening for the prefilled member field. Because
        // initData has already run, this replaces its TYPE_CLASS_NUMBER.
        memberIdInput.setInputType(InputType.TYPE_NULL);
    }

    @Override
    protected void initData()
    {
        memberIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Masks the three password fields; the verification code field stays plain.
        queryPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        backButton.setOnClickListener(clickListener);
        getCodeButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
    }

    /**
     * One debounced listener serves back, get-code and submit, dispatching on the clicked view's
     * id.
     */
    DebouncedClickListener clickListener = new DebouncedClickListener()
    {
        @Override
        public void onDebouncedClick(View v)
        {
            switch (v.getId())
            {
                //返回
                case R.id.normal_title_back:
                    finish();
                    break;
                case R.id.activity_set_payps_getcheck:
                    // Inputs are re-read into the fields on every click, so edits made after an
                    // earlier attempt are used.
                    memberId = memberIdInput.getText().toString();
                    idCardNo = idCardInput.getText().toString();
                    queryPassword = queryPasswordInput.getText().toString();
                    newPassword = newPasswordInput.getText().toString();
                    confirmPassword = confirmPasswordInput.getText().toString();
                    // Checks run in a fixed order and stop at the first failure, writing one
                    // message to errorText and focusing the failing field. Format errors in the
                    // member number and the password also clear that field.
                    if ("".equals(memberId))
                    {
                        errorText.setText("请输入会员编号");
                        memberIdInput.requestFocus();
                    } else if (!memberId.matches(eightDigitPattern) && !memberId.matches(tenDigitPattern))
                    {
                        errorText.setText("会员编号8位或社保卡号10位，请确认！");
                        memberIdInput.setText("");
                        memberIdInput.requestFocus();
                    } else if ("".equals(queryPassword))
                    {
                        errorText.setText("请输入社保公积金查询密码");
                        queryPasswordInput.requestFocus();
                    } else if ("".equals(idCardNo))
                    {
                        errorText.setText("请输入证件号码");
                        idCardInput.requestFocus();
                    } else if (idCardNo.length() < 15)
                    {
                        // Only length is checked: any entry of 15 or more characters passes
                        // whatever its content, and a 14-character entry is rejected here.
                        errorText.setText("证件号码不合法");
                        idCardInput.requestFocus();
                    } else
                    {
                        // firstChar is taken only from a non-empty password because subSequence(0,
                        // 1) would throw on an empty string. When the password is empty, the next
                        // check reports it before firstChar is read.
                        if (!"".equals(newPassword))
                        {
                            firstChar = newPassword.subSequence(0, 1).toString();
                        }
                        if ("".equals(newPassword))
                        {
                            errorText.setText("请输入新支付密码");
                            newPasswordInput.requestFocus();
                        } else if (newPassword.length() < 8)
                        {
                            // Example: "abc1234" has 7 characters and is rejected and cleared;
                            // "abc12345" goes on to the first-letter check.
                            errorText.setText("密码长度小于8位");
                            newPasswordInput.setText("");
                            newPasswordInput.requestFocus();
                        } else if (!firstChar.matches(letterPattern))
                        {
                            // Example: "12345678" gives firstChar "1", which fails letterPattern;
                            // "a2345678" passes.
                            errorText.setText("密码首位不是英文");
                            newPasswordInput.setText("");
                            newPasswordInput.requestFocus();
                        } else if ("".equals(confirmPassword))
                        {
                            errorText.setText("请输入确认密码");
                            confirmPasswordInput.requestFocus();
                        } else if (!newPassword.equals(confirmPassword))
                        {
                            // A mismatch keeps both entries and only moves focus to the
                            // confirmation field.
                            errorText.setText("两次输入的新支付密码不一致，请重新输入");
                            confirmPasswordInput.requestFocus();
                        } else
                        {
                            // 验证信息无误后请求验证码，成功后开始倒计时
                            requestVerifyCode(memberId, queryPassword, idCardNo);
                        }
                    }
                    break;
                case R.id.activity_submit_fsloginpsw_btn:
                    // Submit repeats the get-code checks in the same order and adds a final check
                    // that the verification code is not empty.
                    memberId = memberIdInput.getText().toString();
                    idCardNo = idCardInput.getText().toString();
                    queryPassword = queryPasswordInput.getText().toString();
                    newPassword = newPasswordInput.getText().toString();
                    confirmPassword = confirmPasswordInput.getText().toString();
                    verifyCode = verifyCodeInput.getText().toString();
                    if ("".equals(memberId))
                    {
                        errorText.setText("请输入会员编号");
                        memberIdInput.requestFocus();
                    } else if (!memberId.matches(eightDigitPattern) && !memberId.matches(tenDigitPattern))
                    {
                        errorText.setText("会员编号8位或社保卡号10位，请确认！");
                        memberIdInput.setText("");
                        memberIdInput.requestFocus();
                    }
                    //判断社保查询密码
                    else if ("".equals(queryPassword))
                    {
                        errorText.setText("请输入社保公积金查询密码");
                        queryPasswordInput.requestFocus();

                    } else if ("".equals(idCardNo))
                    {

                        errorText.setText("请输入证件号码");
                        idCardInput.requestFocus();

                    } else if (idCardNo.length() < 15)
                    {
                        errorText.setText("证件号码不合法");
                        idCardInput.requestFocus();

                    } else
                    {
                        if (!"".equals(newPassword))
                        {
                            firstChar = newPassword.subSequence(0, 1).toString();
                        }

                        //校验两个新密码
                        if ("".equals(newPassword))
                        {
                            errorText.setText("请输入新支付密码");
                            newPasswordInput.requestFocus();

                        } else if (newPassword.length() < 8)
                        {
                            errorText.setText("密码长度小于8位");
                            newPasswordInput.setText("");
                            newPasswordInput.requestFocus();

                        } else if (!firstChar.matches(letterPattern))
                        {

                            errorText.setText("密码首位不是英文");
                            newPasswordInput.setText("");
                            newPasswordInput.requestFocus();

                        } else if ("".equals(confirmPassword))
                        {

                            errorText.setText("请输入确认密码");
                            confirmPasswordInput.requestFocus();

                        } else if (!newPassword.equals(confirmPassword))
                        {

                            errorText.setText("两次输入的新支付密码不一致，请重新输入");
                            confirmPasswordInput.requestFocus();


                        } else if ("".equals(verifyCode))
                        {
                            errorText.setText("请输入验证码");
                            verifyCodeInput.requestFocus();
                        } else
                        {
                            // 验证信息无误后确认提交
                            errorText.setText("");
                            // Nothing is sent until the user confirms; the cancel button has no
                            // listener, so cancelling leaves the form as it is.
                            showDualButtonDialog("提示", "确定设置此支付密码？", "取消", null, "确定", new DebouncedDialogClickListener()
                            {
                                @Override
                                public void onDebouncedClick(DialogInterface dialog, int which)
                                {
                                    // The argument order here differs from requestVerifyCode:
                                    // member number, ID number, query password, code, new
                                    // password.
                                    submitPassword(memberId, idCardNo, queryPassword, verifyCode, newPassword);
                                }
                            });

                        }
                    }
                    break;
            }
        }
    };

    /**
     * Sends the five values encrypted on a background thread and handles the reply on the UI
     * thread, with a progress indicator shown in between.
     */
    private void submitPassword(final String memberId, final String idCardNo,
                                final String queryPassword, final String verifyCode,
                                final String newPassword)
    {
        executeTask(new AsyncTask<Object, Void, Object>()
        {
            @Override
            protected void onPreExecute()
            {
                showProgress("");
            }

            // Each value is encrypted separately and passed by position, so the order of the
            // params given to executeTask must match the argument order of resetPayPwdBug.
            @Override
            protected Object doInBackground(Object... params)
            {
                // 加密参数后请求网络
                return SipWebService.resetPayPwdBug(encrypt((String) params[0]),
                        encrypt((String) params[1]), encrypt((String) params[2]),
                        encrypt((String) params[3]), encrypt((String) params[4]));
            }

            @Override
            protected void onPostExecute(Object result)
            {
                dismissProgress();
                errorText.setText("");
                // A null result is treated as a network failure. Unlike the verification code
                // reply, this reply is parsed without decrypting it first.
                if (result != null)
                {
                    Map<String, String> resultMap = JsonParser.parseCodeMsg(result.toString());
                    // Code "0" means success. Any other code shows the server's msg, and a missing
                    // msg appears as "null" through the string concatenation.
                    if (resultMap.get("code").equals("0"))
                    {

                        showNonCancelableDialog("设置支付密码", resultMap.get("msg"), "知道了", new DebouncedDialogClickListener()
                        {
                            @Override
                            public void onDebouncedClick(DialogInterface dialog, int which)
                            {
                                // There are three exits after success. The exact value "yes" in
                                // otherPay continues to PayActivity with the billing extras
                                // forwarded from this activity's intent, with hospId passed on as
                                // hic_sn. A first-time setup marks the session logged in, stores
                                // "no" under firstlogin so later visits run in reset mode, and
                                // opens MainActivity. A reset just closes the screen.
                                if ("yes".equals(otherPay))
                                {
                                    Intent intent = new Intent(FirstLoginSetPswActivity.this, PayActivity.class);
                                    intent.putExtra("membId", memberId);
                                    intent.putExtra("hic_sn", getIntent().getStringExtra("hospId"));
                                    intent.putExtra("InvoiceMoney", getIntent().getStringExtra("InvoiceMoney"));
                                    intent.putExtra("InsuFree", getIntent().getStringExtra("InsuFree"));
                                    intent.putExtra("CashTotal", getIntent().getStringExtra("CashTotal"));
                                    startActivity(intent);
                                    finish();
                                } else if ("".equals(firstLogin) || firstLogin == null)
                                {
                                    Intent intent = new Intent(FirstLoginSetPswActivity.this, MainActivity.class);
                                    // The static login flags are set here only after the server
                                    // has accepted the first password.
                                    ServerConfig.loggedIn = true;
                                    ServerConfig.loggedInMembId = memberId;
                                    prefs.putString("firstlogin", "no");
                                    startActivity(intent);
                                    finish();
                                } else
                                {
                                    finish();
                                }
                            }
                        });

                    } else
                    {
                        showConfirmDialog("设置支付密码", "" + resultMap.get("msg"), "知道了", null);
                    }
                } else
                {
                    showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
                }

            }
        }, memberId, idCardNo, queryPassword, verifyCode, newPassword);
    }

    /**
     * Asks the server to send a verification code for the given identity; the parameter order
     * (member number, query password, ID number) matches the params array read in doInBackground.
     */
    private void requestVerifyCode(final String memberId, final String queryPassword, final String idCardNo)
    {
        executeTask(new AsyncTask<Object, Void, Object>()
        {
            @Override
            protected void onPreExecute()
            {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params)
            {
                String encryptedMemberId = encrypt((String) params[0]);
                String encryptedQueryPassword = encrypt((String) params[1]);
                String encryptedIdCardNo = encrypt((String) params[2]);
                // 加密参数后请求网络
                return SipWebService.getSCode(encryptedMemberId, encryptedQueryPassword, encryptedIdCardNo);
            }

            @Override
            protected void onPostExecute(Object result)
            {
                dismissProgress();
                // 解密处理
                String resultStr = result == null ? null : decrypt(result.toString());
                errorText.setText("");
                if (resultStr != null)
                {
                    Map<String, String> resultMap = JsonParser.parseCodeMsg(resultStr);
                    // Only code "0" starts the countdown. The first tick fires after one second,
                    // so the get-code button stays enabled until then.
                    if (resultMap.get("code").equals("0"))
                    {
                        // 启动计时器
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                    } else
                    {
                        showConfirmDialog("验证码获取", "" + resultMap.get("msg"), "知道了", null);
                    }

                } else
                {
                    showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
                }
            }
        }, memberId, queryPassword, idCardNo);
    }

    /**
     * Drives the resend countdown on the main thread with delayed messages of what 0 that it posts
     * to itself, one per second.
     */
    Handler countdownHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    // Trace: starting at 60, the label reads "重新获取(60)", then 59 a second later,
                    // and so on down to 1. The next tick finds 0, re-enables the button and
                    // restores 60, about 61 seconds after the successful request.
                    if (countdownSeconds > 0)
                    {
                        getCodeButton.setText("重新获取(" + countdownSeconds + ")");
                        getCodeButton.setAlpha(0.6f);
                        countdownSeconds--;
                        getCodeButton.setEnabled(false);
                        getCodeButton.setClickable(false);
                        // Re-posting here keeps the chain going; the else branch posts nothing,
                        // which ends it.
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                    } else
                    {
                        getCodeButton.setAlpha(1f);
                        getCodeButton.setText("重新获取");
                        getCodeButton.setClickable(true);
                        getCodeButton.setEnabled(true);
                        // Reset for the next countdown. A second request therefore counts from 60 again.
                        countdownSeconds = 60;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private String encrypt(final String text)
    {
        // Both helpers pass false as CryptoUtil's second argument. encrypt is applied to every
        // outgoing value, decrypt only to the verification code reply.
        return CryptoUtil.encryptString(text, false);
    }

    private String decrypt(final String text)
    {
        return CryptoUtil.decryptString(text, false);

    }

    @Override
    protected void onDestroy()
    {
        // Removing pending countdown messages stops the handler from updating the views of a
        // destroyed activity.
        countdownHandler.removeMessages(0);
        super.onDestroy();
    }

}
