/*
 * Hosts a full-screen GL surface and serves as the Java side of a native library. Lifecycle, touch
 * and key events are passed into static native methods. Public instance methods give native code
 * platform services: fonts and text bitmaps, HTTP requests, clipboard, battery, sharing, scheduled
 * notifications and an overlaid web view. Fonts and requests are kept in maps under int handles
 * that count up from 1, so native code only ever holds ints. Input is handed to the GL thread with
 * queueEvent, while view and system-service work is posted with runOnUiThread.
 */
package jp.co.welrenix.newjapan;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MainActivity extends AppCompatActivity {

    // Used to load the 'native-lib' library on application startup.
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Serves as the content view and as the queue for touch and key events. It is handed to each
     * HTTP request's run, and its window supplies the token for hiding the soft keyboard.
     */
    private GLSurfaceView mGLView;
    /**
     * Maps handle to font. Handles come only from mNextFontHandle++, so a deleted handle's number
     * is not handed out again.
     */
    private Map<Integer, FontObject> mFontHandles = new HashMap<>();
    private int mNextFontHandle = 1;
    /**
     * Numbering starts at 1, which leaves 0 free as the failure value that newHttpRequest returns
     * for a bad URL.
     */
    private Map<Integer, RequestObject> mRequestHandles = new HashMap<>();
    private int mNextRequestHandle = 1;
    private WebView mWebView;
    /**
     * A non-null value means a browser overlay is open. openBrowser tests this field and
     * closeBrowser tests mWebView. Both fields are set and cleared together on the UI thread.
     */
    private RelativeLayout mLayout;
    /**
     * Read by the four safe-area getters, which report 0 while it is null.
     */
    public static DisplayCutout mDisplayCutout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGLView = new CustomGLSurfaceView(this);

        // Three cases. Below API 16 the window fullscreen flag is used. From API 19
        // immersive-sticky flags are set on the GL view. On API 16 to 18 the decor view is made
        // fullscreen and the action bar is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // With immersive sticky, a swipe shows the bars only briefly, and they hide again on
            // their own.
            mGLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                          | View.SYSTEM_UI_FLAG_FULLSCREEN
                                          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }

            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        setContentView(mGLView);

        // Hands the activity to native code, and then the AssetManager, once the GL view is the
        // content view.
        sysInit(this);

        fsInit(getAssets());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The system can drop these flags while the window is covered, for example by a dialog or
        // keyboard, so they are set again each time focus returns on API 19 and up.
        if (!hasFocus || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { return; }

        mGLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                      | View.SYSTEM_UI_FLAG_FULLSCREEN
                                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onStop() {
        // Focus is reported lost only on stop, not on pause. Every resume reports true, including
        // a resume that follows a pause alone.
        MainActivity.appFocus(false);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainActivity.appFocus(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction keeps pointer-index bits, so only single-pointer down, up and move match here.
        // A second finger's ACTION_POINTER_DOWN is not forwarded.
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            // The values are read now, on the UI thread, because the MotionEvent may be recycled
            // once this method returns.
            final float x = event.getX();
            final float y = event.getY();
            final float p = event.getPressure();
            mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    MainActivity.appTouch(action, x, y, p);
                }
            });
        }
        // Every touch is reported as consumed, including the actions that are not forwarded.
        return true;
    }

    public int getSafeAreaTop() {
        // Cutout insets exist only from API 28. Earlier devices, and a null cutout, give 0 pixels.
        // The same rule holds for the other three sides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }

        if (mDisplayCutout == null) {
            return 0;
        }

        return mDisplayCutout.getSafeInsetTop();
    }

    public int getSafeAreaBottom() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }

        if (mDisplayCutout == null) {
            return 0;
        }

        return mDisplayCutout.getSafeInsetBottom();
    }

    public int getSafeAreaRight() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }

        if (mDisplayCutout == null) {
            return 0;
        }

        return mDisplayCutout.getSafeInsetRight();
    }

    public int getSafeAreaLeft() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }

        if (mDisplayCutout == null) {
            return 0;
        }

        return mDisplayCutout.getSafeInsetLeft();
    }

    /**
     * The path is relative to the APK assets. A missing asset gives null through the IOException
     * branch. Bytes that BitmapFactory cannot decode also give null.
     */
    public Bitmap newBitmap(String path) {
        InputStream stream = null;
        try {
            stream = getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Bitmap newBitmap(ByteBuffer buffer) {
        // Copies from index 0 up to capacity, not up to limit, so the encoded image must fill the
        // whole buffer. If limit is below capacity, get throws BufferUnderflowException.
        buffer.position(0);
        int size = buffer.capacity();
        byte[] data = new byte[size];
        buffer.get(data);

        return BitmapFactory.decodeByteArray(data, 0, size);
    }

    /**
     * Every call makes a new font, even for a name and size already loaded. The first call returns
     * 1, the second 2, and so on.
     */
    public int getFontHandle(String name, float size) {
        FontObject font = new FontObject(mNextFontHandle++, name, size);

        mFontHandles.put(font.getHandle(), font);

        return font.getHandle();
    }

    public void deleteFontHandle(int handle) {
        // Removing an unknown handle changes nothing.
        mFontHandles.remove(handle);
    }

    public float fontHandleGetAscent(int handle) {
        // An unknown or deleted handle yields 0 instead of throwing. The other metric getters
        // follow the same rule.
        if (!mFontHandles.containsKey(handle)) { return 0; }

        FontObject font = mFontHandles.get(handle);

        return font.getAscent();
    }

    public float fontHandleGetBaseline(int handle) {
        if (!mFontHandles.containsKey(handle)) { return 0; }

        FontObject font = mFontHandles.get(handle);

        return font.getBaseline();
    }

    public float fontHandleGetDescent(int handle) {
        if (!mFontHandles.containsKey(handle)) { return 0; }

        FontObject font = mFontHandles.get(handle);

        return font.getDescent();
    }

    public float fontHandleGetHeight(int handle) {
        if (!mFontHandles.containsKey(handle)) { return 0; }

        FontObject font = mFontHandles.get(handle);

        return font.getHeight();
    }

    public float fontHandleGetWidth(int handle, String text) {
        if (!mFontHandles.containsKey(handle)) { return 0; }

        FontObject font = mFontHandles.get(handle);

        return font.getWidth(text);
    }

    public float[] fontHandleGetwrap(int handle, String text, float wrap) {
        // For an unknown handle a two-element array of zeros is returned.
        if (!mFontHandles.containsKey(handle)) { return new float[]{ 0, 0 }; }

        FontObject font = mFontHandles.get(handle);

        return font.getwrap(text, wrap);
    }

    /**
     * Returns null for an unknown handle. Otherwise the font renders the text with the chosen
     * alignment and outline flag.
     */
    public Bitmap newTextBitmap(int handle, String text, float wrapWidth, int alignment, boolean outline) {
        if (!mFontHandles.containsKey(handle)) {
            return null;
        }

        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        // Alignment codes: 0 is centre, 1 is normal (start), 2 is opposite (end). Any other value
        // keeps ALIGN_NORMAL.
        switch (alignment) {
            case 0:
                align = Layout.Alignment.ALIGN_CENTER;
                break;
            case 1:
                align = Layout.Alignment.ALIGN_NORMAL;
                break;
            case 2:
                align = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }

        FontObject font = mFontHandles.get(handle);
        return font.newTextBitmap(text, wrapWidth, align, outline);
    }

    /**
     * The bytes go into a direct buffer, which JNI code can read in place. After put the position
     * equals size, so a reader must rewind or read by absolute index.
     */
    public ByteBuffer randomData(int size) {
        SecureRandom r = new SecureRandom();
        byte[] bytes = new byte[size];
        r.nextBytes(bytes);

        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        buffer.put(bytes);
        return buffer;
    }

    public void enableNotifications() {
    }

    Transformation newDigest(int algorithm) {
        return new Digest(algorithm);
    }

    Transformation newHmac(ByteBuffer key, int algorithm) {
        return new Hmac(key, algorithm);
    }

    Transformation newCrypt(ByteBuffer key, ByteBuffer iv, boolean enc) {
        return new Crypt(key, iv, enc);
    }

    Transformation newCompression(int algorithm, int level) {
        return new Compression(algorithm, level);
    }

    /**
     * The URL is parsed before the counter is bumped, so a malformed URL returns 0 and uses up no
     * handle number. The request is put in the map before run starts, so its handle is already
     * registered during run.
     */
    public int newHttpRequest(String method, String url, float timeout, HashMap headers, ByteBuffer content, boolean individualCallbacks, boolean runOnGlThread) {
        try {
            URL u = new URL(url);
            RequestObject req = new RequestObject(mNextRequestHandle++, method, u, timeout, headers, content);

            mRequestHandles.put(req.getHandle(), req);

            req.run(mGLView, individualCallbacks, runOnGlThread);

            return req.getHandle();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Blocks the calling thread until the UI thread has read the clipboard. When called on the UI
     * thread itself, runOnUiThread runs the task at once, so get does not wait.
     */
    public String getClipboardText() {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            public String call() throws Exception {
                ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = cb.getPrimaryClip();
                if (data != null && data.getItemCount() > 0) {
                    // coerceToText turns a URI or intent item into text, so non-text clips still
                    // give a string.
                    CharSequence text = data.getItemAt(0).coerceToText(MainActivity.this);
                    return text != null ? text.toString() : "";
                } else {
                    return "";
                }
            }
        });

        runOnUiThread(task);

        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Interruption or a failure inside call returns the empty string, the same as an empty
        // clipboard.
        return "";
    }

    public int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public float[] getPowerInfo() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);

        // Index 0 is the state, index 1 the level in percent, index 2 the time in seconds. Below
        // API 23 all three stay 0.
        float[] ret = {0.0f, 0.0f, 0.0f}; // state, level, time

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // While charging, the state is 4 and the level stays 0. Otherwise the state stays 0
            // and the level is the capacity percent.
            if (bm.isCharging()) {
                ret[0] = 4;
            } else {
                ret[1] = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }

            // Worked example: level 80 gives percent 0.2. With a charge counter of 2,000,000 µAh
            // and a current of 500,000 µA, 2,000,000 × 3600 / 500,000 = 14,400, and × 0.2 that is
            // 2,880 s. While charging the level is 0, so percent is 1.0.
            double percent = 1.0 - ret[1] / 100.0;
            double chargeCounter = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            double drainRate = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            // A time is written only for positive current. Zero or negative readings leave it at
            // 0, which also avoids dividing by zero.
            if (drainRate > 0.0) {
                ret[2] = (float) Math.ceil(percent * (chargeCounter * 3600.0 / drainRate));
            }
        }

        return ret;
    }

    /**
     * True when at least one activity can handle ACTION_VIEW for the parsed URL. Nothing is
     * started.
     */
    public boolean canOpenURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        PackageManager manager = getPackageManager();
        List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
        return apps.size() > 0;
    }

    public boolean openURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // startActivity would throw ActivityNotFoundException if no handler exists, so it is
        // resolved first and false is returned instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return true;
        }

        return false;
    }

    public void setClipboardText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is fixed; only the text matters to paste targets.
                ClipData data = ClipData.newPlainText("text", text);
                cb.setPrimaryClip(data);
            }
        });
    }

    public void vibrate(final float duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Seconds become milliseconds, with the fraction truncated by the cast: 0.5 gives
                // 500 ms and 0.0015 gives 1 ms.
                v.vibrate((long) (duration * 1000.0f));
            }
        });
    }

    public void quit() {
        // On API 21 and up the task is also removed from recents. The process is then killed, so
        // it ends right after the finish request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Request code that onRequestPermissionsResult matches to resume or drop a pending share.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    String mPendingShareFilename;
    String mPendingShareText;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Resumes only if share stored a filename. realShare then clears it and
                    // reports the outcome.
                    if (mPendingShareFilename != null) {
                        realShare(mPendingShareText, mPendingShareFilename);
                    }
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // On denial the pending share is dropped, reported as failed, and a notice is
                    // shown.
                    mPendingShareFilename = null;
                    shareComplete(false);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    // The notice says, in Japanese, that storage access is needed to save or share
                    // the result-screen image and can be allowed in settings. It has a single OK
                    // button that only closes it.
                    dialog.setMessage("機器内の写真、メディア、ファイルへのアクセスが許可されていないため\nリザルト画面の画像を保存、シェアすることができません。\nシェアを有効にするには、設定からアクセスの許可をしてください。");
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
                    dialog.show();
                } else {
                    // Empty result arrays, meaning a cancelled request, clear a pending share and
                    // report it to native code as successful.
                    if (mPendingShareFilename != null) {
                        mPendingShareFilename = null;
                        shareComplete(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * The buffer must hold width × height × 4 bytes of ARGB_8888 pixels from its current position;
     * for 320 × 240 that is 307,200 bytes. Only an IOException makes the result false.
     */
    public boolean encodeImage(ByteBuffer buffer, String filetype, int width, int height, String path) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);

            File file = new File(path);
            FileOutputStream outputStream = new FileOutputStream(file);

            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            // "JPEG" writes at quality 100. "PNG" falls through to the default, which writes PNG
            // with quality 0; PNG is lossless and ignores quality. Any other type string also
            // writes PNG.
            switch (filetype) {
                case "JPEG":
                    format = Bitmap.CompressFormat.JPEG;
                    bitmap.compress(format, 100, outputStream);
                    break;
                case "PNG":
                    format = Bitmap.CompressFormat.PNG;
                default:
                    bitmap.compress(format, 0, outputStream);
                    break;
            }
            outputStream.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void share(float x, float y, float ox, float oy, final String text, String filename) {
        try {
            // The permission check runs on every share. Once it is granted, realShare runs at
            // once.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Without permission the share waits for onRequestPermissionsResult, which resumes
                // it with this text and filename.
                mPendingShareText = text;
                mPendingShareFilename = filename;
                ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return;
            }

            realShare(text, filename);
        } catch (Exception e) {
            e.printStackTrace();
            shareComplete(false);
        }
    }

    public void realShare(String text, String filename) {
        try {
            // The authority must match the FileProvider declared for the app. A file outside its
            // configured paths makes getUriForFile throw, which ends in shareComplete(false).
            Uri imageUri = FileProvider.getUriForFile(this, "jp.co.welrenix.newjapan.fileprovider", new File(filename));
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
            builder.setChooserTitle("にゃんこ新日本")
                   .setSubject("にゃんこ新日本")
                   .setType("image/png")
                   .setText(text)
                   .setStream(imageUri)
                   .startChooser();
            // Success is reported once the chooser is launched, not when the user finishes sharing
            // or picks a target.
            mPendingShareFilename = null;
            shareComplete(true);
        } catch (Exception e) {
            e.printStackTrace();
            shareComplete(false);
        }
    }

    /**
     * Inserts a MediaStore row that points at the existing file through the DATA column; the image
     * bytes are not copied. The insert result is not checked.
     */
    public void saveToAlbum(String filename) {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.DATA, filename);

        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public void scheduleNotification(int duration, String text, String key) {
        PendingIntent intent = createIntent(text, key);

        // duration is in seconds. The multiply is done in int, so it stays exact only up to
        // 2,147,483 s. For 3600 the alarm is now plus 3,600,000 ms of elapsed time.
        long delay = SystemClock.elapsedRealtime() + duration * 1000;

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the alarm is delivered when the device is
        // next awake.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, delay, intent);
    }

    public void cancelNotification(String key) {
        // AlarmManager.cancel matches with Intent.filterEquals, which ignores extras. So the empty
        // text does not matter, and the key category alone selects the alarm.
        PendingIntent intent = createIntent("", key);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(intent);
    }

    /**
     * Builds the notification ahead of time and wraps it in a broadcast to NotificationPublisher,
     * which the alarm fires later. Tapping it reopens this activity as a launcher start.
     */
    private PendingIntent createIntent(String text, String key) {
        Intent contentIntent = new Intent(this, MainActivity.class);
        contentIntent.setAction(Intent.ACTION_MAIN);
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, 0);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle("Gあつめ");
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentIntent(contentPendingIntent);
        builder.setAutoCancel(true);
        Notification notification = builder.build();

        // Every notification built here carries id 1.
        int notificationId = 1;

        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // The key as category keeps the pending broadcasts of different keys apart
        notificationIntent.addCategory(key);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same key.
        // So scheduling a key again updates its text, and that key's alarm on AlarmManager is
        // replaced.
        return PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Coordinates and size are in pixels, and r, g and b are 0 to 255. Only one overlay can exist:
     * a call while mLayout is set does nothing.
     */
    void openBrowser(final String url, final int x, final int y, final int width, final int height, final int r, final int g, final int b) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mLayout != null) {
                    return;
                }

                mWebView = new WebView(MainActivity.this);
                // Setting a WebViewClient keeps link navigation inside this view instead of
                // handing it to another app.
                mWebView.setWebViewClient(new WebViewClient());
                mWebView.setBackgroundColor(Color.rgb(r, g, b));
                mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                mWebView.loadUrl(url);

                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
                param.leftMargin = x;
                param.topMargin = y;
                mWebView.setLayoutParams(param);

                mLayout = new RelativeLayout(MainActivity.this);
                // A full-screen RelativeLayout is stacked over the GL view, and the web view is
                // placed inside it by margins.
                addContentView(mLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                mLayout.addView(mWebView, param);
            }
        });
    }

    void closeBrowser() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mWebView == null) {
                    return;
                }

                ViewGroup content = findViewById(android.R.id.content);
                // The overlay is found among the content view's children and removed. Only the
                // first match is removed, then the loop stops.
                for (int i = 0, l = content.getChildCount(); i < l; ++i) {
                    View child = content.getChildAt(i);
                    if (child == mLayout) {
                        content.removeViewAt(i);
                        break;
                    }
                }

                // destroy frees the WebView's resources. Both fields are cleared after it, which
                // lets openBrowser run again.
                mWebView.destroy();
                mWebView = null;
                mLayout  = null;
            }
        });
    }

    public boolean hasTextInput() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Returns whether any view in this app is currently the input method's target, not whether
	    // the keyboard is visible.
	    return inputManager.isActive();
    }

    public void setTextInput(boolean enable) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window's root view is the one the input method serves while no view holds focus.
        if (enable) {
            inputManager.showSoftInput(mGLView.getRootView(), 0);
        } else {
            inputManager.hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // getUnicodeChar returns 0 for keys with no character, so keys such as Back reach native
        // code as a one-char string holding U+0000.
        final char[] pressedKey = Character.toChars(event.getUnicodeChar());
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                MainActivity.appKey(new String(pressedKey), keyCode, true);
            }
        });

        // Volume keys keep their default handling
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }


        // All other keys are consumed, including Back, so the system does not finish the activity
        // on Back.
        return true;
    }

    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        // Same capture as in onKeyDown; released keys are queued on the GL thread with isPressed
        // false.
        final char[] pressedKey = Character.toChars(event.getUnicodeChar());
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                MainActivity.appKey(new String(pressedKey), keyCode, false);
            }
        });

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    /**
     * The natives are static and take no activity except in sysInit.
     */
    public static native void sysInit(MainActivity activity);
    public static native void fsInit(AssetManager assetManager);
    public static native void gfxInit();
    public static native void gfxResize(int width, int height);
    public static native void appInit();
    public static native void appUpdateDraw();
    public static native void appFocus(boolean focus);
    public static native void appTouch(int action, float x, float y, float p);
    public static native void appKey(String unicodeStr, int keyCode, boolean isPressed);
    /**
     * Single outcome report for the share flow. It is called from share, realShare and the
     * permission result.
     */
    public static native void shareComplete(boolean success);
    public static native void newResponse(int hId, int code, ByteBuffer data, boolean aborted);
    public static native void onResponseCode(int hId, int code);
    public static native void onResponseData(int hId, ByteBuffer data);
    public static native void onResponseFinish(int hId, boolean aborted);
}
