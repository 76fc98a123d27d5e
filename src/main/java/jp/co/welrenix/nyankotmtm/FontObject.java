/*
 * Measures and draws text for a caller-supplied handle with one TextPaint built from a font name
 * and size. getwrap works out the box a string needs, and newTextBitmap draws the string into an
 * ARGB_8888 bitmap of that box, filled or outlined. The paint is shared by every call, so outline
 * mode is switched on for one draw only and switched back after it.
 */
package jp.co.welrenix.nyankotmtm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class FontObject {
    private int mHandle;
    private TextPaint mTextPaint = null;

    FontObject(int handle, String fontName, float fontSize) {
        mHandle = handle;

        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        // An empty name keeps the default typeface; default_bold and default_italic pick styled
        // system defaults, and any other name goes to Typeface.create as a family name.
        if (!fontName.isEmpty()) {
            if("default_bold".equals(fontName)) {
                mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else if("default_italic".equals(fontName)) {
                mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            } else{
                mTextPaint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
            }
        }
        mTextPaint.setTextSize(fontSize);
        mTextPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
    }

    int getHandle() {
        return mHandle;
    }

    float getAscent() {
        return mTextPaint.ascent();
    }

    float getBaseline() {
        return mTextPaint.baselineShift;
    }

    float getDescent() {
        return mTextPaint.descent();
    }

    float getHeight() {
        // Uses top and bottom, the extremes of any glyph, so the result is at least descent minus
        // ascent.
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return fm.bottom - fm.top;
    }

    float getLineHeight() {
        // With a null argument getFontMetrics only returns the recommended line spacing.
        return mTextPaint.getFontMetrics(null);
    }

    float getWidth(String str) {
        return mTextPaint.measureText(str);
    }

    float[] getwrap(String str, float wrapWidth) {
        float[] boundSize = new float[2];

        // A width that is zero, negative or NaN falls back to the width of the widest unwrapped
        // line. The box gets 4 px of slack and the layout wraps at wrapWidth plus 1, truncated:
        // 100.4 wraps at 101 and reports 104.4.
        if(!(wrapWidth > 0.0f)) {
            wrapWidth = StaticLayout.getDesiredWidth(str, mTextPaint);
        }
        boundSize[0] = wrapWidth + 4.0f;

        StaticLayout textLayout = new StaticLayout(str, mTextPaint, (int)(wrapWidth + 1.0f), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        boundSize[1] = textLayout.getHeight();

        return  boundSize;
    }

    Bitmap newTextBitmap(String str, float wrapWidth, Layout.Alignment align, boolean stroke) {
        float[] wrapSize = getwrap(str, wrapWidth);
        int width = (int)(Math.ceil(wrapSize[0]));
        int height = (int)(Math.ceil(wrapSize[1]));

        Bitmap textImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textImg);

        if (stroke) {
            mTextPaint.setStrokeWidth(2.0f);
            mTextPaint.setStyle(Paint.Style.STROKE);
        }
        // Wraps at the rounded-up box width, wider than in getwrap, so lines can only break the
        // same or fewer times and the text fits the measured height.
        StaticLayout textLayout = new StaticLayout(str, mTextPaint, width, align, 1.0f, 0.0f, false);
        textCanvas.translate(0.0f,0.0f);
        textLayout.draw(textCanvas);

        if (stroke) {
            // Restores fill style and zero stroke width so later calls on the shared paint draw
            // solid text.
            mTextPaint.setStrokeWidth(0.0f);
            mTextPaint.setStyle(Paint.Style.FILL);
        }

        return textImg;
    }
}
