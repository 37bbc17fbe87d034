/*
 * Lets the signed-in member authorize a hospital, identified by the hospId, hospUser and
 * hospUnique intent extras. Member name, id and social card number come from the "hospital"
 * preferences, and the avatar comes from ImageCacheDao. Hospital name lookup and the authorization
 * request each run as background tasks with encrypted parameters. The outcome is handed back
 * through the static fields CheckOtherPayActivity.returnCode and returnMessage, set before each
 * finish: "" for the title back button or a missing hospId, "0" on success, and "-1" for a server
 * "-1" or the hardware back key.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.db.ImageCacheDao;
import com.talmelia.hospital.base.OtherBaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.JsonParser.RegisterFields;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.CircleImageView;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.List;
import java.util.Map;

/**
 * 授权
 */
public class AuthActivity extends OtherBaseActivity {
	private TextView titleText, memberNameText,changeAccountButton, membIdText,socialCardText,hospitalText;
	private Button submitButton;
	private CircleImageView avatarImage;
	private ImageButton backButton;
	private PrefsHelper prefStore;
	private ImageCacheDao imageCacheDao;
	/**
	 * These three ids come straight from the intent and are forwarded unchanged to submitAuth and,
	 * on account change, to OtherLoginActivity.
	 */
	private String hospId;
	private String hospUser;
	private String hospUnique;
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_autho);
		initViews();
		initData();
		initListeners();
	}
	
	@Override
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.autho_title_back);
		avatarImage = (CircleImageView) findViewById(R.id.autho_imguser);
		memberNameText = (TextView) findViewById(R.id.autho_menbname);
		titleText = (TextView) findViewById(R.id.autho_title_text);
		changeAccountButton = (TextView) findViewById(R.id.autho_changeaccount);
		membIdText = (TextView) findViewById(R.id.autho_membId);//会员号
		socialCardText = (TextView) findViewById(R.id.autho_socialCard);//社保卡
		hospitalText = (TextView) findViewById(R.id.autho_hospital);
		submitButton = (Button) findViewById(R.id.autho_btn);
	}

	@Override
	protected void initData() {
		backButton.setOnClickListener(clickListener);
		changeAccountButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
	}

	@Override
	protected void initListeners() {
		// 个人信息
		prefStore = new PrefsHelper(this,"hospital");
		imageCacheDao = new ImageCacheDao(this);
		// Both branches fill the same views from preferences and read the same three extras, so
		// whether "Oauthloginok" is present does not change the outcome here.
		String oauthLoginOk = getIntent().getStringExtra("Oauthloginok");
		if (oauthLoginOk!=null) {
			Intent intent = getIntent();
			hospId=intent.getStringExtra("hospId");
			hospUser=intent.getStringExtra("hospUser");
			hospUnique=intent.getStringExtra("hospUnique");
			memberNameText.setText(prefStore.getString(RegisterFields.membName.toString()));
			membIdText.setText(prefStore.getString(RegisterFields.membId.toString()));
			socialCardText.setText(prefStore.getString(RegisterFields.membIdSocial.toString()));
			loadAvatar(prefStore.getString(RegisterFields.membId.toString()));

		}else {
			memberNameText.setText(prefStore.getString(RegisterFields.membName.toString()));
			membIdText.setText(prefStore.getString(RegisterFields.membId.toString()));
			socialCardText.setText(prefStore.getString(RegisterFields.membIdSocial.toString()));
			loadAvatar(prefStore.getString(RegisterFields.membId.toString()));
			hospId=getIntent().getStringExtra("hospId");
			hospUser=getIntent().getStringExtra("hospUser");
			hospUnique=getIntent().getStringExtra("hospUnique");
		}
		// Without hospId there is nothing to authorize, so blank return values are set and the
		// screen closes; the title below is still set because finish does not return early.
		if (hospId==null) {
			CheckOtherPayActivity.returnCode = "";
			CheckOtherPayActivity.returnMessage = "";
			finish();
		}else {
			loadHospitalName(hospId);
		}
		titleText.setText("园区掌上医保-授权");
	}
 
	//加载头像
	public void loadAvatar(String userId) {
		// The cached image is stored as a string and turned into bytes. If that gives null, the
		// layout's default avatar stays; empty or undecodable bytes fall back to the demo
		// drawable.
		byte[] imgBytes = ServerConfig.stringToBytes(imageCacheDao.getImage(userId));
		if (imgBytes != null) {
			Bitmap bmp = decodeBitmap(imgBytes);
			if (bmp != null)
				avatarImage.setImageBitmap(bmp);
			else
				avatarImage.setImageResource(R.drawable.demo);
		}
	}
	/**
	 * 字符串转bitmap
	 */
	public Bitmap decodeBitmap(byte[] bytes) {
		// The empty check avoids decoding a zero-length array; decodeByteArray itself returns null
		// for data it cannot decode, which the caller also handles.
		if (bytes.length == 0)
			return null;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	// 点击事件
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			// 返回
			case R.id.autho_title_back:
				// Unlike the hardware back key, the title back button clears both return values
				// instead of reporting "-1".
				CheckOtherPayActivity.returnCode = "";
    			CheckOtherPayActivity.returnMessage = "";
				finish();
				break;
				// 切换账号
			case R.id.autho_changeaccount:
				// OtherLoginActivity gets Oauthlogin=Oauthloginc plus the hospital ids, and finish
				// removes this screen from the back stack.
				Intent intent = new Intent();
				intent.putExtra("Oauthlogin", "Oauthloginc");
				intent.putExtra("hospId", hospId);
				intent.putExtra("hospUser", hospUser);
				intent.putExtra("hospUnique", hospUnique);
				intent.setClass(AuthActivity.this, OtherLoginActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.autho_btn:// 授权
				// Member id and social card are read back from the views, so they are exactly the
				// values shown from preferences.
				String membId = membIdText.getText().toString();
				String socialCard = socialCardText.getText().toString();
				submitAuth(membId,hospId,socialCard,hospUnique,hospUser);
				break;
			}
		}
	};

	private void submitAuth(final String membId,final String hospId,final String socialCard,final String hospUnique,final String hospUser) {
		// The five trailing arguments arrive by position as param[0] to param[4], so their order
		// must match the reads in doInBackground.
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
					showProgress("");
			}
			@Override
			protected Object doInBackground(Object... param) {
				String encryptedMembId = encryptParam((String) param[0]);
				String encryptedHospId = encryptParam((String) param[1]);
				String encryptedSocialCard = encryptParam((String) param[2]);
				String encryptedHospUnique = encryptParam((String) param[3]);
				String encryptedHospUser = encryptParam((String) param[4]);
				return SipWebService.accreditHospApp(encryptedMembId, encryptedHospId, encryptedSocialCard, encryptedHospUnique, encryptedHospUser);
			}
			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					final Map<String, String> map = JsonParser.parseCodeMsg(result.toString());
					if (map.get("code").equals("0")) {
						CheckOtherPayActivity.returnCode ="0";
						CheckOtherPayActivity.returnMessage=map.get("msg");
						finish();
					} else if (map.get("code").equals("-1")) {
						// For "-1" the return values are set only when the user taps the button of
						// the non-cancelable dialog, so the screen stays open until acknowledged.
						final DebouncedDialogClickListener okClickListener = new DebouncedDialogClickListener() {
							@Override
							public void onDebouncedClick(DialogInterface dialog, int which) {
								CheckOtherPayActivity.returnCode="-1";
								CheckOtherPayActivity.returnMessage=map.get("msg");
								finish();
							}
						};
						showNonCancelableDialog("提示", map.get("msg"), "知道了", okClickListener);
							}
						} else {
							// Shown only for a null result; a code other than "0" or "-1" shows
							// nothing and leaves the return values unchanged.
							showConfirmDialog("帮助与反馈", "网络连接失败，请稍后重试！", "知道了", null);
				}
			}
		}, membId,hospId,socialCard,hospUnique,hospUser);
	}

	//加载医院名称
	private void loadHospitalName(final String hospId) {
		executeTask(new AsyncTask<Object, Void, Object>() {
			// No progress indicator is shown for the hospital-name lookup.
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Object doInBackground(Object... param) {
				String encryptedHospId = encryptParam((String) param[0]);
				String encryptedPage = encryptParam("1");
				// The page is fixed at "1", and the logged-in member id is encrypted along with
				// the other two values.
				return SipWebService.getCooperationHospInfoMemb(encryptParam(ServerConfig.loggedInMembId), encryptedHospId, encryptedPage);
			}

			@Override
			protected void onPostExecute(Object result) {

				if (result != null) {
					final Map<String, String> map = JsonParser.parseCodeMsg(result.toString());
					// Here success is code "1", not "0" as in submitAuth. The name is set only
					// when exactly one hospital comes back; zero or several leave the text
					// unchanged.
					if (map.get("code").equals("1")) {

						List<Map<String, String>> hospitals = JsonParser.parseList(
								new String[] { "hospName" }, result.toString());
						if (hospitals.size() == 1) {
							String hospName=hospitals.get(0).get("hospName");
							hospitalText.setText(hospName);
						}
					} else {
						showConfirmDialog("帮助与反馈", map.get("msg"), "知道了", null);

					}
				} else {
					showConfirmDialog("帮助与反馈", "网络连接失败，请稍后重试！", "知道了", null);

				}

			}

		}, hospId);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Only the back key is handled; it reports "-1" with a cancellation message before
			// closing.
			CheckOtherPayActivity.returnCode = "-1";
			CheckOtherPayActivity.returnMessage = "授权取消";
			finish();
			break;
		}
		// Returning false for every key, including back after finish, lets the system's own key
		// handling run as well.
		return false;
	
	}
	/**
	 * 参数加密
	 */
	public String encryptParam(String value) {
		return CryptoUtil.encryptString(value, false);
	}
	
}
