/*
 * Base class for the parameterized Robolectric tests, each of which runs once per app version,
 * named by its package. start launches that version's MainActivity and drains the main looper.
 * After that, call and invoke reach the activity's methods by name through reflection, matching
 * arguments against parameter types. Engine calls are checked as messages logged under the
 * native-lib tag: awaitEngine polls for one that comes from another thread, and assertEngine
 * checks one that is already logged. Subclasses must call start, usually from a Before method,
 * before they use activity, glView or call.
 */
package jp.co.welrenix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs each test in both app versions: the activity is started from its launcher intent, and the
 * engine's calls reach it by name, as the native engine makes them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Each array is one constructor argument list, and the name pattern puts the version into each
     * test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> versions() {
        return Arrays.asList(new Object[] { "newjapan" }, new Object[] { "nyankotmtm" });
    }

    /**
     * Lets accepts treat a boxed argument, such as an Integer, as fitting an int parameter, since
     * isInstance on a primitive class is always false.
     */
    private static final Map<Class<?>, Class<?>> BOXES =
            Map.of(int.class, Integer.class, float.class, Float.class, boolean.class, Boolean.class);

    protected final String version;
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    protected AppTest(String version) {
        this.version = version;
    }

    protected boolean isNewjapan() {
        return version.equals("newjapan");
    }

    protected String className(String simpleName) {
        return "jp.co.welrenix." + version + "." + simpleName;
    }

    @SuppressWarnings("unchecked")
    protected Activity start() throws ClassNotFoundException {
        // The package stays newjapan for both versions, and only the class name follows the
        // version.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.co.welrenix.newjapan", className("MainActivity"));
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className("MainActivity"));
        // setup takes the activity through create, start and resume until it is visible, as a
        // launch would.
        controller = Robolectric.buildActivity(type, launcher).setup();
        activity = controller.get();
        // Runs the work the activity posted to the main looper during startup, so every test
        // begins with it done.
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper up to now; tasks that other threads
        // post later need another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected GLSurfaceView glView() {
        // The GL view is taken as the first child of the content frame, and an open browser
        // overlay comes after it.
        return (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the activity's method of that name whose parameters take these arguments. */
    @SuppressWarnings("unchecked")
    protected <T> T call(String name, Object... args) throws Exception {
        return (T) invoke(activity, name, args);
    }

    protected static Object invoke(Object target, String name, Object... args) throws Exception {
        // Only methods declared by the activity's own class are searched, not inherited ones, and
        // the first whose name and parameters fit is called.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                // Lets private methods be called as well.
                method.setAccessible(true);
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Rethrows what the method itself threw, so tests see the original exception
                    // rather than the reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; ++i) {
            Class<?> type = BOXES.getOrDefault(types[i], types[i]);
            // A null argument fits any parameter type, so nulls alone cannot tell overloads apart.
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** A direct buffer at position 0, as the engine hands them over. */
    protected static ByteBuffer direct(byte[] bytes) {
        // put leaves the position at the end, so it is reset to 0; for example, 3 bytes give
        // capacity 3, limit 3 and position 0.
        return ByteBuffer.allocateDirect(bytes.length).put(bytes).position(0);
    }

    /** What reached the engine stand-in so far. */
    protected static List<String> engineLog() {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps its entries for the whole test, so this returns every message logged so
        // far, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native-lib")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to five seconds for the engine stand-in to log this call, as from another thread. */
    protected static void awaitEngine(String message) throws InterruptedException {
        // 500 rounds of 10 ms make the five seconds, and each round idles the main looper so that
        // messages posted there can reach the log.
        for (int i = 0; i < 500; ++i) {
            idle();
            if (engineLog().contains(message)) {
                return;
            }
            Thread.sleep(10);
        }
        fail(message + " did not reach the engine: " + engineLog());
    }

    protected static void assertEngine(String message) {
        assertTrue(message + " did not reach the engine: " + engineLog(), engineLog().contains(message));
    }
}
