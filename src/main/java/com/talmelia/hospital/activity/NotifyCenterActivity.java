/*
 * Shows a notification-settings screen with a status label driven by the "notify" flag in the
 * "hospital" preferences, and two rows that open the message-voice and message-notify screens.
 * onCreate first looks up the views and preferences, then attaches one shared debounced listener,
 * then sets the title and status text. onResume re-reads the flag so the label follows any change
 * made on the screens this one opens.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

/**
 * @Description: 消息通知中心
 */

public class NotifyCenterActivity extends BaseActivity {

    private RelativeLayout newMessageButton;
    private RelativeLayout messageButton;

    /**
     * 此页的公用标题部分
     */
    private TextView titleText;
    private ImageButton backButton;
    private TextView notifyStatus;

    /**
     * 此页用到的sharedPreference对象
     */
    private PrefsHelper prefs;
    private String memberId;

    private boolean notifyEnabled;

    /**
     * One listener serves the back button and both rows, choosing by view id. Its single Intent is
     * reused, and setClass retargets it before each start.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        Intent intent = new Intent();

        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                // 返回按钮
                case R.id.normal_title_back:
                    finish();
                    break;
                case R.id.activity_notify_new_message:
                    intent.setClass(NotifyCenterActivity.this, MessageVoiceActivity.class);
                    startActivity(intent);
                    break;
                case R.id.activity_notify_message:
                    intent.setClass(NotifyCenterActivity.this, MessageNotifyActivity.class);
                    startActivity(intent);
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
        setContentView(R.layout.activity_notify_center);
        // initViews must run first, since the next two calls use the views and preferences it
        // assigns and would otherwise hit null fields.
        initViews();
        initData();
        initListeners();

    }

    @Override
    protected void initViews() {
        // 实例化sharedPreference对象
        prefs = new PrefsHelper(this, "hospital");
        memberId = prefs.getString(JsonParser.RegisterFields.membId.toString());
        // A missing key counts as enabled, so the status shows as on until the flag is saved as
        // false.
        notifyEnabled = prefs.getBoolean("notify", true);

        // 公共的按钮和文字
        titleText = (TextView) findViewById(R.id.normal_title_text);
        backButton = (ImageButton) findViewById(R.id.normal_title_back);
        notifyStatus = (TextView) findViewById(R.id.notify_center);

        // 与内容有关的2个button
        newMessageButton = (RelativeLayout) findViewById(R.id.activity_notify_new_message);
        messageButton = (RelativeLayout) findViewById(R.id.activity_notify_message);

    }

    @Override
    protected void initData() {
        //分别为三个按钮添加监听事件
        backButton.setOnClickListener(clickListener);
        newMessageButton.setOnClickListener(clickListener);
        messageButton.setOnClickListener(clickListener);
    }

    @Override
    protected void initListeners() {
        titleText.setText("消息通知设置");
        if (notifyEnabled) {
            notifyStatus.setText("已开启");
        } else {
            notifyStatus.setText("已关闭");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading here lets a setting changed in a child screen show on return. Because
        // onResume also runs right after onCreate, this overwrites the status text set in
        // initListeners.
        notifyEnabled = prefs.getBoolean("notify", true);
        if (notifyEnabled) {
            notifyStatus.setText("已开启");
        } else {
            notifyStatus.setText("已关闭");
        }
    }

}
