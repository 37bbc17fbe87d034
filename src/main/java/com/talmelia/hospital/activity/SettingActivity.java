/*
 * Drives the settings screen, where one debounced click listener sends each row to navigation,
 * cache clearing, sharing or logout. Logout calls the server in the background. On success it
 * opens the login screen, resets the login state and finishes every activity in activityStack.
 * Sharing copies a logo from assets to external storage and opens the ShareSDK one-key share
 * panel. A broadcast receiver listening for the "share" action reports successful shares to the
 * server. It is registered in initData and unregistered in onDestroy.
 */
package com.talmelia.hospital.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CacheUtil;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.JsonParser.RegisterFields;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity{
	private TextView titleText;
	private ImageButton backButton;
	private RelativeLayout newMessageItem,clearCacheItem,versionCheckItem,downloadItem,shareItem,logoutItem;
	
	/**
	 * Backed by the preference file named "hospital"; membId is read from it once, in initViews,
	 * and used by logout.
	 */
	private PrefsHelper prefs ;
	private String membId;
	/**
	 * The receiver and filter are created along with the activity, but the filter only gets its
	 * action in initData, just before registration.
	 */
	ShareResultReceiver shareReceiver = new ShareResultReceiver();
	IntentFilter shareFilter = new IntentFilter();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initViews();
		initData();
		initListeners();
	}
	
	@Override
	protected void initViews() {
		prefs = new PrefsHelper(this,"hospital");
		membId = prefs.getString(RegisterFields.membId.toString());
		titleText = (TextView)findViewById(R.id.normal_title_text);
		backButton = (ImageButton)findViewById(R.id.normal_title_back);
		newMessageItem = (RelativeLayout)findViewById(R.id.activity_setting_newmessage);
		clearCacheItem = (RelativeLayout)findViewById(R.id.activity_setting_clear);
		versionCheckItem = (RelativeLayout)findViewById(R.id.activity_setting_banbenjc);
		shareItem = (RelativeLayout)findViewById(R.id.activity_setting_share);
		downloadItem = (RelativeLayout)findViewById(R.id.activity_setting_download);
		logoutItem = (RelativeLayout)findViewById(R.id.activity_setting_logout);
	}

	@Override
	protected void initData() {
		logoutItem.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		newMessageItem.setOnClickListener(clickListener);
		clearCacheItem.setOnClickListener(clickListener);
		downloadItem.setOnClickListener(clickListener);
		versionCheckItem.setOnClickListener(clickListener);
		shareItem.setOnClickListener(clickListener);
		shareFilter.addAction("share");
		registerReceiver(shareReceiver, shareFilter);
	}

	@Override
	protected void initListeners() {
		titleText.setText(getResources().getString(R.string.personal_fragment_setting));
	}
	
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			// Only the navigation cases use this Intent; the other cases ignore it.
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.normal_title_back:
				finish();
				break;
			case R.id.activity_setting_newmessage:
				intent.setClass(SettingActivity.this, NotifyCenterActivity.class);
				startActivity(intent);
				break;
			case R.id.activity_setting_clear:
				clearCache();
				break;
			case R.id.activity_setting_banbenjc:
				intent.setClass(SettingActivity.this, VersionCheckActivity.class);
				startActivity(intent);
				break;
			case R.id.activity_setting_download:
				intent.setClass(SettingActivity.this, AppDownloadActivity.class);
				startActivity(intent);
				break;
			case R.id.activity_setting_share:
				// 分享
				showShare();
				break;
			case R.id.activity_setting_logout:
				//退出登录
				showDualButtonDialog("提示", "是否退出？", "取消", null, "确定", new DebouncedDialogClickListener() {
					@Override
					public void onDebouncedClick(DialogInterface dialog, int which) {
						logout(membId);
					}
				});
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 退出登录
	 */
	private void logout(final String membId){
		executeTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				// 请求开始显示进度条
				showProgress("");
			}
			@Override
			protected Object doInBackground(Object... params) {
				// The member id, channel code and stored channel id are each encrypted with the
				// false mode. The reply is parsed directly, with no decryption step.
				return SipWebService.logout(encryptParam((String) params[0]),encryptParam(ServerConfig.channelCode),encryptParam(prefs.getString("channelId")));
			}
			
			@Override
			protected void onPostExecute(Object result) {
				dismissProgress();
				if(result != null){
					Map<String , String> map = JsonParser.parseCodeMsg(result.toString());
					if (map.get("code").equals("0")) {
						// On success, the login screen is started first. Then loggedIn is cleared,
						// login_time is set to the literal string "null", and every activity in
						// activityStack is finished and removed.
						Intent intent = new Intent();
						intent.setClass(SettingActivity.this, LoginActivity.class);
						startActivity(intent);
						ServerConfig.loggedIn = false;
						prefs.putString("login_time", "null");
						for (Activity activity : activityStack) {
							activity.finish();
						}
						activityStack.clear();
					}else {
						showConfirmDialog("提示", map.get("msg") , "知道了",null);
					}
				}else {
					showConfirmDialog("提示", "网络连接失败，请稍后重试！" , "知道了",null);
				}
			};
			
		}, membId);
	}
	
	/**
	 * 通过ShareSDK一键分享
	 */
	private void showShare(){
		// The SDK is initialized again on every share tap.
		ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize(); 
		// 分享标题
        oks.setTitle("分享");
	// titleUrl是标题的网络链接
       oks.setTitleUrl("http://mp.weixin.qq.com/s/9J21XTrhdPT-rCbQ0tSJNg");
       // text是分享文本
       oks.setText("苏州园区掌上医保http://mp.weixin.qq.com/s/9J21XTrhdPT-rCbQ0tSJNg");
       // imagePath是图片的本地路径
   	   oks.setImagePath("file:///android_asset/plogo.png");
   	  // 加载assets目录下的图片plogo.png
  	   try {
			// The asset is copied to spfhos.png in the external storage root. If reading it
			// throws, the error is printed and sharing still goes ahead with the path set below.
			saveImage(readStream(getAssets().open("plogo.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}// 保存图片到SD卡  
   	   // Replaces the asset path set a few lines above, so the panel uses the copied file.
   	   oks.setImagePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/spfhos.png");// 确保SDcard下面存在此张图片
       // 分享链接
       oks.setUrl("http://mp.weixin.qq.com/s/9J21XTrhdPT-rCbQ0tSJNg");
       // site是分享此内容的网站名称
       oks.setSite(getString(R.string.app_name));
       // siteUrl是分享此内容的网站地址
       oks.setSiteUrl("http://mp.weixin.qq.com/s/9J21XTrhdPT-rCbQ0tSJNg");
       // 启动分享GUI
       oks.show(this);
	}
	
	/**
	 * 读取输入流
	 */
	private byte[] readStream(InputStream inStream) throws IOException {  
       // Reads one byte at a time until read returns -1, then closes both streams, so callers must
       // not reuse the input stream.
       ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
       int temp = -1;  
       while ((temp = inStream.read()) != -1) {  
           outStream.write(temp);  
       }  
       byte[] b = outStream.toByteArray();  
       outStream.close();  
       inStream.close();
       return b;  
   }  
	
   /**
    * 保存到SD卡
    * @param bytes 图片字节数组
    */
   public void saveImage(byte[] bytes) {  
       FileOutputStream fos;  
       try {  
           // Writes to a fixed name, overwriting any earlier copy each time sharing is opened.
           fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "spfhos.png"));  
           try {  
               fos.write(bytes);  
               fos.flush();  
           } catch (IOException e) {  
               e.printStackTrace();  
          }  
           fos.close();
      } catch (IOException e) {  
          e.printStackTrace();  
      }  
  }  
	private void clearCache() {
		try {
			String  cacheSize = CacheUtil.getCacheSize(this);
			// CacheUtil's size text "0K" is taken to mean there is nothing to clear; any other
			// text leads to a confirmation dialog showing that size.
			if (cacheSize.equals("0K")) {
				showConfirmDialog("提示","已无缓存，无需清理。","确定",null);
			} else {
				// Both buttons share cacheClearListener, which tells them apart by the which
				// argument.
				showDualButtonDialog("提示", "缓存大小为"+cacheSize+",是否清理？", "取消", cacheClearListener, "确定", cacheClearListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides any progress indicator when the screen is paused, even if a task is still running;
		// each task's onPostExecute or handleResult dismisses it again.
		dismissProgress();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in initData.
		unregisterReceiver(shareReceiver);
	}

	DebouncedDialogClickListener cacheClearListener = new DebouncedDialogClickListener() {
		
		@Override
		public void onDebouncedClick(DialogInterface dialog, int which) {
			// Only which values 0 and 1 are handled: 0 closes the dialog, and 1 clears the cache
			// and shows a toast. Any other value does nothing.
			switch (which) {
			case  0:
				dialog.dismiss();
				break;
			case 1:
				CacheUtil.clearCache(SettingActivity.this);
				Toast.makeText(SettingActivity.this, "清理成功！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * 内部类接收广播
	 */
	class ShareResultReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The extra defaults to 0 when missing, so only a broadcast that carries shares ==
				// 1 leads to a request. The member id is read fresh from preferences, not from the
				// membId field.
				int shares = intent.getIntExtra("shares", 0);
				if (1==shares) {
					submitShareResult(prefs.getString(RegisterFields.membId.toString()),intent.getStringExtra("dealType"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 分享成功后，提交分享结果
	 */
	private void submitShareResult(String membId,String dealType) {
		// Runs through execute directly rather than through executeTask, which logout uses.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return shareRequest(params);
			}

			@Override
			protected void onPostExecute(String result) {
			    handleResult(result);
			}

			@Override
			protected void onPreExecute() {
				showProgress("");
			}

			protected String shareRequest(String... params) {
				// Both values are encrypted with the same false mode that logout uses.
				return SipWebService.share(encryptParam(params[0]),encryptParam(params[1]));
			}

			protected void handleResult(String result) {
				dismissProgress();
				if(result != null){
					Map<String, String> map = JsonParser.parseCodeMsg(result.toString());
					if (map != null) {
						// Code "1" shows a success text followed by the server message, and "0"
						// shows the success text alone. "-1" and every other code show only the
						// server message. If the map is null, no dialog appears, but progress has
						// already been dismissed.
						if ( map.get("code").equals("1")) {
							showConfirmDialog("提示", "分享成功"+map.get("msg"), "确定", null);
						} else if (map.get("code").equals("-1")) {
							showConfirmDialog("提示", map.get("msg"), "确定", null);
						} else if (map.get("code").equals("0")) {
							showConfirmDialog("提示", "分享成功", "确定", null);
						} else {
							showConfirmDialog("提示", map.get("msg"), "确定", null);
						}
					}
				} else {
					showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了",null);
				}
			}
		}.execute(membId,dealType);
	}
	
	/**
	 * encrypt string
	 */
	private String encryptParam(String content) {
		return CryptoUtil.encryptString(content, false);
	}
}
