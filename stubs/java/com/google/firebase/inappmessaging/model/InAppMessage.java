// Stand-in for Firebase In-App Messaging's message (the SDK is not served here).
package com.google.firebase.inappmessaging.model;

public final class InAppMessage {
    private final String mCampaignMetadata;

    public InAppMessage(String campaignMetadata) {
        mCampaignMetadata = campaignMetadata;
    }

    public String getCampaignMetadata() {
        return mCampaignMetadata;
    }
}
