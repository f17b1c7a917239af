/*
 * Builds and updates one ongoing foreground notification for a service, looking up string and
 * drawable names at runtime in the host app's resources. startForegroundWithNotification must run
 * first: it creates the channel, builds the notification with the disconnected text and keeps the
 * builder. setNotificationTextByName reuses that builder and reposts it under the same id.
 * cancelNotification removes the notification and drops the builder, so later text updates do
 * nothing until the next start.
 */
package dev.cydenor.flutter_v2ray_client.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * Android helper for the V2Ray foreground notification.
 * <p>
 * State text is loaded as plain string resources from the host app (same pattern as
 * {@code vpn_notification_title}).
 */
public final class NotificationHelper {

    @Nullable
    private final Context context;
    /**
     * Passed unchanged to setSmallIcon; resolveVpnNotificationIcon can supply a non-zero value for
     * it.
     */
    private final int smallIconResId;
    /**
     * Null before the first start and after cancelNotification; text updates check it and return
     * early.
     */
    @Nullable
    private NotificationCompat.Builder notificationBuilder;

    public NotificationHelper(@Nullable Context context, int smallIconResId) {
        this.context = context;
        this.smallIconResId = smallIconResId;
    }

    public void startForegroundWithNotification(@Nullable Service service) {
        createNotificationChannel();
        // If the host app lacks the disconnected string, resolveStringId gives 0 and the
        // notification is built with no content text.
        notificationBuilder = buildNotification(
                resolveStringId(NotificationConfig.STRING_DISCONNECTED)
        );
        try {
            // Any exception here is logged, not thrown, and the builder stays set, so later text
            // updates still run.
            service.startForeground(NotificationConfig.VPN_SERVICE_NOTIFICATION_ID, notificationBuilder.build());
        } catch (Exception e) {
            Log.w("NotificationHelper", "startForeground failed", e);
        }
    }

    /** @param stringName e.g. {@code vpn_state_connected} defined in the host app */
    public void setNotificationTextByName(@Nullable String stringName) {
        if (notificationBuilder == null) return;
        final int stringId = resolveStringId(stringName);
        // A 0 id means the name is not defined in the host app, so the shown text is left as it
        // was.
        if (stringId == 0) return;
        try {
            //noinspection DataFlowIssue
            notificationBuilder.setContentText(context.getString(stringId));
            final NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with the same id as the foreground notification replaces it instead of
            // adding a second one, and setOnlyAlertOnce keeps the update from alerting again.
            if (nm != null) nm.notify(NotificationConfig.VPN_SERVICE_NOTIFICATION_ID, notificationBuilder.build());
        } catch (Exception e) {
            Log.w("NotificationHelper", "setNotificationText failed", e);
        }
    }

    public void cancelNotification(@Nullable Service service) {
        try {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            Log.w("NotificationHelper", "stopForeground failed", e);
        }
        // Cleared even when stopForeground threw, so every later setNotificationTextByName call
        // returns at its null check.
        notificationBuilder = null;
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; earlier releases ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        //noinspection DataFlowIssue
        final NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel channel = new NotificationChannel(
                NotificationConfig.VPN_NOTIFICATION_CHANNEL_ID,
                NotificationConfig.VPN_NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        nm.createNotificationChannel(channel);
    }

    private NotificationCompat.Builder buildNotification(int contentTextResId) {

        //noinspection DataFlowIssue
        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final PendingIntent contentIntent;
        if (launchIntent != null) {
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity forward
            // instead of stacking a new one.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
            contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            // With no launch activity for the package, no content intent is set and tapping the
            // notification opens nothing.
            contentIntent = null;
        }

        final int appNameId = resolveStringId(NotificationConfig.STRING_TITLE);
        // For example, if vpn_notification_title is missing, appNameId is 0 and the title falls
        // back to "VPN".
        String title = appNameId != 0 ? context.getString(appNameId) : "VPN";

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationConfig.VPN_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(smallIconResId)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this shows the notification at once instead of letting the
            // system defer it.
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        if (contentTextResId != 0) {
            builder.setContentText(context.getString(contentTextResId));
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder;
    }

    /** Resolves {@code android.content.res.Resources} string id; 0 if unknown. */
    private int resolveStringId(@Nullable String resourceName) {
        //noinspection DataFlowIssue
        return context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
    }

    /**
     * @return androidResId if non-zero; else {@code ic_notification}, else system info icon.
     */
    public static int resolveVpnNotificationIcon(@NonNull Context context, int androidResId) {
        if (androidResId != 0) {
            return androidResId;
        }
        final int id = context.getResources().getIdentifier(
                NotificationConfig.DRAWABLE_NOTIFICATION_ICON, "drawable", context.getPackageName());
        if (id != 0) {
            return id;
        }
        // Falling back to a platform drawable means this method never returns 0, so the builder
        // always gets a valid small icon.
        return android.R.drawable.ic_dialog_info;
    }

}
