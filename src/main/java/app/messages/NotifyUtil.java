package app.messages;

import android.app.NotificationManager;
import android.content.Context;

public final class NotifyUtil {

    /** Removes the SDK's notification with this id. */
    public static void cancel(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
