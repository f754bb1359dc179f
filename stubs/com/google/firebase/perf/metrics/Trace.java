package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase Performance trace. It keeps its attributes and metrics and logs them,
 * under the tag FirebaseStub, when it stops.
 */
public final class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Long> metrics = new HashMap<>();

    public Trace(String name) {
        this.name = name;
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void incrementMetric(String metric, long by) {
        metrics.merge(metric, by, Long::sum);
    }

    public void start() {
        Log.i("FirebaseStub", "trace start " + name);
    }

    public void stop() {
        Log.i("FirebaseStub", "trace stop " + name + " " + attributes + " " + metrics);
    }
}
