package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the Firebase Crashlytics SDK, which needs Google's servers. It logs what it is
 * handed under the tag FirebaseStub; it holds no reports, so deleting them only logs.
 */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i("FirebaseStub", "crash collection " + enabled);
    }

    public void deleteUnsentReports() {
        Log.i("FirebaseStub", "crash reports deleted");
    }
}
