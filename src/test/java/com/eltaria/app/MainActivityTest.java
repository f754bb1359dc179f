/*
 * Robolectric tests that launch MainActivity and drive its WebView callbacks, the delayed prompt
 * and the settings dialog. Results are checked through the stored preferences and through the
 * Firebase stub calls logged under the tag FirebaseStub. Because the log is compared with contains
 * and endsWith, the order in which the app calls Firebase is part of what is tested. Dialog
 * buttons and switches are found by position in the view tree, so their index follows layout
 * order.
 */
package com.eltaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** What the Firebase stand-ins were handed, one line a call. */
    static String firebaseLog() {
        // Joins messages in logging order. An endsWith check therefore tests the latest call, and
        // a contains check with a newline tests that two calls were adjacent.
        return ShadowLog.getLogsForTag("FirebaseStub").stream().map(item -> item.msg)
                .collect(Collectors.joining("\n"));
    }

    private static SharedPreferences prefs() {
        return AppTelemetry.prefs(RuntimeEnvironment.getApplication());
    }

    private static MainActivity start() {
        // setup() creates, starts, resumes and shows the activity, so onCreate has run and the
        // options menu exists when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Matches the exact class, not instanceof. Switch descends from Button and TextView, so
        // asking for Button skips switches, and asking for TextView skips both buttons and
        // switches.
        if (root.getClass() == type) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static Dialog openSettings(MainActivity activity) {
        // Runs queued main-looper work for 100 ms before the menu item is selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MenuItem item = shadowOf(activity).getOptionsMenu().getItem(0);
        assertEquals("নোটিফিকেশন সেটিংস", item.getTitle());
        activity.onOptionsItemSelected(item);
        // Returns whatever dialog was shown last, so this relies on the selected item having
        // opened one.
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int button) {
        // The index is the button's position in a depth-first walk of the decor. The tests treat 0
        // as save and 1 as cancel.
        views(dialog.getWindow().getDecorView(), Button.class).get(button).performClick();
        // Idles 250 ms so that work posted by the click, such as dismissal and saving, finishes
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void startLoadsShopPageWithEveryConsentOff() {
        MainActivity activity = start();
        // The WebView is the content frame's first child because it was passed directly to
        // setContentView.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.site_url), shadowOf(web).getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        String log = firebaseLog();
        // With nothing stored, every consent type is denied and each collection switch is off. The
        // newlines also require the reports to be deleted right after crash collection is turned
        // off, and the offers unsubscribe to follow the fetch directly.
        assertTrue(log, log.contains("analytics consent {ANALYTICS_STORAGE=DENIED, AD_STORAGE=DENIED, "
                + "AD_USER_DATA=DENIED, AD_PERSONALIZATION=DENIED}"));
        assertTrue(log.contains("analytics collection false"));
        assertTrue(log.contains("crash collection false\ncrash reports deleted"));
        assertTrue(log.contains("performance collection false"));
        assertTrue(log.contains("remote config fetched, nothing new activated\nmessaging unsubscribed offers"));
    }

    @Test
    public void promptSaveTurnsNotificationsOnAndAsksPermissionOnce() {
        MainActivity activity = start();
        // Advances 2000 ms so the prompt posted in onCreate has fired before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        tap(prompt, 0);
        assertFalse(prompt.isShowing());
        // The preference map must match exactly: save writes each consent key with only
        // notifications on, plus permission_asked from the single permission request.
        assertEquals(Map.of("choice_saved", true, "notifications", true, "marketing", false,
                "analytics", false, "crash", false, "performance", false, "permission_asked", true),
                prefs().getAll());
        assertTrue(firebaseLog().contains("messaging auto init true"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A second launch after choice_saved was stored must not prompt again, so the latest
        // dialog is still the first prompt.
        MainActivity again = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(prompt, ShadowDialog.getLatestDialog());
        // Saving settings with notifications on does not ask a second time, because
        // permission_asked is already stored.
        tap(openSettings(again), 0);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void promptCancelOnlyMarksChoiceSaved() {
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        tap(ShadowDialog.getLatestDialog(), 1);
        // Cancel writes choice_saved and nothing else: no consent key and no permission_asked.
        assertEquals(Map.of("choice_saved", true), prefs().getAll());
    }

    @Test
    public void settingsStoreMarketingOnlyWithNotifications() {
        // commit writes synchronously, so the value is in place before start reads it.
        prefs().edit().putBoolean("choice_saved", true).commit();
        MainActivity activity = start();
        Dialog settings = openSettings(activity);
        List<Switch> switches = views(settings.getWindow().getDecorView(), Switch.class);
        Switch notifications = switches.get(0);
        Switch marketing = switches.get(1);
        // Marketing starts disabled while notifications are off.
        assertFalse(notifications.isChecked() || marketing.isEnabled());
        ((View) notifications.getParent()).performClick();
        assertTrue(notifications.isChecked() && marketing.isEnabled());
        marketing.setChecked(true);
        tap(settings, 0);
        assertTrue(prefs().getBoolean("notifications", false) && prefs().getBoolean("marketing", false));
        assertTrue(firebaseLog().endsWith("messaging subscribed offers"));

        settings = openSettings(activity);
        switches = views(settings.getWindow().getDecorView(), Switch.class);
        assertTrue(switches.get(0).isChecked() && switches.get(1).isChecked());
        switches.get(0).setChecked(false);
        assertFalse(switches.get(1).isEnabled());
        // Cancel discards the unsaved switch-off, so notifications stay stored as on.
        tap(settings, 1);
        assertTrue(prefs().getBoolean("notifications", false));

        settings = openSettings(activity);
        views(settings.getWindow().getDecorView(), Switch.class).get(0).setChecked(false);
        tap(settings, 0);
        // Saving with notifications off also clears marketing, and the offers topic is
        // unsubscribed.
        assertFalse(prefs().getBoolean("notifications", true) || prefs().getBoolean("marketing", true));
        assertTrue(firebaseLog().endsWith("messaging unsubscribed offers"));
    }

    @Test
    public void settingsOpenAgainAfterAnActivityIsDestroyedWithTheDialogOpen() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog settings = openSettings(first.get());
        // Destroys the activity while its settings dialog is still showing.
        first.destroy();
        // Android then removes the activity's leftover windows, which Robolectric leaves undone.
        WindowManagerGlobal.getInstance().closeAll(
                settings.getWindow().getAttributes().token, "MainActivity", "Activity");
        shadowOf(Looper.getMainLooper()).idle();
        // A new activity must build a new dialog rather than return the one tied to the destroyed
        // window.
        Dialog again = openSettings(start());
        assertNotSame(settings, again);
        tap(again, 1);
    }

    @Test
    public void settingsOfferSystemSettingsWhenTheSystemBlocksNotifications() {
        prefs().edit().putBoolean("choice_saved", true).putBoolean("notifications", true).commit();
        MainActivity activity = start();
        shadowOf(activity.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        Dialog settings = openSettings(activity);
        List<TextView> texts = views(settings.getWindow().getDecorView(), TextView.class);
        // The last TextView in view order is taken as the system-settings link. Clicking it must
        // dismiss the dialog and start the app notification settings screen.
        texts.get(texts.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isShowing());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pageCallbacksTraceNothingWhateverIsStored() {
        // Analytics and performance are stored as on, yet neither page loads nor errors may log a
        // trace or an analytics event.
        prefs().edit().putBoolean("choice_saved", true).putBoolean("analytics", true)
                .putBoolean("performance", true).commit();
        MainActivity activity = start();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // A null error is enough, because MainActivity's callback reads only the request's
        // isForMainFrame.
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(), null);
        String log = firebaseLog();
        assertFalse(log, log.contains("trace") || log.contains("analytics event"));
    }

    /**
     * A request for the top-level page. MainActivity's error callback reads only isForMainFrame,
     * so the other values are never consulted there.
     */
    private static WebResourceRequest mainFrame() {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost:8080/checkout"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void onlyNotificationsAndMarketingCanReadTrue() {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : new String[] {"notifications", "marketing", "analytics", "crash", "performance", "other"}) {
            editor.putBoolean(key, true);
        }
        editor.commit();
        MainActivity activity = start();
        // Reading a stored true back as false for the other keys shows that enabled does not just
        // return the stored boolean.
        assertTrue(AppTelemetry.enabled(activity, "notifications") && AppTelemetry.enabled(activity, "marketing"));
        for (String key : new String[] {"analytics", "crash", "performance", "other"}) {
            assertFalse(key, AppTelemetry.enabled(activity, key));
        }
    }

    @Test
    public void pageTypeTakesTheFirstMatch() {
        // The order of checks decides, not the position in the URL: product wins over a later
        // checkout, and checkout over a later cart. my-orders shows that matching is by substring,
        // and a mailto link or null falls back to website.
        assertEquals("product", AppTelemetry.pageType("https://shop.test/product/checkout"));
        assertEquals("checkout", AppTelemetry.pageType("https://shop.test/checkout/cart"));
        assertEquals("cart", AppTelemetry.pageType("https://shop.test/cart"));
        assertEquals("login", AppTelemetry.pageType("https://shop.test/login"));
        assertEquals("orders", AppTelemetry.pageType("https://shop.test/my-orders"));
        assertEquals("customer_page", AppTelemetry.pageType("https://shop.test/"));
        assertEquals("website", AppTelemetry.pageType("mailto:shop@shop.test"));
        assertEquals("website", AppTelemetry.pageType(null));
    }
}
