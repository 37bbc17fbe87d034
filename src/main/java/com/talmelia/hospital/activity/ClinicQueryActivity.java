/*
 * Menu for information and eligibility queries: four items open the medicine, payment, special
 * project and help screens, and the back button closes it. At creation it asks the server for its
 * time and keeps the difference from the device clock in timeDelay. That value is passed as
 * "timedelay" to the medicine and payment screens.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.Map;

/**
 * description : 就诊信息查询主activity
 */
public class ClinicQueryActivity extends BaseActivity {

    private TextView titleText;
    private ImageButton backButton;
    private RelativeLayout minfoItem,pinfoItem,sinfoItem,hinfoItem;
    /**
     * Server time minus device time, in milliseconds. It stays 0 until a code "0" reply arrives,
     * so a tap before then, or after a failed request, passes 0.
     */
    private long timeDelay;

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clinic_query);
        // Views are bound first because the listeners and the title use them; loadTimeDelay starts
        // last and runs in the background.
        initViews();
        initListeners();
        initData();
        loadTimeDelay();
    }

    @Override
    protected void initViews() {
        titleText = (TextView) findViewById(R.id.normal_title_text);
        backButton = (ImageButton) findViewById(R.id.normal_title_back);
        minfoItem = (RelativeLayout) findViewById(R.id.activity_clinic_query_minfo_item);
        pinfoItem = (RelativeLayout) findViewById(R.id.activity_clinic_query_pinfo_item);
        sinfoItem = (RelativeLayout) findViewById(R.id.activity_clinic_query_sinfo_item);
        hinfoItem = (RelativeLayout) findViewById(R.id.activity_clinic_query_hinfo_item);
    }
    @Override
    protected void initListeners() {
        minfoItem.setOnClickListener(clickListener);
        pinfoItem.setOnClickListener(clickListener);
        sinfoItem.setOnClickListener(clickListener);
        hinfoItem.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    @Override
    protected void initData() {
        titleText.setText("信息与资格查询");
    }

    /**
     * One listener serves all five views, told apart by id; only the medicine and payment screens
     * receive the offset.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View clickView) {
            Intent intent = new Intent();
            switch (clickView.getId()) {
                case R.id.activity_clinic_query_minfo_item:
                    intent.setClass(ClinicQueryActivity.this,MedicineInfoActivity.class);
                    intent.putExtra("timedelay",timeDelay);
                    startActivity(intent);
                    break;
                case R.id.activity_clinic_query_pinfo_item:
                    intent.setClass(ClinicQueryActivity.this,PayInfoActivity.class);
                    intent.putExtra("timedelay",timeDelay);
                    startActivity(intent);
                    break;
                case R.id.activity_clinic_query_sinfo_item:
                    intent.setClass(ClinicQueryActivity.this,SpecProjectQueryActivity.class);
                    startActivity(intent);
                    break;
                case R.id.activity_clinic_query_hinfo_item:
                    intent.setClass(ClinicQueryActivity.this,HelpingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.normal_title_back:
                    ClinicQueryActivity.this.finish();
                    break;
            }
        }
    };

    // 取服务器时间，记下与本机时间的差值
    private void loadTimeDelay() {
        // The progress indicator stays up until onPostExecute, whatever the reply.
        executeTask(new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("");
            }
            @Override
            protected Object doInBackground(Object... params) {
                // Sends the logged-in member id encrypted with false as CryptoUtil's second
                // argument; the raw reply string goes to onPostExecute.
                return SipWebService.getSysdateMemb(CryptoUtil.encryptString(ServerConfig.loggedInMembId, false));
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                dismissProgress();
                // On a null reply or a non-zero code nothing changes, and timeDelay keeps its
                // earlier value.
                if (null!=result){
                    final Map<String, String> codeMsg = JsonParser.parseCodeMsg(result.toString());
                    String code = codeMsg.get("code");
                    if (code.equals("0")) {
                        // Only the sysdate field of the first record is read.
                        Map<String, String> data = JsonParser.parseFirst(new String[]{"sysdate"}, result.toString());
                        String serverDate = data.get("sysdate");
                        // The server date is parsed with the pattern yyyy-MM-dd HH:mm:ss. Example:
                        // server 10:00:05 and device 10:00:00 on the same day give a timeDelay of
                        // 5000; a device clock running ahead gives a negative value.
                        long timeServer = DateUtil.parseMillis(serverDate,"yyyy-MM-dd HH:mm:ss");
                        long timeLocal = System.currentTimeMillis();
                        timeDelay = timeServer - timeLocal;
                    }
                }
            }
        });

    }

}
