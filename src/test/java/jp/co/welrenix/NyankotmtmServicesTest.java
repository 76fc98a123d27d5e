/*
 * Robolectric tests of how MainActivity drives Firebase and the LevelPlay ad SDK, run only for the
 * nyankotmtm version. Each test starts the app through app() and then reads state back from the
 * SDK singletons, the engine log or ShadowLog. Those singletons outlive a single test, so a check
 * either sets the state it needs before the start or compares against counts taken before it.
 */
package jp.co.welrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.unity3d.mediation.LevelPlay;

import java.util.List;

import jp.co.welrenix.nyankotmtm.MainActivity;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

public class NyankotmtmServicesTest extends AppTest {
    /**
     * One parameter row, so each test runs once, with version nyankotmtm, and the name pattern {0}
     * labels the run with that string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> versions() {
        return List.<Object[]>of(new Object[] { "nyankotmtm" });
    }

    public NyankotmtmServicesTest(String version) {
        super(version);
    }

    /**
     * The cast assumes the started activity is MainActivity; any other class fails here with
     * ClassCastException.
     */
    private MainActivity app() throws Exception {
        start();
        return (MainActivity) activity;
    }

    /**
     * Opt-out must flip all four settings together. For optOut true the test expects in-app data
     * collection off, messages suppressed, analytics collection off and the metadata string
     * "true", as String.valueOf gives it.
     */
    private static void assertPrivacy(boolean optOut) {
        FirebaseInAppMessaging messaging = FirebaseInAppMessaging.getInstance();
        assertEquals(!optOut, messaging.isAutomaticDataCollectionEnabled());
        assertEquals(optOut, messaging.areMessagesSuppressed());
        assertEquals(!optOut, FirebaseAnalytics.getInstance(null).isAnalyticsCollectionEnabled());
        assertEquals(String.valueOf(optOut), LevelPlay.getMetaData("is_deviceid_optout"));
    }

    @Test
    public void optOutAndOptInSwitchCollectionAndStartTheAdSdk() throws Exception {
        MainActivity app = app();
        app.setOptOut();
        assertTrue(app.getOptOut());
        assertPrivacy(true);

        app.setOptIn();
        assertFalse(app.getOptOut());
        assertPrivacy(false);

        // The opt-out and the opt-in are each expected to start the ad SDK, so after idle()
        // exactly two ironSource log lines begin with onInitSuccess.
        idle();
        assertEquals(2, ShadowLog.getLogsForTag("ironSource").stream().filter(log -> log.msg.startsWith("onInitSuccess")).count());
    }

    @Test
    public void remoteConfigValuesAreFetchedAtStart() throws Exception {
        MainActivity app = app();
        assertTrue(app.getVideoAdEnable());
        assertEquals(5, app.getVideoAdTriggerThreshold());
    }

    @Test
    public void inAppMessagesAreListenedToAndShownAfterStart() throws Exception {
        // Suppressing messages first shows that the start itself lifts the suppression. The
        // listener counts are taken before the start because the singleton keeps listeners from
        // earlier tests, so the test checks for one more of each rather than an absolute count.
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(true);
        int clicks = FirebaseInAppMessaging.getInstance().getClickListeners().size();
        int dismisses = FirebaseInAppMessaging.getInstance().getDismissListeners().size();
        app();
        assertEquals(clicks + 1, FirebaseInAppMessaging.getInstance().getClickListeners().size());
        assertEquals(dismisses + 1, FirebaseInAppMessaging.getInstance().getDismissListeners().size());
        assertFalse(FirebaseInAppMessaging.getInstance().areMessagesSuppressed());
        assertTrue(FirebaseInAppMessaging.getInstance().isAutomaticDataCollectionEnabled());
    }

    @Test
    public void interstitialAdsLoadShowAndReachTheEngine() throws Exception {
        MainActivity app = app();
        app.setOptIn();
        idle();

        app.loadInterstitialVideo();
        assertFalse(app.showInterstitialVideo());
        // Entries 3 and 4 follow the three that the start leaves, so the loaded ad opened and then
        // closed. The show still returns false.
        assertEquals(List.of("nativeOnAdOpened()", "nativeOnAdClosed()"), engineLog().subList(3, 5));

        // A show with no ready ad loads one instead, for the next show
        assertFalse(app.showInterstitialVideo());
        // This show has no ready ad, so nothing reaches the engine and the log stays at 5 entries.
        assertEquals(5, engineLog().size());
        assertFalse(app.showInterstitialVideo());
        // The ad loaded by the failed show now opens and closes, which adds two entries and takes
        // the log from 5 to 7.
        assertEquals(7, engineLog().size());
    }
}
