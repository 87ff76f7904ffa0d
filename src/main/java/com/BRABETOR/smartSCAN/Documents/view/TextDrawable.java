/*
 * Draws multi-line text as a Drawable. The constructor sets up one paint (colour, size converted
 * from sp, style and an optional system font) and measures the intrinsic size from the lines.
 * draw() writes each line of the text field down from the top-left of the bounds. Alpha and colour
 * filter are applied to the same paint.
 */
package com.BRABETOR.smartSCAN.Documents.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.BRABETOR.smartSCAN.FontListParser;

import java.util.Arrays;
import java.util.Comparator;

public class TextDrawable extends Drawable {
    private static final int DEFAULT_COLOR = 0xffff0000;
    /**
     * In sp; the constructor converts it to pixels.
     */
    private static final int DEFAULT_TEXTSIZE = 14;

    private Paint mPaint;
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    /**
     * These public fields keep the constructor arguments; only text is read again, by draw(), so
     * changing it later changes what is drawn but not the measured size, colour or font.
     */
    public String text;
    public int color;
    public float textSize;
    public int style;
    public String fontName;

    public TextDrawable(Resources resources, String text) {
        this(resources, text, DEFAULT_COLOR, DEFAULT_TEXTSIZE, Typeface.NORMAL, null);
    }

    public TextDrawable(Resources resources, String text, int color, float textsize, int style, String fontName) {
        super();

        this.text = text;
        this.color = color;
        this.textSize = textsize;
        this.style = style;
        this.fontName = fontName;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setTextAlign(Paint.Align.LEFT);
        // The size is in sp, so it scales with screen density and the user's font scale: 14 sp at
        // density 2 and scale 1 gives 28 px.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textsize, resources.getDisplayMetrics()));
        // Starts from the default family in the requested style; a matching system font replaces
        // it, and the style is applied again below so it also holds for a font loaded from a file.
        Typeface typeface = Typeface.create(Typeface.DEFAULT, style);
        if (fontName != null) {
            // the first system font with a matching name wins
            for (FontListParser.SystemFont systemFont : FontListParser.safelyGetSystemFonts()) {
                if (systemFont.name.equals(fontName)) {
                    typeface = Typeface.createFromFile(systemFont.path);
                    break;
                }
            }
        }
        mPaint.setTypeface(Typeface.create(typeface, style));

        // Lines are sorted longest first by character count so textLines[0] sets the width; split
        // drops trailing empty strings, so "a\n\n" gives one line, while "" gives one empty line
        // of width 0.
        String[] textLines = text.split("\n");
        Arrays.sort(textLines, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                if (lhs.length() < rhs.length())
                    return 1;
                if (lhs.length() > rhs.length())
                    return -1;
                return 0;
            }
        });

        mIntrinsicWidth = (int) (mPaint.measureText(textLines[0], 0, textLines[0].length()));
        // Height is the font's line spacing times the line count plus half a line, truncated: 3
        // lines at spacing 20 give 70.
        mIntrinsicHeight = (int) (mPaint.getFontMetricsInt(null) * (textLines.length + 0.5));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Nothing is drawn without a canvas.
        if (canvas != null) {
            // The first baseline sits one line spacing below the top. Each later line moves down
            // by descent minus ascent (ascent is negative): ascent -15 and descent 5 give a 20 px
            // step.
            float y = bounds.top + (mPaint.getFontMetricsInt(null));
            for (String line : text.split("\n")) {
                canvas.drawText(line, bounds.left, y, mPaint);
                y += -mPaint.ascent() + mPaint.descent();
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public int getOpacity() {
        switch (mPaint.getAlpha()) {
            case PixelFormat.TRANSLUCENT:
                return PixelFormat.TRANSLUCENT;
            case PixelFormat.TRANSPARENT:
                return PixelFormat.TRANSPARENT;
            case PixelFormat.OPAQUE:
                return PixelFormat.OPAQUE;
            default:
                return PixelFormat.UNKNOWN;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Goes to the shared paint, so it affects every later draw.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }
}
