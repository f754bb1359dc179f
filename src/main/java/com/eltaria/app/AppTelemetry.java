/*
 * Gates Firebase analytics, Crashlytics and Performance behind flags kept in a private
 * SharedPreferences file, and records WebView page loads as a trace plus screen-view events.
 * initialize applies the stored flags first, then sets remote-config defaults and a one-hour fetch
 * interval, and syncs push registration after a fetch activates. pageStart, pageFinish, failure
 * and apply share the one static pageTrace, so at most one trace is open at a time. Each Firebase
 * call sits in a try that logs RuntimeException or LinkageError instead of throwing.
 */
package com.eltaria.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.EnumMap;
import java.util.HashMap;

/**
 * Optional Firebase diagnostics with persisted consent and remote-config defaults.
 * Firebase failures are caught and logged instead of reaching the caller.
 */
final class AppTelemetry {
    private static final String TAG = "NexKartTelemetry";
    /**
     * The same file NotificationPreferences writes choice_saved and the consent keys into, so both
     * classes read one store.
     */
    private static final String PREFS = "nexkart_privacy";
    /**
     * The running page-load trace, or null when none is open.
     */
    private static Trace pageTrace;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True only for the keys notifications and marketing when stored as true. Any other key,
     * including analytics, crash and performance, yields false whatever is stored, and a missing
     * key counts as false.
     */
    static boolean enabled(Context context, String key) {
        boolean controlledLocally = "notifications".equals(key) || "marketing".equals(key);
        return controlledLocally && prefs(context).getBoolean(key, false);
    }

    static void initialize(Context context) {
        try {
            // Stored consent is applied before the remote fetch starts.
            apply(context);
            FirebaseRemoteConfig remote = FirebaseRemoteConfig.getInstance();
            remote.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build());
            HashMap<String, Object> defaults = new HashMap<>();
            defaults.put("offer_notifications_enabled", true);
            defaults.put("notification_prompt_delay_ms", 2000L);
            remote.setDefaultsAsync(defaults);
            // The defaults answer reads until a fetch activates. PushRegistration.sync runs only
            // when fetchAndActivate succeeds.
            remote.fetchAndActivate().addOnSuccessListener(unused -> PushRegistration.sync(context));
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "Optional diagnostics unavailable: initialize", error);
        }
    }

    static void apply(Context context) {
        try {
            boolean analytics = enabled(context, "analytics");
            boolean crash = enabled(context, "crash");
            boolean performance = enabled(context, "performance");

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent =
                    new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                    analytics ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            // The three ad consent types are denied unconditionally; only analytics storage
            // follows the stored flag.
            consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
            consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
            consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
            firebaseAnalytics.setConsent(consent);
            firebaseAnalytics.setAnalyticsCollectionEnabled(analytics);

            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(crash);
            if (!crash) FirebaseCrashlytics.getInstance().deleteUnsentReports();

            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(performance);
            // Closes an open trace when performance is off, so none keeps running after opt-out.
            if (!performance && pageTrace != null) {
                pageTrace.stop();
                pageTrace = null;
            }
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "Optional diagnostics unavailable: apply", error);
        }
    }

    static void prompt(Activity activity, boolean manage) {
        NotificationPreferences.show(activity, manage);
    }

    static void event(Context context, String name) {
        try {
            // Sends an empty bundle, and drops the event unless analytics is enabled.
            if (enabled(context, "analytics"))
                FirebaseAnalytics.getInstance(context).logEvent(name, new Bundle());
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "Optional diagnostics unavailable: event", error);
        }
    }

    /**
     * First substring match on the path wins: /shop/product/12 gives product, and /cart/checkout
     * gives checkout because checkout is tested before cart. A null path or any exception gives
     * website; an unmatched path gives customer_page.
     */
    static String pageType(String rawUrl) {
        try {
            String path = Uri.parse(rawUrl).getPath();
            if (path == null) return "website";
            if (path.contains("product/")) return "product";
            if (path.contains("checkout")) return "checkout";
            if (path.contains("cart")) return "cart";
            if (path.contains("login")) return "login";
            if (path.contains("my-orders")) return "orders";
            return "customer_page";
        } catch (Exception ignored) {
            return "website";
        }
    }

    static void pageStart(Context context, String url) {
        try {
            // Stops a trace left open by a page that never finished before a new one starts.
            if (pageTrace != null) {
                pageTrace.stop();
                pageTrace = null;
            }
            if (enabled(context, "performance")) {
                pageTrace = FirebasePerformance.getInstance().newTrace("webview_page_load");
                pageTrace.putAttribute("page_type", pageType(url));
                pageTrace.start();
            }
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "Optional diagnostics unavailable: pageStart", error);
        }
    }

    static void pageFinish(Context context, String url) {
        try {
            if (pageTrace != null) {
                pageTrace.stop();
                pageTrace = null;
            }
            if (enabled(context, "analytics")) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, pageType(url));
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "NexKartWebView");
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
            }
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "Optional diagnostics unavailable: pageFinish", error);
        }
    }

    static void failure(Context context) {
        try {
            if (pageTrace != null) {
                // Counts one load error on the open trace before closing it. The event below is
                // still sent when no trace is open, as long as analytics is enabled.
                pageTrace.incrementMetric("load_errors", 1);
                pageTrace.stop();
                pageTrace = null;
            }
            event(context, "webview_load_error");
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "Optional diagnostics unavailable: failure", error);
        }
    }
}
