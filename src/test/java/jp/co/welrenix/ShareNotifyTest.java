/*
 * Tests sharing, saving to the album and local notifications. Each test drives the app's
 * engine-facing methods by name through call() and reads the results from the engine log and from
 * shadow system services. Before each test the FileProvider cache is emptied, the app is started
 * and a 4×4 PNG is written to the app's files folder. On newjapan a share first asks for
 * WRITE_EXTERNAL_STORAGE and only finishes in onRequestPermissionsResult, so the tests check that
 * step only under isNewjapan().
 */
package jp.co.welrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

public class ShareNotifyTest extends AppTest {
    private String image;

    public ShareNotifyTest(String version) {
        super(version);
    }

    @Before
    public void startAppWithAnImage() throws Exception {
        // FileProvider keeps each authority's roots in a static, and every test has new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is static, so get(null) reads it without an instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        start();
        image = new File(activity.getFilesDir(), "result.png").getPath();
        // The direct buffer holds 4 × 4 pixels at 4 bytes each, 64 bytes. Encoding must return
        // true before any test runs.
        assertTrue(call("encodeImage", ByteBuffer.allocateDirect(4 * 4 * 4), "PNG", 4, 4, image));
    }

    /**
     * Takes the next started activity, which must be the chooser, and checks the intent it wraps.
     * The stream's authority must be the version name followed by .fileprovider.
     */
    private void assertShared(String text) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("jp.co.welrenix." + version + ".fileprovider", stream.getAuthority());
        assertEngine("shareComplete(true)");
    }

    /**
     * getNextStartedActivity removes what it returns, so this loop drains the queue. It fails on
     * anything other than a permission request, including a chooser.
     */
    private void assertNoChooser() {
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }

    @Test
    public void shareOpensTheChooserWithTextAndImage() throws Exception {
        call("share", 0f, 0f, 0f, 0f, "my score", image);
        if (isNewjapan()) {
            // On newjapan the share stops at a request for exactly the storage permission, and the
            // engine has not yet been told anything.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
            assertTrue(engineLog().toString(), !engineLog().toString().contains("shareComplete"));
            // Robolectric also records the request as a started activity; dropping it leaves the
            // chooser next in the queue for assertShared.
            shadowOf(activity).getNextStartedActivity();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_GRANTED });
        }
        assertShared("my score");
    }

    @Test
    public void shareErrorPaths() throws Exception {
        call("share", 0f, 0f, 0f, 0f, "my score", "/outside/the/provider.png");
        if (isNewjapan()) {
            String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // Request code 1 is passed directly rather than read from the request. A denial must
            // show a notice dialog, start no chooser and add only shareComplete(false) after the
            // three start entries.
            activity.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_DENIED });
            AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(notice.isShowing());
            assertNoChooser();
            assertEquals(List.of("shareComplete(false)"), engineLog().subList(3, engineLog().size()));
            ShadowLog.clear();

            call("share", 0f, 0f, 0f, 0f, "my score", image);
            // Empty results, as from an interrupted request, are expected to report
            // shareComplete(true) while still starting no chooser.
            activity.onRequestPermissionsResult(1, storage, new int[0]);
            assertEngine("shareComplete(true)");
            assertNoChooser();

            // With the permission already granted, no request is made and the bad path fails at
            // once. The final assertion therefore covers both this case and the versions that
            // never ask for the permission.
            shadowOf(activity.getApplication()).grantPermissions(storage);
            call("share", 0f, 0f, 0f, 0f, "my score", "/outside/the/provider.png");
        }
        assertEngine("shareComplete(false)");
    }

    @Test
    public void saveToAlbumRegistersTheFile() throws Exception {
        // Robolectric's media provider refuses file paths, as scoped storage does; this app targets an
        // SDK before it, so the insert is recorded as the resolver got it
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // DATE_TAKEN is in milliseconds, so it must be at or after this clock reading.
        long before = System.currentTimeMillis();
        call("saveToAlbum", image);
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        ContentValues values = insert.getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(image, values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsLong(MediaStore.Images.Media.DATE_TAKEN) >= before);
    }

    @Test
    public void notificationsAreScheduledPostedAndCancelledByKey() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Three schedules under two keys: the second daily one replaces the first, which leaves
        // two alarms.
        call("scheduleNotification", 60, "first text", "daily");
        call("scheduleNotification", 60, "come back", "daily");
        call("scheduleNotification", 600, "weekly text", "weekly");
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The earliest alarm is the daily one, due in 60 s against 600 s for the weekly one. Its
        // trigger is elapsedRealtime plus 60 × 1000 ms, so the seconds are counted on the
        // elapsed-time clock.
        ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60000, daily.getTriggerAtMs());
        alarms.fireAlarm(daily);
        idle();
        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("come back", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(jp.co.welrenix.newjapan.R.drawable.ic_stat_notify, posted.get(0).getSmallIcon().getResId());

        call("scheduleNotification", 60, "come back", "daily");
        // The daily key is scheduled again and then cancelled. Only the weekly alarm should
        // remain, recognised by its intent carrying the key as a category.
        call("cancelNotification", "daily");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(alarms.peekNextScheduledAlarm().operation);
        assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().hasCategory("weekly"));
    }
}
