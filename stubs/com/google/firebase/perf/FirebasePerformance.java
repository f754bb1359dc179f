package com.google.firebase.perf;

import android.util.Log;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for the Firebase Performance SDK, which needs Google's servers. It logs what it is
 * handed under the tag FirebaseStub.
 */
public final class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        Log.i("FirebaseStub", "performance collection " + enabled);
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
