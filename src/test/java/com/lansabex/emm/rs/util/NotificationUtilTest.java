/*
 * Posts a notification with a custom view and a plain notification, and checks which of them each
 * refresh call reposts after all notifications are cancelled. Every idle() runs whatever is queued
 * on the main looper before the shadow NotificationManager is read.
 */
package com.lansabex.emm.rs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.RemoteViews;

import com.lansabex.emm.ors.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {
    @Test
    public void customViewNotificationIsPostedAndRefreshed() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews view = new RemoteViews(app.getPackageName(), R.layout.popup);

        NotificationUtil.requestNotification(app, R.drawable.icon_white, view, NotificationManager.IMPORTANCE_DEFAULT);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NotificationUtil.hasCustomNotification(app));
        assertNotNull(shadowOf(nm).getNotification(NotificationUtil.NOTIFICATION_ID));
        // The first request also creates the channel RemoteSupport_Channel with the visible name
        // Remote support.
        assertEquals("Remote support", nm.getNotificationChannel("RemoteSupport_Channel").getName().toString());

        nm.cancelAll();
        // After cancelAll, the refresh call has to repost the custom notification under the same
        // NOTIFICATION_ID.
        NotificationUtil.refreshCustomNotification(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(NotificationUtil.NOTIFICATION_ID));

        NotificationUtil.requestNotification(app, "T", R.drawable.icon_white, "text", null, NotificationManager.IMPORTANCE_HIGH);
        shadowOf(Looper.getMainLooper()).idle();
        // A plain notification turns the custom state off, so refreshCustomNotification now posts
        // nothing and only refreshNotification reposts it under NOTIFICATION_ID_HIGH.
        assertFalse(NotificationUtil.hasCustomNotification(app));
        nm.cancelAll();
        NotificationUtil.refreshCustomNotification(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(NotificationUtil.NOTIFICATION_ID_HIGH));
        NotificationUtil.refreshNotification(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(NotificationUtil.NOTIFICATION_ID_HIGH));
        NotificationUtil.dismissNotification(app);
    }
}
