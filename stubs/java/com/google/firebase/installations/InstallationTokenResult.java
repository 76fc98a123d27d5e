// Stand-in for Firebase Installations' token result (its service can't be reached from here).
package com.google.firebase.installations;

public final class InstallationTokenResult {
    private final String mToken;

    InstallationTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
