/*
 * Keeps a foreground service alive for as long as the app's task exists, so that the USB device
 * can be released through AppManager when the user swipes the app out of the recent-tasks list.
 * onCreate registers the notification channel and then promotes the service to the foreground with
 * an ongoing, silent notification. onTaskRemoved releases the device synchronously and then stops
 * the service. Binding is not supported, so the service is only ever started.
 */
package com.cynevan.musicbox.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.LogUtil;

/**
 * 前台服务，用于在 APP 退出（从最近任务划掉）时释放 USB 设备。
 * 利用 onTaskRemoved 回调执行 release。
 */
public class USBReleaseService extends Service {

    private static final String CHANNEL_ID = "usb_release_channel";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("USBReleaseService: onCreate");
        // On Android O and later, startForeground needs the channel to be registered already, so
        // this call must stay before it.
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("USBReleaseService: onStartCommand");
        // If the system kills the process, START_STICKY makes it recreate the service and call
        // this method again, possibly with a null intent, which is fine because the intent is
        // ignored.
        return START_STICKY;
    }

    /**
     * APP 被从最近任务列表划掉时调用。
     * <p>
     * 此处直接同步释放 USB 设备，然后停止服务。
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        LogUtil.d("USBReleaseService: onTaskRemoved - APP 被从最近任务划掉，释放 USB 设备");
        // The release runs on the main thread before stopSelf, so the device is freed before the
        // service begins shutting down.
        AppManager.getInstance().releaseDevice();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("USBReleaseService: onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind request.
        return null;
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "USB Device Control",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("用于在 APP 退出时释放 USB 设备");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                // Creating a channel whose id already exists does not add a duplicate, so
                // repeating this on every onCreate is harmless.
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("MelneMex")
                .setContentText("设备控制服务运行中")
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setSilent(true)
                .build();
    }
}
