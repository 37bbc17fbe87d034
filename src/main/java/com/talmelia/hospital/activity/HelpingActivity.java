/*
 * A rescue-qualification lookup screen. initViews reads the member id and social-security id from
 * the "hospital" preference store. initListeners shows both ids with their labels and starts a
 * background query keyed by the member id only. A response with code "0" is parsed into rows for a
 * list adapter. Any other code shows the server message in a dialog whose button closes the
 * screen, and a null response shows a network-failure dialog instead.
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
import com.talmelia.hospital.adapter.RescueInfoAdapter;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.List;
import java.util.Map;

public class HelpingActivity extends BaseActivity {

    /**
     * Preference store named "hospital", created in initViews; both ids are read from it once, in
     * that same method.
     */
    private PrefsHelper prefs;

    private String memberId;

    private String socialId;

    private TextView titleText;

    private ImageButton backButton;

    private TextView memberIdView;

    private TextView socialIdView;

    private ListView listView;

    /**
     * These labels are joined directly to the stored values in initListeners, with no separator.
     */
    private String memberIdLabel = "园区会员编号：";
    private String socialIdLabel = "社保卡号：";

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_helping);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        this.prefs = new PrefsHelper(HelpingActivity.this, "hospital");
        this.titleText = (TextView) this.findViewById(R.id.normal_title_text);
        this.backButton = (ImageButton) this.findViewById(R.id.normal_title_back);
        this.memberIdView = (TextView) this.findViewById(R.id.activity_helping_membid);
        this.socialIdView = (TextView) this.findViewById(R.id.activity_helping_socialid);
        this.listView = (ListView) this.findViewById(R.id.activity_helping_listview);
        // The preference keys are the enum constant names from JsonParser.RegisterFields, taken
        // with toString.
        this.memberId = this.prefs.getString(JsonParser.RegisterFields.membId.toString());
        this.socialId = this.prefs.getString(JsonParser.RegisterFields.membIdSocial.toString());
    }

    @Override
    protected void initData() {
        this.backButton.setOnClickListener(clickListener);
    }

    /**
     * This sets the labels and starts the query, so it must run after initViews has read memberId
     * and socialId.
     */
    @Override
    protected void initListeners() {
        this.titleText.setText("救助资格查询");
        this.memberIdView.setText(this.memberIdLabel + this.memberId);
        this.socialIdView.setText(this.socialIdLabel + this.socialId);
        // Only the member id is sent; the social id is just displayed.
        loadRescueInfo(this.memberId);
    }

    private void loadRescueInfo(String memberId) {
        // memberId becomes params[0] of the task and is encrypted inside doInBackground, so the
        // encryption also runs off the UI thread.
        executeTask(new AsyncTask<Object, Void, Object>() {

            @Override
            protected void onPreExecute() {
                // The progress indicator shown here is dismissed first thing in onPostExecute, on
                // every outcome.
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {

                return SipWebService.queryRescueQual(encodeValue((String) params[0]));
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgress();
                // A null result is taken as a network failure and handled in the last branch.
                if (result != null) {
                    Map<String, String> baseMap = JsonParser
                            .parseCodeMsg(result.toString());
                    // Only code "0" counts as success. Any other code shows the server's msg, and
                    // the dialog's button finishes the screen because there is nothing to list.
                    if (baseMap.get("code").equals("0")) {
                        // Each row map holds rescueObjType, startTime and endTime, which are the
                        // keys handed to RescueInfoAdapter.
                        List<Map<String, String>> rescues = JsonParser
                                .parseList(new String[]{"rescueObjType",
                                        "startTime", "endTime"}, result.toString());
                        showRescueList(rescues);
                    } else {
                        showConfirmDialog("提示", baseMap.get("msg"), "知道了",
                                new DebouncedDialogClickListener() {
                                    @Override
                                    public void onDebouncedClick (DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    }
                } else {
                    // Unlike the error branch above, no listener is passed here, so this dialog
                    // does not finish the screen.
                    showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
                }
            }
        }, memberId);
    }

    /**
     * A new adapter is built for each call and replaces whatever the ListView had before.
     */
    private void showRescueList(List<Map<String, String>> rescues) {
        RescueInfoAdapter adapter = new RescueInfoAdapter(this, rescues);
        listView.setAdapter(adapter);
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {

            switch (v.getId()) {
                case R.id.normal_title_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Wraps CryptoUtil.encryptString with its flag fixed to false; every value sent to the service
     * goes through it.
     */
    private String encodeValue(String value) {
        return CryptoUtil.encryptString(value, false);
    }
}
