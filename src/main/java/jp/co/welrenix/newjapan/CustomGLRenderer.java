/*
 * Runs the app's OpenGL loop on GLSurfaceView's render thread by forwarding each callback to
 * static MainActivity methods: gfxInit when the surface is created, gfxResize and then appInit on
 * each size change, and appUpdateDraw once per frame. startTime marks the start of the previous
 * frame, so frames can be paced to about 33 ms.
 */
package jp.co.welrenix.newjapan;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CustomGLRenderer implements GLSurfaceView.Renderer {
    long startTime = System.currentTimeMillis();

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        MainActivity.gfxInit();
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        long elapsedMilliSec = System.currentTimeMillis() - startTime;
        // Elapsed time includes the previous frame's drawing; for example, a 10 ms draw leads to a
        // 23 ms sleep.
        if(elapsedMilliSec < 33) { // Sleep to have a constant 30 fps
            try {
                Thread.sleep(33 - elapsedMilliSec);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        startTime = System.currentTimeMillis();
        MainActivity.appUpdateDraw();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        MainActivity.gfxResize(width, height);
        // appInit runs on every size change, always after gfxResize has received the new size.
        MainActivity.appInit();
    }
}
