/*
 * Forwards GLSurfaceView callbacks on the GL thread to MainActivity's static hooks: gfxInit when
 * the surface is created, gfxResize then appInit on each size change, and appUpdateDraw once per
 * frame, throttled to about 30 frames per second.
 */
package jp.co.welrenix.nyankotmtm;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CustomGLRenderer implements GLSurfaceView.Renderer {
    long startTime = System.currentTimeMillis();

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        MainActivity.gfxInit();
        startTime = System.currentTimeMillis();
    }

    public void onDrawFrame(GL10 unused) {
        // startTime marks when the previous appUpdateDraw began, so if 20 ms have passed this
        // frame sleeps 13 ms, and at 33 ms or more it does not sleep.
        long processTime = System.currentTimeMillis() - startTime;
        if (processTime < 33) {
            try {
                Thread.sleep(33 - processTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        startTime = System.currentTimeMillis();
        MainActivity.appUpdateDraw();
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        MainActivity.gfxResize(width, height);
        MainActivity.appInit();
    }
}
