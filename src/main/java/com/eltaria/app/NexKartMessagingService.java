/*
 * Receives Firebase messaging callbacks and passes them to PushNotifications: new tokens go to
 * storeToken, incoming messages go to display.
 */
package com.eltaria.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class NexKartMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushNotifications.storeToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushNotifications.display(this, message);
    }
}
