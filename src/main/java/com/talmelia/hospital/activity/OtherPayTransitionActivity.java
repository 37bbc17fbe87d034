/*
 * Checks whether an outside payment request may go ahead, using the amounts and identity values
 * the caller put in the launching intent. onCreate reads those extras and calls checkPayStatus at
 * once. checkPayStatus gets an OtherPayInfo from buildParams, encrypts its JSON and sends it to
 * SipWebService.checkHospApp in the background. On success it opens OtherPayActivity or
 * OtherLoginActivity and passes the patient values on. On every failure it sets a result, using
 * appScheme as the result code and returnCode and returnMessage as extras, and then finishes.
 */
package com.talmelia.hospital.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.talmelia.hospital.base.OtherBaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DeviceUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.NetworkUtil;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

/**
 * 功能描述： 对外支付过渡页面
 */

public class OtherPayTransitionActivity extends OtherBaseActivity {

    /**
     * 医院编号
     */
    private String hospId;
    /**
     * 社会保障号
     */
    private String membIdSocial;
    /**
     * 社会保障卡号, 传递给下一页面
     */
    private String socialCard;
    /**
     * 身份证号
     */
    private String hicSn;

    /**
     * 支付金额 本次费用总金额
     */
    private String invoiceMoney;
    /**
     * 个人金额
     */
    private String selfMoney;
    /**
     * 个账支付金额
     */
    private String zlMoney;
    /**
     * 大额其他支付金额
     */
    private String zfuMoney;
    /**
     * 个人自付金额
     */
    private String a1Money;
    /**
     * 不报销归人项目之和
     */
    private String a4Money;
    /**
     * 超限价自付之和
     */
    private String a6Money;
    /**
     * 起付线之内的费用之和
     */
    private String missMoney;
    /**
     * 其他现金支付之和
     */
    private String cashMoney;
    /**
     * 门特费用总额
     */
    private String clinicSpecMoney;
    /**
     * 药店消费总额
     */
    private String medicalSpecMoney;

    /**
     * 校验返回的金额总额
     */
    private String medAllMoney;
    /**
     * 传递给下一页面的支付金额
     */
    private String invoiceMoneyValue;
    /**
     * 接口类型
     */
    private String interfaceType;

    /**
     * 校验返回的患者编号
     */
    private String membId;
    /**
     * 返回值
     */
    public static String returnCode = null;    // 返回码
    /**
     * returnCode and returnMessage are static, so they are shared by every instance and keep their
     * values after the activity finishes. Only the two server-error dialogs write them, just
     * before copying them into returnIntent.
     */
    public static String returnMessage = null; // 返回信息


    /**
     * Both server-error dialogs use this one instance, so any extras put on it by one branch stay
     * on it.
     */
    private Intent returnIntent = new Intent();
    /**
     * Used as the result code passed to setResult, not as a request code. buildParams sets it to
     * -110 when the caller gave no appScheme extra.
     */
    private int appScheme;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These reads are repeated in buildParams, which also fills the fields that are only set
        // there. The values do not change between the two reads.
        super.onCreate(savedInstanceState);
        hospId = getIntent().getStringExtra("hospId");
        membIdSocial = getIntent().getStringExtra("membIdSocial");
        hicSn = getIntent().getStringExtra("hic_sn");

        invoiceMoney = getIntent().getStringExtra("invoiceMoney");
        selfMoney = getIntent().getStringExtra("selfMoney");
        zlMoney = getIntent().getStringExtra("zlMoney");
        zfuMoney = getIntent().getStringExtra("zfuMoney");
        a1Money = getIntent().getStringExtra("A1Money");
        a4Money = getIntent().getStringExtra("A4Money");
        a6Money = getIntent().getStringExtra("A6Money");
        missMoney = getIntent().getStringExtra("missMoney");
        cashMoney = getIntent().getStringExtra("cashMoney");
        clinicSpecMoney = getIntent().getStringExtra("clinicSpecMoney");
        medicalSpecMoney = getIntent().getStringExtra("medicalSpecMoney");

