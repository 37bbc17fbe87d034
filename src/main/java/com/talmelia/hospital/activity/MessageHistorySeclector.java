/*
 * Lets the user choose a date range and one or more message categories, then fetches matching
 * messages page by page from the web service into a load-more list. On start, loadServerDate fills
 * both date fields with the server's date, and the four toggles keep selectedTypes in sync with
 * category codes A01 to A04. The search button joins those codes with "|", checks the dates,
 * resets pageIndex to 1 and calls loadMessages; the list's load-more callback calls it again with
 * the current pageIndex. Tapping a row marks an unread message as read and opens a detail screen.
 * The shared ServerConfig.messageMarkedRead flag decides what leaving the screen does.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talmelia.hospital.R;
import com.talmelia.hospital.adapter.MessageAdapter;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.ReadStatusHelper;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.MyLListview;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 查询消息详情，条件查询
 * 
 */
public class MessageHistorySeclector extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	private ImageButton backButton, searchButton;
	/**
	 * Holds the next 1-based page to request; it becomes -1 once the server reports the last page,
	 * and load-more then stops querying.
	 */
	private int pageIndex;// 消息历史分页参数
	private String userId, startDate, endDate;
	private EditText startDateEdit, endDateEdit;
	/**
	 * Category codes currently switched on, in the order the toggles were checked.
	 */
	private List<String> selectedTypes;
	/**
	 * The selected codes joined by "|", e.g. A01 and A03 become "A01|A03"; built only by the
	 * search button and reused by load-more.
	 */
	private StringBuffer queryTypes;
	private DatePickerDialog startDatePicker, endDatePicker;
	private Calendar calendar;
	/**
	 * Today's date from the device calendar, with month 0-based as Calendar returns it; used as
	 * the initial date of both pickers.
	 */
	private int year, month, day ;
	/**
	 * Rows shared with the adapter; replaced on page 1 and appended to on later pages.
	 */
	private List<Map<String, String>> messages;
	private MessageAdapter adapter;
	private MyLListview listView;
	private PrefsHelper storage;
	private TextView noDataView;
	private ToggleButton payToggle, hospitalToggle, notifyToggle, systemToggle;
	private DebouncedClickListener clickListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.message_search_back:
				// Set when an item click marked a message read; the back button then reopens
				// MainActivity and clears the flag so it fires only once.
				if (ServerConfig.messageMarkedRead) {
					Intent intent = new Intent(
							MessageHistorySeclector.this,
							MainActivity.class);
					ServerConfig.messageMarkedRead = false;
					startActivity(intent);
					finish();
				}else {

				finish();
				}
				break;
			case R.id.search_starttime:
				startDatePicker = new DatePickerDialog(
						MessageHistorySeclector.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view,
									int year, int monthOfYear,
									int dayOfMonth) {
								// monthOfYear is 0-based, hence the +1, and no zero padding is
								// added: the third month, fifth day gives "year-3-5".
								startDate = year + "-"
										+ (monthOfYear + 1) + "-"
										+ dayOfMonth;
								startDateEdit.setText(startDate);
							}
						}, year, month, day);
				startDatePicker.setTitle("选择日期");
				startDatePicker.show();
				break;
			case R.id.search_endtime:

				endDatePicker = new DatePickerDialog(
						MessageHistorySeclector.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view,
									int year, int monthOfYear,
									int dayOfMonth) {
								endDate = year + "-"
										+ (monthOfYear + 1) + "-"
										+ dayOfMonth;
								endDateEdit.setText(endDate);
							}
						}, year, month, day);
				endDatePicker.setTitle("选择日期");
				endDatePicker.show();
				break;
			case R.id.message_btn_search:
				// Each code is appended with a trailing "|", and the last "|" is removed so that
				// none dangles.
				queryTypes = new StringBuffer();
				for (int i = 0; i < selectedTypes.size(); i++) {
					queryTypes.append(selectedTypes.get(i) + "|");
				}
				if (queryTypes.length() > 0) {
					queryTypes.deleteCharAt(queryTypes.length() - 1);
				}
				// Re-read from the fields, since they may have been filled by the server date or a
				// picker.
				startDate = startDateEdit.getText().toString();
				endDate = endDateEdit.getText().toString();
				if ((startDate == null || startDate.trim().equals(""))
						|| (endDate == null || endDate.trim().equals(""))) {
					showToast("请选择查询日期");
					break;
				} else {
					long startTime = DateUtil.parseMillis(startDate,
							"yy-MM-dd");
					long endTime = DateUtil.parseMillis(
							endDate, "yy-MM-dd");					

					// Equal dates pass, so a single-day search is allowed.
					if (startTime > endTime) {
						showToast("请选择正确查询日期(起始日期小于结束日期)");
						break;
					} else {

						if (queryTypes.length() == 0) {
							showToast("选择搜索条件");
						} else {
							// Page 1 plus a cleared adapter makes loadMessages replace the old
							// results instead of appending to them.
							pageIndex = 1;
							listView.setAdapter(null);
							loadMessages(userId, pageIndex, startDate,
									endDate, queryTypes.toString());
						}
					}
				}
				break;
			default:
				break;
			}

		}
	};
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The click position counts header views, so they are subtracted to index into
			// messages.
			int listPosition = position - listView.getHeaderViewsCount();
			// Payment messages (A01) open MessagePayActivity with hic_sn; every other type opens
			// MessageInfoActivity with the text fields.
			if (messages.get(listPosition).get("msgType").equals("A01")) {
				// 缴费详情界面

				Intent intent = new Intent(MessageHistorySeclector.this, MessagePayActivity.class);
				intent.putExtra("hic_sn", messages.get(listPosition)
						.get("hic_sn"));
				if (messages.get(listPosition).get("readType").equals("N")) {
					// The helper's boolean result becomes the shared flag that the back handlers
					// read.
					ServerConfig.messageMarkedRead = ReadStatusHelper
							.markRead(
									userId,
									messages.get(listPosition).get(
											"uniq_sn"),
									listPosition, messages, adapter, null,
									null);
				}
				startActivity(intent);
			} else {
				// 如果该消息未读，那么标记为已读
				if (messages.get(listPosition).get("readType")
						.equals("N")) {
					ServerConfig.messageMarkedRead = ReadStatusHelper.markReadAsync(userId, messages
							.get(listPosition).get("uniq_sn"),
							listPosition, messages, adapter,
							null, null);
				}
				Intent intent = new Intent(MessageHistorySeclector.this,
						MessageInfoActivity.class);
				intent.putExtra("hospName", messages.get(listPosition)
						.get("hospName"));
				intent.putExtra("date", messages.get(listPosition)
						.get("date"));
				intent.putExtra("uniq_sn", messages.get(listPosition)
						.get("uniq_sn"));
				intent.putExtra("content", messages.get(listPosition)
						.get("content"));
				intent.putExtra("title", messages.get(listPosition).get(
						"title"));
				startActivity(intent);
			}

		}
	};

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initListeners, which attaches to the views it finds; initData
		// runs last.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_message);
		initViews();
		initListeners();
		initData();
	}

	@Override
	protected void initViews() {
		storage = new PrefsHelper(this, "hospital");
		userId = storage.getString(JsonParser.RegisterFields.membId.toString());
		messages = new ArrayList<Map<String, String>>();
		startDateEdit = (EditText) findViewById(R.id.search_starttime);
		endDateEdit = (EditText) findViewById(R.id.search_endtime);
		searchButton = (ImageButton) findViewById(R.id.message_btn_search);
		backButton = (ImageButton) findViewById(R.id.message_search_back);
		payToggle = (ToggleButton) findViewById(R.id.search_message_pay);
		hospitalToggle = (ToggleButton) findViewById(R.id.search_message_hospital);
		notifyToggle = (ToggleButton) findViewById(R.id.search_message_tishi);
		systemToggle = (ToggleButton) findViewById(R.id.search_message_system);
		listView = (MyLListview) findViewById(R.id.message_search_listview);
		noDataView = (TextView) findViewById(R.id.search_nodate);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(clickListener);
		startDateEdit.setOnClickListener(clickListener);
		endDateEdit.setOnClickListener(clickListener);
		searchButton.setOnClickListener(clickListener);
		payToggle.setOnCheckedChangeListener(this);
		hospitalToggle.setOnCheckedChangeListener(this);
		notifyToggle.setOnCheckedChangeListener(this);
		systemToggle.setOnCheckedChangeListener(this);
		listView.setOnItemClickListener(itemClickListener);
		initLoadMoreListener();
	}

	@Override
	protected void initData() {
		// The toggles' listener writes into this list, so it must exist before any toggle is
		// checked.
		selectedTypes = new ArrayList<String>();
		// Runs asynchronously; the date fields are filled only when the response arrives.
		loadServerDate();
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);

	}

	/**
	 * 处理消息监听事件
	 */
	public void initLoadMoreListener() {
		listView.setOnLoadingMoreListener(new MyLListview.LoadMoreListener() {

			@Override
			public void onLoadMore() {
				// 没有更多消息时，一秒后结束加载
				if (pageIndex == -1) {
					listView.setNoMoreMessages();
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							listView.loadMoreComplete();
						}
					}, 1000);
				} else { 

					listView.setLoadMoreHint();
					// Reuses the dates, types and page left by the last search or page load.
					loadMessages(
							userId,
							pageIndex,
							startDate,
							endDate,
							queryTypes.toString());
				}
			}
		});
	}

	private String encrypt(String source) {
		return CryptoUtil.encryptString(source, false);
	}

	@SuppressWarnings("unchecked")
	private void loadMessages(final String userId, final int pageIndex,
			final String startTime, final String endTime, final String types) {
		// The trailing arguments reach doInBackground as args in this order: user id, page, start
		// date, end date, types.
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... args) {
				// Every value, including the page number turned into a string, is passed through
				// the same encryption before the call.
				String userId = encrypt((String) args[0]);
				int pageIndex = (Integer) args[1];
				String startTime = encrypt((String) args[2]);
				String endTime = encrypt((String) args[3]);
				String types = encrypt((String) args[4]);
				return SipWebService.getMessageSpec(userId,
						encrypt(pageIndex + ""), startTime, endTime, types);
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				super.onPostExecute(result);
				if (result != null) {
					Map<String, String> codeMsg = JsonParser.parseCodeMsg(result
							.toString());
					// Any code other than "-1" is treated as success, and the rows are parsed out
					// of the same response.
					if (!"-1".equals(codeMsg.get("code"))) {
						List<Map<String, String>> rawMessages = JsonParser
								.parseListOptional(new String[] { "uniq_sn",
										"hospName", "date", "title", "content",
										"readType", "msgType", "hic_sn" },
										result.toString());
						// 如果是第一页，那么清空历史消息
						if (pageIndex == 1) {							
							// The page parameter shadows the field; it is the page that was
							// requested, so page 1 installs a new adapter over the fresh rows.
							messages = rawMessages;
							adapter = new MessageAdapter(MessageHistorySeclector.this.getApplication(),
									messages);
							listView.setAdapter(adapter);
							noDataView.setVisibility(View.INVISIBLE);
						} else {
							messages.addAll(rawMessages);
							refreshList();
						}

						// Code "0" means more pages follow, so the field (not the shadowing
						// parameter) advances by one.
						if (codeMsg.get("code").equals("0")) {
							MessageHistorySeclector.this.pageIndex++;
							noDataView.setVisibility(View.INVISIBLE);
						} else if (codeMsg.get("code").equals("1")) {
							if (rawMessages != null && rawMessages.size() > 0) {
								MessageHistorySeclector.this.pageIndex = -1;

								listView.setNoMoreMessages();
								listView.loadMoreComplete();
								noDataView.setVisibility(View.INVISIBLE);
								
							}else {
								noDataView.setVisibility(View.VISIBLE);
							}
							
						}
					} else {
						// 获取消息失败

						showToast("获取消息失败");
						// 这个是上拉获取消息的时候，结束后自动更新
						listView.loadMoreComplete();
					}
				} else {
					// 获取消息失败
					showToast("获取消息失败");
					listView.loadMoreComplete();
				}
			}
		}, userId, pageIndex, startTime, endTime, types);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Toggle-to-code mapping: pay A01, hospital A02, tishi A03, system A04.
		switch (buttonView.getId()) {
		case R.id.search_message_pay:
			if (isChecked) {
				selectedTypes.add("A01");
			} else {
				// Unchecking removes matching entries by index from the list.
				for (int i = 0; i < selectedTypes.size(); i++) {
					if (selectedTypes.get(i).equals("A01")) {
						selectedTypes.remove(i);
					}
				}

			}
			break;
		case R.id.search_message_hospital:
			if (isChecked) {
				selectedTypes.add("A02");
			} else {
				for (int i = 0; i < selectedTypes.size(); i++) {
					if (selectedTypes.get(i).equals("A02")) {
						selectedTypes.remove(i);
					}
				}
			}
			break;
		case R.id.search_message_tishi:
			if (isChecked) {
				selectedTypes.add("A03");
			} else {
				for (int i = 0; i < selectedTypes.size(); i++) {
					if (selectedTypes.get(i).equals("A03")) {
						selectedTypes.remove(i);
					}
				}
			}
			break;
		case R.id.search_message_system:
			if (isChecked) {
				selectedTypes.add("A04");
			} else {
				for (int i = 0; i < selectedTypes.size(); i++) {
					if (selectedTypes.get(i).equals("A04")) {
						selectedTypes.remove(i);
					}
				}
			}

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (selectedTypes != null) {
			selectedTypes = null;
		}

	}


	// 加载完成后触发刷新
	private void refreshList() {
		
		// Ends the list's loading state before redrawing the appended rows.
		this.listView.loadMoreComplete();
		adapter.notifyDataSetChanged();
	}

	// 加载服务器时间
			private void loadServerDate() {
				// Fetches the server's system time for ServerConfig.loggedInMembId; only code "0"
				// updates the fields.
				executeTask(new AsyncTask<Object, Void, Object>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						showProgress("");
					}

					@Override
					protected Object doInBackground(Object... args) {
						return SipWebService.getSysdateMemb(CryptoUtil
								.encryptString(ServerConfig.loggedInMembId, false));
					}

					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						dismissProgress();
						if (result != null) {

							Map<String, String> codeMsg = JsonParser.parseCodeMsg(result
									.toString());
							if (codeMsg.get("code").equals("0")) {

								// 更新到界面
								String date = DateUtil.formatMillis(
										DateUtil.parseMillis(JsonParser
												.parseFirst(new String[] { "sysdate" },
														result.toString()).get("sysdate"),
												"yyyy-MM-dd hh:mm:ss"),
										"yyyy-MM-dd");
								// If the server date could not be formatted, both fields are
								// cleared, and searching is then refused until the user picks
								// dates.
								if (date != null) {
									startDateEdit.setText(date);
									endDateEdit.setText(date);
								} else {
									startDateEdit.setText("");
									endDateEdit.setText("");
								}
							}
						}
					}
				});
			}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled here; it is always consumed by returning true.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// When a message was marked read, a "newmessage" broadcast is sent before closing; the
		// flag itself is left set here.
		if (ServerConfig.messageMarkedRead) {
			sendBroadcast(new Intent("newmessage"));
			finish();
		}else {

		finish();
		}
		return true;
	}

}
