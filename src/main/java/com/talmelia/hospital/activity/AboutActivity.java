/*
 * Shows a help page whose title and icon depend on the "about" intent extra ("grade" or "pause"),
 * then loads its HTML body from the web service on a background task. onCreate runs initViews,
 * initData and initListeners in that order: views are found first, initData attaches the back
 * listener, and initListeners starts the load, which needs titleText, iconImage and contentText to
 * be set already. Every request value is encrypted with CryptoUtil before the call. A code of "0"
 * renders the first "value" entry as HTML, any other code shows the server message in a dialog,
 * and a null result shows a toast.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.List;
import java.util.Map;

public class AboutActivity extends BaseActivity {

	private TextView contentText, titleText;
	private ImageButton backButton;
	private ImageView iconImage;// 图标显示

	// 返回按钮监听
	private DebouncedClickListener backClickListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View v) {
			// Only the title back button is handled; a click from any other view reaching this
			// listener does nothing.
			switch (v.getId()) {
			case R.id.normal_title_back:
				// 关闭当前activity
				finish();
				break;
			}
		}
	};

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		contentText = (TextView) findViewById(R.id.activity_about_content);
		iconImage = (ImageView) findViewById(R.id.about_image);
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
	}

	@Override
	protected void initData() {
		backButton.setOnClickListener(backClickListener);
	}

	@Override
	protected void initListeners() {
		loadAboutContent();
	}

	private void loadAboutContent() {
		// With no "about" extra nothing is set or loaded. A tag other than "grade" or "pause"
		// keeps the layout's title and icon but still fetches content for that tag.
		String tag = getIntent().getStringExtra("about");
		if (tag != null) {
			if (tag.equals("grade")) {
				titleText.setText("关于积分与等级");
				iconImage.setBackgroundResource(R.drawable.icon_dengji);
			} else if (tag.equals("pause")) {
				titleText.setText("关于移动支付暂停");
				iconImage.setBackgroundResource(R.drawable.icon_jiuyi);
			}
			// The trailing executeTask arguments "about" and tag reach doInBackground as param[0]
			// and param[1], so their order must match the reads below.
			executeTask(new AsyncTask<Object, Void, Object>() {
				@Override
				protected void onPreExecute() {
						showProgress("");
				}

				@Override
				protected Object doInBackground(Object... param) {
					String type = encodeParam((String) param[0]);
					String aboutTag = encodeParam((String) param[1]);
					// The logged-in member id is encrypted with the same call as the type and tag.
					return SipWebService.getSysVariableMemb(encodeParam(ServerConfig.loggedInMembId), type,aboutTag);
				}

				@Override
				protected void onPostExecute(Object result) {
					dismissProgress();
					if (result != null) {
						Map<String, String> map = JsonParser.parseCodeMsg(result.toString());
						if (map.get("code").equals("0")) {
							// Only the first parsed entry is shown; any further entries are
							// ignored.
							List<Map<String, String>> msgs = JsonParser.parseList(new String[] { "value" }, result.toString());
							contentText.setText(Html.fromHtml(msgs.get(0).get("value")));
						} else {
							showConfirmDialog("帮助与反馈", map.get("msg"), "知道了", null);
						}
					} else {
						showToast("获取数据失败");
					}
				}
			}, "about",tag);
		}
	}

	/**
	 * 参数加密
	 */
	private String encodeParam(String paramString) {
		return CryptoUtil.encryptString(paramString, false);
	}

}
