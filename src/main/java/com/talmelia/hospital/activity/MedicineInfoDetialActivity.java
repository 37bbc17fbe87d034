/*
 * Shows the medicine line items of one medication record: a header with the total price taken from
 * the intent, the hospital name and the date, followed by a paged list. onCreate runs initViews,
 * initListeners and initData in order, and initData starts page 1 and fills the member and social
 * ids from prefs. loadDetail requests a page from SipWebService.getRecipeDetail. Page 1 builds the
 * adapter and the header, and later pages append to dataList. pageNo tracks the next page, or -1
 * after the last, and loaded gates how a null result is handled.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.adapter.MedicineDetailAdapter;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.TextUtil;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;
import com.talmelia.hospital.wedgit.MyLListview;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MedicineInfoDetialActivity extends BaseActivity {
 private TextView titleText;
	private ImageButton backButton;
	private MyLListview listView;
	private MedicineDetailAdapter adapter;
	private String hicSn;
	private List<Map<String, String>> dataList;
	private TextView memberIdView,socialIdView;
	private TextView totalView;
	private TextView hospNameView;
	private TextView dateView;
	private PrefsHelper prefs;
	private TextView noDataView;
	/**
	 * Set to true in initLoadMore and false in onDestroy. A null result shows an error and closes
	 * the screen only while this is true.
	 */
	private boolean loaded=false;
	/**
	 * The next page to request; -1 once the server reports the last page.
	 */
	private int pageNo=1;
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_info_detail);
		initViews();
		initListeners();
		initData();
	}

	@Override
	protected void initViews() {
		prefs = new PrefsHelper(this,"hospital");
		listView = (MyLListview) findViewById(R.id.activity_medicine_info_detail_lv);
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		totalView=(TextView) findViewById(R.id.activity_medicine_info_detail_total);
		hospNameView=(TextView) findViewById(R.id.activity_medicine_info_detail_hospname);
		dateView=(TextView) findViewById(R.id.activity_medicine_info_detail_date);
		memberIdView = (TextView) findViewById(R.id.activity_med_info_detail_membid);
		socialIdView =(TextView) findViewById(R.id.activity_med_info_detail_memSocialId);
		noDataView =(TextView) findViewById(R.id.medinfo_nodate);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(backClickListener);
		initLoadMore();
	}
	@Override
	protected void initData() {
		titleText.setText("用药详情");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The request itself takes the record id from the launching intent's hic_sn extra and the
		// page from the pageNo field.
		loadDetail(hicSn,""+pageNo,formatter.format(new Date()));
		memberIdView.setText(prefs.getString(JsonParser.RegisterFields.membId.toString()));
		socialIdView.setText(prefs.getString(JsonParser.RegisterFields.membIdSocial.toString()));
	}
	private void initLoadMore() {
		loaded=true;
		listView.setOnLoadingMoreListener(new MyLListview.LoadMoreListener(){
			@Override
			public void onLoadMore() {
				// At -1 no request is sent: the no-more message shows, and loading completes after
				// 1000 ms.
				if(pageNo==-1){
					listView.setNoMoreMessages();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {//1秒恢复
						@Override
						public void run() {
							listView.loadMoreComplete();
						}
					}, 1000);
				}else{
					listView.setLoadMoreHint();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					loadDetail(hicSn,""+pageNo,formatter.format(new Date()));
				}
			}
		});

	}
	private DebouncedClickListener backClickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			finish();
		}
	};

	/**
	 * The background call sends the stored member id (the only execute argument), the intent's
	 * hic_sn and the current pageNo field, each encrypted.
	 */
	public void loadDetail(String memberId,String pageNo,String time){
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				return SipWebService.getRecipeDetail(encrypt((String) params[0]),
						encrypt(getIntent().getStringExtra("hic_sn")),encrypt(""+MedicineInfoDetialActivity.this.pageNo));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					Map<String, String> codemsg = JsonParser.parseCodeMsg(result.toString());
					if(!"-1".equals(codemsg.get("code"))){
						// The header fields come from the first parsed element. The rows are name,
						// price, spec and amount from the nested list.
						Map<String,String> detail=JsonParser.parseFirst(new String [] {"hosName", "defrayDate"}, result.toString());
						List<Map<String, String>> data = JsonParser.parseNestedList(new String[] { "mName", "mPrice", "mSpec", "amount"}, result.toString());
						// Page 1 creates the adapter, which showHeader attaches; later pages
						// append to dataList and notify the existing adapter.
						if(MedicineInfoDetialActivity.this.pageNo==1){
							dataList=data;
							adapter=new MedicineDetailAdapter(MedicineInfoDetialActivity.this,dataList);
							showHeader(detail);
						}else{
							dataList.addAll(data);
							adapter.notifyDataSetChanged();
							listView.loadMoreComplete();
						}
						// Code "0" means more pages follow, so pageNo advances, for example from 1
						// to 2.
						if (codemsg.get("code").equals("0")) {
							noDataView.setVisibility(View.INVISIBLE);
							MedicineInfoDetialActivity.this.pageNo++;
						} else if (codemsg.get("code").equals("1")){
							// On the last page paging stops; an empty page shows the no-data
							// text.
							if(data.size()>0){
								// Paging stops, and the footer shows that the bottom has been
								// reached.
								MedicineInfoDetialActivity.this.pageNo=-1;
								listView.setReachedBottom();
								listView.loadMoreComplete();
							}else{
								MedicineInfoDetialActivity.this.pageNo=-1;
								noDataView.setVisibility(View.VISIBLE);
							}
						}

					}else{
						// Code "-1" shows the server's msg, and confirming the dialog closes the
						// screen.
						showConfirmDialog("提示", codemsg.get("msg"), "确定", new DebouncedDialogClickListener() {
							@Override
							public void onDebouncedClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					}
				}else if(loaded){
					// A null result while the screen is alive shows a toast and closes the screen;
					// once onDestroy has run, nothing happens.
					showToast("获取数据失败,请稍后重试！");
					finish();

				}
			}
		}, prefs.getString(JsonParser.RegisterFields.membId.toString()));
	}

	public void showHeader(Map<String,String> detail){
		// Only page 1 reaches here, so the adapter is attached to the list just once.
		listView.setAdapter(adapter);
		// The total comes from the list screen's medTotalPrice extra, prefixed with ￥ and passed
		// through TextUtil.padToCents. The hospital name and date come from the response.
		totalView.setText(TextUtil.padToCents("￥"+getIntent().getStringExtra("medTotalPrice")));
		hospNameView.setText(detail.get("hosName"));
		dateView.setText(detail.get("defrayDate"));
	}
	@Override
	protected void onDestroy() {
		// Clearing the flag stops a request that finishes late from showing a toast or calling
		// finish on a destroyed screen.
		loaded=false;
		super.onDestroy();
	}

	// 请求参数在发送前统一编码
	private String encrypt(String s) {
		// Every request argument, including the page number, passes through here before reaching
		// SipWebService.
		return CryptoUtil.encryptString(s, false);
	}
	
}
