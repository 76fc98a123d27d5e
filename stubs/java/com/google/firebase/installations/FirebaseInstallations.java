// Stand-in for Firebase Installations (its service can't be reached from here): it issues the
// installation's auth token itself, a random one, kept until a forced refresh.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private InstallationTokenResult mToken;

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (forceRefresh || mToken == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            mToken = new InstallationTokenResult(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
        }
        return Tasks.forResult(mToken);
    }
}
