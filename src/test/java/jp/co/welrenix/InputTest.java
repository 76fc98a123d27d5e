/*
 * Tests the paths that reach the engine from other threads: renderer frames, touches, keys, window
 * insets and HTTP requests, in both versions. Before each test the static cutout is cleared, the
 * app started, and a loopback HTTP server on a free port set up to reply with the method, the
 * X-Game header and the request body; /missing gets a 404 with no body. Touch and key tests block
 * the GL thread with a latch, check that nothing has reached the engine yet, then release it and
 * wait, which shows that events are queued for the GL thread in order.
 */
package jp.co.welrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.opengl.GLSurfaceView;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InputTest extends AppTest {
    private HttpServer server;
    private String base;

    public InputTest(String version) {
        super(version);
    }

    @Before
    public void startAppAndServer() throws Exception {
        // The field is static, so a cutout set in an earlier test would otherwise carry over into
        // this one.
        Class.forName(className("MainActivity")).getField("mDisplayCutout").set(null, null);
        start();
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String header = exchange.getRequestHeaders().getFirst("X-Game");
            // For example, a GET with no X-Game header and no body gets back GET null followed by
            // a space, 9 bytes.
            byte[] reply = (exchange.getRequestMethod() + " " + header + " " + new String(request, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            // A length of -1 means no body follows, so /missing sends only the 404 status and
            // headers.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : reply.length);
            if (!missing) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Holds the GL thread until the returned latch is released. */
    private CountDownLatch holdGlThread() {
        CountDownLatch hold = new CountDownLatch(1);
        // The queued task blocks the GL thread on the latch, so events queued after it wait until
        // countDown.
        glView().queueEvent(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the GL thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    @Test
    public void rendererDrivesTheEngineAtThirtyFramesASecond() throws Exception {
        // The renderer comes from GLSurfaceView's private field so that its callbacks can be
        // driven on this thread.
        Field field = glView().getClass().getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(glView());
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        Instant first = Instant.now();
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        // At 30 frames a second two frames take about 66 ms, so at least 60 ms must pass.
        assertTrue(Duration.between(first, Instant.now()).toMillis() >= 60);
        // The first three log entries come from startup, so the check begins at the fourth:
        // graphics setup and resize come before appInit, then one update per frame.
        assertEquals(List.of("gfxInit()", "gfxResize(640, 480)", "appInit()", "appUpdateDraw()", "appUpdateDraw()"),
                engineLog().subList(3, 8));
    }

    @Test
    public void touchesReachTheEngineOnTheGlThread() throws Exception {
        CountDownLatch hold = holdGlThread();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            // The event has x 10, y 20.5 and pressure 0.5, and each action must be consumed.
            assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, 20.5f, 0.5f, 1, 0, 1, 1, 0, 0)));
        }
        assertFalse(engineLog().toString().contains("appTouch"));
        hold.countDown();
        awaitEngine("appTouch(1, 10, 20.5, 0.5)");
        // The four events give three calls with codes 0, 2 and 1, in that order, and awaiting the
        // last one shows the queue has drained.
        assertEquals(List.of("appTouch(0, 10, 20.5, 0.5)", "appTouch(2, 10, 20.5, 0.5)", "appTouch(1, 10, 20.5, 0.5)"),
                engineLog().subList(3, 6));
    }

    @Test
    public void keysReachTheEngineOnTheGlThread() throws Exception {
        CountDownLatch hold = holdGlThread();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Volume up is not consumed, so the system can still act on it, yet the engine still gets
        // a call with no character and key code 24.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
        assertFalse(engineLog().toString().contains("appKey"));
        hold.countDown();
        awaitEngine("appKey(\0, 24, true)");
        // A arrives as the character a with code 29, first pressed and then released.
        assertEquals(List.of("appKey(a, 29, true)", "appKey(a, 29, false)"), engineLog().subList(3, 5));
    }

    @Test
    public void safeAreaFollowsTheDisplayCutout() throws Exception {
        assertEquals(0, (int) call("getSafeAreaTop"));
        // Insets.of takes left, top, right and bottom, here 5, 40, 6 and 7.
        Insets safe = Insets.of(5, 40, 6, 7);
        DisplayCutout cutout = new DisplayCutout(safe, null, null, null, null);
        // As the system hands them over: the cutout, and its safe insets as the cutout's type
        glView().dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout)
                .setInsets(WindowInsets.Type.displayCutout(), safe).build());
        if (isNewjapan()) {
            // newjapan reports the insets through getters, read here as top, bottom, left and
            // right: 40, 7, 5 and 6.
            assertEquals(List.of(40, 7, 5, 6), List.of(call("getSafeAreaTop"), call("getSafeAreaBottom"),
                    call("getSafeAreaLeft"), call("getSafeAreaRight")));
        } else {
            // nyankotmtm instead pads the GL view by the same insets.
            assertEquals(List.of(5, 40, 6, 7), List.of(glView().getPaddingLeft(), glView().getPaddingTop(),
                    glView().getPaddingRight(), glView().getPaddingBottom()));
        }
    }

    @Test
    public void httpRequestsAnswerWholeOrInParts() throws Exception {
        // The two flags after the body choose callbacks in parts and callbacks run directly on the
        // request thread; this request uses neither, so it gets one whole queued response.
        int get = call("newHttpRequest", "GET", base + "/hello", 5f, new HashMap<>(), null, false, false);
        // 9 is the length of the reply GET null plus a space, since neither a header nor a body
        // was sent.
        awaitEngine("newResponse(" + get + ", 200, 9, false)");

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Game", "nyanko");
        int post = call("newHttpRequest", "POST", base + "/score", 5f, headers,
                direct("score=100".getBytes(StandardCharsets.UTF_8)), true, true);
        // Handles grow with each request.
        assertTrue(post > get);
        awaitEngine("onResponseFinish(" + post + ", false)");
        // The 21-byte reply arrives as one data chunk, between the code and the finish.
        int posted = ("POST nyanko score=100").length();
        assertEquals(List.of("onResponseCode(" + post + ", 200)", "onResponseData(" + post + ", " + posted + ")",
                "onResponseFinish(" + post + ", false)"), engineLog().subList(engineLog().size() - 3, engineLog().size()));
    }

    @Test
    public void httpErrorPaths() throws Exception {
        // A URL without a scheme yields handle 0.
        assertEquals(0, (int) call("newHttpRequest", "GET", "no scheme", 5f, new HashMap<>(), null, false, false));

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // request fails to connect and ends with code 0, no data and aborted true.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        int refused = call("newHttpRequest", "GET", "http://127.0.0.1:" + closedPort + "/", 5f, new HashMap<>(), null, false, false);
        awaitEngine("newResponse(" + refused + ", 0, null, true)");

        // A 404 still reports its code and finishes as not aborted, with no data call, since
        // getInputStream throws for the error status.
        int missing = call("newHttpRequest", "GET", base + "/missing", 5f, new HashMap<>(), null, true, false);
        awaitEngine("onResponseFinish(" + missing + ", false)");
        assertEngine("onResponseCode(" + missing + ", 404)");
        assertFalse(engineLog().toString().contains("onResponseData(" + missing));
    }
}
