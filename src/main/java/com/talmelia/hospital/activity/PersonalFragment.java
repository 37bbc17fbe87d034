package com.talmelia.hospital.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseFragment;
import com.talmelia.hospital.util.JsonParser.RegisterFields;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

/**
 * 个人选项卡：个人信息及各功能入口
 */
public class PersonalFragment extends BaseFragment {

    /**
     * Created in initViews. It reads the same "hospital" preferences that the login flow writes.
     */
    private PrefsHelper prefs;
    private TextView nameText;
    private TextView membIdText;
    private RelativeLayout infoItem; // 个人信息
    private RelativeLayout queryItem; // 信息与资格查询
    private RelativeLayout passwordItem; // 密码管理
    private RelativeLayout paySettingItem; // 支付设置
    private RelativeLayout pauseItem; // 移动支付暂停
    private RelativeLayout helpItem; // 帮助与反馈
    private RelativeLayout settingItem; // 设置

    /**
     * Set in onCreateView. The find calls in initViews depend on it, so initViews must run
     * afterwards.
     */
    View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent and returned as the fragment's root.
        rootView = inflater.inflate(R.layout.fragment_personal, null, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be found before initData fills them and before initListeners attaches the
        // click handler.
        initViews();
        initData();
        initListeners();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        prefs = new PrefsHelper(getActivity(), "hospital");
        nameText = (TextView) rootView.findViewById(R.id.fragment_personal_name);
        membIdText = (TextView) rootView.findViewById(R.id.fragment_personal_membid);
        infoItem = (RelativeLayout) rootView.findViewById(R.id.fragment_personal_info_item);
        queryItem = (RelativeLayout) rootView.findViewById(R.id.fragment_personal_query_item);
        passwordItem = (RelativeLayout) rootView.findViewById(R.id.fragment_personal_password_item);
        paySettingItem = (RelativeLayout) rootView.findViewById(R.id.fragment_personal_paysetting_item);
        pauseItem = (RelativeLayout) rootView.findViewById(R.id.fragment_personal_pause_item);
        helpItem = (RelativeLayout) rootView.findViewById(R.id.fragment_personal_help_item);
        settingItem = (RelativeLayout) rootView.findViewById(R.id.fragment_personal_setting_item);
    }

    /**
     * 个人信息
     */
    private void initData() {
        // Name and member ID are read once, when the activity is created. Later changes to the
        // preferences appear only after the fragment is recreated.
        nameText.setText(prefs.getString(RegisterFields.membName.toString()));
        membIdText.setText(prefs.getString(RegisterFields.membId.toString()));
    }

    /**
     * 注册点击事件
     */
    private void initListeners() {
        // All entries share one debounced listener, so quick repeated taps on any entry open only
        // one screen.
        infoItem.setOnClickListener(clickListener);
        queryItem.setOnClickListener(clickListener);
        passwordItem.setOnClickListener(clickListener);
        paySettingItem.setOnClickListener(clickListener);
        pauseItem.setOnClickListener(clickListener);
        helpItem.setOnClickListener(clickListener);
        settingItem.setOnClickListener(clickListener);
    }

    /**
     * Dispatches by view ID. Each case opens its own screen with a fresh intent.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.fragment_personal_info_item:
                    intent.setClass(getActivity(), PersonalInfomationActivity.class);
                    startActivity(intent);
                    break;
                case R.id.fragment_personal_query_item:
                    intent.setClass(getActivity(), ClinicQueryActivity.class);
                    startActivity(intent);
                    break;
                case R.id.fragment_personal_password_item:
                    intent.setClass(getActivity(), PasswordOperateActivity.class);
                    startActivity(intent);
                    break;
                case R.id.fragment_personal_paysetting_item:
                    intent.setClass(getActivity(), PaySettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.fragment_personal_pause_item:
                    intent.setClass(getActivity(), QPActivity.class);
                    startActivity(intent);
                    break;
                case R.id.fragment_personal_help_item:
                    intent.setClass(getActivity(), HelpAndFeedBack.class);
                    startActivity(intent);
                    break;
                case R.id.fragment_personal_setting_item:
                    intent.setClass(getActivity(), SettingActivity.class);
                    startActivity(intent);
                    break;
                // IDs other than the entries registered above are ignored.
                default:
                    break;
            }
        }
    };
}
