/*
 * Handles callbacks from the Baidu push service. A successful bind stores the channel id in the
 * hospital preferences, and a failed one starts the push work again. Each arriving notification is
 * checked for the forced-offline phrase 被迫下线, which triggers a permission-guarded loged broadcast.
 * It then raises an alert whose form depends on the notify, isvibrator and isvoice preferences and
 * the phone's ringer mode, and a tapped notification brings the app forward or starts it.
 */
package com.talmelia.hospital.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.talmelia.hospital.util.DeviceUtil;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.VibrationUtil;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends PushMessageReceiver {

	private PrefsHelper prefs;
	private MediaPlayer player;

	/**
	 * 绑定结果的回调函数。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;

		// Only error code 0 counts as success; the channel id is then saved under the key
		// channelId.
		if (errorCode == 0) {
			// 绑定成功
			prefs = new PrefsHelper(context, "hospital");
			prefs.putString("channelId", channelId);// 保存 channel id
		}else{
			// 绑定失败时重新启动推送服务
			PushManager.startWork(context, 0, "YOUR_BAIDU_PUSH_API_KEY");
		}

		updateContent(context, responseString);
	}

	/**
	 * 接收透传消息的函数，不做处理。
	 * @param context
	 * 上下文
	 * @param message
	 * 推送的消息
	 * @param customContentString
	 * 自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message, String customContentString) {
	}

	@Override
	public void onNotificationArrived(Context context, String title, String description, String customContentString) {
		// The phrase test runs on this combined string, so a match in the title, the description
		// or the custom content counts.
		String notifyString = "onNotificationArrived  title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		
		//判断推送的消息是否是要被迫下线的
		if(notifyString.contains("被迫下线")){
			// Sent with the LOGED permission, so only receivers holding that permission get it.
			// The broadcast carries the notification's text, and data is always loged.
			Intent intent = new Intent();  
			intent.putExtra("data", "loged");
			intent.putExtra("description", description);
			intent.putExtra("title", title);
			intent.putExtra("customContent", customContentString);
			intent.setAction("loged");
			//发送下线广播
			context.sendBroadcast(intent, "com.talmelia.hospital.permission.LOGED");  
		}
		
		// 自定义内容获取方式，mykey和onNotificationClicked中的mykey对应
		if (!TextUtils.isEmpty(customContentString)) {
			// A malformed JSON string is printed and ignored, and the alert still plays.
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				String myvalue = null;
				if (!customJson.isNull("mykey")) {
					myvalue = customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		playNotifyAlert(context);
	}
	
	private void playNotifyAlert(Context context) {
		// Preferences are opened here instead of relying on the field, which onBind sets only on a
		// successful bind.
		prefs = new PrefsHelper(context, "hospital");
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int mode = am.getRingerMode();
		// With notify off, cancelAll clears the notifications this app has shown, and no sound or
		// vibration follows, whatever the ringer mode.
		if (!prefs.getBoolean("notify", true)) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		} else {
			// Silent mode gives nothing, vibrate mode gives only vibration, and any other mode
			// gives vibration and sound. Each is still gated by its preference, which defaults to
			// true.
			switch (mode) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				if (prefs.getBoolean("isvibrator", true)) {
					long[] pattern = new long[] { 400, 450, 400, 450 };
					VibrationUtil.vibratePattern(context, pattern, -1);
				}
				break;
			default:
				if (prefs.getBoolean("isvibrator", true)) {
					long[] pattern = new long[] { 400, 450, 400, 450 };
					VibrationUtil.vibratePattern(context, pattern, -1);
				}
				if (prefs.getBoolean("isvoice", true)) {
					// A new player is made for each alert and releases itself when playback
					// completes.
					player = new MediaPlayer();
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					try {
						AssetFileDescriptor afd = null;
						// The asset is read through its descriptor with start offset and length,
						// because it sits inside the package file rather than as a file of its
						// own.
						afd = context.getAssets().openFd("music/notifcation.mp3");
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						// prepare blocks until the player is ready. Any failure is printed, and
						// the alert ends without sound.
						player.prepare();
						player.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}

	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;

		// 自定义内容获取方式，mykey和onNotificationArrived中对应
		String customContentParam = null;
		if (!TextUtils.isEmpty(customContentString)) {
			JSONObject cusJson = null;
			try {
				cusJson = new JSONObject(customContentString);
				if (!cusJson.isNull("mykey")) {
					customContentParam = cusJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 打开自定义的Activity
		openAppFromPush(context, notifyString);
	}

	private void openAppFromPush(Context context, String message) {
		// Only a running app is brought forward with the pushMessage extra; otherwise the app is
		// started from its launcher.
		if (DeviceUtil.isAppRunning(context)) {
			Intent intent = new Intent(context, MainActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity;
			// the same holds for the launch below.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("pushMessage", "pushMessage");
			context.startActivity(intent);
		} else {
			context.startActivity(new Intent(context,
					PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}

	}

	/**
	 * setTags() 的回调函数。
	 */
	@Override
	public void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
	}

	/**
	 * delTags() 的回调函数。
	 */
	@Override
	public void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
	}

	/**
	 * listTags() 的回调函数。
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
	}
	
	private void updateContent(Context context, String content) {
	}

}
