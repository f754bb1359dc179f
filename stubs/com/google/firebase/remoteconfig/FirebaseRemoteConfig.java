package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, whose values come from Google's servers. With no server
 * to fetch from, reads return the registered defaults and fetchAndActivate completes with
 * nothing new activated. Calls are logged under the tag FirebaseStub.
 */
public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.i("FirebaseStub", "remote config fetch interval " + settings.minimumFetchIntervalInSeconds);
        return new Task<>(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.putAll(values);
        Log.i("FirebaseStub", "remote config defaults " + values);
        return new Task<>(null);
    }

    public Task<Boolean> fetchAndActivate() {
        Log.i("FirebaseStub", "remote config fetched, nothing new activated");
        return new Task<>(false);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(defaults.get(key));
    }

    public long getLong(String key) {
        Object value = defaults.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }
}
