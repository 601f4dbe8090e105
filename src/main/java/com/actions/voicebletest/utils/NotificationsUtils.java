/*
 * Builds and posts app notifications and checks notification settings. An instance wraps a context
 * and fetches the NotificationManager lazily. On API 26 and later it registers a high-importance
 * channel before each build, since builders there must name a channel; older versions use a
 * builder without a channel. getNotification returns the notification for the caller to post,
 * while sendNotification posts it under a given id. Static helpers report whether notifications
 * are enabled, open the settings screen through PermissionSettingsUtils, and check whether this
 * package is an enabled notification listener.
 */
package com.actions.voicebletest.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

public class NotificationsUtils {
    private Context context;

    /**
     * Channel id and its user-visible name; the same id must be used by createNotificationChannel
     * and the builder in getChannelNotification.
     */
    public final static String id = "geecare_1";
    public final static String name = "geecare_name_1";
    private NotificationManager manager;
    /**
     * Secure settings key whose value is a colon-separated list of flattened listener component
     * names.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    public static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void gotoNotificationSetting(Context context){

        final String mManufacturer = PermissionSettingsUtils.getManufacturer();
        // Both the "vivo" case and the default call gotoDefault, so every manufacturer gets the
        // same screen.
        switch (mManufacturer) {
            case "vivo":
            default:
                PermissionSettingsUtils.gotoDefault(context);
                break;
        }
    }


    public NotificationsUtils(Context context){
        this.context = context;
    }

    public void createNotificationChannel(){

       // Requires API 26; in this class it is only called behind the Build.VERSION_CODES.O check.
       // The platform allows creating a channel that already exists and does not create a
       // duplicate, so calling this before every notification is allowed.
       NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
       channel.enableLights(true);
       channel.setShowBadge(true);//桌面小标
       channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
       channel.setBypassDnd(true);
       getManager().createNotificationChannel(channel);
    }

    /**
     * Looked up once and cached, so the wrapped context must stay usable for the lifetime of this
     * instance.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * On API 26 and later, the channel's settings decide sound and vibration, not setDefaults or
     * setVibrate. A zero icon, an empty title or content, or a null intent leaves that field
     * unset; a notification without a small icon is rejected when posted.
     */
    public Notification.Builder getChannelNotification(int smallIcon, String title, String content, PendingIntent intent){

        Notification.Builder builder = new Notification.Builder(context.getApplicationContext(), id)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setVibrate(new long[] {100, 100, 100, 100})
                .setWhen(System.currentTimeMillis());
        if (smallIcon != 0) {
            builder.setSmallIcon(smallIcon);
        }
        if (!TextUtils.isEmpty(title)){
            builder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(content)){
            builder.setContentText(content);
        }
        if (intent != null) {
            builder.setContentIntent(intent);
        }

        return builder;
    }

    /**
     * Same fields as getChannelNotification, using the builder without a channel for versions
     * below API 26, where setDefaults and setVibrate do take effect.
     */
    public Notification.Builder getNotification_25(int smallIcon, String title, String content, PendingIntent intent){
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setVibrate(new long[] {100, 100, 100, 100})
                .setWhen(System.currentTimeMillis());
        if (smallIcon != 0) {
            builder.setSmallIcon(smallIcon);
        }
        if (!TextUtils.isEmpty(title)){
            builder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(content)){
            builder.setContentText(content);
        }
        if (intent != null) {
            builder.setContentIntent(intent);
        }

        return builder;
    }

    public Notification getNotification(int smallIcon, String title, String content,  PendingIntent intent){
        Notification notification ;
        // Both branches fill the same fields; only the builder constructor and the channel
        // registration differ.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            Notification.Builder builder = getChannelNotification(smallIcon, title, content, intent);
            notification = builder.build();
        }else{
            Notification.Builder builder = getNotification_25(smallIcon, title, content, intent);
            notification = builder.build();
        }
        return notification;
    }


    /**
     * Posting again with an existing toId replaces the notification shown under that id.
     */
    public void sendNotification(int toId, int smallIcon, String title, String content, PendingIntent intent){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            Notification.Builder builder = getChannelNotification(smallIcon, title, content, intent);
            Notification notification = builder.build();
            getManager().notify(toId, notification);
        } else {
            Notification.Builder builder = getNotification_25(smallIcon, title, content, intent);
            Notification notification = builder.build();
            getManager().notify(toId, notification);
        }
    }

    /**
     * Example: "com.a/.Svc:org.b/.L" splits into two component names, and the result is true if
     * either belongs to this package. Entries that fail to unflatten are skipped, and an empty
     * setting returns false.
     */
    private static boolean isNoticeReaderEnabled(Context context) {
        String pkgName = context.getApplicationContext().getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the system screen where the user grants notification listener access.
     */
    private static void openNotificationAccess(Context context) {
        context.startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }
}
