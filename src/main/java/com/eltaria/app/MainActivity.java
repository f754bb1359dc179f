/*
 * Shows the shop's site in a full-screen WebView and hands its page starts, page finishes and
 * main-frame load errors to AppTelemetry. AppTelemetry is initialized before any of that. A prompt
 * is then posted to the main looper after a delay read from Remote Config. The options menu opens
 * the same prompt with true instead of false.
 */
package com.eltaria.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Launcher: the shop's site in a full-screen WebView whose page loads are reported to
 * AppTelemetry, and the notification prompt offered after the remote-config delay.
 */
public final class MainActivity extends Activity {
    private static final String TAG = "NexKartTelemetry";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the WebView is created and loading starts, so the first page callback comes
        // after initialization.
        AppTelemetry.initialize(this);
        WebView web = new WebView(this);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppTelemetry.pageStart(MainActivity.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                AppTelemetry.pageFinish(MainActivity.this, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the top-level page is reported; errors in images, scripts and
                // other subresources are ignored.
                if (request.isForMainFrame()) AppTelemetry.failure(MainActivity.this);
            }
        });
        setContentView(web);
        web.loadUrl(getString(R.string.site_url));

        // The 2000 ms fallback survives only when the Remote Config read throws; any value the
        // read returns, zero included, replaces it.
        long delay = 2000;
        try {
            delay = FirebaseRemoteConfig.getInstance().getLong("notification_prompt_delay_ms");
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "Optional diagnostics unavailable: prompt delay", error);
        }
        // Posted on the main looper so the prompt runs on the UI thread once the delay has passed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> AppTelemetry.prompt(this, false), delay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is the only entry, and onOptionsItemSelected opens the prompt for any item without
        // checking which one was chosen.
        menu.add("নোটিফিকেশন সেটিংস");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppTelemetry.prompt(this, true);
        return true;
    }
}
