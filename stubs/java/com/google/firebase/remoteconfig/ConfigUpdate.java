// Stand-in for Firebase Remote Config's update notice (its service can't be reached from here).
package com.google.firebase.remoteconfig;

import java.util.Set;

public final class ConfigUpdate {
    private final Set<String> mUpdatedKeys;

    ConfigUpdate(Set<String> updatedKeys) {
        mUpdatedKeys = updatedKeys;
    }

    public Set<String> getUpdatedKeys() {
        return mUpdatedKeys;
    }
}
