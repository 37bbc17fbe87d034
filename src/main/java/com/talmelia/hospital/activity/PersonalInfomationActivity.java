/*
 * Shows the signed-in member's profile and lets them change their signature and avatar. Setup runs
 * initViews, initData and then initListeners. That paints the avatar cached in ImageCacheDao and
 * fetches the profile through SipWebService, merging in the IDs and name kept in PrefsHelper.
 * Avatar changes run as a chain of activity results: camera (1) or gallery (2) goes to the crop
 * screen (3). The cropped bitmap is uploaded as PNG, and only on server code "0" is it stored in
 * the cache under memberId and redrawn. Signature edits go to PersonalSignActivity under request
 * 273, and the new text returns with result 34.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.dialog.CameraDialog;
import com.talmelia.hospital.db.ImageCacheDao;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.JsonParser.RegisterFields;
import com.talmelia.hospital.util.JsonParser.UserInfoFields;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.wedgit.CircleImageView;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 类描述：修改个人信息
 */
public class PersonalInfomationActivity extends BaseActivity {
	private TextView parkIdText;
	private TextView cityIdText;
	private TextView nameText;
	private CircleImageView avatar;
	private TextView signText;
	private TextView levelText;
	private TextView countText;
	private TextView daysText;
	private Map<String, String> userInfo;
	private RelativeLayout signItem;
	private RelativeLayout imgItem;
	private TextView titleText;
	private ImageButton backButton;
	/**
	 * Opened on the "hospital" preferences, which supply memberId and the social ID and name shown
	 * in the profile.
	 */
	private PrefsHelper prefs;
	private String memberId;
	/**
	 * Avatar cache keyed by memberId; holds PNG bytes turned into a string by
	 * ServerConfig.bytesToString.
	 */
	private ImageCacheDao imageStore;

