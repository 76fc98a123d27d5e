// Stand-in for Firebase In-App Messaging (the SDK is not served here and its service can't be
// reached): it keeps the flags and listeners that it is given and shows no message.
package com.google.firebase.inappmessaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private final List<FirebaseInAppMessagingClickListener> mClickListeners = new CopyOnWriteArrayList<>();
    private final List<FirebaseInAppMessagingDismissListener> mDismissListeners = new CopyOnWriteArrayList<>();
    private boolean mAutomaticDataCollectionEnabled = true;
    private boolean mMessagesSuppressed;

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void addClickListener(FirebaseInAppMessagingClickListener listener) {
        mClickListeners.add(listener);
    }

    public void addDismissListener(FirebaseInAppMessagingDismissListener listener) {
        mDismissListeners.add(listener);
    }

    /**
     * The public Firebase class has no getter for its listeners. Here the live list itself is
     * returned, so callers see later additions and can change it.
     */
    public List<FirebaseInAppMessagingClickListener> getClickListeners() {
        return mClickListeners;
    }

    public List<FirebaseInAppMessagingDismissListener> getDismissListeners() {
        return mDismissListeners;
    }

    public void setAutomaticDataCollectionEnabled(boolean enabled) {
        mAutomaticDataCollectionEnabled = enabled;
    }

    public boolean isAutomaticDataCollectionEnabled() {
        return mAutomaticDataCollectionEnabled;
    }

    public void setMessagesSuppressed(boolean suppressed) {
        mMessagesSuppressed = suppressed;
    }

    public boolean areMessagesSuppressed() {
        return mMessagesSuppressed;
    }
}
