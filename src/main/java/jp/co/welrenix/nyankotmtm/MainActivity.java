package jp.co.welrenix.nyankotmtm;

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
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDismissListener;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.mediation.LevelPlay;

import jp.co.welrenix.newjapan.Transformation;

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

/**
 * Hosts the GL game view and is the bridge the native engine calls into. Fonts and HTTP requests
 * are handed out as int handles kept in maps. Handles start at 1 and are never reused within a
 * run, so 0 is never a live handle.
 */
public class MainActivity extends AppCompatActivity {

    static {
        // Runs when the class loads, so every native method below is bound before onCreate calls
        // sysInit.
        System.loadLibrary("native-lib");
    }
    private GLSurfaceView mGLView;
    private RelativeLayout mLayout;
    private WebView mWebView;
    private Map<Integer, FontObject>mFontHandles=new HashMap<Integer, FontObject>();
    private int mNextFontHandle=1;
    private Map<Integer, RequestObject>mRequestHandles=new HashMap<Integer, RequestObject>();
    private int mNextRequestHandle=1;

    public static DisplayCutout mDisplayCutout;
    /**
     * Static and false by default, so it reads as opted in on each fresh process until setOptOut
     * runs.
     */
    public static boolean optOut;

    // Remote Config
    private static final String VIDEO_AD_ENABLE = "interstitial_video_enable";
    private static final String VIDEO_AD_TRIGGER_THRESHOLD = "interstitial_video_trigger_threshold";

