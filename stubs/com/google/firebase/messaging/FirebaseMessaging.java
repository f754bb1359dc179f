package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Cloud Messaging's client, which needs Google Play services. It logs each
 * registration change under the tag FirebaseStub.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        Log.i("FirebaseStub", "messaging auto init " + enabled);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i("FirebaseStub", "messaging subscribed " + topic);
        return new Task<>(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Log.i("FirebaseStub", "messaging unsubscribed " + topic);
        return new Task<>(null);
    }
}
