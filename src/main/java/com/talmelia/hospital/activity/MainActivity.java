package com.talmelia.hospital.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.adapter.TabController;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.wedgit.NestRadioGroup;

/**
 * 主页面：消息、个人两个选项卡
 */
public class MainActivity extends BaseActivity {

    /**
     * 消息选项卡上的未读数量角标（静态，供MessageFragment更新）
     */
    private static TextView messageBadge;

    /**
     * Static so updateMessageBadge can be called without an instance. The shown code keeps it set
     * only while this page's badge is current.
     */
    private NestRadioGroup tabGroup;
    private RadioButton messageTab;
    private TextView badgeText;
    private TabController tabController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        tabGroup = (NestRadioGroup) findViewById(R.id.activity_main_tab_group);
        messageTab = (RadioButton) findViewById(R.id.contact_radio_button);
        badgeText = (TextView) findViewById(R.id.activity_main_message_badge);
        // Only this page's badge is registered here, so onDestroy can tell whether a newer
        // MainActivity has replaced it.
        messageBadge = badgeText;
    }

    @Override
    protected void initData() {
        // 选项卡控制器：默认显示消息页
        tabController = new TabController(this, R.id.activity_main_container, tabGroup);
    }

    @Override
    protected void initListeners() {
        // Runs after initData, so the TabController already exists when a push switches the tab.
        showPushMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see this push and not the intent that
        // first started the page.
        setIntent(intent);
        showPushMessage(intent);
    }

    /**
     * 由推送打开时切换到消息选项卡
     */
    private void showPushMessage(Intent intent) {
        // The extra "pushMessage" must carry the value "pushMessage". A missing or different value
        // leaves the current tab unchanged.
        if (intent != null && "pushMessage".equals(intent.getStringExtra("pushMessage"))) {
            // 与点击选项卡相同，只触发一次切换
            messageTab.setChecked(true);
            sendBroadcast(new Intent("newmessage"));
        }
    }

    /**
     * 更新消息未读数量，数量不大于0时隐藏角标
     */
    public static void updateMessageBadge(int count) {
        if (messageBadge == null) {
            return;
        }
        // A count of zero or less hides the badge. Its text is left as it was.
        if (count > 0) {
            messageBadge.setText(String.valueOf(count));
            messageBadge.setVisibility(View.VISIBLE);
        } else {
            messageBadge.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // 只清除本页面的角标，新打开的主页面保留自己的
        if (messageBadge == badgeText) {
            messageBadge = null;
        }
        super.onDestroy();
    }
}
