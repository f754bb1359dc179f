/*
 * Builds a bottom-anchored notification consent dialog in code, in one of two modes. The first-run
 * prompt offers to turn notifications on; manage mode shows switches for the two notification
 * kinds. Saving writes the choices into the AppTelemetry preferences and turns analytics, crash
 * and performance off. It then reapplies telemetry, push opt-in and push registration, and asks
 * for the permission shortly afterwards when notifications were accepted. The static showing flag
 * allows one dialog at a time, and prompt mode stops appearing once choice_saved is stored.
 */
package com.eltaria.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

final class NotificationPreferences {
    static void show(Activity activity, boolean manage) {
        // The static showing flag blocks a second dialog until the first is dismissed or its window
        // is torn down. A finishing or destroyed activity never gets one.
        if (showing || activity.isFinishing() || activity.isDestroyed()) return;
        // Prompt mode appears only until a choice has been recorded, while manage mode always
        // opens.
        if (!manage && AppTelemetry.prefs(activity).getBoolean("choice_saved", false)) return;
        Dialog dialog = new Dialog(activity) {
            // Also called when the activity is destroyed with the dialog open, which removes the
            // window without calling the dismiss listener.
            @Override
            public void onDetachedFromWindow() {
                showing = false;
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The ScrollView keeps the save and cancel buttons reachable when the content is taller
        // than the screen.
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 20));
        scroll.addView(layout);

        // The badge is decorative, so it is hidden from accessibility services.
        ImageView badge = new ImageView(activity);
        badge.setImageResource(R.drawable.ic_notification);
        badge.setColorFilter(BRAND);
        badge.setPadding(dp(activity, 14), dp(activity, 14), dp(activity, 14), dp(activity, 14));
        badge.setBackground(background(Color.rgb(252, 237, 240), 18, activity));
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        layout.addView(badge, new LinearLayout.LayoutParams(dp(activity, 56), dp(activity, 56)));

        TextView title = text(activity,
                manage ? "নোটিফিকেশন সেটিংস" : "আপডেট থাকুক আপনার হাতেই",
                23, INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, dp(activity, 18), 0, dp(activity, 8));
        layout.addView(title);

        String intro = manage
                ? "\u0986\u09aa\u09a8\u09bf \u0995\u09cb\u09a8 \u0986\u09aa\u09a1\u09c7\u099f \u09aa\u09c7\u09a4\u09c7 \u099a\u09be\u09a8, \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09a8\u0964 \u09af\u09c7\u0995\u09cb\u09a8\u09cb \u09b8\u09ae\u09df \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7\u09a8\u0964"
                : "অর্ডারের অগ্রগতি, সেলারের উত্তর ও জরুরি আপডেট সরাসরি ফোনে পান।";
        layout.addView(text(activity, intro, 15, MUTED));

        // These stay null in prompt mode. The save handler reads them only when manage is true,
        // because the conditions in the save handler short-circuit first.
        Switch notifications = null;
        Switch marketing = null;
        if (manage) {
            notifications = option(activity, layout,
                    "অর্ডার ও মেসেজ",
                    "অর্ডারের খবর ও সেলারের উত্তর",
                    AppTelemetry.enabled(activity, "notifications"));
            marketing = option(activity, layout,
                    "\u0985\u09ab\u09be\u09b0 \u0993 \u099b\u09be\u09dc",
                    "পছন্দ হলে চালু করুন",
                    AppTelemetry.enabled(activity, "marketing"));
            // The offer switch is editable only while the order switch is on, and the listener
            // keeps it that way. A disabled offer switch keeps its checked state, but saving
            // ignores it.
            marketing.setEnabled(notifications.isChecked());
            // The copy is needed because marketing is assigned twice and so cannot be captured by
            // the lambda.
            final Switch marketingCopy = marketing;
            notifications.setOnCheckedChangeListener((button, enabled) -> marketingCopy.setEnabled(enabled));

            // The settings link appears only when notifications are stored as enabled but
            // PushNotifications.enabled reports them off. Tapping it dismisses this dialog before
            // opening the system settings.
            if (AppTelemetry.enabled(activity, "notifications") && !PushNotifications.enabled(activity)) {
                TextView settings = text(activity,
                        "ফোনের সেটিংসে নোটিফিকেশন বন্ধ আছে। চালু করতে এখানে চাপুন।", 13, BRAND);
                settings.setPadding(0, dp(activity, 16), 0, dp(activity, 8));
                settings.setMinHeight(dp(activity, 48));
                settings.setOnClickListener(view -> {
                    dialog.dismiss();
                    PushNotifications.openSystemSettings(activity);
                });
                layout.addView(settings);
            }
        } else {
            TextView detail = text(activity,
                    "শুধু আপনার অনুমতি পেলেই নোটিফিকেশন চালু হবে।", 13, MUTED);
            detail.setPadding(0, dp(activity, 18), 0, dp(activity, 8));
            layout.addView(detail);
        }

        Button save = new Button(activity);
        save.setAllCaps(false);
        save.setText(manage ? "সেভ করুন" : "নোটিফিকেশন চালু করুন");
        save.setTextSize(15);
        save.setTextColor(Color.WHITE);
        save.setBackground(background(BRAND, 14, activity));
        LinearLayout.LayoutParams saveParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 52));
        saveParams.topMargin = dp(activity, 22);
        layout.addView(save, saveParams);

        Button cancel = new Button(activity);
        cancel.setAllCaps(false);
        cancel.setText(manage ? "বাতিল" : "\u098f\u0996\u09a8 \u09a8\u09df");
        cancel.setTextColor(MUTED);
        cancel.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(cancel,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 48)));

        dialog.setContentView(scroll);
        // Runs for save, cancel, back and outside taps alike. In prompt mode any dismissal records
        // choice_saved, so tapping the dismiss button also stops the prompt from returning.
        dialog.setOnDismissListener(ignored -> {
            showing = false;
            if (!manage) {
                AppTelemetry.prefs(activity).edit().putBoolean("choice_saved", true).apply();
            }
        });
        cancel.setOnClickListener(view -> dialog.dismiss());

        // Final copies let the save lambda capture the switches.
        final Switch notificationChoice = notifications;
        final Switch marketingChoice = marketing;
        save.setOnClickListener(view -> {
            // In prompt mode, saving means accepting, so operational is true and marketing is
            // false. In manage mode, order off with offers checked saves both as false.
            boolean operational = !manage || notificationChoice.isChecked();
            boolean marketingEnabled = manage && operational && marketingChoice.isChecked();
            // Every save also writes analytics, crash and performance as false. AppTelemetry.apply
            // then reads those values.
            AppTelemetry.prefs(activity).edit()
                    .putBoolean("choice_saved", true)
                    .putBoolean("notifications", operational)
                    .putBoolean("marketing", marketingEnabled)
                    .putBoolean("analytics", false)
                    .putBoolean("crash", false)
                    .putBoolean("performance", false)
                    .apply();
            // Dismissing first clears showing through the dismiss listener before the telemetry
            // and push calls run.
            dialog.dismiss();
            AppTelemetry.apply(activity);
            PushNotifications.applyOptIn(activity);
            PushRegistration.sync(activity);
            // The permission request waits 250 ms on the main thread and is skipped if the
            // activity has finished or been destroyed in the meantime.
            if (operational) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> {
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                PushNotifications.requestPermissionOnce(activity);
                            }
                        },
                        250);
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(background(Color.WHITE, 24, activity));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.45f;
            window.setAttributes(attributes);
        }
        // The flag is set before show so that a second call made while this dialog is opening
        // returns early.
        showing = true;
        dialog.show();
        // Gravity and size are set after show. The width is the screen width capped at 520 dp: at
        // density 2.0 the cap is 1040 px, so a 1080 px screen gets 1040 and a 720 px screen gets
        // 720.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            int maximumWidth = dp(activity, 520);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            window.setLayout(Math.min(screenWidth, maximumWidth), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Adds a rounded row with a title, a detail line and a switch to the parent, and returns the
     * switch. The switch starts in the enabled state and can be toggled by tapping anywhere on the
     * row.
     */
    private static Switch option(Activity activity, LinearLayout parent,
            String title, String detail, boolean enabled) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 12), dp(activity, 14));
        row.setBackground(background(Color.rgb(248, 248, 250), 16, activity));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 12);
        parent.addView(row, params);

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView heading = text(activity, title, 16, INK);
        heading.setTypeface(null, Typeface.BOLD);
        texts.addView(heading);
        texts.addView(text(activity, detail, 13, MUTED));
        // Weight 1 with zero width lets the text column take the remaining space, which keeps the
        // switch at the end of the row.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Switch toggle = new Switch(activity);
        toggle.setChecked(enabled);
        toggle.setContentDescription(title);
        // Minimum 48 dp in both directions gives the switch a usable touch target.
        toggle.setMinimumHeight(dp(activity, 48));
        toggle.setMinimumWidth(dp(activity, 48));
        row.addView(toggle);
        row.setOnClickListener(view -> toggle.setChecked(!toggle.isChecked()));
        return toggle;
    }

    private static TextView text(Activity activity, String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // Adds 3 dp of extra space between lines with no multiplier change.
        view.setLineSpacing(dp(activity, 3), 1f);
        return view;
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: 24 dp at density 2.75 gives 66 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable background(int color, int radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Static, so it applies across activities. It is cleared by the dismiss listener or by
     * onDetachedFromWindow.
     */
    private static boolean showing;
    private static final int BRAND = Color.rgb(139, 51, 68);
    private static final int INK = Color.rgb(31, 35, 45);
    private static final int MUTED = Color.rgb(100, 107, 119);
}
