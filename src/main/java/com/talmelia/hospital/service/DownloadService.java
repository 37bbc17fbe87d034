/*
 * A started service that downloads the file at the "url" extra into demo.apk in the upgrade
 * directory, shows progress in a status-bar notification and then opens the package installer.
 * onStartCommand posts the first notification and starts a thread for prepareDownload, which
 * starts a second thread running downloadTask. The download loop posts codes to uiHandler: 1 per
 * percent step, 0 at end of stream, 3 on any exception. The handler runs on the main thread and
 * updates or cancels notification id 0, launches the install, or stops the service. notification,
 * progress, lastProgress and the streams are fields shared by the handler and the download thread.
 */
package com.talmelia.hospital.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.talmelia.hospital.R;
import com.talmelia.hospital.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载Service
 * 
 */
public class DownloadService extends Service
{

    private String downloadingText = "apk正在下载..."; // 下载中显示的文本
    private String downloadUrl; // 存放apk网络地址
    /**
     * Computed once when the class loads; getUpgradeDir also creates the directory.
     */
    private static final String UPGRADE_DIR = StoragePaths
            .getUpgradeDir(); // apk下载文件夹
    private Context context;
    /**
     * Built in showStartNotification, then changed and re-posted by uiHandler; every post uses id
     * 0, so each replaces the previous one.
     */
    Notification notification;
    private NotificationManager notificationManager;
    /**
     * Loop condition of downloadTask; set true once a read returns no data.
     */
    private boolean finished = false; // 完成标记
    private int progress; // 下载进度

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service only runs through startService.
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate()
    {
        super.onCreate();
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE); // 下载进度Notification
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Without a "url" extra, downloadUrl keeps its earlier value, or null on a first start;
        // new URL(null) then throws and downloadTask reports code 3.
        if (intent.hasExtra("url"))
            downloadUrl = (String) intent.getExtras().get("url"); // 初始化下载地址
 
        progress = 0;
        showStartNotification();
        new Thread()
        {
            public void run()
            {
                prepareDownload();
            }
        }.start();

        // After the process is killed the system will not recreate the service, so an interrupted
        // download is not resumed.
        return START_NOT_STICKY;
    }
    
    /**
     * 准备下载进程
     */
    private void prepareDownload()
    {
        finished = false;
        runDownloadThread();
    }

    /**
     * 安装apk
     */
    private void installApk() {
		// The same fixed name that downloadTask writes to.
		File file = new File(UPGRADE_DIR, "demo.apk");
		if(file.exists()){
			Intent intent = new Intent("android.intent.action.VIEW");   
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://"  + file.toString()), "application/vnd.android.package-archive");   
			startActivity(intent);
		}
	}

    /**
     * 主要更新进度的更新方法
     */
    private Handler uiHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            case 0:
                // 取消通知
                notificationManager.cancel(0);
                installApk(); // 安装APK
                break;
            case 1:
                RemoteViews contentView;
                // Below 100 only the intent is refreshed. At 100 or more the notification becomes
                // auto-cancel, loses its custom view and stopSelf is requested while the download
                // thread reads on to the end of stream.
                if (msg.arg1<100)// 下载未完成
                {
                    contentView = notification.contentView; // 获取现在的notification视图
                }
                // 主要用于消除进度
                else
                {
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.contentView = null;
                    stopSelf();
                }
                // 发送notification本身的动作
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = contentIntent;
                notificationManager.notify(0, notification);
                break;

            case 2:
                notificationManager.cancel(0);
                break;

            // On failure, tapping the notification opens MainActivity and clears it, and the
            // service stops.
            case 3: // 下载出错
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                Intent noteIntent =new Intent(getApplicationContext(), MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(), 0, noteIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = pendingIntent;
                notificationManager.notify(0, notification);
                stopSelf();

                break;
            default:
                break;
            }
        };
    };

    // 程序初始启动时的通知函数
    private void showStartNotification()
    {
        long when = System.currentTimeMillis(); // 获取当前时间
        notification = new Notification(R.drawable.plogo, "开始下载", when); // 开始下载，首先显示一个通知
        // Ongoing, so it cannot be swiped away until code 1 or 3 switches to FLAG_AUTO_CANCEL or
        // code 0 cancels it.
        notification.flags = Notification.FLAG_ONGOING_EVENT; // 指向的事件正在进行
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        notificationManager.notify(0, notification);
    }

    // 为程序启动一个线程，开始下载
    private Thread thread;

    /**
     * Last percentage a message was sent for; it limits messages to one per percent step.
     */
    private int lastProgress = 0;
    private InputStream input = null;
    private FileOutputStream output = null;
    
    private void runDownloadThread()
    {
        thread = new Thread(downloadTask);
        thread.start();
    }

    private Runnable downloadTask = new Runnable()
    {

        public void run()
        {
            try
            {

                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.connect();
                // The Content-Length header is the divisor for the progress percentage.
                final int length = connection.getContentLength();
                input = connection.getInputStream();

                // 本地文件路径 以及 创建文件
                File file = new File(UPGRADE_DIR);
                if (!file.exists())
                {
                    file.mkdirs();
                }

                File outputFile;
                outputFile = new File(UPGRADE_DIR, "demo.apk");

                // Any earlier demo.apk is overwritten.
                output = new FileOutputStream(outputFile);// 输出流
                byte[] buffer = new byte[1024];
                int acculength = 0; // 已下载的长度
                int readLength = 0;
                while (finished == false)
                {
                    readLength = input.read(buffer);
                    acculength += readLength;
                    // Float division then truncation: 20,480 of 2,048,000 bytes gives 1, and 1,536
                    // of 10,240 gives 15.
                    progress = (int) (((float) acculength / length) * 100); // 获取下载进度

                    Message message = uiHandler.obtainMessage();
                    message.what = 1;
                    message.arg1 = progress; // 将该次进度设置为信息的参数
                    // With lastProgress 15, a progress of 15 sends nothing and 16 sends a message.
                    if (progress >= lastProgress + 1)
                    { // 通知栏下载进展每前进1%，发送一条信息
                        uiHandler.sendMessage(message); // 发送信息
                        lastProgress = progress; // 记录最近一次下载进度
                    }
                    if (readLength <= 0)
                    {
                        // Code 0 cancels the notification and starts the installer on the main
                        // thread.
                        uiHandler.sendEmptyMessage(0);
                        finished = true; // 所有数据全部完成，将finished设为true
                    }
                    else
                    {
                        output.write(buffer, 0, readLength);
                    }
                }
                output.close(); // 关闭各种输入/输出流
                input.close();
            }

            catch (Exception ex)
            {
                Message message = uiHandler.obtainMessage();
                message.what = 3;
                uiHandler.sendMessage(message);
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    if (output != null)
                    {
                        output.close();
                    }
                    input.close();
                    if (input != null)
                    {
                        input.close();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    };
}
