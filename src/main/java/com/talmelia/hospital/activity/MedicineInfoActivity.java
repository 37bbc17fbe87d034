/*
 * Shows a paged list of the member's medication records fetched from SipWebService, and opens a
 * detail screen for a tapped row. onCreate works out a query time from the "timedelay" extra, then
 * runs initViews, initListeners and initData in that order, because the listeners and the first
 * load need the views and the member id that initViews reads. loadFirstPage fills page 1 at start
 * and on pull-to-refresh, while loadMedicineInfo appends later pages on scroll-to-bottom. Both
 * methods share pageNo, dataList and adapter, and pageNo holds the next page to request, or -1
 * once the server reports the last page.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.adapter.MedicineInfoAdapter;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.wedgit.CustomListView;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.List;
import java.util.Map;

public class MedicineInfoActivity extends BaseActivity {
 /**
  * Worked out once in onCreate and reused for every page and refresh, so later pages are queried
  * against the same moment as the first.
  */
 private String queryTime;
	private long timeDelay;
	private MedicineInfoAdapter adapter;
	private CustomListView listView;
	/**
	 * loadFirstPage sets this to 2 or -1, loadMedicineInfo increments it or sets -1, and
	 * onLoadMore sends no request while it is -1.
	 */
	private int pageNo = 1;
	private List<Map<String, String>> dataList;
	private TextView titleText,noDataView;
	private ImageButton backButton;
	private String memberId;
	private PrefsHelper prefs;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_info);
		// A missing extra gives a delay of 0.
		timeDelay = getIntent().getLongExtra("timedelay",0);
		queryTime = DateUtil.formatMillisFromNow(timeDelay, "yyyy-MM-dd HH:mm:ss");
		initViews();
		initListeners();
		initData();
	}

	/**
	 * Only the title back button closes the screen; any other view id is ignored.
	 */
	private DebouncedClickListener backClickListener = new DebouncedClickListener() {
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

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Example: with one header row, a tap at list position 3 maps to adapter item 2.
			int pos = position - listView.getHeaderViewsCount();	//下拉刷新头部会默认填值
			// The detail screen reads hic_sn to query the record and medTotalPrice for its total
			// line.
			Intent intent = new Intent(MedicineInfoActivity.this,MedicineInfoDetialActivity.class);
			intent.putExtra("hic_sn", (String) ((Map) adapter.getItem(pos)).get("hic_sn"));
			intent.putExtra("medTotalPrice", (String) ((Map) adapter.getItem(pos)).get("medTotalPrice"));
			intent.putExtra("hospname", (String) ((Map) adapter.getItem(pos)).get("hospName"));
			intent.putExtra("date", (String) ((Map) adapter.getItem(pos)).get("defrayDate"));
			startActivity(intent);
		}
	};
	@Override
	protected void initViews() {
		prefs = new PrefsHelper(this, "hospital");
		memberId = prefs.getString(JsonParser.RegisterFields.membId.toString());
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		listView = (CustomListView) findViewById(R.id.activity_medicine_info_lv);
		noDataView = (TextView) findViewById(R.id.medicine_nodate);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(backClickListener);
		listView.setOnItemClickListener(itemClickListener);
		initLoadMore();
		initRefresh();
	}
	/**
	 * Pull-to-refresh always reloads page "1" with the original queryTime; loadFirstPage then
	 * resets pageNo to 2, or to -1 on the last page.
	 */
	private void initRefresh() {
		listView.setonRefreshListener(new CustomListView.RefreshListener() {
			@Override
			public void onRefresh() {
				listView.setLoadMoreHint();
				loadFirstPage(memberId,"1",queryTime);
			}
		});
	}
	private void initLoadMore() {
		listView.setOnLoadingMoreListener( new CustomListView.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				// After the last page no request is sent: the no-more message shows, and the
				// loading state ends after 1000 ms so the footer can be pulled again.
				if(pageNo==-1){
					listView.setNoMoreMessages();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {//1秒恢复
						@Override
						public void run() {
							listView.finishLoadMore();
						}
					}, 1000);
				}else{
					listView.setLoadMoreHint();
					// Requests the stored next page, using the same queryTime as the first load.
					loadMedicineInfo(memberId,""+pageNo,queryTime);
				}
			}
		});
	}

	@Override
	protected void initData() {
		titleText.setText("用药信息查询");
		// pageNo is still 1 here, so this loads the first page.
		loadFirstPage(memberId,""+pageNo,queryTime);
	}

	/**
	 * Fetches one page in the background with all three arguments encrypted. The result's code
	 * decides the outcome: "-1" is a failure carrying msg, "0" means more pages follow, and "1"
	 * marks the last page.
	 */
	public void loadMedicineInfo(String memberId,final String page,final String time){
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress("");
			}
			@Override
			protected Object doInBackground(Object... params) {
				return SipWebService.getRecipeList(encrypt((String) params[0]),
						encrypt((String) params[1]),encrypt((String) params[2]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					Map<String, String> codemsg = JsonParser.parseCodeMsg(result.toString());
					if(!"-1".equals(codemsg.get("code"))){
						List<Map<String, String>> data = JsonParser.parseList(new String[] { "hic_sn", "hospName", "defrayDate","medTotalPrice","medTotalType" }, result.toString());
						// This checks the pageNo field, not the page argument. At 1 the list and
						// adapter are replaced; otherwise the rows are appended to dataList and
						// the existing adapter is notified.
						if(pageNo==1){
							dataList=data;
							adapter = new MedicineInfoAdapter(MedicineInfoActivity.this,dataList);
							listView.setAdapter(adapter);
						}else{
							dataList.addAll(data);
							adapter.notifyDataSetChanged();
							listView.finishLoadMore();
						}
						noDataView.setVisibility(View.INVISIBLE);
						// Code "0" advances the next page, for example from 2 to 3. Code "1" sets
						// -1 so onLoadMore stops requesting. Any other code leaves pageNo
						// unchanged.
						if(codemsg.get("code").equals("0")){
							pageNo++;
							listView.finishLoadMore();
						}else if(codemsg.get("code").equals("1")){
							pageNo=-1;
							listView.setReachedBottom();
							listView.finishLoadMore();
						}
					}
					else{
						showCenterToast("加载更多失败："+codemsg.get("msg"));
						listView.finishLoadMore();
					}
				}else{
					// A null result only ends the loading state and shows no message.
					listView.finishLoadMore();
				}
			}
		}, memberId, page,time);
	}

	/**
	 * Always replaces dataList and the adapter, and ends the refresh indicator before looking at
	 * the result. The pageNo parameter hides the field, so the field is written through
	 * MedicineInfoActivity.this.
	 */
	private void loadFirstPage(String memberId,String pageNo,String queryTime) {
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress("");
			}
			@Override
			protected Object doInBackground(Object... params) {
				return SipWebService.getRecipeList(encrypt((String) params[0]),
						encrypt((String) params[1]),encrypt((String) params[2]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				listView.refreshComplete();
				if (result != null) {
					Map<String, String> codemsg = JsonParser.parseCodeMsg(result.toString());
					if(!"-1".equals(codemsg.get("code"))){
						List<Map<String, String>> data = JsonParser.parseList(new String[] { "hic_sn", "hospName", "defrayDate","medTotalPrice","medTotalType" }, result.toString());
						dataList=data;
						adapter = new MedicineInfoAdapter(MedicineInfoActivity.this,dataList);
						listView.setAdapter(adapter);
						// More pages exist, so the next load-more asks for page 2.
						if(codemsg.get("code").equals("0")){
							noDataView.setVisibility(View.INVISIBLE);
							MedicineInfoActivity.this.pageNo=2;
						} else if (codemsg.get("code").equals("1")){
							// Last page on first load: paging stops, and an empty list shows the
							// no-data text.
							MedicineInfoActivity.this.pageNo=-1;
							if(data!=null&&data.size()>0){
								noDataView.setVisibility(View.INVISIBLE);
							}else{
								noDataView.setVisibility(View.VISIBLE);
							}
						} 
					}
					else{
						// On failure the server's msg is shown, and the list and pageNo stay as
						// they were.
						showToast(""+codemsg.get("msg"));
					}
				
					}else{
				// A null result is reported as a network failure; the dialog's button has no click
				// handler.
				showConfirmDialog("提示","网络连接失败，请稍后重试！","知道了",null);
				}
			}
		}, memberId, pageNo, queryTime);
	}

	// 请求参数在发送前统一编码
	private String encrypt(String s) {
		// Every request argument, including the page number and the time, passes through here
		// before reaching SipWebService.
		return CryptoUtil.encryptString(s, false);
	}
}
