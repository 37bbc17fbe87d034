/*
 * Shared base for the app's screens. On creation, each activity adds itself to a static list,
 * measures the display, prepares a loading dialog and timestamp strings, and registers a
 * permission-guarded "loged" receiver that forces logout. Network work goes through executeTask,
 * which records every started AsyncTask so onDestroy can cancel them. On each resume of a
 * logged-in session, the server is asked which terminal owns the account. If it is not this
 * device, a blocking dialog appears whose buttons end in logoutAll, which finishes every listed
 * activity and exits the process.
 */
package com.talmelia.hospital.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.talmelia.hospital.R;
import com.talmelia.hospital.activity.LoginActivity;
import com.talmelia.hospital.activity.MainActivity;
import com.talmelia.hospital.dialog.LoadingDialog;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.DeviceUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.LogUtil;
import com.talmelia.hospital.util.NetworkUtil;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.util.StatusBarUtil;
import com.talmelia.hospital.wedgit.DebouncedDialogClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 基本Activity类
 * <p/>
 * 统一控制
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * 最近创建的Activity
     */
    protected static Context appContext;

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
    /**
     * With timeStamp above, these strings are formatted once in onCreate from the clock at that
     * moment and never refreshed. They hold the activity's creation time as 14 digits, as
     * "yyyy-MM-dd HH:mm", and as 8 digits.
     */
    protected String dateTime;
    protected String date;

    /**
     * Tasks started through executeTask, in start order. trimTasks prunes finished ones and
     * cancelAllTasks empties the list.
     */
    protected List<AsyncTask<Object, Void, Object>> pendingTasks = new ArrayList<AsyncTask<Object, Void, Object>>();

    private PrefsHelper prefs;


    @SuppressLint({"SimpleDateFormat"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 改变沉浸式状态栏色值
        StatusBarUtil.setStatusBarColor(this, android.R.color.black);
        // Overwritten by each activity as it is created, so getAppContext returns the most
        // recently created activity rather than an application context.
        appContext = this;
        ServerConfig.selectServer(DeviceUtil.getDeviceId(this));
        // Listed so logoutAll can finish it, and onDestroy removes it again. This static list is
        // separate from OtherBaseActivity's list of the same name.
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
        timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis()));
        date = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
        prefs = new PrefsHelper(this, "hospital");

        // intentFilter and forceLogoutReceiver are field initializers, so they exist before
        // onCreate runs. Only senders holding the named permission can deliver this broadcast.
        // Each instance registers its own receiver, so one broadcast reaches every live
        // BaseActivity.
        intentFilter.addAction("loged");
        registerReceiver(forceLogoutReceiver,intentFilter,"com.talmelia.hospital.permission.LOGED",null);
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Offline, only a toast appears and the account check is skipped. The openMainOnResume
        // redirect below still runs either way.
        if(networkHelper.getNetworkType() == NetworkUtil.NetworkType.NONE) {
            showToast("网络连接失败");
        } else {
            if ( ServerConfig.loggedIn ) {
                // 检查账号是否已在其他设备登录
                executeTask(new AsyncTask<Object, Void, Object>() {

                    @Override
                    protected Object doInBackground(Object... params) {
                        // Runs off the main thread. It sends the encrypted stored membId, the
                        // literal "1" and this device's id. The raw reply becomes result; a null
                        // reply makes onPostExecute do nothing.
                        String deviceId = DeviceUtil.getDeviceId(BaseActivity.this);
                        return  SipWebService.getTermUniqueMemb(CryptoUtil.encryptString(prefs.getString(JsonParser.RegisterFields.membId.toString()),true),"1",deviceId);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        if(result != null) {
                            String channelId = prefs.getString("channelId");
                            String clientId = prefs.getString("clientid");
                            LogUtil.error("res",""+channelId);
                            LogUtil.error("res",""+clientId);
                            String code = JsonParser.parseCodeMsg(result.toString()).get("code");
                            if ( code.equals("0") ) {
                                String termUnique = JsonParser.parseFirst(new String[]{"termUnique"}, result.toString()).get("termUnique");
                                if ( channelId == null ) channelId = "";
                                if ( clientId == null ) clientId = "";
                                // The session counts as this device's when termUnique appears
                                // anywhere in channelId + ":" + clientId. Example: channelId "c1"
                                // and clientId "k9" give "c1:k9". A termUnique of "k9" is found at
                                // index 3, so nothing happens. "z7" gives -1 and forces logout. A
                                // null termUnique or a code other than "0" leaves the session
                                // alone.
                                String info = channelId+":"+clientId;
                                if ( termUnique != null ) {
                                    if ( info.indexOf(termUnique) < 0 ) {
                                        // The flag is cleared first so later resumes skip the
                                        // check. login_time is set to the literal string "null"
                                        // rather than removed.
                                        ServerConfig.loggedIn = false;
                                        prefs.putString( "login_time", "null");
                                        // BACK and outside touches are ignored, so the user must
                                        // pick a button. Both buttons end in logoutAll, which
                                        // exits the process. The first one issues a LoginActivity
                                        // start before that.
                                        showNonCancelableDualDialog("下线通知", "您的账号在另外一台设备登录，您已被迫下线", "重新登录", new DebouncedDialogClickListener() {
                                            @Override
                                            public void onDebouncedClick(DialogInterface dialog, int which) {
                                                Intent mIntent = new Intent();
                                                mIntent.setClass(BaseActivity.this,LoginActivity.class);
                                                startActivity(mIntent);
                                                logoutAll();
                                            }
                                        }, "关闭", new DebouncedDialogClickListener() {
                                            @Override
                                            public void onDebouncedClick(DialogInterface dialog, int which) {
                                                logoutAll();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }, new Object());
            }
        }
        // Runs on every resume, even offline. The static flag is reset right after MainActivity is
        // started, so only the first BaseActivity to resume acts on it, and that activity then
        // finishes itself.
        if(ServerConfig.openMainOnResume){
            this.startActivity(new Intent(this, MainActivity.class));
            ServerConfig.openMainOnResume = false;

            this.finish();
        }
    }
    /**
     * 强制下线广播接收器
     */
    IntentFilter intentFilter = new IntentFilter();
    ForceLogoutReceiver forceLogoutReceiver = new ForceLogoutReceiver();
    /**
     * Handles the "loged" broadcast. It drops the logged-in flag, marks login_time as "null", and
     * shows the same blocking two-button dialog as the resume check. The dialog uses the
     * broadcast's description extra when present; if reading it fails or it is absent, the default
     * notice is used.
     */
    class ForceLogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ServerConfig.loggedIn = false;
            prefs.putString("login_time", "null");
            String description = null;
            try{
                description = intent.getStringExtra("description");
            }catch(Exception e) {
                e.printStackTrace();
            }
            if ( description == null ){
                description = "您的账号在另外一台设备登录，您已被迫下线";
            }
            showNonCancelableDualDialog("下线通知", description, "重新登录", new DebouncedDialogClickListener() {
                @Override
                public void onDebouncedClick(DialogInterface dialog, int which) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(BaseActivity.this,LoginActivity.class);
                    startActivity(mIntent);
                    logoutAll();
                }
            }, "关闭", new DebouncedDialogClickListener() {
                @Override
                public void onDebouncedClick(DialogInterface dialog, int which) {
                    logoutAll();
                }
            });
        }
    }
    @Override
    protected void onDestroy() {
        // Tasks are cancelled and the loading dialog dismissed while the window still exists. The
        // receiver registered in onCreate must be released here, once per instance.
        cancelAllTasks();
        dismissProgress();
        unregisterReceiver(forceLogoutReceiver);
        super.onDestroy();
        activityStack.remove(this);
    }

    /**
     * Nothing in this class calls these three hooks; subclasses implement them and call them
     * themselves.
     */
    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();

    /**
     * Prunes finished tasks first, then starts the task on the parallel thread pool with args and
     * records it. executeOnExecutor returns the same task, which is what gets stored. Offline, the
     * task is cancelled without ever being started and a toast is shown, so its onPostExecute
     * never runs.
     */
    protected void executeTask(AsyncTask<Object, Void, Object> task, Object... args) {
        trimTasks();
        if(networkHelper.getNetworkType() != NetworkUtil.NetworkType.NONE) {
            pendingTasks.add(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args));
        } else {
            task.cancel(true);
            showToast("网络连接失败");
        }
    }

    /**
     * Prunes only once the list holds 10 or more entries, and only tasks whose status is FINISHED.
     * Running or pending tasks stay: with 12 entries of which 4 have finished, 8 remain. Removal
     * goes through a second list because removing from pendingTasks while iterating it would throw
     * ConcurrentModificationException.
     */
    private void trimTasks() {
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

    /**
     * cancel(true) may interrupt a running doInBackground, and onCancelled then runs instead of
     * onPostExecute. The list is cleared afterwards.
     */
    protected void cancelAllTasks() {
        for (AsyncTask<Object, Void, Object> task : pendingTasks) {
            if (task != null && !task.isCancelled())
                task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * 显示提交进度条对话框
     */
    public void showProgress(String message) {
        // A null message keeps the current text. The dialog starts non-cancelable. After 10000 ms,
        // if it is still showing, it becomes cancelable, and cancelling shows a timeout toast.
        // Each call posts its own delayed runnable. Handler() binds to the calling thread's
        // Looper, so call this from the main thread.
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
        }, 10000);
    }

    /**
     * Dismiss request dialog
     */
    public void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    protected void showSimpleToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
        return showDualButtonDialog(title, message, positive, positiveListener, null, null);
    }

    protected BaseDialog showNonCancelableDialog(String title, String message, String positive, DialogInterface.OnClickListener positiveListener) {
        // Built cancelable, but outside touches are turned off and the key listener consumes BACK
        // by returning true, so only the button closes it.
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
        // Lets BaseDialog.onClick dismiss this dialog and pass it to the listener; without it, the
        // buttons would not close the dialog.
        alertDialog.setCurrentDialog(alertDialog);
        alertDialog.show();
        return alertDialog;
    }

    /**
     * 显示提示框：左右两个按钮
     */
    protected BaseDialog showDualButtonDialog(String title, String message, String positive, DialogInterface.OnClickListener positiveListener, String negative, DialogInterface.OnClickListener negativeListener) {
        // Outside touches still dismiss this dialog, since it is built cancelable and
        // touch-outside is left on; BACK is consumed. A null negative label hides the second
        // button, which is how showConfirmDialog gets one button.
        BaseDialog alertDialog = new BaseDialog(this, true);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(positive, positiveListener);
        alertDialog.setNegativeButton(negative, negativeListener);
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

    /**
     * 显示双按钮提示框，点击外部不关闭（用于强制下线提醒）
     */
    protected BaseDialog showNonCancelableDualDialog(String title, String message, String positive, DialogInterface.OnClickListener positiveListener, String negative, DialogInterface.OnClickListener negativeListener) {
        BaseDialog alertDialog = new BaseDialog(this, true);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(positive, positiveListener);
        alertDialog.setNegativeButton(negative, negativeListener);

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

    /**
     * 退出应用程序
     */
    public static void logoutAll() {
        // Finishes every activity in BaseActivity's list, not OtherBaseActivity's, then clears it
        // and drops the logged-in flag. System.exit(0) then ends the whole process.
        for (Activity activity : activityStack) {
            activity.finish();
        }
        activityStack.clear();
        ServerConfig.loggedIn = false;
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides any loading dialog when the screen leaves the foreground; dismissProgress does
        // nothing if it is not showing.
        dismissProgress();
    }
}
