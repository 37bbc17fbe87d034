/*
 * Shows a hospital fee bill for the member stored in preferences and the hic_sn passed in the
 * intent, and lets the user pay or cancel it. loadPayInfo fetches the bill from SipWebService on a
 * background task, and showPayInfo fills the amount views; when the bill's state is Y, it opens
 * the pay buttons and starts a 120 second countdown on timerHandler. Pressing commit stops the
 * countdown and hands the amounts to PayActivity, whose result code decides whether to reload,
 * broadcast newmessage or close. Cancel, the back key while a payment is open, and the countdown
 * reaching zero all call the server's cancelPayment, and isExit records whether back may leave the
 * screen.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.TextUtil;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

public class MessagePayActivity extends BaseActivity {

	/**
	 * 缴费信息
	 */
	private TextView invoiceMoneyView, selfMoneyView, zlMoneyView, zfuMoneyView,
			a1MoneyView, a4MoneyView, a6MoneyView, missMoneyView,
			cashMoneyView, insuFreeView, cashTotalView;

	/**
	 * 标题
	 */
	private TextView titleText;
	private String membId;
	private Button commitButton, cancelButton;
	/**
	 * 按钮区域
	 */
	private LinearLayout btnLayout;
	/**
	 * 后退按钮
	 */
	private ImageButton backButton;

	private TextView settleStateView, payStateView;
	private TextView alartView;
	private String hicSn;

	private PrefsHelper prefs;
	private String invoiceMoney, insuFree, cashTotal;
	/**
	 * Seconds left on the pay countdown. showPayInfo resets it to 120, and -1 marks a stopped
	 * countdown, so a pending tick matches neither branch of timerHandler case 0.
	 */
	private int countTime = 120;
	/**
	 * True while the back key may close the screen normally. A load answered with code 0 sets it
	 * false; showPayInfo for a non-Y state, any PayActivity result, or a confirmed timeout sets it
	 * true again. If a code 0 response carries no bill fields, it stays false.
	 */
	private boolean isExit = true;
	/**
	 * Sent only when PayActivity returns result code 9.
	 */
	Intent newMessageIntent = new Intent("newmessage");

	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_pay);
		// initViews must run first: the listeners attach to the views it finds, and initData uses
		// the membId and hicSn it reads.
		initViews();
		initListeners();
		initData();
	}

	@Override
	protected void initViews() {
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back_pay);
		hicSn = getIntent().getStringExtra("hic_sn");
		prefs = new PrefsHelper(this, "hospital");
		membId = prefs.getString(JsonParser.RegisterFields.membId.toString());
		btnLayout = (LinearLayout) findViewById(R.id.activity_message_pay_btn);
		invoiceMoneyView = (TextView) findViewById(R.id.activity_message_pay_invoicemoney);
		selfMoneyView = (TextView) findViewById(R.id.activity_pay_message_pay_selfmoney);
		zlMoneyView = (TextView) findViewById(R.id.activity_message_pay_zlmoney);
		zfuMoneyView = (TextView) findViewById(R.id.activity_message_pay_zfumoney);
		a1MoneyView = (TextView) findViewById(R.id.activity_message_pay_a1money);
		a4MoneyView = (TextView) findViewById(R.id.activity_message_pay_A4Money);
		a6MoneyView = (TextView) findViewById(R.id.activity_message_pay_A6Money);
		missMoneyView = (TextView) findViewById(R.id.activity_message_pay_missMoney);
		cashMoneyView = (TextView) findViewById(R.id.activity_message_pay_cashMoney);
		insuFreeView = (TextView) findViewById(R.id.activity_message_pay_insuFree);
		cashTotalView = (TextView) findViewById(R.id.activity_message_pay_cashTotal);
		commitButton = (Button) findViewById(R.id.activity_message_pay_commit);
		cancelButton=(Button) findViewById(R.id.activity_message_pay_cancle);
		settleStateView = (TextView) findViewById(R.id.pay_jiesuan_state);
		payStateView = (TextView) findViewById(R.id.pay_zhifu_state);
		alartView = (TextView) findViewById(R.id.activity_message_pay_alart);
	}

	@Override
	protected void initListeners() {
		commitButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);

	}

	@Override
	protected void initData() {

		titleText.setText("收费");
		loadPayInfo(membId, hicSn);
		// loadPayInfo runs asynchronously, so this hide happens before its result arrives; only
		// showPayInfo reveals the row again, and only for a bill in state Y.
		btnLayout.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		cancelButton .setVisibility(View.GONE);

	}

	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		// One Intent is reused for every commit click, and its extras are overwritten each time.
		Intent intent = new Intent();

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.normal_title_back_pay:
				finish();
				break;
			case R.id.activity_message_pay_cancle:
				showDualButtonDialog("取消支付", "是否确认取消支付？", "取消", new DebouncedDialogClickListener() {

					@Override
					public void onDebouncedClick(DialogInterface dialog, int which) {
					}
				}, "确定", new DebouncedDialogClickListener() {
					
					@Override
					public void onDebouncedClick(DialogInterface dialog, int which) {
						cancelPayment(membId, hicSn);
					}
				});
				break;

			case R.id.activity_message_pay_commit:
				intent.setClass(MessagePayActivity.this, PayActivity.class);
				intent.putExtra("membId", membId);
				intent.putExtra("hic_sn", hicSn);
				intent.putExtra("InvoiceMoney", invoiceMoney);
				intent.putExtra("InsuFree", insuFree);
				intent.putExtra("CashTotal", cashTotal);
				// Message 1 stops the countdown before PayActivity opens, so the timeout cancel
				// cannot fire while the user pays. Request code 5 is the one onActivityResult acts
				// on.
				timerHandler.sendEmptyMessage(1);
				startActivityForResult(intent, 5);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 5) {
			// Any result from PayActivity first lets back leave again; only a reload answered with
			// code 0 closes that off.
			isExit = true;
			// Codes 9 and 10 reload the bill, and 9 also broadcasts newMessageIntent. Code 11
			// leaves the screen as it is, and 13 and every other code close it.
			switch (resultCode) {
			case 9: {
				loadPayInfo(membId, hicSn);
				sendBroadcast(newMessageIntent);
			}
				break;
			case 10:
				loadPayInfo(membId, hicSn);
				break;
			case 11: {

			}
				break;
			case 13:
				finish();
				break;
			default:
				finish();
				break;
			}
		}
	}

	/**
	 * 支付倒计时：0 每秒递减，1 停止计时
	 */
	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Setting -1 is what halts the countdown: the next what=0 tick finds countTime
				// neither above nor equal to zero, so it neither updates the label nor reschedules
				// itself.
				countTime=-1;
				timerHandler.removeMessages(1);
				commitButton.setText("确认支付");
				break;
			case 0:
				// Worked count: showPayInfo sets 120 and posts the first tick after one second, so
				// the label reads 119s first and 0s on the 120th tick. The 121st tick, about 121
				// seconds after the bill appeared, takes the zero branch.
				if (countTime > 0) {
					countTime--;
					commitButton.setText("确认支付(" + countTime + "s)");
					timerHandler.sendEmptyMessageDelayed(0, 1000);
				} else if (countTime == 0) {
					// At zero the button is reset and locked before the server is told the payment
					// timed out.
					commitButton.setText("确认支付");
					commitButton.setBackgroundResource(R.drawable.select_pay_btn);
					commitButton.setClickable(false);
					commitButton.setEnabled(false);
					checkPayTimeout(membId, hicSn);
				}
				break;

			}
		}
	};

	/**
	 * 读取缴费信息
	 * 
	 * @param membId
	 */
	private void loadPayInfo(final String membId, final String hicSn) {
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				// Both parameters pass through encodeParam before the call. The raw response is
				// returned and parsed on the UI thread in onPostExecute.
				return SipWebService.getFundBalanceInfo(encodeParam((String) params[0]), encodeParam((String) params[1]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					// The response is parsed twice: parseResult yields code and msg, and
					// parseFirst pulls the named bill fields.
					Map<String, String> resultMap = JsonParser.parseResult(result.toString(), true);
					// 解析缴费信息
					Map<String, String> payInfo = JsonParser
							.parseFirst(new String[] { "optTime", "hospName",
									"invoiceMoney", "selfMoney", "zlMoney",
									"zfuMoney", "A1Money", "A4Money",
									"A6Money", "missMoney", "cashMoney",
									"insuFree", "cashTotal", "state",
									"balaState", "payState" },
									result.toString());
					// Code 0 marks the bill as open, so the back key switches to the cancel
					// dialog. The amounts are shown only if at least one field was parsed.
					if (resultMap.get("code").equals("0")) {
						isExit = false;
						if (payInfo != null && payInfo.size() > 0) {
							showPayInfo(payInfo);
						}
					} else {
						// Any other code shows the server message and closes the screen once the
						// user confirms it.
						showConfirmDialog("提示", resultMap.get("msg"), "确定",
								new DebouncedDialogClickListener() {
									@Override
									public void onDebouncedClick(
											DialogInterface dialog, int which) {
										finish();
									}
								});
					}
				} else {
					// A null response means the call failed, and the screen closes after the
					// toast.
					showToast("获取数据失败,请稍后重试！");
					finish();
				}
			}
		}, membId, hicSn);
	}
	
	/**
	 * 取消支付
	 * 
	 * @param membId
	 */
	private void cancelPayment(final String membId, final String hicSn) {
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				return SipWebService.cancelPayment(encodeParam((String) params[0]), encodeParam((String) params[1]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					Map<String, String> resultMap = JsonParser.parseResult(result.toString(), true);
					// Any answer from the server stops the countdown, whether or not the cancel
					// succeeded. On a null response the countdown keeps running.
					timerHandler.sendEmptyMessage(1);
					if (resultMap.get("code").equals("0")) {
						// 取消成功后重新读取缴费信息
						showConfirmDialog("提示", ""+resultMap.get("msg"),
								"确定", new DebouncedDialogClickListener() {

									@Override
									public void onDebouncedClick(
											DialogInterface dialog, int which) {
										// The dialog cannot be dismissed by touching outside it,
										// so this reload runs only after the button is pressed. It
										// then shows the bill's new state.
										loadPayInfo(membId, hicSn);
									}
								}).setCanceledOnTouchOutside(false);
					} else {
						// A refused cancel closes the screen after its message.
						showConfirmDialog("提示", ""+resultMap.get("msg"),
								"确定", new DebouncedDialogClickListener() {

									@Override
									public void onDebouncedClick(
											DialogInterface dialog, int which) {
										
										finish();
										
									}
								}).setCanceledOnTouchOutside(false);
					}
				} else {
					// With no response nothing else changes: this dialog has no action, and the
					// countdown and buttons stay as they were.
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了",
							null);
				}
			}
		}, membId, hicSn);
	}
	
	

	
	/**
	 * 支付超时方法
	 * 
	 * @param membId
	 */
	private void checkPayTimeout(final String membId, final String hicSn) {
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				// The timeout uses the same server call as a manual cancel; only the dialog text
				// and the follow-up differ.
				return SipWebService.cancelPayment(encodeParam((String) params[0]), encodeParam((String) params[1]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					Map<String, String> resultMap = JsonParser.parseResult(result.toString(), true);
					timerHandler.sendEmptyMessage(1);
					if (resultMap.get("code").equals("0")) {
						showConfirmDialog("提示", "支付超时！"+resultMap.get("msg"),
								"确定", new DebouncedDialogClickListener() {

									@Override
									public void onDebouncedClick(
											DialogInterface dialog, int which) {
										// After a confirmed timeout the screen stays open: cancel
										// is hidden, back returns, and isExit lets the back key
										// leave normally.
										dialog.dismiss();
										cancelButton.setVisibility(View.INVISIBLE);
										backButton.setVisibility(View.VISIBLE);
										commitButton.setBackgroundResource(R.drawable.select_pay_btn);
										isExit = true;
									}
								}).setCanceledOnTouchOutside(false);
					} else {
						// 弹出提示 点击确定后退出界面
						showConfirmDialog("提示", "支付超时！"+resultMap.get("msg"),
								"确定", new DebouncedDialogClickListener() {

									@Override
									public void onDebouncedClick(
											DialogInterface dialog, int which) {

										finish();
									}
								}).setCanceledOnTouchOutside(false);
					}
				} else {
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了",
							null);
				}
			}
		}, membId, hicSn);
	}

	/**
	 * Switches the screen between an open bill (state Y: pay buttons shown, back hidden, countdown
	 * restarted at 120) and a closed one. It then writes every amount with a ￥ prefix through
	 * TextUtil.padToCents. invoiceMoney, insuFree and cashTotal are also kept without the prefix,
	 * because the commit click passes them on to PayActivity.
	 */
	private void showPayInfo(Map<String, String> map) {

		// Only the exact value Y opens the pay controls; anything else hides them.
		if (map.get("state").equals("Y")) {
			btnLayout.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			countTime = 120;
			timerHandler.sendEmptyMessageDelayed(0, 1000);
		} else {
			btnLayout.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			isExit=true;
		}

		invoiceMoneyView.setText(TextUtil.padToCents("￥"+map.get("invoiceMoney")));
		invoiceMoney = map.get("invoiceMoney");
		selfMoneyView.setText(TextUtil.padToCents("￥"+map.get("selfMoney")));
		zlMoneyView.setText(TextUtil.padToCents("￥"+map.get("zlMoney")));
		zfuMoneyView.setText(TextUtil.padToCents("￥"+map.get("zfuMoney")));
		a1MoneyView.setText(TextUtil.padToCents("￥"+map.get("A1Money")));
		a4MoneyView.setText(TextUtil.padToCents("￥"+map.get("A4Money")));
		a6MoneyView.setText(TextUtil.padToCents("￥"+map.get("A6Money")));
		missMoneyView.setText(TextUtil.padToCents("￥"+map.get("missMoney")));
		cashMoneyView.setText(TextUtil.padToCents("￥"+map.get("cashMoney")));
		insuFreeView.setText(TextUtil.padToCents("￥"+map.get("insuFree")));
		insuFree = map.get("insuFree");
		cashTotalView.setText(TextUtil.padToCents("￥"+map.get("cashTotal")));
		cashTotal = map.get("cashTotal");
		// Appending an empty string makes a missing state show as the text null instead of passing
		// null to setText.
		settleStateView.setText(map.get("balaState") + "");
		payStateView.setText(map.get("payState") + "");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a payment is open, back shows the cancel dialog and is consumed by returning true;
		// other keys keep their usual handling.
		if (isExit || keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		} else {
			showDualButtonDialog("提示", "是否确认取消支付？", "取消", new DebouncedDialogClickListener() {

				@Override
				public void onDebouncedClick(DialogInterface dialog, int which) {
				}
			}, "确定", new DebouncedDialogClickListener() {
				
				@Override
				public void onDebouncedClick(DialogInterface dialog, int which) {
					cancelPayment(membId, hicSn);
				}
			});
		}
		return true;
	}
	
	/**
	 * Every parameter this class sends to SipWebService goes through this step.
	 */
	private String encodeParam(String param){
		return CryptoUtil.encryptString(param, false);
	}

	@Override
	protected void onDestroy() {
		// Dropping all pending messages stops the handler from touching views or calling
		// checkPayTimeout after the screen is gone.
		timerHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
