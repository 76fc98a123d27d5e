// Stand-in for the LevelPlay ad SDK's interstitial ad (the ad service is not rebuilt here): a load
// makes the ad ready, and showing a ready ad opens and closes it at once.
package com.unity3d.mediation.interstitial;

import android.app.Activity;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public final class LevelPlayInterstitialAd {
    private LevelPlayInterstitialAdListener mListener;
    private boolean mReady;

    public LevelPlayInterstitialAd(String adUnitId) {
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mReady = true;
        mListener.onAdLoaded(new LevelPlayAdInfo());
    }

    public boolean isAdReady() {
        return mReady;
    }

    public void showAd(Activity activity) {
        if (!mReady) {
            mListener.onAdDisplayFailed(new LevelPlayAdError(), new LevelPlayAdInfo());
            return;
        }
        mReady = false;
        mListener.onAdDisplayed(new LevelPlayAdInfo());
        mListener.onAdClosed(new LevelPlayAdInfo());
    }
}
