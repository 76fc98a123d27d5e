/*
 * Wraps one antialiased white TextPaint to measure text and render it into bitmaps. The
 * constructor maps two special names to the bold or italic default typeface, treats any other name
 * as a font family, and keeps the default on an empty name. getwrap sizes the wrapped text box.
 * newTextBitmap uses that size for an ARGB_8888 bitmap and draws a StaticLayout into it,
 * optionally as a 2-pixel stroke.
 */
package jp.co.welrenix.newjapan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class FontObject {

	private TextPaint mTextPaint = null;
    private int mHandle = 0;

	FontObject(int handle, String typeface, float size){
	    mHandle = handle;
		mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);

        if(!typeface.isEmpty()) {
            if(typeface.equals("default_bold"))
                mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            else if(typeface.equals("default_italic"))
                mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            else
                mTextPaint.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
        }

		mTextPaint.setTextSize(size);
		mTextPaint.setARGB(255, 255, 255, 255);
	}

	int getHandle() { return mHandle; }
    float getAscent() { return mTextPaint.ascent(); }
    /**
     * baselineShift is the paint's field as set, not a metric from the font.
     */
    float getBaseline() { return mTextPaint.baselineShift; }
    float getDescent() { return mTextPaint.descent(); }
    
    float getHeight() { 
    	Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// top is negative, so the height is bottom minus top. For example, top -20 and bottom 5
		// give 25.
		return fm.bottom - fm.top;
    }
    
    float getLineHeight() {
    	// Given null, getFontMetrics returns the recommended line spacing: descent minus ascent
    	// plus leading.
    	return mTextPaint.getFontMetrics(null);
    }

    float getWidth(String str) {
		return mTextPaint.measureText(str);
    }

    float[] getwrap(String text, float limit) {
		// A zero, negative or NaN limit means no wrapping, and the width of the longest line is
		// used instead.
		if(!(limit > 0))
			limit = StaticLayout.getDesiredWidth(text, mTextPaint);
	
	    // The width is padded by 4 pixels and the height comes from a layout (int)(1 + limit)
	    // wide; for example, limit 100.5 gives width 104.5 and a layout width of 101.
	    float[] result = {
				4 + limit,
		    	new StaticLayout(text, mTextPaint, (int)(1 + limit), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false).getHeight()
		};
	
		return result;
	}
		
	Bitmap newTextBitmap(String text, float limit, Layout.Alignment align, boolean outline) {
		
		final float[] wrap = getwrap(text, limit);
		// A fractional width rounds up, so 104.5 becomes a 105-pixel bitmap, and the layout below
		// wraps at this width instead of the narrower one getwrap measured.
		final int width = (int)Math.ceil(wrap[0]);
	    final Bitmap b = Bitmap.createBitmap(width, (int)Math.ceil(wrap[1]), Bitmap.Config.ARGB_8888);
	    final Canvas c = new Canvas(b);
	
	    if(outline) {
            mTextPaint.setStrokeWidth(2);
            mTextPaint.setStyle(Paint.Style.STROKE);
        }

	    final StaticLayout layout = new StaticLayout(text, mTextPaint, width, align, 1.0f, 0.0f, false);
	    c.translate(0, 0);
	    layout.draw(c);

        // The paint is shared by every later measurement and draw, so it is put back to fill with
        // stroke width 0, as the constructor left it.
        if(outline) {
            mTextPaint.setStrokeWidth(0);
            mTextPaint.setStyle(Paint.Style.FILL);
        }

	    return b;
	}
}
