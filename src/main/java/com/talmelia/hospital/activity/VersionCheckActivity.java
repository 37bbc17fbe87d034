/*
 * Shows the installed version and lets the user ask the server for a newer one. At creation it
 * reads a cached version from the "hospital" preferences, or falls back to the package version
 * name, and displays it. It also renders the download page address as a QR bitmap as wide as the
 * screen, and onDestroy recycles that bitmap. A tap on the update row calls checkVersion with type
 * "1". A matching server version gives a toast, and a different one with a download link offers a
 * dialog that starts DownloadService. A non-zero code goes through updateHandler to toast and
 * close, and a null reply shows a network dialog that closes on confirm.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.DownloadService;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.service.soap.ServiceConfig;
import com.talmelia.hospital.util.DeviceUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.QrCodeUtil;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

public class VersionCheckActivity extends BaseActivity {

    private ImageButton backButton;
    private TextView titleText;
    private TextView versionText;
    private RelativeLayout updateItem;
    private PrefsHelper prefs;
    private String downloadUrl;
    private Bitmap downloadBitmap;
    private String localVersion;
    private String description;
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()) {
                case R.id.normal_title_back:
                    finish();
                    break;
                case R.id.activity_version_check_item:
                    // The check compares against DeviceUtil's version name, not the cached
                    // localVersion field, so a value stored in preferences does not affect it.
                    checkVersion("1", DeviceUtil.getVersionName(VersionCheckActivity.this));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Created in initListeners during onCreate, before any click can reach checkVersion, which
     * posts to it on a failure code.
     */
    private Handler updateHandler;
    float scaleWidth = 1.0F;
    float scaleHeight = 1.0F;

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_check);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        prefs = new PrefsHelper(this, "hospital");
        // This page address is encoded into the QR bitmap in initListeners.
        downloadUrl = "http://download.health-app.example/download/download.jsp";
        titleText = (TextView) findViewById(R.id.normal_title_text);
        backButton = (ImageButton) findViewById(R.id.normal_title_back);
        updateItem = (RelativeLayout) findViewById(R.id.activity_version_check_item);
        versionText = (TextView) findViewById(R.id.activity_version_now);
    }

    @Override
    protected void initData() {
        backButton.setOnClickListener(clickListener);
        updateItem.setOnClickListener(clickListener);
    }

    @Override
    protected void initListeners() {
        titleText.setText("版本信息与更新");
        localVersion = prefs.getString("localVersion");
        description = prefs.getString("description");
        // The QR image width equals the display width in pixels returned by getScreenWidth.
        downloadBitmap = QrCodeUtil.createQrCode(downloadUrl, getScreenWidth());
        // When the cached value is null, the package version name takes its place, so showVersion
        // always has a value to print.
        if (localVersion == null) {
            localVersion = DeviceUtil.getVersionName(getApplicationContext());
        }
        showVersion();
        // Only message 1 is handled: it shows a download-failure toast and finishes; any other
        // what value is ignored.
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        showToast("下载失败");
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void showVersion() {
        // The namespace string is appended directly after the version with no separator.
        versionText.setText(localVersion + ServiceConfig.namespace);
    }

    // 返回屏幕宽度
    public int getScreenWidth() {
        // Display.getWidth returns the default display's width in pixels.
        return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the QR bitmap's pixel memory once the screen is destroyed, then drops the
        // reference.
        if (!downloadBitmap.isRecycled()) {
            downloadBitmap.recycle();
            downloadBitmap = null;
        }
    }

    /**
     * type and localVersion become params[0] and params[1] of the web call; inside this method the
     * localVersion parameter hides the field of the same name.
     */
    public void checkVersion(String type, final String localVersion) {
        executeTask(new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                return SipWebService.getVersion((String) params[0], (String) params[1]);
            }

            @Override
            protected void onPostExecute(Object soapResult) {
                dismissProgress();
                if (soapResult != null) {
                    // Only "code" is read here, and "0" marks success.
                    String code = JsonParser.parseCodeMsg(soapResult.toString()).get("code");
                    if (code.equals("0")) {
                        String[] fields = {"currentVersion", "updateState", "description", "download"};
                        // The four keys are read from the first record of the reply.
                        final Map<String, String> map = JsonParser.parseFirst(fields, soapResult.toString());
                        // This is plain string equality, so a local "1.2" against a server "1.2.0"
                        // counts as different and offers the update; any mismatch, older or newer,
                        // is treated alike.
                        if (localVersion.equals(map.get("currentVersion"))) {
                            showSimpleToast("当前已为最新版本");
                            return;
                        } else {
                            // With no download link, a differing version shows nothing at all.
                            if (map.get("download") != null) {
                                DebouncedDialogClickListener listener = new DebouncedDialogClickListener() {
                                    @Override
                                    public void onDebouncedClick(DialogInterface dialog, int which) {
                                        if (map.get("download") != null) {
                                            Intent intent = new Intent(VersionCheckActivity.this, DownloadService.class);
                                            // The link travels to DownloadService as the "url"
                                            // extra.
                                            intent.putExtra("url", map.get("download"));
                                            startService(intent);
                                        }
                                    }
                                };
                                // The title is "版本" plus the server version, and appending ""
                                // turns a null description into the text "null"; touches outside
                                // the dialog do not dismiss it, and the cancel button's listener
                                // is empty.
                                showDualButtonDialog("版本" + map.get("currentVersion"), map.get("description") + "", "立即下载", listener, "取消", new DebouncedDialogClickListener() {
                                    @Override
                                    public void onDebouncedClick(DialogInterface dialog, int which) {
                                    }
                                }).setCanceledOnTouchOutside(false);
                            }
                        }
                    } else {
                        // A failure code is sent through updateHandler as message 1, which shows
                        // the failure toast and finishes.
                        Message msg = new Message();
                        msg.what = 1;
                        updateHandler.sendMessage(msg);
                    }
                } else {
                    DebouncedDialogClickListener listener = new DebouncedDialogClickListener() {
                        @Override
                        public void onDebouncedClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    // This network-failure dialog closes the screen when confirmed.
                    showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", listener);
                }
            }
        }, type, localVersion);
    }
}