        // The check starts straight from onCreate, so it runs again each time the activity is
        // recreated.
        checkPayStatus();
    }

    private void checkPayStatus() {
        // buildParams also fills socialCard, invoiceMoneyValue, appScheme and interfaceType, which
        // onCreate does not read. It must run before any branch below, because the result intents and the next
        // page's extras use those fields.
        final OtherPayInfo payInfo = buildParams();
        // The device id is read on the UI thread and captured as a final local for the background
        // call.
        final String deviceId = DeviceUtil.getDeviceId(this);

        // payInfo is null when any of the fourteen required extras is missing. That case leads to
        // the parameter-error dialog in the final else.
        if (payInfo != null) {
            // With no network no request is sent. The progress indicator is shown, and after one
            // second the page returns "-2" to the caller and finishes.
            if (networkHelper.getNetworkType() == NetworkUtil.NetworkType.NONE) {
                showProgress("");
                // 开启一个线程, 等待 1 秒
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The sleep only delays the result. An interrupt is logged, and the
                            // result is still set after it.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // setResult, the toast and finish run back on the UI thread, because this
                        // code runs on the worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                Intent intent = new Intent();
                                intent.putExtra("returnMessage", "网络连接失败，请稍后重试");
                                intent.putExtra("returnCode", "-2");
                                intent.putExtra("hospId", hospId);
                                intent.putExtra("interfaceType", interfaceType);
                                intent.putExtra("membIdSocial", membIdSocial);
                                intent.putExtra("hic_sn", hicSn);
                                // The result code is appScheme, for example -110 when the caller
                                // passed none, and the extras carry returnCode "-2".
                                setResult(appScheme, intent);
                                showToast("网络连接失败，请稍后重试");
                                finish();
                            }
                        });
                    }
                }.start();
            } else {
                // The network call is in doInBackground, and the progress indicator is shown
                // before it and hidden after it on the UI thread.
                executeTask(new AsyncTask<Object, Void, Object>() {

                    @Override
                    protected void onPreExecute() {
                        showProgress("");
                    }

                    @Override
                    protected Object doInBackground(Object... params) {
                        // Only the encrypted JSON of payInfo is sent. The literal "1" and the
                        // device id are passed as they are.
                        return SipWebService.checkHospApp(encrypt(payInfo.toJson()), "1", deviceId);
                    }

                    @Override
                    protected void onPostExecute(final Object result) {
                        dismissProgress();
                        // A null result is handled like a network failure: a dialog appears, and
                        // its button returns "-2" to the caller.
                        if (result != null) {
                            // The code is compared as a string. "0" proceeds to the next page,
                            // "-1" and any other value show the server msg, and a response with no
                            // code entry would make equals throw.
                            final Map<String, String> map = JsonParser.parseCodeMsg(result.toString());
                            if (map.get("code").equals("0")) {
                                // If parseFirst returns null or an empty map, nothing more
                                // happens. The progress indicator is already gone, no result is
                                // set, and the page stays open.
                                Map<String, String> fields = JsonParser.parseFirst(new String[]{"membId", "medAllMoney"}, result.toString());
                                if (fields != null && fields.size() > 0) {
                                    membId = fields.get("membId");
                                    medAllMoney = fields.get("medAllMoney");                   // 校验返回的相关金额总额
                                    // The page does not finish after startActivity, so it stays
                                    // under the next page on the back stack.
                                    Intent intent = new Intent();
                                    // The direct jump to OtherPayActivity needs debug mode and a
                                    // membId equal to ServerConfig.loggedInMembId. Every other case goes
                                    // through OtherLoginActivity with the same extras. membId must
                                    // be non-null here, or equals throws.
                                    if (ServerConfig.loggedIn&&membId.equals(ServerConfig.loggedInMembId)){
                                        intent.setClass(OtherPayTransitionActivity.this, OtherPayActivity.class);
                                        intent.putExtra("membId", membId);
                                        intent.putExtra("medAllMoney", medAllMoney);
                                        intent.putExtra("socialCard", socialCard);
                                        intent.putExtra("hic_sn", hicSn);
                                        // Both keys carry the same invoiceMoneyValue, which
                                        // buildParams copied from the invoiceMoney extra.
                                        intent.putExtra("mInvoiceMoney", invoiceMoneyValue);
                                        intent.putExtra("InvoiceMoney", invoiceMoneyValue);
                                        startActivity(intent);
                                    }else{
                                        // The extras are the same as in the branch above. Only the
                                        // target class is different.
                                        intent.setClass(OtherPayTransitionActivity.this, OtherLoginActivity.class);
                                        intent.putExtra("membId", membId);
                                        intent.putExtra("medAllMoney", medAllMoney);
                                        intent.putExtra("socialCard", socialCard);
                                        intent.putExtra("hic_sn", hicSn);
                                        intent.putExtra("mInvoiceMoney", invoiceMoneyValue);
                                        intent.putExtra("InvoiceMoney", invoiceMoneyValue);

                                        startActivity(intent);
                                    }
                                }
                            } else if (map.get("code").equals("-1")) {
                                // The result is set only when the dialog button is clicked, so the
                                // caller gets returnCode "-1" with the server msg.
                                showNonCancelableDialog("提示", map.get("msg"), "知道了", new DebouncedDialogClickListener() {
                                    @Override
                                    public void onDebouncedClick(DialogInterface dialog, int which) {
                                        // The static fields are assigned first and then copied, so
                                        // they hold the last error after the page closes.
                                        returnCode = "-1";
                                        returnMessage = map.get("msg");
                                        returnIntent.putExtra("returnCode", returnCode);
                                        returnIntent.putExtra("returnMessage", returnMessage);
                                        returnIntent.putExtra("hospId", hospId);
                                        returnIntent.putExtra("interfaceType", interfaceType);
                                        returnIntent.putExtra("membIdSocial", membIdSocial);
                                        returnIntent.putExtra("hic_sn", hicSn);
                                        setResult(appScheme, returnIntent);
                                        finish();
                                    }
                                });
                            } else //其他异常情况
                            {
                                // Any code other than "0" or "-1" is handled the same way as "-1":
                                // the server msg is shown and "-1" is returned.
                                showNonCancelableDialog("提示", map.get("msg"), "知道了", new DebouncedDialogClickListener() {
                                    @Override
                                    public void onDebouncedClick(DialogInterface dialog, int which) {
                                        returnCode = "-1";
                                        returnMessage = map.get("msg");
                                        returnIntent.putExtra("returnCode", returnCode);
                                        returnIntent.putExtra("returnMessage", returnMessage);
                                        returnIntent.putExtra("hospId", hospId);
                                        returnIntent.putExtra("interfaceType", interfaceType);
                                        returnIntent.putExtra("membIdSocial", membIdSocial);
                                        returnIntent.putExtra("hic_sn", hicSn);
                                        setResult(appScheme, returnIntent);
                                        finish();
                                    }
                                });
                            }
                        } else {
                            // The user sees a network-failure text, but the caller gets "-2" with
                            // a different message.
                            showNonCancelableDialog("提示", "网络连接失败，请稍后重试！", "知道了", new DebouncedDialogClickListener() {
                                @Override
                                public void onDebouncedClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.putExtra("returnMessage", "系统异常");
                                    intent.putExtra("returnCode", "-2");
                                    intent.putExtra("hospId", hospId);
                                    intent.putExtra("interfaceType", interfaceType);
                                    intent.putExtra("membIdSocial", membIdSocial);
                                    intent.putExtra("hic_sn", hicSn);
                                    setResult(appScheme, intent);
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // The extras here can still carry interfaceType and appScheme, because buildParams
            // sets every field before its null check.
            showNonCancelableDialog("提示", "校验失败，参数错误！", "知道了", new DebouncedDialogClickListener() {
                @Override
                public void onDebouncedClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.putExtra("returnMessage", "校验失败，参数错误");
                    intent.putExtra("returnCode", "-2");
                    intent.putExtra("hospId", hospId);
                    intent.putExtra("interfaceType", interfaceType);
                    intent.putExtra("membIdSocial", membIdSocial);
                    intent.putExtra("hic_sn", hicSn);
                    setResult(appScheme, intent);
                    finish();
                }
            });
        }
    }

    private OtherPayInfo buildParams() {
        // This method has side effects: it assigns every field from the intent. socialCard is
        // copied from membIdSocial, and invoiceMoneyValue is copied from invoiceMoney.
        final Intent values = getIntent();
        OtherPayInfo entity = null;
        hospId = values.getStringExtra("hospId");
        membIdSocial = values.getStringExtra("membIdSocial");
        socialCard = values.getStringExtra("membIdSocial");
        hicSn = values.getStringExtra("hic_sn");
        invoiceMoney = values.getStringExtra("invoiceMoney");
        invoiceMoneyValue = values.getStringExtra("invoiceMoney");
        selfMoney = values.getStringExtra("selfMoney");
        zlMoney = values.getStringExtra("zlMoney");
        zfuMoney = values.getStringExtra("zfuMoney");
        a1Money = values.getStringExtra("A1Money");
        a4Money = values.getStringExtra("A4Money");
        a6Money = values.getStringExtra("A6Money");
        missMoney = values.getStringExtra("missMoney");
        cashMoney = values.getStringExtra("cashMoney");
        clinicSpecMoney = values.getStringExtra("clinicSpecMoney");
        medicalSpecMoney = values.getStringExtra("medicalSpecMoney");
        // -110 is the result code when the caller omits appScheme, and it is also stored in the
        // entity.
        appScheme = values.getIntExtra("appScheme", -110);
        interfaceType = values.getStringExtra("interfaceType");
        // Each of the fourteen values only has to be non-null, so empty strings pass.
        // interfaceType and appScheme are not checked.
        if (hospId != null && membIdSocial != null && hicSn != null && invoiceMoney != null && selfMoney != null && zlMoney != null && zfuMoney != null && a1Money != null && a4Money != null && a6Money != null && missMoney != null && cashMoney != null && clinicSpecMoney != null && medicalSpecMoney != null) {
            entity = new OtherPayInfo(hospId, membIdSocial, hicSn, invoiceMoney, selfMoney, zlMoney, zfuMoney, a1Money, a4Money, a6Money, missMoney, cashMoney, clinicSpecMoney, medicalSpecMoney, appScheme);
        }
        return entity;

    }


    /**
     * No views, data or listeners are set up here. The page only shows the progress indicator,
     * dialogs and toasts.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back writes to CheckOtherPayActivity's static fields, not to this class's, and finishes
        // without calling setResult here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                CheckOtherPayActivity.returnCode = "-1";
                CheckOtherPayActivity.returnMessage = "取消支付";
                finish();
                break;
        }
        // Returns false for every key, including back after it finishes, without calling super.
        return false;

    }

    /**
     * 加密请求参数
     */
    public String encrypt(String json) {
        // Used only for the checkHospApp request body. It passes the JSON and the flag true to
        // CryptoUtil.encryptString and returns that result unchanged.
        return CryptoUtil.encryptString(json, true);
    }
}
