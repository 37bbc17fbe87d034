/*
 * Runs a payment screen for an amount and member passed in the launching intent, collects a
 * password, and sends payment or cancellation requests through SipWebService on background tasks.
 * Each request encrypts its arguments with encodeParam and, on the UI thread, parses a code/msg
 * pair from the reply, where code "0" means success. Outcomes reach the caller through the static
 * returnCode and returnMessage fields of CheckOtherPayActivity, which are set before finish(). A
 * successful payment goes through the handler: message 2 shows a success popup and queues message
 * 3, which dismisses the popup and closes the page.
 */
package com.talmelia.hospital.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.base.BaseDialog;
import com.talmelia.hospital.base.OtherBaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.util.TextUtil;
import com.talmelia.hospital.wedgit.ConfirmView;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

public class OtherPayActivity extends OtherBaseActivity {

    /**
     * Read from the "membId" and "hic_sn" intent extras in initData and passed to every server
     * call, including the cancel triggered by the back key.
     */
    private String memberId;
    private String hicSn;
    private TextView titleView;
    private TextView membIdView;
    private TextView socialCardView;
    private TextView totalMoneyView;
    private EditText passwordInput;
    private TextView errorView;
    private Button cancelButton;
    private Button payButton;
    private ImageButton backButton;
    private PrefsHelper prefs;
    /**
     * A letter first, then 7 to 19 letters or digits, so 8 to 20 characters in total: "a1234567"
     * passes, but "12345678" fails because it starts with a digit.
     */
    private String passwordPattern = "^[a-zA-Z][a-zA-Z0-9]{7,19}$";
    /**
     * Created by showSuccessPopup on message 2 and dismissed on message 3, so message 3 needs
     * message 2 to have run first.
     */
    private PopupWindow popupWindow;

