package com.talmelia.hospital.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;

/**
 * 启动分流：当天已登录的进入主界面，否则进入登录界面
 */
public class LoadingActivity extends BaseActivity {

    /**
     * Created in initData, which onCreate calls directly; this screen never sets a layout and only
     * routes to the next one.
     */
    private PrefsHelper prefs;

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        prefs = new PrefsHelper(this, "hospital");
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        String date = prefs.getString("login_time");
        // Only a login saved on the current day skips the login screen. The saved "login_time"
        // must use the same yyyy/MM/dd format as formatToday, or it never matches.
        if (date != null && date.equals(DateUtil.formatToday())) {
            ServerConfig.loggedIn = true;
            ServerConfig.loggedInMembId = prefs.getString(JsonParser.RegisterFields.membId.toString());
            // 将登录时保存的AES密钥和偏移传回SO库
            ServerConfig.jniUtil.PutServerAESiv(BaseActivity.getAppContext(), CryptoUtil.decryptString(prefs.getString("checkOtherPayAvoidLogin_iv"), true));
            ServerConfig.jniUtil.PutServerAESkey(BaseActivity.getAppContext(), CryptoUtil.decryptString(prefs.getString("checkOtherPayAvoidLogin_key"), true));
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        // Finishing here means Back from the next screen never returns to this routing screen.
        finish();
    }
}
