/*
 * Provides two static helpers that take an Android context. One returns the Settings ANDROID_ID
 * string, or an empty string when none is available. The other posts a high-priority status-bar
 * notification that reopens the app's launcher activity with a "tabname" extra of "schedule". On
 * Android 8 and later, the notification path first makes sure its channel exists, then builds the
 * notification and wraps the launch intent in a PendingIntent.
 */
package com.quasavo.excelcontacts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.quasavo.sacontacts.R;

public class AppUtil {
    static final String TAG = "AppUtil";
    /**
     * Used for channel lookup, channel creation and the Builder, so later calls find and reuse the
     * channel created by the first call.
     */
    public final static String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_PUSH_MESSAGE";
    public final static String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_PUSH_MESSAGE";
    public final static String NOTIFICATION_CHANNEL_DESCRIPTION = "NOTIFICATION_CHANNEL_DESCRIPTION_PUSH_MESSAGE";
    public final static String NOTIFY_GROUP = "NOTIFY_GROUP_PUSH_MESSAGE";

    /**
     * Reads Settings ANDROID_ID on every API level, since both branches run the same query.
     */
    public static String getIMEI(Context context) {

        String ret = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // from android 10
                    ret = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
                } else {
                    ret = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
                }
            }
            // Null and empty results both become "", so callers never receive null.
            if (ret != null && !"".equals(ret)) {
                return ret;
            } else {
                return "";
            }

        } catch (Exception e) {
            e.printStackTrace(); 
        } finally {
            // A return in finally overrides the try's return and discards any caught or uncaught
            // exception, so the result is always ret or "", even after a failure.
            if(ret != null && !"".equals(ret))
                return ret;
            else
               return "";
        }

    }

    public static void toastOnStatusBar(Context context, String title, String message) {

        // notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        Notification.Builder notification;
        // Android 8 (API 26) requires a channel. It is created only when lookup returns null, so
        // later calls leave the existing channel's settings untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (channel == null) {
                channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                channel.setLightColor(Color.GREEN);
                notificationManager.createNotificationChannel(channel);
            }
            notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            // Before channels existed, the builder's priority decides how prominently the
            // notification is shown.
            notification = new Notification.Builder(context);
            notification.setPriority(Notification.PRIORITY_HIGH);
        }

        // Setting all bits enables every default, including sound, vibration and lights.
        notification.setDefaults(0xFFFFFFFF);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        String packageName = context.getPackageName();
        // Looks up the package's launcher activity class so the intent can target it explicitly.
        String className = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        Log.d(TAG, "packagename="+packageName);
        Log.d(TAG, "classname="+className);
        intent.setComponent(new ComponentName(packageName, className));
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance of the activity
        // instead of stacking a new one. NEW_TASK allows the start to come from a non-activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tabname", "schedule");

        PendingIntent pendingIntent;

        // Android 12 (API 31) requires a mutability flag. CANCEL_CURRENT replaces any earlier
        // PendingIntent with request code 0, so the newest extras apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.push);
        notification
                .setSmallIcon(R.mipmap.push_small)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent);

        notification.setColor(context.getResources().getColor(R.color.colorPrimary));

        notification.setGroupSummary(true);
        notification.setGroup(NOTIFY_GROUP);
        // The fixed id 1 means each call replaces the previous notification instead of adding
        // another one.
        notificationManager.notify(1, notification.build());
    }
}
