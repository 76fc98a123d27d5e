// Stand-in for Firebase Remote Config (its service can't be reached from here). Its server is the
// file remote_config.properties on the class path, none when absent: a fetch reads it at most once
// per minimum fetch interval and activates what it read.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final String SERVER = "remote_config.properties";
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private final Executor mExecutor = new Handler(Looper.getMainLooper())::post;
    private final List<ConfigUpdateListener> mUpdateListeners = new CopyOnWriteArrayList<>();
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> mFetched;
    private long mFetchedAt;
    private Map<String, String> mActive = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
        return Tasks.forResult(null);
    }

    public void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        mUpdateListeners.add(listener);
    }

    /** Completes with true when the values it activated differ from the active ones. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.call(mExecutor, () -> {
            long now = SystemClock.elapsedRealtime();
            if (mFetched == null || now - mFetchedAt >= mSettings.minimumFetchIntervalInSeconds * 1000) {
                mFetched = fetch();
                mFetchedAt = now;
            }
            Set<String> updated = new HashSet<>(mFetched.keySet());
            updated.addAll(mActive.keySet());
            updated.removeIf(key -> Objects.equals(mFetched.get(key), mActive.get(key)));
            mActive = mFetched;
            if (updated.isEmpty()) {
                return false;
            }
            // In this stub the listeners hear each change that a fetch activates. In Firebase they
            // hear only updates the server pushes in real time, and those updates are fetched but
            // left for activate().
            for (ConfigUpdateListener listener : mUpdateListeners) {
                listener.onUpdate(new ConfigUpdate(updated));
            }
            return true;
        });
    }

    private static Map<String, String> fetch() throws IOException {
        Properties server = new Properties();
        InputStream stream = FirebaseRemoteConfig.class.getClassLoader().getResourceAsStream(SERVER);
        if (stream != null) {
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                server.load(reader);
            }
        }
        Map<String, String> values = new HashMap<>();
        for (String key : server.stringPropertyNames()) {
            values.put(key, server.getProperty(key));
        }
        return values;
    }

    public boolean getBoolean(String key) {
        String value = mActive.get(key);
        return value != null && TRUE.matcher(value).matches();
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(mActive.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
