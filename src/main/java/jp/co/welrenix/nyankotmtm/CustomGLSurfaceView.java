/*
 * A GLSurfaceView with an OpenGL ES 2 context, 8-bit RGBA, no depth buffer and an 8-bit stencil
 * buffer, drawn by CustomGLRenderer; it also stores the display cutout from its insets in
 * MainActivity.mDisplayCutout.
 */
package jp.co.welrenix.nyankotmtm;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.WindowInsets;

class CustomGLSurfaceView extends GLSurfaceView {
    private CustomGLRenderer mRenderer;

    public CustomGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 0, 8);
        mRenderer = new CustomGLRenderer();
        setRenderer(mRenderer);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // getDisplayCutout exists only from API 28; once a non-null cutout is stored, later insets
        // leave it unchanged.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (MainActivity.mDisplayCutout == null)) {
            MainActivity.mDisplayCutout = insets.getDisplayCutout();
        }
        return super.onApplyWindowInsets(insets);
    }
}
