/*
 * Shows the cost details of one patient bill: onCreate wires the views and reads the member id
 * from the "hospital" preferences, then initListeners sends that id and the hic_sn intent extra to
 * SipWebService.getPayDetail on a background task. Both values are encrypted before the call. On a
 * success code the first record of the reply is parsed into payInfoMap, and showPayInfo copies its
 * fields into the text views, taking the social id from preferences at that point. A failure code
 * shows the server message and closes the screen; no reply at all shows a retry dialog and leaves
 * the screen open.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.TextUtil;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.Map;

/**
 * 费用详情
 */
public class PayInfoDetailsActivity extends BaseActivity{
	
    /**
     * title
     */
    private TextView titleView;
    private ImageButton backButton;
    
    /**
     * Preferences file "hospital"; the same instance is read again in showPayInfo for the social id,
     * so it must be created in initViews before any data load.
     */
    private PrefsHelper prefs;
    /**
     * Member id read from preferences in initViews; it is both the first request parameter and the
     * value shown in membIdView.
     */
    private String membId;
    private TextView membIdView;
    private TextView hospNameView;
    private TextView applyDateView;
    private TextView invoiceMoneyView;
    private TextView selfMoneyView;
    private TextView zlMoneyView;
    private TextView zfuMoneyView;
    private TextView a1MoneyView;
    private TextView a4MoneyView;
    private TextView a6MoneyView;
    private TextView missMoneyView;
    /**
     * Result of JsonParser.parseFirst for the first record of the reply, keyed by the names listed
     * in loadPayInfo; it is set only on a success code and read by showPayInfo.
     */
    private Map<String, String> payInfoMap;
    private TextView cashMoneyView;
    private TextView socialIdView;
    
    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_pay_info_details);
        // Order matters: initViews creates prefs and membId, initData attaches the back listener,
        // and initListeners then starts the load that uses both.
        initViews();
        initData();
        initListeners();
    }

	@Override
	protected void initViews() {
		//title
        titleView=(TextView) findViewById(R.id.normal_title_text);
        backButton=(ImageButton) findViewById(R.id.normal_title_back);
        
        prefs = new PrefsHelper(this, "hospital");
        membId=prefs.getString(JsonParser.RegisterFields.membId.toString());
        
        membIdView = (TextView) findViewById(R.id.activity_pay_info_detail_membid);
        hospNameView = (TextView) findViewById(R.id.activity_pay_info_detail_hospname);
        applyDateView = (TextView) findViewById(R.id.activity_pay_info_detail_date);
        invoiceMoneyView = (TextView) findViewById(R.id.activity_pay_info_detail_invoicemoney);
        selfMoneyView = (TextView) findViewById(R.id.activity_pay_info_detail_selfmoney);
        zlMoneyView=(TextView) findViewById(R.id.activity_pay_info_detail_zlmoney);
        zfuMoneyView = (TextView) findViewById(R.id.activity_pay_info_detail_zfumoney);
        a1MoneyView = (TextView) findViewById(R.id.activity_pay_info_detail_a1money);
        a4MoneyView = (TextView) findViewById(R.id.activity_pay_info_detail_A4Money);
        a6MoneyView = (TextView) findViewById(R.id.activity_pay_info_detail_A6Money);
        missMoneyView = (TextView) findViewById(R.id.activity_pay_info_detail_missMoney);
        cashMoneyView = (TextView) findViewById(R.id.activity_pay_info_detail_cashMoney);
        socialIdView = (TextView) findViewById(R.id.activity_pay_info_detail_memSocialId);
	}

	@Override
	protected void initData() {
		backButton.setOnClickListener(backClickListener);
	}
	
	@Override
	protected void initListeners() {
		titleView.setText("费用详情");
		// 获取患者费用详情
		loadPayInfo(membId, getIntent().getStringExtra("hic_sn"));
	}

	/**
	 * 返回
	 */
    private DebouncedClickListener backClickListener=new DebouncedClickListener() {
		
		@Override
		public void onDebouncedClick(View v) {
			// Only the title back button closes the screen; any other view using this listener is
			// ignored.
			switch (v.getId()) {
			case R.id.normal_title_back:
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	 private void loadPayInfo(String payMembId, String hicSn) {
	    	// The two ids are passed as task parameters, so doInBackground receives them as
	    	// params[0] and params[1] in this order.
	    	executeTask(new AsyncTask<Object, Void, Object>() {

				@Override
				protected void onPreExecute() {
					// The progress indicator is dismissed as the first step of onPostExecute,
					// whatever the outcome.
					showProgress("");
				}

				@Override
				protected Object doInBackground(Object... params) {
					return SipWebService.getPayDetail(encryptParam((String) params[0]), encryptParam((String) params[1]));
				}

				@Override
				protected void onPostExecute(Object result) {
					dismissProgress();
					if (result != null) {
						Map<String, String> codeMap = JsonParser.parseCodeMsg(result
								.toString());
						// Only code "0" counts as success. A reply without a code falls to the
						// else branch.
						if (codeMap != null && "0".equals(codeMap.get("code"))) {
							String[] keys = new String[] { "hospName",
									"applyDate", "invoiceMoney",
									"selfMoney", "zlMoney", "zfuMoney",
									"A1Money", "A4Money", "A6Money",
									"missMoney", "cashMoney" };
							// Only these keys are read from the first record; they must match the
							// JsonParser.InvoiceFields names used in showPayInfo.
							payInfoMap = JsonParser.parseFirst(keys,
									result.toString());
							// A null or empty map leaves the views blank rather than closing the
							// screen.
							if(payInfoMap != null && payInfoMap.size()>0){
								showPayInfo();
							}
						} else {
							showToast(codeMap.get("msg"));
							// The server message is shown and the screen closes, since there is
							// nothing to display.
							finish();
						}
					} else {
						// A null result is treated as a network failure; the screen stays open
						// behind the dialog.
						showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
					}
				}

			}, payMembId, hicSn);
	    	
	    }

	/**
	 * 有效数据加载
	 */
	private void showPayInfo(){
		membIdView.setText(membId);
		hospNameView.setText(payInfoMap.get(JsonParser.InvoiceFields.hospName.toString()));
		applyDateView.setText(payInfoMap.get(JsonParser.InvoiceFields.applyDate.toString()));
		// Each amount gets the ￥ sign prepended, and the combined string is passed to
		// TextUtil.padToCents; for example, a value of 12.5 becomes "￥12.5" before that call.
		invoiceMoneyView.setText(TextUtil.padToCents("￥"+payInfoMap.get(JsonParser.InvoiceFields.invoiceMoney.toString())));
		selfMoneyView.setText(TextUtil.padToCents("￥"+payInfoMap.get(JsonParser.InvoiceFields.selfMoney.toString())));
		zlMoneyView.setText(TextUtil.padToCents("￥"+payInfoMap.get(JsonParser.InvoiceFields.zlMoney.toString())));
		zfuMoneyView.setText(TextUtil.padToCents("￥"+payInfoMap.get(JsonParser.InvoiceFields.zfuMoney.toString())));
		a1MoneyView.setText(TextUtil.padToCents("￥"+payInfoMap.get(JsonParser.InvoiceFields.A1Money.toString())));
		a4MoneyView.setText(TextUtil.padToCents("￥"+payInfoMap.get(JsonParser.InvoiceFields.A4Money.toString())));
		a6MoneyView.setText(TextUtil.padToCents("￥"+payInfoMap.get(JsonParser.InvoiceFields.A6Money.toString())));
		missMoneyView.setText(TextUtil.padToCents("￥"+payInfoMap.get(JsonParser.InvoiceFields.missMoney.toString())));
		cashMoneyView.setText(TextUtil.padToCents("￥"+payInfoMap.get(JsonParser.InvoiceFields.cashMoney.toString())));
		// The social id is not part of the reply; it is read from the same preferences instance at
		// display time.
		socialIdView.setText(prefs.getString(JsonParser.RegisterFields.membIdSocial.toString()));
	}
	
	 
    /**
     * 加密数据
     */
    private String encryptParam(String param) {
        // Both request values go through this method with the flag false before they reach the web
        // service.
        return CryptoUtil.encryptString(param, false);
    }

}
