/*
 * Lets the signed-in member edit a personal signature that arrives in the "personal_sign" intent
 * extra, with the member's cached avatar shown beside it. A text watcher keeps a width counter
 * against a limit of 200, and the save listener checks the text before uploadSign sends it from a
 * background task. Unchanged or abandoned edits finish with result code 51. A successful reply
 * finishes with code 34 and puts the new text back under "personal_sign". The back key and the
 * title back button run the same check for unsaved changes and open a confirm dialog when the text
 * differs from the original.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.db.ImageCacheDao;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.util.TextUtil;
import com.talmelia.hospital.wedgit.CircleImageView;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.util.Map;

/**
 * @类名 PersonalSignActivity 
 * @功能描述：编辑个性签名
 */
public class PersonalSignActivity extends BaseActivity{
	
	private Button editButton;
	private TextView titleText;
	private ImageButton backButton;
	private TextView errorText;
	private TextView textNumText;
	/**
	 * Signature as received from the intent. It is compared with the current text to detect
	 * unsaved edits. If the extra is absent this is null, so no text ever equals it and leaving
	 * always asks for confirmation.
	 */
	private String personalSign;

	private CircleImageView userAvatar;
	private ImageCacheDao avatarFetcher;
	
	private PrefsHelper prefs;
	/**
	 * Read from prefs under the membId key. It is used both as the avatar cache key and as the
	 * member id in the upload.
	 */
	private String memberId;
	private EditText signInput;
	
	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_sign);
		initViews();
		initListeners();
		initData();
	}
	
	@Override
	protected void initViews() {
		// Preferences come from the "hospital" store, the same store QPActivity reads the member
		// id from.
		prefs = new PrefsHelper(PersonalSignActivity.this, "hospital");
		memberId = prefs.getString(JsonParser.RegisterFields.membId.toString());
		userAvatar = (CircleImageView) findViewById(R.id.activity_personal_img_user);
		signInput = (EditText) findViewById(R.id.activity_personal_sign_content);
		editButton = (Button) findViewById(R.id.activity_personal_sign_edit);
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		errorText = (TextView) findViewById(R.id.activity_personal_sign_error);
		textNumText=(TextView) findViewById(R.id.activity_personal_sign_textnum);
		avatarFetcher = new ImageCacheDao(this);
		// The watcher is attached here, before initData calls setText, so the initial text also
		// updates the counter.
		signInput.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(
					Editable s) {
				// The counter uses TextUtil.displayWidth, the same measure as the save check, so
				// the counter and the limit agree. Input is not cut off, so the counter can read
				// past the limit, e.g. "(215/200)".
				int width = TextUtil.displayWidth(s.toString());
				textNumText.setText("("+width+"/200"+")");
			}
		});
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(backClickListener);
		editButton.setOnClickListener(saveClickListener);
	}

	@Override
	protected void initData() {
		titleText.setText("修改个性签名");
		personalSign=getIntent().getStringExtra("personal_sign");
		signInput.setText(personalSign);
		loadAvatar();
	}
	
	/**
	 * Consumes back, which checks for unsaved changes first; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish cannot skip the
		// unsaved-change check.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(signInput.getText().toString().equals(personalSign)){
				setResult(51);
				PersonalSignActivity.this.finish();
			}else{
				showExitDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showExitDialog(){
		showDualButtonDialog("退出", "您还未提交修改，是否确定退出！", "取消", new DebouncedDialogClickListener() {

					// Cancel does nothing, so the dialog closes and the editor stays open with the
					// edits intact.
					@Override
					public void onDebouncedClick(DialogInterface dialog,
							int which) {
						
					}
				}, "确定", new DebouncedDialogClickListener() {

					@Override
					public void onDebouncedClick(DialogInterface dialog,
							int which) {
						// Confirming discards the edits and reports the same code 51 as leaving
						// without changes.
						setResult(51);
						PersonalSignActivity.this.finish();
					}
				});
	}
	
	private DebouncedClickListener backClickListener=new DebouncedClickListener() {
		
		@Override
		public void onDebouncedClick(View v) {
			if(signInput.getText().toString().equals(personalSign)){
				setResult(51);
				PersonalSignActivity.this.finish();
			}else{
				showExitDialog();
			}
		}
	};
	
	private DebouncedClickListener saveClickListener=new DebouncedClickListener() {
		
		@Override
		public void onDebouncedClick(View v) {
			// Saving unchanged text finishes at once without calling the service.
			if(signInput.getText().toString().equals(personalSign)){
				setResult(51);
				PersonalSignActivity.this.finish();
			}else{
				String content=signInput.getText().toString();
				// The invalid-character check runs before the length check. Only the first failing
				// rule is shown, and focus returns to the input.
				if(TextUtil.containsInvalidChar(content)){
					errorText.setText("个性签名中包含表情符号，目前暂不支持");
					signInput.requestFocus();
					return;
				}
				if(TextUtil.displayWidth(content)>200){
					errorText.setText("最多输入200个字符,已经输入了"+TextUtil.displayWidth(content)+"字符.");
					signInput.requestFocus();
					return;
				}
				// Clears any earlier error before the upload starts.
				errorText.setText("");
				uploadSign(memberId,signInput.getText().toString());
			}
		}
		
	};
	
	public void uploadSign(final String membid,final String sign) {
		// The two trailing arguments to executeTask arrive as params[0] (member id) and params[1]
		// (signature). Each one is encrypted on its own.
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {

				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				// Runs off the main thread. A null return is treated as a network failure in
				// onPostExecute.
				return SipWebService.changeSign(encodeParam((String)params[0]),
						encodeParam((String)params[1]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if (result != null) {
					Map<String, String> resultCodeMsg = JsonParser.parseCodeMsg(result.toString());
					// On a reply whose code is not "0" its message is shown and the screen stays open.
					if ("0".equals(resultCodeMsg.get("code"))) {
						// Returns the plain, unencrypted signature so the caller can show it
						// without another request.
						setResult(34,new Intent().putExtra("personal_sign", sign));
						PersonalSignActivity.this.finish();
					} else {
						showConfirmDialog("提示", ""+resultCodeMsg.get("msg"), "知道了",null);
					}
				} else {
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了",null);
				}
			}
			
		}, membid,sign);
	}
	
	public void loadAvatar() {
		// The cached image string is turned into bytes by ServerConfig.stringToBytes and then
		// decoded. A null bitmap falls back to the demo drawable.
		Bitmap bitmap = decodeBitmap(ServerConfig.stringToBytes(avatarFetcher
				.getImage(memberId)));
		if (bitmap != null) {
			userAvatar.setImageBitmap(bitmap);
		} else {
			userAvatar.setImageResource(R.drawable.demo);
		}
	}
	
	// 加密单个参数
	private String encodeParam(String param) {
		return CryptoUtil.encryptString(param, false);
	}
		
	public Bitmap decodeBitmap(byte[] bitmap) {
		// A zero-length array returns null without decoding. BitmapFactory also returns null for
		// bytes it cannot decode, so both cases end on the default image.
		return (bitmap.length != 0) ? BitmapFactory.decodeByteArray(bitmap, 0,
				bitmap.length) : null;
	}
}
