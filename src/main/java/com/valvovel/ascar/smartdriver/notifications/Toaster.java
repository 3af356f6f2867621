/*
 * Shows each message to the user twice, as a short Toast and as a status-bar notification. Callers
 * pass a Context and either a string resource id or ready text. Every public method ends in
 * showToast(String, Context), which posts both.
 */
package com.valvovel.ascar.smartdriver.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.valvovel.ascar.smartdriver.R;

public class Toaster {

    /**
     * msg is a string resource id, not text; it is looked up through the context's resources
     * before display.
     */
    public static void showToast(int msg, Context context) {
        String message = context.getResources().getString(msg);
        showToast(message, context);
    }

    public static void showSendingChanges(Context context) {
        String message = context.getResources().getString(R.string.sending_changes_to_server);
        showToast(message, context);
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        showNotification(message,context);
    }

    private static void showNotification(String message, Context context) {
        Notification.Builder builder =  new Notification.Builder(context);
        // Tapping the notification starts the class of the passed context, so it reopens the
        // calling screen.
        Intent notificationIntent = new Intent(context,context.getClass());
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Wap2 Smart Driver")
                .setContentIntent(intent)
                .setContentText(message);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is a fixed resource constant, so each new message replaces the
        // previous notification instead of adding another.
        notificationManager.notify(R.drawable.notification_template_icon_bg, builder.getNotification());
    }
}
