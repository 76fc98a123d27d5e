// Stand-in for the LevelPlay ad SDK (the ad service is not rebuilt here): it keeps the metadata
// that it is given, and its init always succeeds, on the main thread.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LevelPlay {
    private static final Map<String, String> sMetaData = new ConcurrentHashMap<>();

    private LevelPlay() {
    }

    public static void setMetaData(String key, String value) {
        sMetaData.put(key, value);
    }

    public static String getMetaData(String key) {
        return sMetaData.get(key);
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitSuccess(new LevelPlayConfiguration()));
    }

    /** The test suite is the ad service's own screen: nothing is shown here. */
    public static void launchTestSuite(Context context) {
    }
}
