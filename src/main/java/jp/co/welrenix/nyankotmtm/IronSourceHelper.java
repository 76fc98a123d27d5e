/*
 * Connects the LevelPlay ad SDK to native code for interstitial ads, keeping all state in static
 * fields. init saves the activity, sets child-directed metadata and starts SDK initialisation;
 * only when that succeeds is the ad object created, with a listener that reports display and close
 * to native code. Until then interstitialAd is null, so showInterstitialVideo only logs and
 * loadInterstitialVideo does nothing. Creating the ad loads nothing; loads come from load or show
 * calls.
 */
package jp.co.welrenix.nyankotmtm;

import android.app.Activity;
import android.util.Log;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

public class IronSourceHelper {

    private static final String TAG = "ironSource";
    private static final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    /**
     * Set by init and used to show ads and open the test suite, so init must run before either.
     */
    private static Activity mainActivity;

    private static LevelPlayInterstitialAd interstitialAd;



    public static void init(Activity mainActivity) {
        Log.i(TAG, "ironsource_init: " + APP_KEY);
        IronSourceHelper.mainActivity = mainActivity;

        LevelPlay.setMetaData("is_child_directed","true");
        LevelPlay.setMetaData("Google_Family_Self_Certified_SDKS","true");

        LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(APP_KEY).build();
        // The result arrives through this listener; on failure only a log line is written and
        // interstitialAd stays null.
        LevelPlay.init(IronSourceHelper.mainActivity, initRequest, new LevelPlayInitListener() {
            @Override
            public void onInitSuccess(LevelPlayConfiguration levelPlayConfiguration) {
                Log.i(TAG, "onInitSuccess: " + APP_KEY);
                createInterstitialAd();
            }

            @Override
            public void onInitFailed(LevelPlayInitError levelPlayInitError) {
                Log.i(TAG, "onInitFailed: " + levelPlayInitError);
            }
        });
    }

    private static void createInterstitialAd() {
        Log.i(TAG, "interstitial AdUnitId: " + INTERSTITIAL_AD_UNIT_ID);
        // Each successful init creates a new ad object, replacing any earlier one.
        interstitialAd = new LevelPlayInterstitialAd(INTERSTITIAL_AD_UNIT_ID);
        // Only display and close reach native code; load and display failures are ignored, and the
        // next show call that finds no ready ad requests a load.
        interstitialAd.setListener(new LevelPlayInterstitialAdListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo levelPlayAdInfo) {}

            @Override
            public void onAdLoadFailed(LevelPlayAdError levelPlayAdError) {}

            @Override
            public void onAdDisplayed(LevelPlayAdInfo levelPlayAdInfo) {
                nativeOnAdOpened();
            }

            @Override
            public void onAdDisplayFailed(LevelPlayAdError levelPlayAdError, LevelPlayAdInfo levelPlayAdInfo) {}

            @Override
            public void onAdInfoChanged(LevelPlayAdInfo levelPlayAdInfo) {}

            @Override
            public void onAdClicked(LevelPlayAdInfo levelPlayAdInfo) {}

            @Override
            public void onAdClosed(LevelPlayAdInfo levelPlayAdInfo) {
                nativeOnAdClosed();
            }

        });
    }

    public static boolean showInterstitialVideo() {
            // Returns false in both branches, so native code learns that an ad was shown only
            // through nativeOnAdOpened.
            if(interstitialAd != null && interstitialAd.isAdReady()) {
                interstitialAd.showAd(mainActivity);
            } else {
                loadInterstitialVideo();
                Log.d(TAG, "Interstitial Video Not Ready");
            }
            return false;
    }

    public static void loadInterstitialVideo() {
        if (interstitialAd != null && !interstitialAd.isAdReady()) {
            interstitialAd.loadAd();
        }
    }

    /**
     * An instance method, unlike the rest; it uses the activity saved by init.
     */
    public void launchTestSuite() {
        LevelPlay.launchTestSuite(mainActivity);
    }

    public static native void nativeOnAdOpened();
    public static native void nativeOnAdClosed();
    public static native void nativeOnAdRewarded();
}
