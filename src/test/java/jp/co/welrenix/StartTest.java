/*
 * Starts the app the way the launcher would and checks the engine calls, immersive mode and focus
 * loss that follow. On versions other than newjapan it also looks for the Firebase setup lines in
 * the log.
 */
package jp.co.welrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTest {
    public StartTest(String version) {
        super(version);
    }

    @Test
    public void launcherStartsTheActivityAndTheEngine() throws Exception {
        List<String> launchers = new ArrayList<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("jp.co.welrenix.newjapan");
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.contains(className("MainActivity")));

        start();
        // The start must produce exactly these three engine calls, in this order.
        assertEquals(List.of("sysInit(activity)", "fsInit(assets)", "appFocus(true)"), engineLog());

        controller.windowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The mask tests only the three immersive flags and ignores any others the view carries.
        assertEquals(immersive, glView().getSystemUiVisibility() & immersive);

        controller.pause().stop();
        // Pausing and stopping must tell the engine that the app lost focus.
        assertEngine("appFocus(false)");

        if (!isNewjapan()) {
            List<String> firebase = new ArrayList<>();
            // Each log entry is joined as "tag: msg", so the whole list can serve as the failure
            // message.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                firebase.add(item.tag + ": " + item.msg);
            }
            assertTrue(firebase.toString(), firebase.contains("Installations: Installation auth token received"));
            assertTrue(firebase.toString(), firebase.contains("Firebase: setupRemoteConfig"));
            assertTrue(firebase.toString(), firebase.contains("Firebase: setupInAppMessaging"));
        }
    }
}
