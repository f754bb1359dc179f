/*
 * Robolectric tests for the push path through NexKartMessagingService. A received data message
 * must become a system notification only while the notifications choice is on. A new token must be
 * stored and must set the offers topic subscription from the marketing choice and Remote Config.
 */
package com.eltaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * The field initializer runs for each test instance, so every test gets a newly created
     * service.
     */
    private final NexKartMessagingService service =
            Robolectric.buildService(NexKartMessagingService.class).create().get();

    private List<Notification> posted() {
        return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void receive() {
        Bundle data = new Bundle();
        data.putString("title", "Order shipped");
        data.putString("body", "Arrives tomorrow");
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void messageIsPostedWhileNotificationsAreOn() {
        // Only the stored choice is set. The system permission is not consulted by display.
        AppTelemetry.prefs(service).edit().putBoolean("notifications", true).commit();
        receive();
        Notification notification = posted().get(0);
        assertEquals("Order shipped", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Arrives tomorrow", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageIsDroppedWhileNotificationsAreOff() {
        // With nothing stored, the notifications choice reads false and the message is dropped.
        receive();
        assertTrue(posted().isEmpty());
    }

    @Test
    public void newTokenIsKeptAndOffersFollowMarketingAndRemoteConfig() {
        // With marketing on, the offers subscription depends only on the Remote Config flag.
        AppTelemetry.prefs(service).edit().putBoolean("marketing", true).commit();
        AppTelemetry.initialize(service);
        service.onNewToken("token-1");
        assertEquals("token-1", AppTelemetry.prefs(service).getString("push_token", null));
        assertTrue(MainActivityTest.firebaseLog().endsWith("messaging subscribed offers"));

        // Defaults are merged into the stub's single instance, so turning the flag off makes the
        // next sync unsubscribe.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("offer_notifications_enabled", false));
        service.onNewToken("token-2");
        assertTrue(MainActivityTest.firebaseLog().endsWith("messaging unsubscribed offers"));
        AppTelemetry.initialize(service);
    }
}
