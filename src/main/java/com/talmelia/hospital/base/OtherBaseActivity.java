/*
 * Base for FragmentActivity screens, offering the same helpers as BaseActivity: a static activity
 * list, screen metrics, creation-time timestamps, a loading dialog, tracked AsyncTasks, and toast
 * and dialog shortcuts. It has no login check, no forced-logout receiver and no status-bar
 * tinting; its resume only warns when offline. Its activityStack is a separate static list, so
 * BaseActivity.logoutAll does not finish these screens.
 */
package com.talmelia.hospital.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.talmelia.hospital.R;
import com.talmelia.hospital.dialog.LoadingDialog;
import com.talmelia.hospital.util.DeviceUtil;
import com.talmelia.hospital.util.NetworkUtil;
import com.talmelia.hospital.util.ServerConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 通用 Activtiy 基类.
 */
public abstract class OtherBaseActivity extends FragmentActivity {
	// 保存所有的启动的Activity作用域
	public static LinkedList<Activity> activityStack = new LinkedList<Activity>();
	protected LoadingDialog progressDialog;

	// network helpr
	protected NetworkUtil networkHelper;

	// screen data
	protected int screenWidth;
	protected int screenHeight;
	protected float screenDensity;

	// current timestamp
	protected String timeStamp;
	protected String dateTime;
	protected String date;

	/**
	 * Tasks started by executeTask; trimTasks prunes finished ones and cancelAllTasks clears it.
	 */
	protected List<AsyncTask<Object, Void, Object>> pendingTasks = new ArrayList<AsyncTask<Object, Void, Object>>();

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServerConfig.selectServer(DeviceUtil.getDeviceId(this));
		// Recorded in this class's own list; onDestroy removes it after super.onDestroy.
		activityStack.add(this);
		//软键盘隐藏
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	
		
		networkHelper = new NetworkUtil(this);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;  // 屏幕宽度（像素）
		screenHeight = metric.heightPixels;  // 屏幕高度（像素）
		screenDensity = metric.density;  // screen density

		progressDialog = new LoadingDialog(this, "请求提交中");
		// Formatted once at creation and never refreshed: 14 digits, "yyyy-MM-dd HH:mm", and 8
		// digits.
		timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
		dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis()));
		date = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(networkHelper.getNetworkType() == NetworkUtil.NetworkType.NONE) {
			showToast("网络连接失败");
		}
	}

	@Override
	protected void onDestroy() {
		// Running tasks are cancelled and the dialog dismissed while the window still exists.
		cancelAllTasks();
		dismissProgress();
		super.onDestroy();
		activityStack.remove(this);
	}

	protected abstract void initViews();

	protected abstract void initData();

	protected abstract void initListeners();

	/**
	 * Prunes, then starts the task on the parallel pool and tracks it. Offline, the task is
	 * cancelled without being started and a toast is shown, so its onPostExecute never runs.
	 */
	protected void executeTask(AsyncTask<Object, Void, Object> task, Object... args) {
		trimTasks();
		if(networkHelper.getNetworkType() != NetworkUtil.NetworkType.NONE) {
			pendingTasks.add(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args));
		} else {
			task.cancel(true);
			showToast("网络连接失败，请稍后重试");
		}
	}

	private void trimTasks() {
		// Prunes only at 10 or more entries and only FINISHED tasks. So 10 running tasks all stay,
		// and the list reaches 11 after the next executeTask.
		if(pendingTasks.size() >= 10) {
			Iterator<AsyncTask<Object, Void, Object>> iterator = pendingTasks.iterator();
			List<AsyncTask<Object, Void, Object>> cancelTasks = new ArrayList<AsyncTask<Object, Void, Object>>();
			while (iterator.hasNext()) {
				AsyncTask<Object, Void, Object> task = iterator.next();
				if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
					task.cancel(true);
					cancelTasks.add(task);
				}
			}
			for (AsyncTask<Object, Void, Object> task : cancelTasks) {
				pendingTasks.remove(task);
			}
			System.gc();
		}
	}

	protected void cancelAllTasks() {
		// cancel(true) may interrupt a running doInBackground; onCancelled then runs instead of
		// onPostExecute.
		for (AsyncTask<Object, Void, Object> task : pendingTasks) {
			if (task != null && !task.isCancelled())
				task.cancel(true);
		}
		pendingTasks.clear();
	}

	/**
	 * 显示提交进度条对话框
	 */
	protected void showProgress(String message) {
		// After 5000 ms, half BaseActivity's delay, a still-showing dialog becomes cancelable, and
		// cancelling shows a timeout toast. Handler() uses the calling thread's Looper, so call
		// this from the main thread.
		if (message != null)
			progressDialog.setMessage(message);
		// 设置对话框不可取消
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (progressDialog.isShowing()) {
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showToast("小医打盹了，请稍后重试");
						}
					});
				}
			}
		}, 5000);
	}

	/**
	 * Dismiss request dialog
	 */
	protected void dismissProgress() {
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * 显示提示：居中悬浮显示
	 */
	protected void showCenterToast(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.common_toast, null);
		TextView textView = (TextView) view.findViewById(R.id.toast_text);
		textView.setText(text);
		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	/**
	 * 显示提示：悬浮显示
	 */
	protected void showToast(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.common_toast, null);
		TextView textView = (TextView) view.findViewById(R.id.toast_text);
		textView.setText(text);
		Toast toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	/**
	 * 显示提示框：单个按钮
	 */
	protected BaseDialog showConfirmDialog(String title, String message, String positive, DialogInterface.OnClickListener positiveListener) {
		// A null negative label makes setNegativeButton hide the second button.
		return showDualButtonDialog(title, message, positive, positiveListener, null, null);
	}

	/**
	 * 显示提示框：左右两个按钮
	 */
	protected BaseDialog showDualButtonDialog(String title, String message, String positive, DialogInterface.OnClickListener positiveListener, String negative, DialogInterface.OnClickListener negativeListener) {
		// No key listener is set here, so BACK and outside touches both cancel this dialog.
		// setCurrentDialog lets its buttons dismiss it.
		BaseDialog alertDialog = new BaseDialog(this, true);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(positive, positiveListener);
		alertDialog.setNegativeButton(negative, negativeListener);
		alertDialog.setCurrentDialog(alertDialog);
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * 显示提示框：单个按钮，点击外部不关闭
	 */
	protected BaseDialog showNonCancelableDialog(String title, String message, String positive, DialogInterface.OnClickListener positiveListener) {
		// The cancelable flag is true, but outside touches are disabled and BACK is consumed, so
		// only the button closes it.
		BaseDialog alertDialog = new BaseDialog(this, true);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(positive, positiveListener);
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		alertDialog.setCurrentDialog(alertDialog);
		alertDialog.show();
		return alertDialog;
	}
}
