/*
 * Shows a member's qualifications for outpatient special projects. At creation it reads the stored
 * member number and social-security card number from the "hospital" preferences and shows each
 * after its label. It then sends the member number, encrypted by CryptoUtil, to the web service on
 * a background task. A reply with code "0" fills the list with specProject, startTime and endTime
 * rows through SpecProjectAdapter. Any other code shows the server's message and closes the screen
 * on confirm, and a null reply shows a network-failure dialog with no button listener.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.adapter.SpecProjectAdapter;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.List;
import java.util.Map;

public class SpecProjectQueryActivity extends BaseActivity {

    private TextView titleText;
    private ImageButton backButton;
    private PrefsHelper prefs;
    private TextView membIdView;
    private TextView socialIdView;
    private ListView resultList;
    private String membId;
    private String socialCardId;
    private String membIdLabel = "园区会员编号：";
    private String socialIdLabel = "社保卡号：";
    /**
     * Handles only the title bar's back button id, which finishes the activity; clicks from any
     * other view fall to the default branch and do nothing.
     */
    private DebouncedClickListener navClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()) {
                case R.id.normal_title_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spec_pro_query);
        // initViews must run first because it finds the views and loads membId and socialCardId,
        // which initListeners later writes into the labels and queries with; initData in between
        // binds the back button.
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        titleText = (TextView) findViewById(R.id.normal_title_text);
        backButton = (ImageButton) findViewById(R.id.normal_title_back);
        membIdView = (TextView) findViewById(R.id.activity_spec_pro_membid);
        socialIdView = (TextView) findViewById(R.id.activity_spec_pro_socialid);
        resultList = (ListView) findViewById(R.id.activity_spec_pro_listview);
        prefs = new PrefsHelper(this, "hospital");
        // Both keys are the RegisterFields enum names, so they must match the names used when
        // registration data was saved.
        membId = prefs.getString(JsonParser.RegisterFields.membId.toString());
        socialCardId = prefs.getString(JsonParser.RegisterFields.membIdSocial.toString());
    }

    @Override
    protected void initData() {
        backButton.setOnClickListener(navClickListener);
    }

    @Override
    protected void initListeners() {
        titleText.setText("门诊特定项目资格查询");
        membIdView.setText(membIdLabel + membId);
        socialIdView.setText(socialIdLabel + socialCardId);
        // The query runs once, at creation, and the list stays empty until the reply arrives.
        queryProjects(membId);
    }

    private String encodeParam(String membId) {
        // The second argument is passed as false, and the web service receives this encrypted
        // result instead of the plain member number.
        return CryptoUtil.encryptString(membId, false);
    }

    /**
     * 门诊特定项目资格查询
     */
    private void queryProjects(final String membId) {
        //异步方法已封装好，在子线程中执行，在UI线程中回调，注意在subclass中进行setList等UI操作
        executeTask(new AsyncTask<Object, Void, Object>() { // 第一个为输入参数，第三个在doInBackg返回
            @Override
            protected void onPreExecute() {
                // The progress view opens before the call and is dismissed first in onPostExecute,
                // so it closes on every outcome.
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                // Runs off the UI thread; params[0] is the membId handed to executeTask below.
                return SipWebService.querySpecProjectQual(encodeParam((String) params[0]));
            }

            @Override
            protected void onPostExecute(Object soapResult) {
                dismissProgress();
                if (soapResult != null) {
                    // Only "code" and "msg" are read from this map, and "0" marks success.
                    Map<String, String> info = JsonParser.parseCodeMsg(soapResult.toString());
                    if (info.get("code").equals("0")) { // 查询成功
                        // These keys name the values taken from each list entry, one map per row
                        // for the adapter.
                        String[] fields = {"specProject", "startTime", "endTime"};
                        List<Map<String, String>> projectInfo = JsonParser.parseList(fields, soapResult.toString());
                        showList(projectInfo);
                    } else {
                        showConfirmDialog("提示", info.get("msg"), "知道了", new DebouncedDialogClickListener() {
                            @Override
                            public void onDebouncedClick(DialogInterface dialog, int which) {
                                // The screen closes only after the user confirms, so the server's
                                // message stays readable until then.
                                finish();
                            }
                        });
                    }
                } else {
                    showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
                }
            }
        }, membId); // 作为 doInBackground 的 params[0]

    }

    private void showList(List<Map<String, String>> projectInfo) {
        // Each call builds a new adapter that replaces any earlier one on the list.
        SpecProjectAdapter adapter = new SpecProjectAdapter(SpecProjectQueryActivity.this, projectInfo);
        resultList.setAdapter(adapter);
    }
}
