package com.talrabex.uniplugin_amap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

/**
 * Posts its notification as soon as it is created. onBind returns null, so it can be started but
 * not bound.
 */
public class ForegroundService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        // true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForegroundNotification() {
        // Below API 26 startForeground is never called, so the service runs as a plain background
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ForegroundService";

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel must exist before the notification below can be shown under CHANNEL_ID.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "持续定位通知", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            Notification notification = new Notification.Builder(this)
                    .setChannelId(CHANNEL_ID)
                    .setContentTitle(Utils.getAppName(this))
                    .setContentText("正在持续定位")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(Utils.getAppIcon(this))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), Utils.getAppIcon(this)))
                    .build();

            // The notification id must be non-zero. Reusing 1 replaces any earlier notification
            // from this service.
            startForeground(1, notification);
        }
    }
}
