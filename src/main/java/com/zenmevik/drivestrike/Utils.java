/*
 * Static helpers that build high-priority full-screen notifications and their activity
 * PendingIntents, bring an activity forward through such a notification, and format timestamps in
 * UTC. The notification helpers call each other, so gotoActivity combines the full-screen builder
 * with buildSpecialActivityIntent as the tap action.
 */
package com.zenmevik.drivestrike;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    public static NotificationCompat.Builder buildFullScreenNotificationBuilder(Context context, Intent intent,
                                                                                String notificationChannel, CharSequence title, CharSequence contentText)
    {
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call with a matching intent
        // updates this PendingIntent's extras instead of creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannel)
                .setSmallIcon(R.drawable.baseline_report_problem_black_24)
                .setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setFullScreenIntent(pendingIntent, true);

        return builder;
    }

    public static PendingIntent buildSpecialActivityIntent(Context context, Class _class)
    {
        Intent restoreIntent = new Intent(context, _class);
        // CLEAR_TOP brings an existing instance forward by dropping activities above it; NEW_TASK
        // is needed to start from a non-activity context.
        restoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, restoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent buildActivityPendingIntent(Context context, Intent intent)
    {
        // setFlags replaces any flags already on the caller's intent, and the caller's own object
        // is changed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Restore activity with notification
     *
     */
    public static void gotoActivity(Context context, String notificationChannel, Class _class, String title, String contentText, int notificationId)
    {
        // On API 28 (P) and earlier the activity is started directly, since these versions allow a
        // background start.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
        {
            Intent restoreIntent = new Intent(context, _class);
            restoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(restoreIntent);
        }

        // Newer versions get only the notification; older ones get it in addition to the activity start

        NotificationCompat.Builder builder = buildFullScreenNotificationBuilder(context,
                new Intent(context, _class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                notificationChannel, title, contentText);
        builder.setContentIntent(Utils.buildSpecialActivityIntent(context, _class));

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    public static String getUTCTime(long time) {
        // Built per call with Locale.US and UTC, so output does not depend on device locale or
        // time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(Comms.DATE_FMT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(time));
    }
}
