// Stand-in for Firebase Remote Config's error (its service can't be reached from here).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {
    private final int mCode;

    public FirebaseRemoteConfigException(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
