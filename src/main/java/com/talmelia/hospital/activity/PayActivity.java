/*
 * Shows the amounts for one bill and submits its payment or its cancellation for a member and
 * transaction serial passed in the Intent. A valid password on the pay button, or a zero amount,
 * starts a background payment request. A successful reply posts a delayed message to
 * paymentHandler, which switches the screen to its success state and sets the flags that unlock
 * leaving. Leaving before that goes through a confirmation dialog and a cancel request. The screen
 * ends with result code 9 after a payment, 10 after a cancel, or 13 when the cancel request is
 * refused.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.TextUtil;
import com.talmelia.hospital.wedgit.ConfirmView;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

/**
 * 功能：缴费功能界面
 */
public class PayActivity extends BaseActivity {
	private Button cancelButton;
	private TextView titleView;
	private TextView invoiceMoneyView;
	private TextView insuFreeView;
	private TextView cashTotalView;
	private EditText passwordField;
	private Button payButton;
	/**
	 * Read from the Intent in initData and sent as the first parameter of every payment and cancel
	 * request.
	 */
	private String membId;// 会员ID
	/**
	 * Read from the Intent extra "hic_sn" and sent as the transaction key with every payment and
	 * cancel request.
	 */
	private String hicSn;// 交易流水号
	private TextView errorView;
	private ConfirmView successView;
	private TextView successText;
	private ImageButton backButton;
	/**
	 * Set only by paymentHandler on message 2. Until then onKeyDown turns Back into the cancel
	 * dialog instead of leaving.
	 */
	private boolean paidFlag = false;// 缴费标志位，判定是否已缴费
	/**
	 * Chooses the result code on leaving: 9 when true and 10 when false. It is set by
	 * paymentHandler and by the zero-amount branch of the pay click.
	 */
	private boolean paySucceeded = false;// 缴费是否成功
	/**
	 * Requires one leading letter and then 7 to 19 letters or digits, so 8 to 20 characters in
	 * all. For example "a1234567" passes, while "12345678" fails because it starts with a digit.
	 */
	private String passwordPattern = "^[a-zA-Z][a-zA-Z0-9]{7,19}$";// 支持数字和字母

