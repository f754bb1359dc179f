package com.eltaria.app;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Keeps the push topic subscriptions in line with the stored choices and remote config.
 */
final class PushRegistration {
    private static final String TAG = "NexKartPush";

    /**
     * The offers topic is subscribed exactly when marketing is on and remote config allows offer
     * notifications; otherwise it is unsubscribed.
     */
    static void sync(Context context) {
        try {
            boolean offers = AppTelemetry.enabled(context, "marketing")
                    && FirebaseRemoteConfig.getInstance().getBoolean("offer_notifications_enabled");
            if (offers) FirebaseMessaging.getInstance().subscribeToTopic("offers");
            else FirebaseMessaging.getInstance().unsubscribeFromTopic("offers");
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "Push unavailable: sync", error);
        }
    }
}
