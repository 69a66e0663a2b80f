package com.lansabex.emm.rs.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.lansabex.emm.ors.R;

public class NotificationUtil {
    public Context context = null;
    public String title = null;
    public int smallIcon = 0;
    public String contentText = null;
    public PendingIntent contentIntent = null;
    public RemoteViews customView = null;
    public int channelType = NotificationManager.IMPORTANCE_DEFAULT;
    public boolean fullScreen = false;

    public static NotificationUtil instance = null;

    public static final int NOTIFICATION_ID = 1;
    public static final int NOTIFICATION_ID_HIGH = 2;

    public NotificationUtil(Context context, int smallIcon, RemoteViews customView, int channelType) {
        this.context = context;
        this.title = null;
        this.smallIcon = smallIcon;
        this.contentText = null;
        this.contentIntent = null;
        this.customView = customView;
        this.channelType = channelType;
        this.fullScreen = false;
    }

    public NotificationUtil(Context context, String title, int smallIcon, String contentText, PendingIntent contentIntent, int channelType, boolean fullScreen) {
        this.context = context;
        this.title = title;
        this.smallIcon = smallIcon;
        this.contentText = contentText;
        this.contentIntent = contentIntent;
        this.customView = null;
        this.channelType = channelType;
        this.fullScreen = fullScreen;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static Notification.Builder createChannelBuilder(Context context, int channelType) {
        String CHANNEL_ID = "RemoteSupport_Channel";
        if (channelType != NotificationManager.IMPORTANCE_DEFAULT)
            CHANNEL_ID += channelType;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_NAME = context.getString(R.string.ers_notification_title);

        NotificationChannel notificationChannel =
                new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, channelType);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setShowBadge(false);
        notificationChannel.setSound(null, null);
        mNotificationManager.createNotificationChannel(notificationChannel);
        Notification.Builder builder = createBuilder(context.getApplicationContext(), CHANNEL_ID);
        if (channelType != NotificationManager.IMPORTANCE_DEFAULT)
            builder.setAutoCancel(true);

        return builder;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static Notification.Builder createBuilder(Context context, String CHANNEL_ID) {
       return new Notification.Builder(context, CHANNEL_ID);
    }

    public static Notification buildCompatNotification(Notification.Builder builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return builder.getNotification();
        } else {
            return buildNotification(builder);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static Notification buildNotification(Notification.Builder builder) {
        return builder.build();
    }

    public static Notification createNotification(Context context, String title, int smallIcon, String contentText, PendingIntent contentIntent, RemoteViews customView, int channelType) {
        return createNotification(context, title, smallIcon, contentText, contentIntent, customView, channelType, false);
    }

    public static Notification createNotification(Context context, String title, int smallIcon, String contentText, PendingIntent contentIntent, RemoteViews customView, int channelType, boolean fullScreen) {
        try {
            Notification.Builder builder = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context.getApplicationContext());
            } else {
                // Android O and later need a notification channel
                builder = createChannelBuilder(context, channelType);
            }

            if (title != null)
                builder.setContentTitle(title);
            if (smallIcon != 0)
                builder.setSmallIcon(smallIcon);
            if (contentText != null)
                builder.setContentText(contentText);
            if (contentIntent != null)
                builder.setContentIntent(contentIntent);
            if (fullScreen)
                builder.setFullScreenIntent(contentIntent, true);
            if (customView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setCustomContentView(customView);
                } else {
                    builder.setContent(customView);
                }
            }

            if (channelType != NotificationManager.IMPORTANCE_DEFAULT) {
                builder.setWhen(System.currentTimeMillis());
                builder.setShowWhen(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return buildNotification(builder);
            } else {
                return buildCompatNotification(builder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void dismissNotification(final Context context) {
        try {
            instance = null;

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNM.cancel(NOTIFICATION_ID);
                    } catch (NullPointerException e1) {
                        e1.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void refreshCustomNotification(Context context) {
        if (instance != null && instance.customView != null)
            instance.requestNotification();
    }

    public static void refreshNotification(Context context) {
        if (instance != null)
            instance.requestNotification();
    }

    public static void requestNotification(Context context, int smallIcon, RemoteViews customView, int channelType) {
        instance = new NotificationUtil(context, smallIcon, customView, channelType);
        instance.requestNotification();
    }

    public static void requestNotification(Context context, String title, int smallIcon, String contentText, PendingIntent contentIntent, int channelType) {
        requestNotification(context, title, smallIcon, contentText, contentIntent, channelType, false);
    }

    public static void requestNotification(Context context, String title, int smallIcon, String contentText, PendingIntent contentIntent, int channelType, boolean fullScreen) {
        instance = new NotificationUtil(context, title, smallIcon, contentText, contentIntent, channelType, fullScreen);
        instance.requestNotification();
    }

    public void requestNotification() {
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = null;
                        int notifyId = NOTIFICATION_ID;
                        if (channelType != NotificationManager.IMPORTANCE_DEFAULT) {
                            mNM.cancel(NOTIFICATION_ID_HIGH);
                            notification = createNotification(context, title, smallIcon, contentText, contentIntent, customView, channelType, fullScreen);
                            notifyId = NOTIFICATION_ID_HIGH;
                        } else {
                            mNM.cancel(NOTIFICATION_ID);
                            notification = createNotification(context, title, smallIcon, contentText, contentIntent, customView, channelType, fullScreen);
                        }

                        mNM.notify(notifyId, notification);
                    } catch (NullPointerException e1) {
                        e1.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getContext(NotificationUtil instance) {
        return instance.context;
    }

    public static String getTitle(NotificationUtil instance) {
        return instance.title;
    }

    public static int getSmallIcon(NotificationUtil instance) {
        return instance.smallIcon;
    }

    public static String getContentText(NotificationUtil instance) {
        return instance.contentText;
    }

    public static PendingIntent getContentIntent(NotificationUtil instance) {
        return instance.contentIntent;
    }

    public static boolean isFullScreen(NotificationUtil instance) {
        return instance.fullScreen;
    }

    public static RemoteViews getCustomView(NotificationUtil instance) {
        return instance.customView;
    }

    public static int getChannelType(NotificationUtil instance) {
        return instance.channelType;
    }

    public static int getNotificationIcon(Context context) {
        return R.drawable.icon_white;
    }

    public static boolean hasNotification(final Context context) {
        return instance != null;
    }

    public static boolean hasCustomNotification(final Context context) {
        return instance != null && instance.customView != null;
    }
}
