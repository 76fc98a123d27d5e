// Stand-in for Firebase In-App Messaging's message action (the SDK is not served here).
package com.google.firebase.inappmessaging.model;

public final class Action {
    private final String mActionUrl;

    public Action(String actionUrl) {
        mActionUrl = actionUrl;
    }

    public String getActionUrl() {
        return mActionUrl;
    }
}