    /**
     * One debounced listener serves the back, cancel and pay buttons, dispatching on the clicked
     * view id.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.normal_title_otherpay_payback:
                    // The back button closes the page with code "-1" without telling the server,
                    // unlike the cancel button.
                    CheckOtherPayActivity.returnCode = "-1";
                    CheckOtherPayActivity.returnMessage = "支付退出";
                    finish();
                    break;
                case R.id.normal_title_otherpay_cancle:
                    // Only the second ("确定") button calls cancelPayment; the first just closes the
                    // dialog and leaves the payment open.
                    showDualButtonDialog("提示", "是否取消支付？", "取消", new DebouncedDialogClickListener() {
                        @Override
                        public void onDebouncedClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, "确定", new DebouncedDialogClickListener() {
                        @Override
                        public void onDebouncedClick(DialogInterface dialog, int which) {
                            cancelPayment(memberId, hicSn);
                        }
                    });
                    break;
                case R.id.other_pay_btn:
                    String password = passwordInput.getText().toString();
                    // The empty check comes before the pattern so that an empty field gets its own
                    // message rather than the format error.
                    if ("".equals(password)) {
                        errorView.setText("请输入支付密码!");
                    } else if (!password.matches(passwordPattern)) {
                        errorView.setText("支付密码格式不正确(字母开头,8~20位数字或字母)");
                        // A malformed password is cleared so the user retypes it from scratch.
                        passwordInput.setText("");
                    } else {
                        errorView.setText("");
                        submitPayment(memberId, passwordInput.getText().toString(), hicSn);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: initViews must fill the view fields before initListeners and initData
        // use them.
        setContentView(R.layout.activity_other_pay);
        initViews();
        initListeners();
        initData();
    }

    @Override
    protected void initViews() {
        cancelButton = (Button) findViewById(R.id.normal_title_otherpay_cancle);
        titleView = (TextView) findViewById(R.id.normal_title_otherpay);
        errorView = (TextView) findViewById(R.id.otherpay_tv_error);
        membIdView = (TextView) findViewById(R.id.pay_membId);
        socialCardView = (TextView) findViewById(R.id.pay_socialCard);
        totalMoneyView = (TextView) findViewById(R.id.pay_totalmoney);
        passwordInput = (EditText) findViewById(R.id.other_pay_password);
        payButton = (Button) findViewById(R.id.other_pay_btn);
        backButton = (ImageButton) findViewById(R.id.normal_title_otherpay_payback);
    }

    @Override
    protected void initListeners() {
        cancelButton.setOnClickListener(clickListener);
        payButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    @Override
    protected void initData() {
        //获取AES加密的VI和KEY并传到SO库中
        prefs = new PrefsHelper(OtherPayActivity.this, "hospital");
        // The IV and key are kept encrypted in preferences; they are decrypted (flag true) and
        // handed to the native helper before any request from this screen is built.
        ServerConfig.jniUtil.PutServerAESiv(BaseActivity.getAppContext(), CryptoUtil.decryptString(prefs.getString("checkOtherPayAvoidLogin_iv"), true));
        ServerConfig.jniUtil.PutServerAESkey(BaseActivity.getAppContext(), CryptoUtil.decryptString(prefs.getString("checkOtherPayAvoidLogin_key"), true));
        titleView.setText("园区掌上医保-支付");
        hicSn = getIntent().getStringExtra("hic_sn");
        memberId = getIntent().getStringExtra("membId");
        membIdView.setText(memberId);
        socialCardView.setText(getIntent().getStringExtra("socialCard"));
        String rmb = getIntent().getStringExtra("medAllMoney");
        // The currency sign is added before padding, so TextUtil.padToCents receives the whole
        // display string, e.g. "￥12.5".
        rmb = "￥" + rmb;
        totalMoneyView.setText(TextUtil.padToCents(rmb));
        String medAllMoney = getIntent().getStringExtra("medAllMoney");
        // Plain string comparison against three spellings only: "0.000" or " 0" would not match
        // and the normal password form would stay visible.
        if ("0".equals(medAllMoney) || "0.0".equals(medAllMoney) || "0.00".equals(medAllMoney)) {
            passwordInput.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            // A zero amount is submitted at once with an empty password and the controls hidden,
            // so the user never interacts with the form.
            submitFreePayment(memberId, "", hicSn);
        }
    }

    /**
     * On success the controls are hidden and the success sequence is queued; on a server error the
     * password is cleared and the page stays open for another attempt; a null reply only shows a
     * network error.
     */
    private void submitPayment(String memberId, String password, String hicSn) {
        executeTask(new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                // The varargs arrive in the order given to executeTask (member id, password,
                // hicSn), and each is encrypted before the call.
                String memberId = encodeParam((String) params[0]);
                String password = encodeParam((String) params[1]);
                String hicSn = encodeParam((String) params[2]);
                return SipWebService.payment(memberId, password, hicSn);
            }

            @Override
            protected void onPostExecute(Object object) {
                dismissProgress();
                if (object != null) {
                    Map<String, String> map = JsonParser.parseCodeMsg(object.toString());
                    if (map.get("code").equals("0")) {
                        passwordInput.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        payButton.setVisibility(View.GONE);
                        errorView.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                        // Message 2 after 222 ms; with the 1888 ms delay in the handler the page
                        // closes about 2110 ms after the reply.
                        handler.sendEmptyMessageDelayed(2, 222);

                    } else {
                        passwordInput.setText("");
                        showConfirmDialog("提示", "" + map.get("msg"), "确定", new DebouncedDialogClickListener() {
                            @Override
                            public void onDebouncedClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
                }
            }
        }, memberId, password, hicSn);
    }

    /**
     * Same request as submitPayment, but every failure closes the page: a server error sets code
     * "2" with the server message once the dialog is confirmed, and a null reply sets "-2" and
     * finishes immediately.
     */
    private void submitFreePayment(String memberId, String password, String hicSn) {
        executeTask(new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                String memberId = encodeParam((String) params[0]);
                String password = encodeParam((String) params[1]);
                String hicSn = encodeParam((String) params[2]);
                return SipWebService.payment(memberId, password, hicSn);
            }

            @Override
            protected void onPostExecute(Object object) {
                dismissProgress();
                if (object != null) {
                    final Map<String, String> map = JsonParser.parseCodeMsg(object.toString());
                    if (map.get("code").equals("0")) {
                        // The controls were already hidden in initData, so only the success
                        // sequence is queued here.
                        handler.sendEmptyMessageDelayed(2, 222);
                    } else {
                        showConfirmDialog("提示", "" + map.get("msg"), "确定", new DebouncedDialogClickListener() {
                            @Override
                            public void onDebouncedClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CheckOtherPayActivity.returnCode = "2";
                                CheckOtherPayActivity.returnMessage = map.get("msg");
                                finish();
                            }
                        });
                    }
                } else {
                    CheckOtherPayActivity.returnCode = "-2";
                    CheckOtherPayActivity.returnMessage = "系统异常";
                    showCenterToast("网络连接失败，请稍后重试！");
                    finish();
                }
            }
        }, memberId, password, hicSn);
    }

    /**
     * Reached from the cancel button and from the back key; both server outcomes record code "2"
     * and close the page only when the dialog button is pressed.
     */
    protected void cancelPayment(String memberId, String hicSn) {
        executeTask(new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                // Only two arguments are passed here, member id then hicSn, matching the
                // executeTask call below.
                String memberId = encodeParam((String) params[0]);
                String hicSn = encodeParam((String) params[1]);
                return SipWebService.cancelPayment(memberId, hicSn);
            }

            @Override
            protected void onPostExecute(Object object) {
                dismissProgress();
                if (object != null) {
                    final Map<String, String> map = JsonParser.parseCodeMsg(object.toString());
                    if (map.get("code").equals("0")) {
                        showConfirmDialog("提示", "" + map.get("msg"), "确定", new DebouncedDialogClickListener() {
                            @Override
                            public void onDebouncedClick(DialogInterface dialog, int which) {
                                CheckOtherPayActivity.returnCode = "2";
                                CheckOtherPayActivity.returnMessage = "支付失败(支付取消)";
                                showCenterToast("支付失败(支付取消)");
                                finish();
                            }
                        }).setCanceledOnTouchOutside(false);
                    } else {
                        showConfirmDialog("提示", "" + map.get("msg"), "确定", new DebouncedDialogClickListener() {
                            @Override
                            public void onDebouncedClick(DialogInterface dialog, int which) {
                                CheckOtherPayActivity.returnCode = "2";
                                CheckOtherPayActivity.returnMessage = map.get("msg");
                                showCenterToast(map.get("msg"));
                                finish();
                            }
                        }).setCanceledOnTouchOutside(false);
                    }
                } else {
                    // A null reply leaves the payment screen open so the user can try cancelling
                    // again.
                    showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
                }
            }
        }, memberId, hicSn);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDualButtonDialog("提示", "是否取消支付?", "取消", new DebouncedDialogClickListener() {
                @Override
                public void onDebouncedClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, "确定", new DebouncedDialogClickListener() {
                @Override
                public void onDebouncedClick(DialogInterface dialog, int which) {
                    cancelPayment(memberId, hicSn);
                }
            });
        }
        // Back is consumed and opens the cancel confirmation instead of closing the page; every
        // other key goes to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Encrypts with flag false, the opposite of the decryptString(..., true) calls used for the
     * stored IV and key in initData.
     */
    private String encodeParam(String value) {
        return CryptoUtil.encryptString(value, false);
    }

    // 2：显示支付成功动画，稍后发送3关闭页面
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 records a successful payment and closes the page directly, without the
            // popup sequence.
            if (msg.what == 1) {
                BaseDialog baseDialog = new BaseDialog(OtherPayActivity.this, false);
                baseDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only back dismisses the dialog and closes the page.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            finish();
                        }
                        return true;
                    }
                });
                CheckOtherPayActivity.returnCode = "1";
                CheckOtherPayActivity.returnMessage = "支付成功！";
                finish();
            }
            // Message 2 starts the success display and schedules message 3 for 1888 ms later so
            // the animation is visible before the page closes.
            if (msg.what == 2) {
                showSuccessPopup();
                handler.sendEmptyMessageDelayed(3, 1888);
            }
            if (msg.what == 3) {
                // The popup is dismissed before finish so it does not outlive the activity window.
                popupWindow.dismiss();
                CheckOtherPayActivity.returnCode = "1";
                CheckOtherPayActivity.returnMessage = "支付成功！";
                finish();
            }
        }
    };

    public void showSuccessPopup() {

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The size and offsets below are computed from the raw display width and height in pixels.
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        LayoutInflater layoutInflater = getLayoutInflater();
        // 底部布局（因为要相对OtherPayActivity布局定位）
        View anchorView = layoutInflater.inflate(R.layout.activity_other_pay, null, false);
        // A square popup half the screen width wide: on a 1080-pixel-wide screen it is 540 by 540.
        popupWindow = new PopupWindow(anchorView, (int) (width * 0.5), (int) (width * 0.5), true);
        //上部布局（填充内容的地方）
        View popupView = layoutInflater.inflate(R.layout.popwindow_pay_success, null, false);
        popupWindow.setContentView(popupView);

        ConfirmView confirmView = (ConfirmView) popupView.findViewById(R.id.popwindow_pay_success_anim);
        // The check-mark animation starts as soon as the popup content exists, before the popup is
        // shown.
        confirmView.animateTo(ConfirmView.AnimState.Success);

        //设置透明度
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Alpha 0.8 makes the whole activity window, not just the popup, partly transparent while
        // the success popup is shown.
        layoutParams.alpha = 0.8f;
        window.setAttributes(layoutParams);
        //设置点击其他区域关闭弹出窗口
        ColorDrawable dw = new ColorDrawable(0);
        popupWindow.setBackgroundDrawable(dw);
        // x = width/4 centres the half-width popup; y = height/4 + 200dp, e.g. 1920 / 4 = 480 plus
        // 600 pixels at density 3 gives 1080.
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, width / 4, (height / 2) / 2 + dpToPx(200));
    }

    private int dpToPx(int dp) {
        // Multiplies dp by the display density and truncates: at density 2.0, 200 dp becomes 400
        // pixels, and 2.5 pixels would become 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