    // Pending share
    String mPendingShareFilename;
    /**
     * Must match the case label in onRequestPermissionsResult; any other request code is ignored
     * there.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make a game view, turn on fullscreen
        mGLView=new CustomGLSurfaceView(this);
        mGLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(mGLView);

        // Determine SafeAreas
        ViewCompat.setOnApplyWindowInsetsListener(mGLView, (view, insetsCompat) -> {
            Insets safeAreaInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout());
            view.setPadding(safeAreaInsets.left, safeAreaInsets.top, safeAreaInsets.right, safeAreaInsets.bottom);
            return insetsCompat;
        });

        logInstallationAuthToken();
        // Setup remote config and in-app notification
        setupRemoteConfig();
        // This turns data collection on and unsuppresses messages on every launch. Only setOptOut
        // turns them off again.
        setupInAppMessageing();

        // Let the native layer finish initializing now
        sysInit(this);

        // Set up the asset manager
        fsInit(getAssets());

    }

    private void logInstallationAuthToken() {
        Log.d("Firebase", "logInstallationAuthToken");
        FirebaseInstallations.getInstance().getToken(true)
                .addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                    @Override
                    public void onComplete(Task<InstallationTokenResult> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            Log.d("Installations", "Installation auth token received");
                        } else {
                            Log.e("Installations", "Unable to get Installation auth token");
                        }
                    }
                });
    }

    public boolean getOptOut() {
        return optOut;
    }

    public void setOptIn() {
        optOut = false;
        Log.d("InAppMessaging", "setOptIn");
        FirebaseInAppMessaging.getInstance().setAutomaticDataCollectionEnabled(true);
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(false);
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

        // Set the Ad SDK optout meta data, and initilize the SDK.
        LevelPlay.setMetaData("is_deviceid_optout", "false");
        // The metadata is set before init so the ad SDK starts with the chosen opt-out value.
        // setOptOut uses the same order.
        IronSourceHelper.init(this);
    }

    public void setOptOut() {
        optOut = true;
        Log.d("InAppMessaging", "setOptOut");
        FirebaseInAppMessaging.getInstance().setAutomaticDataCollectionEnabled(false);
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(true);
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);

        // Set the Ad SDK optout meta data, and initilize the SDK.
        LevelPlay.setMetaData("is_deviceid_optout", "true");
        IronSourceHelper.init(this);
    }

    public void setupInAppMessageing() {
        Log.d("Firebase", "setupInAppMessaging");
        //IAM Listeners
        FirebaseInAppMessaging.getInstance().addClickListener(new FirebaseInAppMessagingClickListener() {
            @Override
            public void messageClicked(InAppMessage inAppMessage, Action action) {
                Log.d("InAppMessaging", "In-App Message clicked: " + action.getActionUrl());
            }
        });
        FirebaseInAppMessaging.getInstance().addDismissListener(new FirebaseInAppMessagingDismissListener() {
            @Override
            public void messageDismissed(InAppMessage inAppMessage) {
                Log.d("InAppMessaging", "In-App Message dismissed: " + inAppMessage.getCampaignMetadata());
            }
        });
        //Enable data collection and unsuppress IAM
        FirebaseInAppMessaging.getInstance().setAutomaticDataCollectionEnabled(true);
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(false);
    }

    private void setupRemoteConfig() {
        Log.d("Firebase", "setupRemoteConfig");
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) // one hour
                .build();
        // With a 3600 second minimum interval, a fetch within the hour serves cached values
        // instead of contacting the server.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d("RemoteConfig", "Config params updated: " + updated);
                            // The return values are discarded; these calls only log the current
                            // values.
                            getVideoAdEnable();
                            getVideoAdTriggerThreshold();
                        } else {
                            Log.d("RemoteConfig", "Config params fetch failed");
                        }
                    }
                });
        mFirebaseRemoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onUpdate(ConfigUpdate configUpdate) {
                Log.d("RemoteConfig", "Updated keys: " + configUpdate.getUpdatedKeys());
                getVideoAdEnable();
                getVideoAdTriggerThreshold();
            }

            @Override
            public void onError(FirebaseRemoteConfigException error) {
                Log.w("RemoteConfig", "Config update error with code: " + error.getCode(), error);
            }
        });
    }

    public boolean getVideoAdEnable() {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        Log.d("RemoteConfig", "param #"+VIDEO_AD_ENABLE+": "+mFirebaseRemoteConfig.getBoolean(VIDEO_AD_ENABLE));
        // Firebase returns false when the key has no value.
        return mFirebaseRemoteConfig.getBoolean(VIDEO_AD_ENABLE);
    }

    public long getVideoAdTriggerThreshold() {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        Log.d("RemoteConfig", "param #"+VIDEO_AD_TRIGGER_THRESHOLD+": "+mFirebaseRemoteConfig.getLong(VIDEO_AD_TRIGGER_THRESHOLD));
        // Firebase returns 0 when the key has no value.
        return mFirebaseRemoteConfig.getLong(VIDEO_AD_TRIGGER_THRESHOLD);
    }

    public boolean isDebugMode() {
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The system clears these flags when the window loses focus, for example to a dialog,
            // so they are set again on regaining it.
            mGLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void enableNotifications() {}

// BEGIN: Ad SDKs
    public boolean showInterstitialVideo() {
        return IronSourceHelper.showInterstitialVideo();
    }

    public void loadInterstitialVideo() {
        IronSourceHelper.loadInterstitialVideo();
    }
// END: Ad SDKs

// BEGIN: Touch event handling

    @Override
    protected void onStop() {
        // Focus is reported lost at onStop, not onPause, so the engine stays focused while only
        // partly covered. It is reported before super.onStop.
        appFocus(false);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appFocus(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only unmasked DOWN, UP and MOVE pass. Secondary-pointer actions carry index bits and
        // CANCEL is a different value, so neither reaches the engine.
        if (
            event.getAction() == MotionEvent.ACTION_DOWN ||
            event.getAction() == MotionEvent.ACTION_UP ||
            event.getAction() == MotionEvent.ACTION_MOVE) {
                // The values are copied out before queueing because the MotionEvent may be reused
                // once this method returns. appTouch then runs on the GL thread.
                final int action=event.getAction();
                final float x=event.getX();
                final float y=event.getY();
                final float p=event.getPressure();
                mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        appTouch(action, x, y, p);
                    }
                });
        }
        // Every event is reported as handled, including the ones that were filtered out.
        return true;
    }
// END: Touch event handling

// BEGIN: SafeArea functions

    // Safe area inset at the top of the screen, so that we're not
    // drawing under any curves or notches.
    // Returns 0 below API 28.
    public int getSafeAreaTop() {
       if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P)return 0;

       // A null cutout gives 0, the same as devices below API 28.
       if(mDisplayCutout==null)return 0;

       return mDisplayCutout.getSafeInsetTop();
    }

    // Safe area inset at the bottom of the screen, so that we're not
    // drawing under any curves or notches.
    // Returns 0 below API 28.
    public int getSafeAreaBottom() {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P)return 0;

        if(mDisplayCutout==null)return 0;

        return mDisplayCutout.getSafeInsetBottom();
    }

    // Safe area inset at the right side of the screen, so that we're not
    // drawing under any curves or notches.
    // Returns 0 below API 28.
    public int getSafeAreaRight() {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P)return 0;

        if(mDisplayCutout==null)return 0;

        return mDisplayCutout.getSafeInsetRight();
    }

    // Safe area inset at the left side of the screen, so that we're not
    // drawing under any curves or notches.
    // Returns 0 below API 28.
    public int getSafeAreaLeft() {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P)return 0;

        if(mDisplayCutout==null)return 0;

        return mDisplayCutout.getSafeInsetLeft();
    }

// END: SafeArea functions

// BEGIN: Asset loading functions

    // This method will load an image from APK assets, or NULL if it doesn't exist
    public Bitmap newBitmap(String filename) {
        try {
            // Yields null both when the asset is missing and when the data cannot be decoded.
            InputStream stream = getAssets().open(filename);
            Bitmap mb = BitmapFactory.decodeStream(stream);
            stream.close();
            return mb;
        }
        catch(IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // This method will load an image from a built in bytebuffer
    public Bitmap newBitmap(ByteBuffer b) {
        // Need to convert to byte array
        b.position(0);
        // Reads from 0 to capacity, ignoring position and limit. The limit must equal the
        // capacity, or get throws BufferUnderflowException.
        int size=b.capacity();
        byte[] ab=new byte[size];
        b.get(ab);
        return BitmapFactory.decodeByteArray(ab, 0, size);
    }

// END: Asset loading functions

// BEGIN: Font Methods

    // Load a font and return a handle
    public int getFontHandle(String fontName, float size) {
        // Each call makes a new handle, even for a path and size already loaded.
        FontObject font = new FontObject(mNextFontHandle++, fontName, size);
        mFontHandles.put(font.getHandle(), font);
        return font.getHandle();
    }

    // Delete a previously-loaded font handle
    public void deleteFontHandle(int h) {
        // Removing an unknown handle does nothing. The font getters below return 0 for it.
        mFontHandles.remove(h);
    }

    // Return the ascent of a previously-loaded font
    public float fontHandleGetAscent(int h) {
        if(mFontHandles.containsKey(h) == false)return 0;
        return mFontHandles.get(h).getAscent();
    }

    // Return the baseline of a previously-loaded font
    public float fontHandleGetBaseline(int h) {
        if(mFontHandles.containsKey(h) == false)return 0;
        return mFontHandles.get(h).getBaseline();
    }

    // Return the descent of a previously-loaded font
    public float fontHandleGetDescent(int h) {
        if(mFontHandles.containsKey(h) == false)return 0;
        return mFontHandles.get(h).getDescent();
    }

    // Return the height of a previously-loaded font
    public float fontHandleGetHeight(int h) {
        if(mFontHandles.containsKey(h) == false)return 0;
        return mFontHandles.get(h).getHeight();
    }

    // Return the width of a specified label
    public float fontHandleGetWidth(int h, String text) {
        if(mFontHandles.containsKey(h) == false)return 0;
        return mFontHandles.get(h).getWidth(text);
    }

    // Return the wrap information of a specified label, given a maximum width
    public float[] fontHandleGetwrap(int h, String text, float wrapWidth) {
        // An unknown handle gives {0, 0}, the same length callers index for a real result.
        if(mFontHandles.containsKey(h) == false)return new float[]{0, 0};
        return mFontHandles.get(h).getwrap(text, wrapWidth);
    }

    public Bitmap newTextBitmap(int h, String text, float wrapwidth, int align, boolean stroke) {
        if(mFontHandles.containsKey(h) == false) return null;
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // Mapping: 0 gives centre, 1 gives normal and 2 gives opposite. Any other value keeps
        // ALIGN_NORMAL.
        switch (align) {
            case 0: alignment = Layout.Alignment.ALIGN_CENTER;
            break;
            case 1: alignment = Layout.Alignment.ALIGN_NORMAL;
            break;
            case 2: alignment = Layout.Alignment.ALIGN_OPPOSITE;
            break;
        }
        return mFontHandles.get(h).newTextBitmap(text, wrapwidth, alignment, stroke);
    }

// END: Font Methods

// BEGIN: HMAC authentication helpers

    // Return a direct buffer of the given number of random bytes
    public ByteBuffer randomData(int size) {
        SecureRandom sr = new SecureRandom();

        byte[] random = new byte[size];
        sr.nextBytes(random);

        // A direct buffer so its memory sits outside the Java heap. After put, the position equals
        // size, so a Java reader must rewind first. A size of 0 gives an empty buffer.
        ByteBuffer b=ByteBuffer.allocateDirect(size);
        b.put(random);

        return b;
    }

// END: HMAC authentication helpers

// BEGIN: Data Transformation functions

    Transformation newDigest(int algo) {return new Digest(algo);}
    Transformation newHmac(ByteBuffer key, int algo) { return new Hmac(key, algo);}

    Transformation newCrypt(ByteBuffer key, ByteBuffer iv, boolean encrypt) { return new Crypt(key,iv,encrypt); }

    Transformation newCompression(int algo, int level) { return new Compression(algo, level); }

// END: Data Transformation functions

// BEGIN: HTTP Request functions

    // Start a request with the given method to url; returns its handle, or 0 if the URL is malformed
    public int newHttpRequest(String method, String url, float timeout, HashMap headers, ByteBuffer content, boolean individualCallbacks, boolean runOnGlThread) {
        try {
            // A malformed URL throws here before the handle counter is incremented, so no handle
            // number is used up.
            URL u = new URL(url);

            RequestObject req = new RequestObject(mNextRequestHandle++, method, u, timeout, headers, content);
            // The request is registered before run starts, so its handle is already in the map
            // while it runs.
            mRequestHandles.put(req.getHandle(), req);
            req.run(mGLView, individualCallbacks, runOnGlThread);
            return req.getHandle();
        }
        catch(MalformedURLException e) {
            e.printStackTrace();
            return 0;
        }
    }

// END: HTTP Request functions

// BEGIN: PowerInfo and Clipboard functions

    public String getClipboardText() {
        // The clipboard is read on the UI thread and the result awaited here
        FutureTask<String> task = new FutureTask<String>(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData data = clipboard.getPrimaryClip();
                        if(data == null)return "";
                        // The first item's text; a clip with no item throws and leaves the empty string.
                        return data.getItemAt(0).coerceToText(MainActivity.this).toString();
                    }
                }
        );

        // Called from the UI thread, the task runs at once instead of being posted, so the get
        // below does not wait forever.
        runOnUiThread(task);
        String ret="";
        try {
            // Interruption or an exception inside the task leaves the empty string.
            ret=task.get();
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
        catch(ExecutionException e) {
            e.printStackTrace();
        }
        return ret;
    }

    // Returns the number of processors on this device
    public int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    // Returns an array of 3 floats with OS power information
    // [0] is 4 while charging, otherwise 0
    // [1] is the percentage of charge left (0 while charging)
    // [2] is the estimated time left, 0 if the average current is not positive
    public float[] getPowerInfo() {
        BatteryManager myBatteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        float[] ret = new float[]{0, 0, 0};

        // While charging, [1] stays 0, so the fraction below is 1.
        if(myBatteryManager.isCharging()){
            ret[0] = 4;
        } else ret[1]=myBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        // Worked example at 80% capacity: 1 - 80 / 100 = 0.2.
        double chargeLeft = 1 - ret[1] / 100.0;
        double chargeCounter = myBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        double drainRate = myBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);

        if(drainRate > 0.0) {
            // Charge counter in µAh times 3600 over average current in µA gives seconds. Example:
            // 3,000,000 µAh and 1,000,000 µA give 10,800; times 0.2 that is 2,160.
            ret[2] = (float)Math.ceil(chargeLeft * (chargeCounter * 3600 / drainRate));
        }
        return ret;
    }

    // Returns a true or false depending on whether we have an application that can open this URL
    public boolean canOpenURL(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        PackageManager packages = getPackageManager();
        List<ResolveInfo> appList = packages.queryIntentActivities(browserIntent, 0);
        // True when at least one activity resolves the ACTION_VIEW intent. This is the same test
        // openURL applies through resolveActivity.
        return appList.size() > 0;
    }

    // Attempts to open the specified URL
    public boolean openURL(String url) {
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        if(i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
            return true;
        }
        else {
            return false;
        }
    }

    public void setClipboardText(String text) {
        // Since this is a UI operation, we need it to happen
        // in the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    public void vibrate(float seconds) {
        // Vibrate from the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Seconds become milliseconds, truncated. For example, 1.25 gives 1250 and 0.0004
                // gives 0.
                v.vibrate((long) (seconds * 1000));
            }
        });
    }

    public void quit() {
        // Need to finish the activity in order to kill it
        finishAndRemoveTask();
        // killProcess ends the process at once, so onStop and appFocus(false) may not run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

// END: PowerInfo and Clipboard functions

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty grant array, for example from a cancelled request, falls to the last
                // branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // OK, then successfully accessing the storages and continues the share process.
                    if (mPendingShareFilename != null) {
                        // The message is not kept, so a share resumed after the grant goes out
                        // with empty text.
                        realShare("", mPendingShareFilename);
                    }
                } else if (grantResults.length > 0 && grantResults[0] ==PackageManager.PERMISSION_DENIED){
                    // This branch clears the pending file and shows the dialog. It does not call
                    // shareComplete.
                    mPendingShareFilename = null;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("機器内の写真、メディア、ファイルへのアクセスが許可されていないため\nリザルト画面の画像を保存、シェアすることができません。\nシェアを有効にするには、設定からアクセスの許可をしてください。");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else if (mPendingShareFilename != null) {
                    mPendingShareFilename = null;
                    // With no grant result, a pending share is dropped but still reported to the
                    // engine as complete.
                    shareComplete(true);
                }
            }
        }
    }

// BEGIN: Screenshot export and social sharing functions

    public boolean encodeImage(ByteBuffer b, String mode, int w, int h, String filepath) {
        try {
            // The buffer must hold w*h*4 bytes from its position. For example, 640x480 needs
            // 1,228,800. Too few bytes throws a RuntimeException, which the catch below does not
            // handle.
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(b);

            File file = new File(filepath);
            FileOutputStream fos = new FileOutputStream(file);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            // PNG is lossless and ignores quality. JPEG is written at 100, and an unknown mode
            // falls back to PNG.
            int quality = 0;
            switch (mode) {
                case "PNG":format = Bitmap.CompressFormat.PNG;break;
                case "JPEG":format = Bitmap.CompressFormat.JPEG;quality=100;break;
            }
            bmp.compress(format, quality, fos);
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void share(float dx, float dy, float w, float h, String message, String filepath) {
        try {
            // realShare catches its own exceptions, so this catch only covers anything escaping
            // that.
            realShare(message, filepath);
        }
        catch(Exception e) {
            e.printStackTrace();
            shareComplete(false);
        }
    }

    public void realShare(String message, String filepath) {
        try {
            // The authority must match the FileProvider declared for the app. A path outside its
            // configured roots throws, which reports failure.
            Uri uri = FileProvider.getUriForFile(
                    this,
                    "jp.co.welrenix.nyankotmtm.fileprovider",
                    new File(filepath));
                // These subjects/titles will be added to the email if the user selects it as a Share target
            ShareCompat.IntentBuilder.from(this)
                    .setChooserTitle("にゃんこ新日本")
                    .setSubject("にゃんこ新日本")
                    .setType("image/png")
                    .setText(message)
                    .setStream(uri)
                    .startChooser();

            // Report the share as finished right after opening the chooser
            mPendingShareFilename = null;
            shareComplete(true);
        }
        catch(Exception e) {
            e.printStackTrace();
            shareComplete(false);
        }
    }

    public void saveToAlbum(String filename) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Registers the existing file by its path. The image data is not copied.
        values.put(MediaStore.MediaColumns.DATA, filename);

        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

// END: Screenshot export and social sharing functions

// BEGIN: Time-based notification functions
    public void scheduleNotification(int delay, String message, String identifier){
        PendingIntent pendingIntent = createIntent(message, identifier);

        // delay is in seconds and multiplied as an int, so values above 2,147,483 wrap before the
        // result widens to long.
        long futureInMillis = SystemClock.elapsedRealtime() + delay * 1000;
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Elapsed-realtime time counts through sleep and ignores clock changes, and WAKEUP wakes
        // the device when the alarm fires.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    public void cancelNotification(String identifier) {
        // The PendingIntent is rebuilt to match the scheduled one. Extras play no part in Intent
        // matching, so the empty message still finds the alarm with the same identifier.
        PendingIntent pendingIntent = createIntent("", identifier);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private PendingIntent createIntent(String message, String identifier) {
        Intent contentIntent = new Intent(this, MainActivity.class);
        contentIntent.setAction(Intent.ACTION_MAIN);
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification relaunches this activity the way the launcher does.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle("Gあつめ");
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentIntent(contentPendingIntent);
        builder.setAutoCancel(true);
        Notification notification = builder.build();

        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // The identifier tells the scheduled broadcasts apart
        notificationIntent.addCategory(identifier);
        // Every identifier uses request code 0, so the category is what separates them.
        // FLAG_UPDATE_CURRENT replaces the extras when the same identifier is rescheduled.
        return PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
// END: Notification functions

    // BEGIN: External Browser in-app functions
    void openBrowser(final String url, final int x, final int y, final int w, final int h, final int r, final int g, final int b) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one browser at a time. Calls while a layout is open are ignored.
                if(mLayout != null) return;

                mWebView = new WebView(MainActivity.this);
                mWebView.setWebViewClient(new WebViewClient());
                // r, g and b are 0 to 255 components.
                mWebView.setBackgroundColor(Color.rgb(r,g,b));
                mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                mWebView.loadUrl(url);
                // Size and margins are in pixels, placing the page at x,y inside a full-screen
                // overlay above the GL view.
                RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(w,h);
                webViewParams.leftMargin=x;
                webViewParams.topMargin=y;
                mWebView.setLayoutParams(webViewParams);

                mLayout = new RelativeLayout(MainActivity.this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                // The overlay is added on top of the GL view rather than replacing it, so
                // closeBrowser only has to remove this layout.
                addContentView(mLayout, layoutParams);
                mLayout.addView(mWebView, webViewParams);
            }
        });
    }

    void closeBrowser() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closing with no browser open does nothing. Both fields are reset afterwards, so
                // openBrowser works again.
                if(mWebView == null) return;
                final ViewGroup viewGroup = findViewById(android.R.id.content);

                for(int i = 0;i<viewGroup.getChildCount();i++){
                    if(viewGroup.getChildAt(i) == mLayout){
                        viewGroup.removeViewAt(i);
                        break;
                    }
                }
                mWebView.destroy();
                mWebView = null;
                mLayout = null;
            }
        });
    }
    // END: External Browser in-app functions

    public boolean hasTextInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // True when a view is active for the input method, which is not the same as the keyboard
        // being on screen.
        return imm.isActive();
    }

    public void setTextInput(boolean opened) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window's root view is the one the input method serves while no view holds focus.
        if(opened) imm.showSoftInput(mGLView.getRootView(), 0);
        else imm.hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
    }

    // Pass these events into the engine
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // getUnicodeChar is 0 for keys with no character, so the engine then receives a
        // one-character string holding U+0000.
        final char[] pressedKey = Character.toChars(event.getUnicodeChar());
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                appKey(new String(pressedKey), keyCode, true);
            }
        });

        // Only the volume keys are passed on to the default handling,
        // so the hardware keys still adjust the volume
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        else {
            // Consuming every other key includes BACK, so BACK does not close the activity.
            return true;
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        final char[] pressedKey = Character.toChars(event.getUnicodeChar());
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                appKey(new String(pressedKey), keyCode, false);
            }
        });

        // Only the volume keys are passed on to the default handling,
        // so the hardware keys still adjust the volume
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        }
        else {
            return true;
        }
    }

    // Native functions implemented in native-lib

    // Let the AssetManager init itself
    public static native void fsInit(AssetManager am);

    // Let our Activity init itself
    public static native void sysInit(MainActivity activity);

    public static native void appInit();

    // Let our GLView initialize
    public static native void gfxInit();

    // GL surface has been resized
    public static native void gfxResize(int w, int h);

    // We've been focused (or unfocused)
    public static native void appFocus(boolean gainedFocus);

    // We've received a touch so let the engine know
    public static native void appTouch(int action, float x, float y, float p);

    // We've received a keypress
    public static native void appKey(String key, int keyCode, boolean isDown);

    // When we have a network response we need to tell the engine
    public static native void newResponse(int h, int statusCode, ByteBuffer b, boolean aborted);

    public static native void appUpdateDraw();
    /**
     * h is the handle returned by newHttpRequest.
     */
    public static native void onResponseCode(int h, int statusCode);

// BEGIN: Request response span hooks
    public static native void onResponseData(int h, ByteBuffer b);
    public static native void onResponseFinish(int h, boolean aborted);
// END: Request response span hooks

    public static native void shareComplete(boolean result);
}