	/**
	 * 点击事件监听
	 */
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(final View v) {
			switch (v.getId()) {
				case R.id.normal_title_pay_cancle:
					// Only "确定" starts cancelPayment. The screen then stays open until the cancel
					// reply's dialog is confirmed.
					showDualButtonDialog("提示", "是否取消支付！", "取消", new DebouncedDialogClickListener() {
						@Override
						public void onDebouncedClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, "确定", new DebouncedDialogClickListener() {
						@Override
						public void onDebouncedClick(DialogInterface dialog, int which) {
							cancelPayment(membId, hicSn);
						}
					});
					break;

				case R.id.pay_btn:// 支付
					String password = passwordField.getText().toString();
					// The amount is re-read from the Intent on each click. Only the exact strings
					// "0", "0.0" and "0.00" skip the password, so "0.000" still needs one.
					String strInvoiceMoney = getIntent().getStringExtra("InvoiceMoney");
					// 对于费用为零的情况
					if ("0".equals(strInvoiceMoney) || "0.0".equals(strInvoiceMoney) || "0.00".equals(strInvoiceMoney)) {
						errorView.setText("");
						submitFreePayment(membId, "", hicSn);
						paySucceeded = true;
						break;
					}
					if ("".equals(password)) {
						errorView.setText("请输入支付密码!");
					} else if (!password.matches(passwordPattern)) {
						errorView.setText("支付密码格式不正确(字母开头,8~20位数字或字母)");
						// The field is cleared after a format error, so the user must type the
						// whole password again.
						passwordField.setText("");
					} else {
						errorView.setText("");
						submitPayment(membId, passwordField.getText().toString(), hicSn);

					}
					break;
				// initData hides this button and paymentHandler shows it only after a successful
				// payment.
				case R.id.normal_title_back_payback:
					// 按键返回都应该返回可知是否缴费成功
					if (paySucceeded) {
						setResult(9);// 返回的缴费成功的值
						finish();
					} else {
						setResult(10); // 返回的缴费取消的值
						finish();
					}
					break;
			}

		}
	};

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		initViews();
		initListeners();
		// initListeners and initData use the view fields, so initViews must run first.
		initData();

	}

	@Override
	protected void initViews() {
		cancelButton = (Button) findViewById(R.id.normal_title_pay_cancle);
		titleView = (TextView) findViewById(R.id.normal_title_pay);
		successText = (TextView) findViewById(R.id.activity_pay_success_text);
		successView = (ConfirmView) findViewById(R.id.activity_pay_success_anim);
		invoiceMoneyView = (TextView) findViewById(R.id.pay_InvoiceMoney);
		insuFreeView = (TextView) findViewById(R.id.pay_InsuFree);
		cashTotalView = (TextView) findViewById(R.id.pay_CashTotal);
		passwordField = (EditText) findViewById(R.id.pay_password);
		payButton = (Button) findViewById(R.id.pay_btn);
		errorView = (TextView) findViewById(R.id.pay_tv_error);
		backButton = (ImageButton) findViewById(R.id.normal_title_back_payback);
	}

	@Override
	protected void initListeners() {
		cancelButton.setOnClickListener(clickListener);
		payButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
	}

	@Override
	protected void initData() {
		// The back button stays hidden until a payment succeeds, so any earlier exit goes through
		// the cancel flow.
		backButton.setVisibility(View.GONE);
		titleView.setText("收费");

		hicSn = getIntent().getStringExtra("hic_sn");

		membId = getIntent().getStringExtra("membId");

		if (getIntent().getStringExtra("InvoiceMoney") != null) {
			invoiceMoneyView.setText(TextUtil.padToCents("￥" + getIntent().getStringExtra("InvoiceMoney")));

			// 对于自费总额为0, 不需要密码
			String strInvoiceMoney = getIntent().getStringExtra("InvoiceMoney");
			// Runs only after the null check above. A zero amount hides the password field and
			// starts the payment as soon as the screen opens, without a click.
			if (strInvoiceMoney.equals("0") || strInvoiceMoney.equals("0.0") || strInvoiceMoney.equals("0.00")) {
				// 隐藏密码输入框, 并在初始化时默认付款
				passwordField.setVisibility(View.INVISIBLE);
				submitFreePayment(membId, "", hicSn);
			}
		} else {
			invoiceMoneyView.setText("￥0.00");
		}

		// Each amount falls back to "￥0.00" when its extra is absent. Otherwise "￥" is prefixed
		// before the value goes to TextUtil.padToCents.
		if (getIntent().getStringExtra("InsuFree") != null) {
			insuFreeView.setText(TextUtil.padToCents("￥" + getIntent().getStringExtra("InsuFree")));
		} else {
			insuFreeView.setText("￥0.00");
		}
		if (getIntent().getStringExtra("CashTotal") != null) {
			cashTotalView.setText(TextUtil.padToCents("￥" + getIntent().getStringExtra("CashTotal")));
		} else {
			cashTotalView.setText("￥0.00");
		}
	}

	/**
	 * 用户点击支付按钮时
	 */
	private void submitPayment(final String membId, String password, final String hic_sn) {
		// The three trailing arguments arrive as params[0..2] in doInBackground, and each is
		// encoded before the web call. onPostExecute parses the reply on the UI thread.
		this.executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				return SipWebService.payment(encodeParam((String) params[0]), encodeParam((String) params[1]),
						encodeParam((String) params[2]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					Map<String, String> map = JsonParser.parseCodeMsg(result.toString());
					// A code of "0" means success. Message 2 is sent to paymentHandler 222 ms
					// later, and any other code shows the server's message.
					if (map.get("code").equals("0")) {
						paymentHandler.sendEmptyMessageDelayed(2, 222);
					} else {
						showConfirmDialog("提示", "" + map.get("msg"), "确定", new DebouncedDialogClickListener() {
							@Override
							public void onDebouncedClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setCanceledOnTouchOutside(false);

					}
				} else {
					// A null result is treated as no response. The dialog has no listener, so the
					// user stays on the screen and can retry.
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
				}
			}
		}, membId, password, hic_sn);
	}

	/**
	 * 对于费用记录为零、自费总额为零的缴费记录, 不需要密码, 直接发送请求
	 */
	private void submitFreePayment(final String membId, String password, final String hic_sn) {
		// Sends the same request and handles the reply the same way as submitPayment. The only
		// difference is that callers pass an empty password.
		this.executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				return SipWebService.payment(encodeParam((String) params[0]), encodeParam((String) params[1]),
						encodeParam((String) params[2]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					Map<String, String> map = JsonParser.parseCodeMsg(result.toString());
					if (map.get("code").equals("0")) {
						paymentHandler.sendEmptyMessageDelayed(2, 222);
					} else {
						showConfirmDialog("提示", "" + map.get("msg"), "确定", new DebouncedDialogClickListener() {
							@Override
							public void onDebouncedClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setCanceledOnTouchOutside(false);

					}
				} else {
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
				}
			}
		}, membId, password, hic_sn);
	}

	/**
	 * 用户点击取消支付按钮时
	 */
	protected void cancelPayment(final String membId, String hic_sn) {
		// A code of "0" shows the message and then finishes with 10. Any other code clears the
		// password and then finishes with 13 once the user confirms.
		this.executeTask(new AsyncTask<Object, Void, Object>() {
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
					Map<String, String> map = JsonParser.parseCodeMsg(result.toString());
					if (map.get("code").equals("0")) {
						showConfirmDialog("提示", "" + map.get("msg"), "确定", new DebouncedDialogClickListener() {
							@Override
							public void onDebouncedClick(DialogInterface dialog, int which) {
								setResult(10);// 返回的缴费取消的值
								finish();
							}
						}).setCanceledOnTouchOutside(false);
					} else {
						passwordField.setText("");
						showConfirmDialog("提示", "" + map.get("msg"), "确定", new DebouncedDialogClickListener() {
							@Override
							public void onDebouncedClick(DialogInterface dialog, int which) {
								setResult(13);// 返回的取消失败的值
								finish();
							}
						}).setCanceledOnTouchOutside(false);
					}
				} else {
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了", null);
				}
			}
		}, membId, hic_sn);
	}

	/**
	 * 对输入的参数进行编码，以满足接口要求。
	 */
	private String encodeParam(String param) {
		// Every web-service parameter on this screen passes through here, including the empty
		// password.
		return CryptoUtil.encryptString(param, false);
	}

	/**
	 * 重写该方法, 未缴费时拦截返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// After a successful payment Back finishes with the matching code, and the key also
			// reaches the superclass.
			if (paidFlag) // 仅在缴费成功后, 允许点击返回键
			{
				if (paySucceeded) {
					setResult(9);// 返回的缴费成功的值
					finish();
				} else {
					setResult(10); // 返回的缴费取消的值
					finish();
				}
				return super.onKeyDown(keyCode, event);
			}

			// 没有缴费, 拦截返回键
			showDualButtonDialog("提示", "是否取消支付！", "取消", new DebouncedDialogClickListener() {
				@Override
				public void onDebouncedClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, "确定", new DebouncedDialogClickListener() {
				@Override
				public void onDebouncedClick(DialogInterface dialog, int which) {
					cancelPayment(membId, hicSn);
				}
			});

		}
		// For Back this returns true even after finish, which marks the key as handled.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	// 对于缴费结果的处理
	Handler paymentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 2 is the success signal from both payment tasks. It makes Back and the back
			// button leave with result code 9.
			if (msg.what == 2) {
				paidFlag = true;
				paySucceeded = true;
				backButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				passwordField.setVisibility(View.INVISIBLE);
				payButton.setVisibility(View.INVISIBLE);
				successView.setVisibility(View.VISIBLE);
				titleView.setText("支付成功");
				successText.setVisibility(View.VISIBLE);
				showSuccessAnimation();

			}
			if (msg.what == 3) {
			}
		}
	};

	/**
	 * 支付成功动画
	 */
	public void showSuccessAnimation() {
		// successView is shown by paymentHandler just before this call.
		successView.animateTo(ConfirmView.AnimState.Success);
	}

}