	// 调用照相机返回图片文件
	File photoFile = new File(Environment.getExternalStorageDirectory(),
			createPhotoName());

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_infomation);
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		// Runs first in onCreate, so prefs, memberId and every view exist before initData and
		// initListeners use them.
		imageStore = new ImageCacheDao(this);

		prefs = new PrefsHelper(this, "hospital");
		memberId = prefs.getString(RegisterFields.membId.toString());
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		parkIdText = (TextView) findViewById(R.id.activity_personal_info_parkid);
		cityIdText = (TextView) findViewById(R.id.activity_personal_info_cityid);
		nameText = (TextView) findViewById(R.id.activity_personal_info_name);
		avatar = (CircleImageView) findViewById(R.id.activity_personal_info_img);
		signText = (TextView) findViewById(R.id.activity_personal_info_sign);
		levelText = (TextView) findViewById(R.id.activity_personal_info_level);
		countText = (TextView) findViewById(R.id.activity_personal_info_count);
		daysText = (TextView) findViewById(R.id.activity_personal_info_days);
		signItem = (RelativeLayout) findViewById(R.id.activity_personal_info_sign_item);
		imgItem = (RelativeLayout) findViewById(R.id.activity_personal_info_img_item);
	}

	@Override
	protected void initData() {
		// The same itemClickListener serves the signature row, the avatar and the avatar row, and
		// it dispatches on view id.
		backButton.setOnClickListener(backListener);
		signItem.setOnClickListener(itemClickListener);
		avatar.setOnClickListener(itemClickListener);
		imgItem.setOnClickListener(itemClickListener);
	}

	/**
	 * 点击事件监听
	 */
	DebouncedClickListener backListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			finish();
		}
	};

	@Override
	protected void initListeners() {
		titleText.setText("");
		// The cached avatar appears at once, before the network reply arrives.
		loadAvatar();
		// 获取个人信息
		requestUserInfo(memberId);
	}

	/**
	 * 图片缩放比例
	 * */
	private float scale;
	/**
	 * Shared by scaleBitmap and rescaleBitmap, and each call multiplies these by its ratio, so the
	 * factor carries across calls rather than restarting at 1.
	 */
	float scaleX = 1.0f;
	float scaleY = 1.0f;

	/**
	 * Scales by the accumulated scaleX/scaleY, not by ratio alone. For example, a 200 px avatar on
	 * a 1080 px screen gives ratio 4.86 and a 972 px bitmap, leaving scaleX at 4.86.
	 */
	public Bitmap scaleBitmap(Bitmap origin, float ratio) {
		int width = origin.getWidth();
		int height = origin.getHeight();
		scaleX = scaleX * ratio;
		scaleY = scaleY * ratio;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleX, scaleY);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				true);
		return newBM;
	}

	/**
	 * Uses the same accumulated factors as scaleBitmap. Calling it with 1/scale after
	 * scaleBitmap(…, scale) brings scaleX/scaleY back to about 1.0, so the next popup starts from
	 * unit scale.
	 */
	public Bitmap rescaleBitmap(Bitmap origin, float ratio) {
		int width = origin.getWidth();
		int height = origin.getHeight();
		scaleX = scaleX * ratio;
		scaleY = scaleY * ratio;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleX, scaleY);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				true);
		return newBM;
	}

	/**
	 * 调取个人信息接口
	 * */
	private void requestUserInfo(String uuid) {
		executeTask(new AsyncTask<Object, Void, Object>() {

			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				// The member ID is passed through encodeParam before it goes to the service.
				return SipWebService.getMembInfo(encodeParam((String) params[0]));
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				// A null result means no reply. Both failure paths end the activity when the
				// dialog is confirmed, so the screen never stays open without profile data.
				if (result != null) {
					Map<String, String> response = JsonParser.parseCodeMsg(result
							.toString());
					String code = response.get("code");
					if (code.equals("0")) {
						// Only these server fields are parsed. Member ID, social ID and name come
						// from local preferences and the in-memory memberId instead.
						userInfo = JsonParser.parseWithSign(new String[] {
								"headImg",
								"sign",
								"level",
								"points",
								"days" },
								result.toString());
						userInfo.put(RegisterFields.membIdSocial.toString(),
								prefs.getString(RegisterFields.membIdSocial
										.toString()));
						userInfo.put(RegisterFields.membId.toString(), memberId);
						userInfo.put(RegisterFields.membName.toString(),
								prefs.getString(RegisterFields.membName
										.toString()));
						showUserInfo();
					} else {
						showConfirmDialog(
								"",
								"" + response.get("msg"),
								"",
								new DebouncedDialogClickListener() {
									@Override
									public void onDebouncedClick(
											DialogInterface dialog, int which) {
										finish();
									}
								});
					}
				} else {
					showConfirmDialog("", "", "",
							new DebouncedDialogClickListener() {
								@Override
								public void onDebouncedClick(
										DialogInterface dialog, int which) {
									finish();
								}
							});
				}
			}
		}, uuid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// data can be null when the signature screen returns, and the NullPointerException
			// from getStringExtra is caught here.
			if (requestCode == 273 && resultCode == 34) {
				signText.setText(data.getStringExtra("personal_sign"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Results from the signature screen (request 273) never reach the image switch below.
		if (requestCode == 273 && resultCode == 51) {

		} else {
			switch (requestCode) {
			case 1:
				// A cancelled capture leaves photoFile unwritten, so cropping is skipped.
				if (resultCode != RESULT_OK) {
					break;
				}
				int displayWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getWidth();
				if (displayWidth >= 200) {
					// The camera wrote its full image to photoFile through EXTRA_OUTPUT, so the
					// crop reads that file instead of the intent data.
					cropImage(Uri.fromFile(photoFile), 200);
				} else {
					cropImage(Uri.fromFile(photoFile), 200);
				}
				break;
			case 2:
				if (data != null) {
					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					int screenWidth = wm.getDefaultDisplay().getWidth();
					if (screenWidth >= 400) {
						// The gallery returns the chosen image's URI in data.getData().
						cropImage(data.getData(), 200);
					} else {
						cropImage(data.getData(), 200);
					}
				}
				break;
			case 3:
				if (data != null) {
					// The crop was asked for return-data, so the cropped bitmap arrives in data's
					// extras under "data".
					uploadAvatar(data);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 传值
	 */
	public void showUserInfo() {
		// Called only after userInfo is filled by a successful profile reply.
		parkIdText.setText(userInfo.get(RegisterFields.membId.toString()));
		cityIdText.setText(userInfo.get(RegisterFields.membIdSocial.toString()));
		nameText.setText(userInfo.get(RegisterFields.membName.toString()));
		signText.setText(userInfo.get(UserInfoFields.sign.toString()));
		levelText.setText("" +userInfo.get(UserInfoFields.level.toString()));
		countText.setText(userInfo.get(UserInfoFields.points.toString()));
		daysText.setText(userInfo.get(UserInfoFields.days.toString()));
	}

	/**
	 * 头像及签名条目点击事件
	 */
	private DebouncedClickListener itemClickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.activity_personal_info_img_item:
				showImagePicker();
				break;
			case R.id.activity_personal_info_img:
				// Builds a dimmed popup, 90% of the screen width square, that shows the cached
				// avatar enlarged, with the demo drawable as fallback.
				final int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getWidth();
				View popView = getLayoutInflater().inflate(
						R.layout.activity_personal_infomation, null, false);
				final PopupWindow window = new PopupWindow(popView,
						(int) (width * 0.9), (int) (width * 0.9), true);
				View childView = getLayoutInflater().inflate(
						R.layout.img_dialog, null, false);
				window.setContentView(childView);
				final CircleImageView imageView = (CircleImageView) childView
						.findViewById(R.id.img_dialog);
				Bitmap bitmapOrg = null;
				// ServerConfig.stringToBytes turns the cached string back into the PNG bytes
				// stored by saveAvatar.
				byte[] data = ServerConfig.stringToBytes(imageStore.getImage(memberId));

				if (data != null) {
					bitmapOrg = BitmapFactory
							.decodeByteArray(data, 0, data.length);
				} else {
					avatar.setImageResource(R.drawable.demo);
					bitmapOrg = drawableToBitmap(getResources().getDrawable(
							R.drawable.demo));
				}

				// Also covers cached bytes that BitmapFactory cannot decode, which return null.
				if (bitmapOrg == null) {
					bitmapOrg = drawableToBitmap(getResources().getDrawable(
							R.drawable.demo));
				}
				WindowManager.LayoutParams lp = PersonalInfomationActivity.this
						.getWindow().getAttributes();
				// Dims the activity behind the popup, and the dismiss listener sets alpha back to
				// 1.
				lp.alpha = 0.8f;
				PersonalInfomationActivity.this.getWindow()
						.setAttributes(lp);
				// 设置背景透明
				window.setBackgroundDrawable(new ColorDrawable(0x00000000));
				// Based on bitmap width alone, so the scaled image fills the popup horizontally.
				scale = (float) ((width * 0.9) / bitmapOrg.getWidth());
				final Bitmap scaleImg = scaleBitmap(bitmapOrg, scale);
				imageView.setImageBitmap(scaleImg);
				window.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						WindowManager.LayoutParams lp = PersonalInfomationActivity.this
								.getWindow().getAttributes();
						lp.alpha = 1f;
						PersonalInfomationActivity.this.getWindow()
								.setAttributes(lp);
						// Applies the inverse factor so scaleX/scaleY return to about 1.0 before
						// the next popup.
						Bitmap outImg = rescaleBitmap(scaleImg, 1 / scale);
						imageView.setImageBitmap(outImg);
					}
				});
				((ImageButton) childView.findViewById(R.id.img_btn))
						.setOnClickListener(new DebouncedClickListener() {
							@Override
							public void onDebouncedClick(View v) {
								window.dismiss();
							}
						});
				window.showAtLocation(popView, Gravity.CENTER, 0, 0);
				break;
			case R.id.activity_personal_info_sign_item:
				intent.setClass(PersonalInfomationActivity.this,
						PersonalSignActivity.class);
				intent.putExtra("personal_sign", signText.getText().toString());
				// The reply is handled in onActivityResult: result 34 carries the edited text
				// under "personal_sign".
				startActivityForResult(intent, 273);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 头像选择方式
	 */
	private void showImagePicker() {
		final CameraDialog cameraDialog = new CameraDialog(
				PersonalInfomationActivity.this);
		cameraDialog.setButtons("", new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				cameraDialog.dismiss();
				Intent captureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				// The camera writes to photoFile, whose name was fixed when the activity was
				// constructed.
				startActivityForResult(captureIntent, 1);
			}
		}, "", new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				cameraDialog.dismiss();
				Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
				pickIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// Request code 2 routes the picked image to cropImage in onActivityResult.
				startActivityForResult(pickIntent, 2);
			}
		}, "", new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				cameraDialog.dismiss();
			}
		});
		cameraDialog.getWindow().setGravity(Gravity.BOTTOM);
		cameraDialog.show();
	}

	/*
	 * 裁剪图片
	 */
	private void cropImage(Uri uri, int size) {
		// Asks for a 1:1 crop of size×size pixels, returned inline as a bitmap ("return-data").
		// The result comes back under request code 3 and goes to uploadAvatar.
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(uri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("outputX", size);
		cropIntent.putExtra("outputY", size);
		cropIntent.putExtra("return-data", true);

		// 启动裁剪程序
		startActivityForResult(cropIntent, 3);
	}

	/**
	 * 图片持久化
	 */
	private void saveAvatar(Bundle extras) {
		// Called only after the server accepts the upload. It caches the bitmap as PNG under
		// memberId and then redraws the avatar from that cache.
		if (extras != null) {
			Bitmap bt = (Bitmap) extras.getParcelable("data");
			imageStore.saveImage(memberId, ServerConfig.bytesToString(toPngBytes(bt)));
			loadAvatar();
		}
	}

	public Bitmap decodeBitmap(byte[] bit) {
		// Returns null for an empty array, and BitmapFactory also returns null for bytes it cannot
		// decode. loadAvatar treats both cases as a demo-image fallback.
		if (bit.length != 0) {
			return BitmapFactory.decodeByteArray(bit, 0, bit.length);
		} else {
			return null;
		}
	}

	public byte[] toPngBytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, b);
		return b.toByteArray();
	}

	/**
	 * 头像文件名称
	 */
	private String createPhotoName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * With no cached entry the avatar is left as it is. Only an entry that fails to decode
	 * switches it to the demo drawable.
	 */
	public void loadAvatar() {
		byte[] data = ServerConfig.stringToBytes(imageStore.getImage(memberId));
		if (data != null) {
			Bitmap myBitmap = decodeBitmap(data);
			if (myBitmap != null) {
				avatar.setImageBitmap(myBitmap);
			} else {
				avatar.setImageResource(R.drawable.demo);
			}
		}
	}

	/**
	 * 上传个人头像
	 * */
	public void uploadAvatar(Intent data) {
		// Kept final so onPostExecute can pass the same extras to saveAvatar.
		final Bundle extras;
		if (data == null) {
			return;
		}
		extras = data.getExtras();
		if (extras == null) {
			return;
		}
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			@Override
			protected Object doInBackground(Object... params) {
				Bundle bundle = (Bundle) params[0];
				String uuid = encodeParam(memberId);
				String fileName = encodeParam(memberId + ".jpg");
				// A crop result without a bitmap returns the marker "cancle", which onPostExecute
				// skips silently.
				if (bundle.getParcelable("data") == null) {
					return "cancle";
				}
				// The bitmap is PNG-encoded, turned into a string and then passed through
				// encodeParam, the same way as the member ID and file name.
				String fileImg = encodeParam(ServerConfig.bytesToString(toPngBytes((Bitmap) bundle
						.getParcelable("data"))));
				return SipWebService.changeHeadImg(uuid, fileName, fileImg);
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				// Only a null result (no reply) shows the error dialog. The "cancle" marker shows
				// nothing.
				if (result == null || result.equals("cancle")) {
					if (!"cancle".equals(String.valueOf(result))) {
						showConfirmDialog("",
								"", "",
								null);
					}
				} else {
					Map<String, String> response = JsonParser.parseCodeMsg((result
							.toString()));
					String code = response.get("code");
					if (code.equals("0")) {
						saveAvatar(extras);
					}
					// The server message is shown whether or not the upload succeeded.
					showCenterToast("" + response.get("msg"));
				}
			}
		}, extras);
	}

	/**
	 * 把Drawable类型转化为Bitmap类型
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		// Renders the drawable at its intrinsic size. Translucent drawables get ARGB_8888 to keep
		// alpha, and opaque ones get the smaller RGB_565.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap
				.createBitmap(
						width,
						height,
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	private String encodeParam(String param) {
		// Every value sent to SipWebService from this activity is passed through this first.
		return CryptoUtil.encryptString(param, false);
	}
}
