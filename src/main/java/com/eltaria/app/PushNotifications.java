package com.eltaria.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push token, incoming messages and the system notification permission. Firebase failures are
 * caught and logged instead of reaching the caller.
 */
final class PushNotifications {
    private static final String TAG = "NexKartPush";
    private static final String CHANNEL = "orders";

    /**
     * Keeps a refreshed token, then resyncs so the new token gets the current registration.
     */
    static void storeToken(Context context, String token) {
        AppTelemetry.prefs(context).edit().putString("push_token", token).apply();
        PushRegistration.sync(context);
    }

    /**
     * Posts the message while the stored notifications choice is on and drops it otherwise. The
     * channel is created on first use; a tap opens MainActivity.
     */
    static void display(Context context, RemoteMessage message) {
        if (!AppTelemetry.enabled(context, "notifications")) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "অর্ডার ও মেসেজ", NotificationManager.IMPORTANCE_DEFAULT));
        Map<String, String> data = message.getData();
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        manager.notify((int) System.currentTimeMillis(), new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }

    /**
     * Whether the system lets this app post notifications.
     */
    static boolean enabled(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static void openSystemSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }

    /**
     * The push SDK registers automatically only while the stored notifications choice is on.
     */
    static void applyOptIn(Context context) {
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(AppTelemetry.enabled(context, "notifications"));
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "Push unavailable: applyOptIn", error);
        }
    }

    /**
     * On SDK 33 and later, asks for POST_NOTIFICATIONS while it is not granted, once in the app's
     * life.
     */
    static void requestPermissionOnce(Activity activity) {
        if (Build.VERSION.SDK_INT < 33
                || AppTelemetry.prefs(activity).getBoolean("permission_asked", false)
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) return;
        AppTelemetry.prefs(activity).edit().putBoolean("permission_asked", true).apply();
        activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
}
