/*
 * Starts ForegroundService under Robolectric and checks the notification it posts with id 1: its
 * channel, title, text, the app's icon and the foreground flag. Destroying the service must leave
 * no notifications.
 */
package com.talrabex.uniplugin_amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.cyrovio.bjtyzhapp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    @Test
    public void postsTheLocationNotificationWhileRunning() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class,
                new Intent(app, ForegroundService.class)).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // getNotification looks up by id. The test fails if the service posts under any id other
        // than 1.
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("ForegroundService", shown.getChannelId());
        assertEquals("bjtyzhapp", shadowOf(shown).getContentTitle());
        assertEquals("正在持续定位", shadowOf(shown).getContentText());
        assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
        assertTrue((shown.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);

        service.destroy();
        // The notification must go away with the service, not just stop being updated.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
