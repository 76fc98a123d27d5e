/*
 * Checks, in both versions, the services the activity offers the engine, such as image and text
 * drawing, byte transformations, device state, links and overlays. Each test starts the app, calls
 * those methods by name, and checks either the results or the state that Robolectric's shadows
 * recorded. Transformations are driven the way the engine drives them: update is called once per
 * chunk with a direct buffer and its length, then finish, and a null from finish means failure.
 */
package jp.co.welrenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Process;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.Inflater;

import jp.co.welrenix.newjapan.Transformation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class EngineServicesTest extends AppTest {
    /**
     * Both are 16 bytes long and serve as the cipher key and IV throughout.
     */
    private static final byte[] KEY = text("0123456789abcdef");
    private static final byte[] IV = text("fedcba9876543210");

    public EngineServicesTest(String version) {
        super(version);
    }

    @Before
    public void startApp() throws Exception {
        start();
    }

    /** The bytes from 0 to the limit, as the engine reads a returned buffer. */
    private static byte[] bytes(ByteBuffer buffer) {
        // Absolute gets ignore the position, so a buffer whose position was left at its end is
        // still read whole.
        byte[] bytes = new byte[buffer.limit()];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = buffer.get(i);
        }
        return bytes;
    }

    /** Feeds each chunk through update, then finish, and joins what they give back. */
    private static byte[] transform(Transformation transformation, byte[]... chunks) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            // Each chunk's length goes with it, and update may return null when it has nothing to
            // give back yet.
            ByteBuffer out = transformation.update(direct(chunk), chunk.length);
            if (out != null) {
                output.write(bytes(out));
            }
        }
        ByteBuffer last = transformation.finish();
        // A null from finish marks a failed transformation, such as decryption with the wrong key,
        // and makes the whole result null.
        if (last == null) {
            return null;
        }
        output.write(bytes(last));
        return output.toByteArray();
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream stream = activity.getAssets().open(name)) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void imagesDecodeFromAssetsAndBytes() throws Exception {
        // The asset decodes to an image 3 pixels wide that is red at the checked pixel.
        Bitmap fromAsset = call("newBitmap", "red.png");
        assertEquals(3, fromAsset.getWidth());
        assertEquals(Color.RED, fromAsset.getPixel(2, 1));

        ByteBuffer png = direct(asset("red.png"));
        // Moving the position to 10 must not matter: the image still decodes, so newBitmap reads
        // the buffer from its start.
        png.position(10);
        Bitmap fromBytes = call("newBitmap", png);
        assertEquals(2, fromBytes.getHeight());
        assertEquals(Color.RED, fromBytes.getPixel(0, 0));

        // A missing asset and bytes that are not an image both give null rather than throwing.
        assertNull(call("newBitmap", "missing.png"));
        assertNull(call("newBitmap", direct(text("not an image"))));
    }

    @Test
    public void fontsMeasureWrapAndDrawText() throws Exception {
        // An empty name and default_bold must give different handles.
        int font = call("getFontHandle", "", 20f);
        int bold = call("getFontHandle", "default_bold", 20f);
        assertNotEquals(font, bold);
        // Ascent is negative and descent positive, both measured from the baseline, so the line
        // height must be at least descent minus ascent.
        assertTrue((float) call("fontHandleGetAscent", font) < 0);
        assertTrue((float) call("fontHandleGetDescent", font) > 0);
        assertTrue((float) call("fontHandleGetHeight", font)
                >= (float) call("fontHandleGetDescent", font) - (float) call("fontHandleGetAscent", font));
        float hi = call("fontHandleGetWidth", font, "hi");
        float hello = call("fontHandleGetWidth", font, "hello");
        assertTrue(hi > 0 && hello > 2 * hi);

        String words = "hello hello hello hello";
        // line is measured with width 0; wrapped has room for only two hellos, must be at least
        // twice as tall, and so takes at least two lines.
        float[] line = call("fontHandleGetwrap", font, words, 0f);
        float[] wrapped = call("fontHandleGetwrap", font, words, hello * 2);
        // The returned width is the wrap width plus 4, e.g. a hello of 40 gives 84, rather than
        // the width of the longest line.
        assertEquals(hello * 2 + 4, wrapped[0], 0.001f);
        assertTrue(wrapped[1] >= 2 * line[1]);

        for (int align = 0; align <= 2; ++align) {
            // Aligns 0, 1 and 2 are each drawn, with the last flag true only for 1; each bitmap is
            // the wrap size rounded up and must differ from a blank bitmap of that size.
            Bitmap bitmap = call("newTextBitmap", font, words, hello * 2, align, align == 1);
            assertEquals((int) Math.ceil(wrapped[0]), bitmap.getWidth());
            assertEquals((int) Math.ceil(wrapped[1]), bitmap.getHeight());
            assertFalse(bitmap.sameAs(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())));
        }
    }

    @Test
    public void unknownFontHandlesGiveNothing() throws Exception {
        int font = call("getFontHandle", "", 20f);
        // Handle 0 and a deleted handle must both give zero metrics, a zero wrap and no bitmap.
        call("deleteFontHandle", font);
        for (int handle : new int[] { 0, font }) {
            assertEquals(0f, (float) call("fontHandleGetAscent", handle), 0);
            assertEquals(0f, (float) call("fontHandleGetBaseline", handle), 0);
            assertEquals(0f, (float) call("fontHandleGetDescent", handle), 0);
            assertEquals(0f, (float) call("fontHandleGetHeight", handle), 0);
            assertEquals(0f, (float) call("fontHandleGetWidth", handle, "hello"), 0);
            assertArrayEquals(new float[] { 0, 0 }, call("fontHandleGetwrap", handle, "hello", 100f), 0);
            assertNull(call("newTextBitmap", handle, "hello", 100f, 0, false));
        }
    }

    @Test
    public void randomDataFillsADirectBuffer() throws Exception {
        ByteBuffer first = call("randomData", 32);
        ByteBuffer second = call("randomData", 32);
        assertTrue(first.isDirect());
        assertEquals(32, first.capacity());
        // Two 32-byte draws must differ, which random bytes would match by chance only once in
        // 2^256 tries.
        assertFalse(Arrays.equals(bytes(first), bytes(second)));
    }

    @Test
    public void transformsGiveKnownDigestsMacsCiphersAndDeflate() throws Exception {
        // Digest types 0, 1 and 2 give 16, 20 and 32 byte results, which appear as 32, 40 and 64
        // hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(transform(call("newDigest", 0), text("abc"))));
        // Feeding a and bc separately must give the same digest as abc fed as one chunk.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(transform(call("newDigest", 1), text("a"), text("bc"))));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                hex(transform(call("newDigest", 2), text("abc"))));
        // The HMAC key goes in as a direct buffer together with digest type 2, and the message is
        // split over two updates.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                hex(transform(call("newHmac", direct(text("Jefe")), 2), text("what do ya "), text("want for nothing?"))));

        byte[] message = text("nineteen bytes long");
        // The 19 bytes are padded out to two 16-byte blocks, hence 32.
        byte[] encrypted = transform(call("newCrypt", direct(KEY), direct(IV), true), message);
        assertEquals(32, encrypted.length);
        assertArrayEquals(message, transform(call("newCrypt", direct(KEY), direct(IV), false), encrypted));

        // A null IV still encrypts and decrypts, but its output differs from the run with the IV.
        byte[] ecb = transform(call("newCrypt", direct(KEY), null, true), message);
        assertFalse(Arrays.equals(encrypted, ecb));
        assertArrayEquals(message, transform(call("newCrypt", direct(KEY), null, false), ecb));
    }

    @Test
    public void transformErrorPaths() throws Exception {
        byte[] encrypted = transform(call("newCrypt", direct(KEY), direct(IV), true), text("nineteen bytes long"));
        // Using the IV bytes as the key decrypts with the wrong key, so finish gives null and so
        // does transform.
        assertNull(transform(call("newCrypt", direct(IV), direct(IV), false), encrypted));

        // A chunk shorter than its buffer: only its first bytes count
        Transformation digest = call("newDigest", 2);
        ByteBuffer buffer = direct(text("abcdef"));
        // Only 3 of the 6 bytes are passed, so the digest must equal the digest of abc alone.
        digest.update(buffer, 3);
        assertEquals(hex(transform(call("newDigest", 2), text("abc"))), hex(bytes(digest.finish())));

        // A full buffer whose position sits at its limit, as a put leaves it, is encrypted whole
        Transformation crypt = call("newCrypt", direct(KEY), direct(IV), true);
        // After put the position is 19, at the limit, so update must read from 0 and not from the
        // position; head plus finish must equal the one-shot ciphertext.
        byte[] head = bytes(crypt.update(ByteBuffer.allocateDirect(19).put(text("nineteen bytes long")), 19));
        assertEquals(hex(encrypted), hex(head) + hex(bytes(crypt.finish())));

        // Deflate over several updates inflates back to its input
        byte[] part = text("the same words again and again, ");
        // Type 0 at level 9 over three 32-byte parts: what all the updates and finish return must
        // together form one complete stream.
        byte[] deflated = transform(call("newCompression", 0, 9), part, part, part);
        Inflater inflater = new Inflater();
        inflater.setInput(deflated);
        // One byte more than the 96 expected, so an inflate that returns exactly 96 shows that
        // nothing extra came out.
        byte[] inflated = new byte[part.length * 3 + 1];
        assertEquals(part.length * 3, inflater.inflate(inflated));
        // finished turns true only once the stream's end is read, so finish must have closed the
        // stream.
        assertTrue(inflater.finished());
        assertEquals(new String(part).repeat(3), new String(inflated, 0, part.length * 3));
    }

    @Test
    public void clipboardKeepsText() throws Exception {
        call("setClipboardText", "hello");
        assertEquals("hello", call("getClipboardText"));
    }

    @Test
    public void deviceInfoReportsCoresAndPower() throws Exception {
        assertEquals(Runtime.getRuntime().availableProcessors(), (int) call("getProcessorCount"));

        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIsCharging(false);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 40);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2000000);
        // newjapan reads the current from CURRENT_NOW and nyankotmtm reads it from
        // CURRENT_AVERAGE, so each version gets 500000 under its own property.
        shadowOf(battery).setIntProperty(isNewjapan() ? BatteryManager.BATTERY_PROPERTY_CURRENT_NOW
                : BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, 500000);
        // When not charging, with 40 percent, a charge counter of 2000000 and a current of 500000,
        // the three values must be 0, 40 and 8640.
        assertArrayEquals(new float[] { 0, 40, 8640 }, call("getPowerInfo"), 0);

        shadowOf(battery).setIsCharging(true);
        // Only the charging state changes here, and the result must become 4, 0 and 14400.
        assertArrayEquals(new float[] { 4, 0, 14400 }, call("getPowerInfo"), 0);
    }

    @Test
    public void linksOpenOnlyWhereAnAppHandlesThem() throws Exception {
        String url = "https://example.com/page";
        // While no app resolves a VIEW intent for the URL, both checking and opening give false.
        assertFalse(call("canOpenURL", url));
        assertFalse(call("openURL", url));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Once a resolver is registered, both give true, and the started intent must be a VIEW of
        // the same URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(call("canOpenURL", url));
        assertTrue(call("openURL", url));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void vibrateRunsForThoseSeconds() throws Exception {
        // 0.25 seconds must become 250 ms of vibration.
        call("vibrate", 0.25f);
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void quitFinishesTheTaskAndEndsTheProcess() throws Exception {
        call("quit");
        assertTrue(activity.isFinishing());
        // Robolectric records the kill of this process instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exportedImagesReadBack() throws Exception {
        // 16 pixels of 4 bytes each, with the second and fourth byte of every pixel set to 255,
        // which the check below reads back as opaque green.
        byte[] pixels = new byte[4 * 4 * 4];
        for (int i = 0; i < pixels.length; i += 4) {
            pixels[i + 1] = (byte) 255;
            pixels[i + 3] = (byte) 255;
        }
        for (String type : new String[] { "PNG", "JPEG" }) {
            File file = new File(activity.getFilesDir(), "shot." + type);
            assertTrue(call("encodeImage", direct(pixels), type, 4, 4, file.getPath()));
            byte[] written = Files.readAllBytes(file.toPath());
            Bitmap back = BitmapFactory.decodeByteArray(written, 0, written.length);
            assertEquals(4, back.getWidth());
            int pixel = back.getPixel(1, 1);
            // The margins allow for lossy JPEG coding of the green.
            assertTrue(type, Color.green(pixel) > 240 && Color.red(pixel) < 16 && Color.blue(pixel) < 16);
        }
        // A folder that does not exist makes encodeImage give false instead of throwing.
        assertFalse(call("encodeImage", direct(pixels), "PNG", 4, 4, "/no/such/folder/shot.png"));
    }

    @Test
    public void browserOverlayOpensOnceUntilClosed() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        call("openBrowser", "https://example.com/", 10, 20, 300, 200, 0, 0, 0);
        // A second open while the overlay exists changes nothing: there is still one overlay
        // holding one WebView, and it shows the first URL.
        call("openBrowser", "https://example.com/other", 0, 0, 100, 100, 0, 0, 0);
        assertEquals(2, content.getChildCount());
        RelativeLayout overlay = (RelativeLayout) content.getChildAt(1);
        assertEquals(1, overlay.getChildCount());
        WebView web = (WebView) overlay.getChildAt(0);
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
        // The third argument, 20, becomes the top margin, and the fourth, 300, becomes the width.
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);

        // Closing removes the overlay and leaves the GL view as the only child, after which a new
        // open is accepted.
        call("closeBrowser");
        assertEquals(1, content.getChildCount());
        assertSame(glView(), content.getChildAt(0));
        call("openBrowser", "https://example.com/other", 0, 0, 100, 100, 0, 0, 0);
        assertEquals(2, content.getChildCount());
    }

    @Test
    public void textInputShowsAndHidesTheKeyboard() throws Exception {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // hasTextInput reports the input method manager's active state.
        assertEquals(input.isActive(), call("hasTextInput"));
        call("setTextInput", false);
        assertFalse(shadowOf(input).isSoftInputVisible());
        // Showing twice keeps the keyboard visible, and hiding it while it is already hidden keeps
        // it hidden.
        call("setTextInput", true);
        call("setTextInput", true);
        assertTrue(shadowOf(input).isSoftInputVisible());
        call("setTextInput", false);
        assertFalse(shadowOf(input).isSoftInputVisible());
    }
}
