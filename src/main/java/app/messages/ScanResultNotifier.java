/*
 * Builds and posts the warning notification for scan results. builder supplies a
 * Notification.Builder with the system warning icon and, on Android O and later, a channel named
 * after this class. notifyResult adds the title and text, makes the notification dismiss on tap
 * and posts it under the fixed NOTIFICATION_ID, so a later result replaces the earlier
 * notification instead of adding a second one.
 */
package app.messages;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import common.log.Logger;

import common.text.DecodedStrings;

public final class ScanResultNotifier {
    public static final int NOTIFICATION_ID = 12345;

    public static Notification.Builder builder(Context context) {
        Notification.Builder builder;
        // From API 26 a builder needs a channel id; creating a channel whose id already exists
        // does not add another, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = ScanResultNotifier.class.getSimpleName();
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(android.R.drawable.stat_sys_warning);
    }

    /** Tells the user that the scan found something; message null shows the default text. */
    public static void notifyResult(Context context, String message) {
        String text = message != null ? message : DecodedStrings.decodeMessage("");
        Notification notification = builder(context)
                .setContentTitle(Logger.decode(""))
                .setContentText(text)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }
}
