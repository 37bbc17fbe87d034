/*
 * Lists the member's fee records page by page. Pull-to-refresh and load-more both call the same
 * list service with the member id, a page number and a fixed timestamp. pageIndex holds the next
 * page to request, and -1 marks that the last page has arrived, so load-more stops asking. A tap
 * on a row opens the detail screen with that record's serial and total.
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
import com.talmelia.hospital.adapter.PayInfoAdapter;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.wedgit.CustomListView;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.List;
import java.util.Map;

/**
 * 功能：该类实现缴费列表界面功能
 */
public class PayInfoActivity extends BaseActivity {
	private PayInfoAdapter adapter;
	private TextView titleView;
	private ImageButton backButton;
	private PrefsHelper preferenceStore;
	private String membId;// 会员ID
	private CustomListView listView;
	private TextView emptyView;
	private List<Map<String, String>> records;
	/**
	 * Read once in onCreate from the "timedelay" extra, with 0 when it is absent. It is turned
	 * into timeText, which every page request reuses, so all pages share one timestamp.
	 */
	private long timeDelay; // 保存时间误差
	private String timeText; // 期望格式的时间字符串
	/**
	 * Next page to request. It becomes 2 after a first page that reports more rows, and -1 after a
	 * last-page reply.
	 */
	private int pageIndex = 1;

	/**
	 * 表格监听器
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list's header views shift row positions. With one header, position 1 maps to
			// adapter item 0.
			int index = position - listView.getHeaderViewsCount();
			Intent intent = new Intent(PayInfoActivity.this, PayInfoDetailsActivity.class);
			intent.putExtra("hic_sn", (String) ((Map) adapter.getItem(index)).get("hic_sn"));
			intent.putExtra("totalMoney", (String) ((Map) adapter.getItem(index)).get("totalMoney"));
			startActivity(intent);
		}
	};

	/**
	 * 点击事件监听
	 */
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(final View v) {
			switch (v.getId()) {
				case R.id.normal_title_back:
					finish();
					break;
			}
		}
	};

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_info);
		// 处理延迟
		timeDelay = getIntent().getLongExtra("timedelay", 0);
		timeText = DateUtil.formatMillisFromNow(timeDelay, "yyyy-MM-dd HH:mm:ss");
		initViews();
		initListeners();
		initData();
	}

	@Override
	protected void initViews() {
		preferenceStore = new PrefsHelper(this, "hospital");
		listView = (CustomListView) findViewById(R.id.activity_pay_info_list);
		titleView = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		emptyView = (TextView) findViewById(R.id.payinfo_nodate);
	}

	@Override
	protected void initListeners() {
		this.listView.setOnItemClickListener(itemClickListener);
		backButton.setOnClickListener(clickListener);
		// The load-more and refresh callbacks both read pageIndex, membId and timeText, which
		// initData and onCreate have set by the time the user can trigger them.
		bindLoadMore();
		bindRefresh();
	}

	private void bindRefresh() {
		this.listView.setonRefreshListener(new CustomListView.RefreshListener() {
			@Override
			public void onRefresh() {
				// 加载数据
				listView.setLoadMoreHint();
				// Refresh always requests page 1 but leaves pageIndex unchanged. The reply sets it
				// to 2 when the server replies "0", or to -1 on a last-page reply.
				refreshList(membId, "1", timeText);
			}
		});
	}

	private void bindLoadMore() {
		listView.setOnLoadingMoreListener(new CustomListView.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Once pageIndex is -1, no request is sent. The "no more" hint shows and the
				// loading state ends after 1000 ms.
				if (pageIndex == -1) {
					listView.setNoMoreMessages();
					// 延迟结束加载更多状态
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							listView.finishLoadMore();
						}
					}, 1000);
				} else {
					loadPage(membId, pageIndex + "", timeText);
				}
			}
		});
	}

	@Override
	protected void initData() {
		// The member id comes from the "hospital" preferences, not the Intent.
		membId = preferenceStore.getString(JsonParser.RegisterFields.membId.toString());
		titleView.setText("费用信息查询");
		// pageIndex is still 1 here, so the first load asks for page "1".
		refreshList(membId, pageIndex + "", timeText);
	}

	/**
	 * 载入更多
	 */
	private void loadPage(final String membId, String page, String timeText) {
		this.executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				return SipWebService.getPayList(encodeParam((String) params[0]), encodeParam((String) params[1]),
						encodeParam((String) params[2]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					Map<String, String> map = JsonParser.parseCodeMsg(result.toString());
					// A code of "-1" only ends the loading state, so pageIndex is kept and the
					// same page is requested next time.
					if (!"-1".equals(map.get("code"))) {
						List<Map<String, String>> tmpRecords = JsonParser.parseList(new String[] { "hic_sn", "hospName",
								"defrayDate", "totalMoney" }, result.toString());
						// pageIndex is still 1 only when no earlier reply has changed it. In that
						// case this page replaces the list instead of being appended.
						if (pageIndex == 1) {
							records = tmpRecords;
							adapter = new PayInfoAdapter(PayInfoActivity.this, records);
							listView.setAdapter(adapter);
							listView.finishLoadMore();
						} else {
							records.addAll(tmpRecords);
							adapter.notifyDataSetChanged();
							listView.finishLoadMore();
						}

						// For example, after page 2 returns "0" the next load asks for "3". A
						// reply of "1" sets -1 so no further page is requested.
						if (map.get("code").equals("0")) {
							pageIndex++;
						} else if (map.get("code").equals("1")) {
							pageIndex = -1;
							listView.setNoMoreMessages();
							listView.finishLoadMore();
						}
					} else {
						listView.finishLoadMore();
					}
				} else {
					listView.finishLoadMore();
				}
			}
		}, membId, page, timeText);
	}

	/**
	 * 下拉刷新和首次载入
	 */
	private void refreshList(final String membId, String page, String timeText) {
		this.executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				return SipWebService.getPayList(encodeParam((String) params[0]), encodeParam((String) params[1]),
						encodeParam((String) params[2]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				// The pull indicator is reset before the result is checked, so it also ends on a
				// null result or an error code.
				listView.refreshComplete();
				if (result != null) {
					Map<String, String> map = JsonParser.parseCodeMsg(result.toString());
					if (!"-1".equals(map.get("code"))) {
						List<Map<String, String>> tmpRecords = JsonParser.parseList(new String[] { "hic_sn", "hospName",
								"defrayDate", "totalMoney" }, result.toString());

						// A refresh always replaces the records and the adapter, which drops any
						// pages loaded earlier.
						records = tmpRecords;
						adapter = new PayInfoAdapter(PayInfoActivity.this, records);
						listView.setAdapter(adapter);

						if (map.get("code").equals("0")) {
							// 继续加载
							emptyView.setVisibility(View.INVISIBLE);
							pageIndex = 2;

						} else if (map.get("code").equals("1")) {
							// 最后一页了
							pageIndex = -1;
							// The empty hint shows only when the reply says it is the last page
							// and holds no rows.
							if (tmpRecords != null && tmpRecords.size() > 0) {
								emptyView.setVisibility(View.INVISIBLE);
							} else {
								emptyView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}, membId, page, timeText);
	}

	/**
	 * 对输入的参数进行编码，以满足接口要求。
	 */
	private String encodeParam(String param) {
		// Each page-request parameter is encoded here before the web call.
		return CryptoUtil.encryptString(param, false);
	}

}
