/*
 * Sets up a GL surface for OpenGL ES 2.0 with 8-bit red, green, blue and alpha, no depth buffer
 * and an 8-bit stencil buffer, drawn by CustomGLRenderer. It also stores the display cutout from
 * the window insets into MainActivity.mDisplayCutout.
 */
package jp.co.welrenix.newjapan;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.WindowInsets;

class CustomGLSurfaceView extends GLSurfaceView {
    private CustomGLRenderer mRenderer;

    public CustomGLSurfaceView(Context context) {
        super(context);

        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8,8, 0,8);

        mRenderer = new CustomGLRenderer();
        setRenderer(mRenderer);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // getDisplayCutout exists only from Android P, and once a non-null cutout is stored, later
        // insets do not replace it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && MainActivity.mDisplayCutout == null)
            MainActivity.mDisplayCutout = insets.getDisplayCutout();
        return super.onApplyWindowInsets(insets);
    }
}
