/*
 * Receives a payment request from another app, checks it, and answers through setResult, using the
 * incoming "appScheme" extra as the result code. The "interfaceType" extra picks the path. "001"
 * opens an authorization or login screen. "002" builds a request from the extras, sends it
 * encrypted to the server and, on code "0", opens the payment or login screen with the amounts the
 * server returned. A missing type ends at once with code "-2". Results produced elsewhere come
 * back through the static returnCode and returnMessage (read in onResume) or through the close
 * broadcast, which calls returnResult; onDestroy clears both statics.
 */
package com.talmelia.hospital.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.pushservice.PushManager;
import com.talmelia.hospital.R;
import com.talmelia.hospital.base.OtherBaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.DeviceUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.NetworkUtil;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

/**
 * description : 拉起第三方公卡接口支付activity
 */
public class CheckOtherPayActivity extends OtherBaseActivity {
    /**
     * hospId, membIdSocial and hicSn are copied from the extras in onCreate and echoed in every
     * result intent so the caller can match the answer to its request.
     */
    private String hospId;
    private String membIdSocial;
    /**
     * socialCard and invoiceMoney are set only by parseRequest and forwarded to the next screen on
     * server code "0"; socialCard holds the same value as the "membIdSocial" extra.
     */
    private String socialCard;
    private String hicSn;
    private String invoiceMoney;
    private String medAllMoney;
    /**
     * Chooses the path in onCreate ("001", "002", or null for the parameter-error dialog) and is
     * echoed in every result.
     */
    private String interfaceType;
    /**
     * membId and medAllMoney come from the first record of a code "0" reply; membId decides
     * between the payment screen and the login screen.
     */
    private String membId;
    /**
     * Forwarded to the "001" screen, and added to results only by returnResult and onResume.
     */
    private String hospUser,hospUnique;
    /**
     * One intent is reused by the code "-1" dialogs, returnResult and onResume; putExtra replaces
     * a key already set, so the latest values win.
     */
    private Intent resultIntent = new Intent();
    /**
     * Public static, so these are shared by every instance and writable from other classes;
     * onResume finishes this screen once both are non-null, and onDestroy resets them.
     */
    public static  String returnMessage=null;
    public static String returnCode=null;
    private IntentFilter receiverFilter;
    private PaySuccessReceiver payReceiver;
    /**
     * Result code passed to setResult; filled from the "appScheme" extra on "001" and by
     * parseRequest on "002".
     */
    private int appScheme;
    /**
     * Opened on the "hospital" preferences and read only in onCreate, for the saved login day and
     * member id.
     */
    private PrefsHelper prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_otherpay);

        // Starts the push service and sets its no-disturb window before the login state is read.
        PushManager.startWork(getApplicationContext(), 0, "YOUR_BAIDU_PUSH_API_KEY");
        PushManager.setNoDisturbMode(getApplicationContext(),0,0,23,59);
        prefs = new PrefsHelper(this, "hospital");
        String date = prefs.getString("login_time");
        // A login counts only on the day it was saved: if "login_time" equals today's formatted
        // date, the global login flag and member id are restored; otherwise they keep whatever
        // value they already held.
        if (date!=null && date.equals(DateUtil.formatToday())) {
            ServerConfig.loggedIn = true;
            ServerConfig.loggedInMembId = prefs.getString(JsonParser.RegisterFields.membId.toString());
        }
        initData();
        // Read before the branch so that every result path, including the parameter-error one, can
        // echo them.
        hospId = getIntent().getStringExtra("hospId");
        membIdSocial = getIntent().getStringExtra("membIdSocial");
        hicSn = getIntent().getStringExtra("hic_sn");
        hospUnique = getIntent().getStringExtra("hospUnique");
        hospUser = getIntent().getStringExtra("hospUser");
        // Another screen in the flow closes this one by sending this action, which makes returnResult
        // return the current result. The receiver is unregistered in onDestroy, so it must be
        // registered on every path through onCreate.
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("android.hospital.pay_success.close");
        payReceiver = new PaySuccessReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payReceiver, receiverFilter);
        }

        interfaceType=getIntent().getStringExtra("interfaceType");
        if(interfaceType!=null)
        {
            if(interfaceType.equals("001"))
    {
        // The default -110 becomes the result code when the caller gave no "appScheme".
        appScheme = getIntent().getIntExtra("appScheme",-110);
        // A logged-in user goes to AuthActivity; otherwise OtherLoginActivity gets the
        // "Oauthlogin" marker. This screen is not finished, so it waits underneath until a static
        // result is set (seen in onResume) or the close broadcast arrives.
        Intent intent = new Intent();
        if (ServerConfig.loggedIn) {
        intent.setClass(CheckOtherPayActivity.this, AuthActivity.class);
        } else {

        intent.setClass(CheckOtherPayActivity.this, OtherLoginActivity.class);
        intent.putExtra("Oauthlogin", "Oauthlogin");
        }
        intent.putExtra("hospId", hospId);

        intent.putExtra("hospUser", hospUser);
        intent.putExtra("hospUnique",hospUnique);
        startActivity(intent);
    }
            else if(interfaceType.equals("002")){
                // appScheme is filled by parseRequest inside checkPayStatus.
                checkPayStatus();
            }}
        else {
            // Without an interfaceType the user must acknowledge the dialog; its handler returns
            // code "-2" under the caller's "appScheme" (or -110) and finishes.
            showNonCancelableDialog("提示", "校验失败，参数错误！", "知道了", new DebouncedDialogClickListener() {
                @Override
                public void onDebouncedClick(DialogInterface dialog, int which) {
                    Intent resultintent = new Intent();
                    resultintent.putExtra("returnMessage","校验失败，参数错误");
                    resultintent.putExtra("returnCode","-2");
                    resultintent.putExtra("hospId", hospId);
                    resultintent.putExtra("interfaceType", interfaceType);
                    resultintent.putExtra("membIdSocial", membIdSocial);
                    resultintent.putExtra("hic_sn", hicSn);
                    int scheme = getIntent().getIntExtra("appScheme",-110);
                    setResult(scheme, resultintent);
                    finish();
                }
            });
        }



    }

    /**
     * Validates the extras, then either reports no network after a delay or asks the server to
     * check the request. Every outcome returns a result and finishes, except code "0", which opens
     * the next screen instead.
     */
    private void checkPayStatus() {
        final OtherPayInfo info = parseRequest();
       // Read on the main thread and held final so the background task can use it.
       final String deviceId = DeviceUtil.getDeviceId(CheckOtherPayActivity.this);
        // parseRequest returns null when any of its fourteen string extras is missing; the dialog
        // then ends with code "-2".
        if (info == null) {
            showNonCancelableDialog( "提示", "校验失败，参数错误！", "知道了",new DebouncedDialogClickListener() {
                @Override
                public void onDebouncedClick(DialogInterface dialog, int which) {
                    Intent resultintent = new Intent();
                    resultintent.putExtra("returnMessage","校验失败，参数错误");
                    resultintent.putExtra("returnCode","-2");
                    resultintent.putExtra("hospId", hospId);
                    resultintent.putExtra("interfaceType", interfaceType);
                    resultintent.putExtra("membIdSocial", membIdSocial);
                    resultintent.putExtra("hic_sn", hicSn);
                    int scheme = getIntent().getIntExtra("appScheme",-110);
                    setResult(scheme, resultintent);
                    finish();
                }
            });
            return;
        }
        // With no network the request is never sent: the progress shows for about one second, then
        // message 1133 on messageHandler returns code "-2" and finishes.
        if (NetworkUtil.NetworkType.NONE == networkHelper.getNetworkType()) {
            showProgress("");

            // The sleep runs off the main thread so the UI keeps responding; the Handler carries
            // the follow-up back to its own thread.
            new Thread(){
                @Override
                public void run() {

                    try {
                        sleep(1000);
                        messageHandler.sendEmptyMessage(1133);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                };
            }.start();

        } else {
        executeTask(new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                // The request JSON from OtherPayInfo is encrypted by encodeParam and sent with the
                // flag "1" and the device id; the reply string goes to onPostExecute.
                return SipWebService.checkHospApp(encodeParam(info.toJson()),"1",deviceId);
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgress();
                // A null reply is handled as a connection failure in the last branch.
                if (result != null) {
                    final Map<String, String> resultMap = JsonParser.parseCodeMsg(result.toString());
                    String code = resultMap.get("code");
                    // Code "0" means the request checked out; membId and medAllMoney are read from
                    // the first record of the reply.
                    if (code.equals("0")) {
                        Map<String, String> fields=JsonParser.parseFirst(new String[]{"membId","medAllMoney"}, result.toString());
                        if (fields != null && fields.size() > 0) {
                            membId = fields.get("membId");
                            medAllMoney = fields.get("medAllMoney");
                            Intent intent = new Intent();
                            // The user goes straight to OtherPayActivity only when a same-day
                            // login exists and belongs to the member the server named; otherwise
                            // OtherLoginActivity gets the same extras. Example: logged in as
                            // member A while the reply names B, so a login is asked for again.
                            if (ServerConfig.loggedIn&&membId.equals(ServerConfig.loggedInMembId)) {
                                intent.setClass(CheckOtherPayActivity.this, OtherPayActivity.class);
                                intent.putExtra("membId", membId);
                                intent.putExtra("medAllMoney", medAllMoney);
                                intent.putExtra("socialCard", socialCard);
                                intent.putExtra("hic_sn", hicSn);
                                intent.putExtra("mInvoiceMoney", invoiceMoney);
                                startActivity(intent);
                            } else {
                                intent.setClass(CheckOtherPayActivity.this, OtherLoginActivity.class);
                                intent.putExtra("membId", membId);
                                intent.putExtra("medAllMoney", medAllMoney);
                                intent.putExtra("socialCard", socialCard);
                                intent.putExtra("hic_sn", hicSn);
                                intent.putExtra("mInvoiceMoney", invoiceMoney);

                                startActivity(intent);
                            }

                        }

                    } else if (code.equals("-1")) {
                        showNonCancelableDialog("提示", resultMap.get("msg"), "知道了", new DebouncedDialogClickListener() {
                            @Override
                            public void onDebouncedClick(DialogInterface dialog, int which) {
                                returnCode="-1";
                                returnMessage=resultMap.get("msg");
                                resultIntent.putExtra("returnCode",returnCode);
                                resultIntent.putExtra("returnMessage",returnMessage);
                                resultIntent.putExtra("hospId", hospId);
                                resultIntent.putExtra("interfaceType", interfaceType);
                                resultIntent.putExtra("membIdSocial", membIdSocial);
                                resultIntent.putExtra("hic_sn", hicSn);
                                setResult(appScheme, resultIntent);
                                finish();
                            }
                        });


                    } else {
                        showNonCancelableDialog( "提示", resultMap.get("msg"), "知道了", new DebouncedDialogClickListener() {
                            @Override
                            public void onDebouncedClick(DialogInterface dialog, int which) {
                                returnCode="-1";
                                returnMessage=resultMap.get("msg");
                                resultIntent.putExtra("returnCode",returnCode);
                                resultIntent.putExtra("returnMessage",returnMessage);
                                resultIntent.putExtra("hospId", hospId);
                                resultIntent.putExtra("interfaceType", interfaceType);
                                resultIntent.putExtra("membIdSocial", membIdSocial);
                                resultIntent.putExtra("hic_sn", hicSn);
                                setResult(appScheme, resultIntent);
                                finish();
                            }
                        });

                    }
                } else {
                    // A null reply ends, after acknowledgement, with code "-2" and the caller's
                    // scheme.
                    showNonCancelableDialog("提示", "网络连接失败，请稍后重试！", "知道了", new DebouncedDialogClickListener() {
                        @Override
                        public void onDebouncedClick(DialogInterface dialog, int which) {
                            Intent resultintent = new Intent();
                            resultintent.putExtra("returnMessage","系统异常");
                            resultintent.putExtra("returnCode","-2");
                            resultintent.putExtra("hospId", hospId);
                            resultintent.putExtra("interfaceType", interfaceType);
                            resultintent.putExtra("membIdSocial", membIdSocial);
                            resultintent.putExtra("hic_sn", hicSn);
                            // This re-read yields the same value parseRequest stored in appScheme,
                            // since both use -110 as the default.
                            int scheme = getIntent().getIntExtra("appScheme",-110);
                            setResult(scheme, resultintent);
                            finish();
                        }
                    });
                }
            }
        });
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and can dismiss progress and finish the screen.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 无网络时延迟发出的消息
                case 1133:

                    dismissProgress();
                    Intent resultintent = new Intent();
                    resultintent.putExtra("returnMessage","网络连接失败，请稍后重试");
                    resultintent.putExtra("returnCode","-2");
                    resultintent.putExtra("hospId", hospId);
                    resultintent.putExtra("interfaceType", interfaceType);
                    resultintent.putExtra("membIdSocial", membIdSocial);
                    resultintent.putExtra("hic_sn", hicSn);
                    int scheme = getIntent().getIntExtra("appScheme", -110);
                    // The result is set before finish so the caller receives code "-2" with the
                    // network message.
                    setResult(scheme, resultintent);
                        showToast("网络连接失败，请稍后重试");
                    finish();
                    break;

            }

        }

    };

    @Override
    protected void initViews() {

    }

    /**
     * Called from onCreate but has nothing to prepare here.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

    //处理参数
    private OtherPayInfo parseRequest() {
        // Reads the payment extras and builds OtherPayInfo only if all fourteen strings are
        // present. As side effects it also sets socialCard, hicSn, invoiceMoney and appScheme,
        // even when it returns null.
        OtherPayInfo info = null;
        Intent intent = getIntent();
        String mHospId = intent.getStringExtra("hospId");// 定点编码
        String mMembIdSocial = intent.getStringExtra("membIdSocial");// 公卡号
        socialCard = intent.getStringExtra("membIdSocial");
        String mHicSn = intent.getStringExtra("hic_sn");// 医疗证
        hicSn = intent.getStringExtra("hic_sn");// 医疗证
        String mInvoiceMoney = intent.getStringExtra("invoiceMoney");// 发票总金额
        invoiceMoney = intent.getStringExtra("invoiceMoney");// 发票总金额
        String mSelfMoney = intent.getStringExtra("selfMoney");// 自费金额
        String zlMoney = intent.getStringExtra("zlMoney");// 自留金额
        String zfuMoney = intent.getStringExtra("zfuMoney");// 再负担
        String A1Money = intent.getStringExtra("A1Money");
        String A4Money = intent.getStringExtra("A4Money");
        String A6Money = intent.getStringExtra("A6Money");
        String missMoney = intent.getStringExtra("missMoney");// 倒床日医疗自理
        String cashMoney = intent.getStringExtra("cashMoney");// 现金金额
        String clinicSpecMoney = intent.getStringExtra("clinicSpecMoney");// 门急诊特殊限价自负金额
        String medicalSpecMoney = intent.getStringExtra("medicalSpecMoney");// 住院特殊限价自负金额
        // A missing "appScheme" gives -110, which becomes both the result code and the last
        // OtherPayInfo argument.
        int scheme=intent.getIntExtra("appScheme",-110);
        appScheme=scheme;
        if (mHospId != null && mMembIdSocial != null && mHicSn != null
                && mInvoiceMoney != null && mSelfMoney != null
                && zlMoney != null && zfuMoney != null && A1Money != null
                && A4Money != null && A6Money != null && missMoney != null
                && cashMoney != null && clinicSpecMoney != null
                && medicalSpecMoney != null) {
            info = new OtherPayInfo(mHospId, mMembIdSocial, mHicSn,
                    mInvoiceMoney, mSelfMoney, zlMoney, zfuMoney, A1Money,
                    A4Money, A6Money, missMoney, cashMoney, clinicSpecMoney,
                    medicalSpecMoney,scheme);
        }

        return info;
    }

    //类似于销毁
    public void returnResult() {
        // Sends whatever the statics hold (possibly null) together with every request identifier,
        // including hospUnique and hospUser, then finishes; called from the close broadcast.
        resultIntent.putExtra("returnCode",returnCode);
        resultIntent.putExtra("returnMessage",returnMessage);
        resultIntent.putExtra("hospId", hospId);
        resultIntent.putExtra("interfaceType", interfaceType);
        resultIntent.putExtra("membIdSocial", membIdSocial);
        resultIntent.putExtra("hic_sn", hicSn);
        resultIntent.putExtra("hospUnique", hospUnique);
        resultIntent.putExtra("hospUser",hospUser);
        setResult(appScheme, resultIntent);
        finish();
    }

    //加密
    public String encodeParam(String param) {
        // Passes true as CryptoUtil's second argument; checkPayStatus sends this encrypted string
        // as the request body.
        return CryptoUtil.encryptString(param, true);
    }


    @Override
    protected void onResume() {
        // Checked before super.onResume: when a later screen has left both static values, the
        // result goes back under appScheme and this screen finishes instead of showing again.
        if(returnCode!=null&&returnMessage!=null){
            resultIntent.putExtra("returnCode",returnCode);
            resultIntent.putExtra("returnMessage",returnMessage);
            resultIntent.putExtra("hospId", hospId);
            resultIntent.putExtra("interfaceType", interfaceType);
            resultIntent.putExtra("membIdSocial", membIdSocial);
            resultIntent.putExtra("hic_sn", hicSn);
            resultIntent.putExtra("hospUnique", hospUnique);
            resultIntent.putExtra("hospUser",hospUser);
            setResult(appScheme, resultIntent);
            finish();

        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration made in onCreate.
        unregisterReceiver(payReceiver);
        // Clearing the statics keeps a stale result from making the next instance finish in
        // onResume.
        returnCode=null;
        returnMessage=null;
        super.onDestroy();
    }

    /**
     * An inner class, so returnResult runs on this activity's own result intent and fields; it is
     * registered as not exported on Android 13 and later.
     */
    class PaySuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //收到广播要处理得事情
            System.out.println("调用了广播MyReciver");
            returnResult();
        }
    }


}
