// Stand-in for com.flask.colorpicker's ColorPickerView (a colour picker library not served by any
// registry): a plain grid of swatches, one row of greys from white to black and rows of twelve
// hues at several shades. A touch picks the swatch under the finger and, when the finger lifts,
// tells the listeners. Setting a colour from code marks it but tells no listener.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {

    private static final int COLUMNS = 12;
    // {saturation, value} of each hue row; the first row is the greys.
    private static final float[][] SHADES = {{0.35f, 1f}, {1f, 1f}, {1f, 0.75f}, {1f, 0.5f}};
    private static final int ROWS = SHADES.length + 1;

    private final int[] mColors = new int[ROWS * COLUMNS];
    private final List<OnColorSelectedListener> mListeners = new ArrayList<OnColorSelectedListener>();
    private final Paint mFillPaint = new Paint();
    private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mSelectedColor = Color.WHITE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int col = 0; col < COLUMNS; col++) {
            int grey = 255 - Math.round(255f * col / (COLUMNS - 1));
            mColors[col] = Color.rgb(grey, grey, grey);
        }
        for (int row = 1; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                mColors[row * COLUMNS + col] =
                        hsvToColor(360f * col / COLUMNS, SHADES[row - 1][0], SHADES[row - 1][1]);
            }
        }
        mMarkPaint.setStyle(Paint.Style.STROKE);
        mMarkPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setInitialColor(int color, boolean refresh) {
        setColor(color, refresh);
    }

    /**
     * Marks the colour's swatch (if the grid has it); {@code refresh} redraws at once.
     */
    public void setColor(int color, boolean refresh) {
        mSelectedColor = color;
        if (refresh) {
            invalidate();
        }
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = Math.round(COLUMNS * 32 * getResources().getDisplayMetrics().density);
        }
        int height = resolveSize(width * ROWS / COLUMNS, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = (float) getWidth() / COLUMNS;
        float cellH = (float) getHeight() / ROWS;
        int marked = -1;
        for (int i = 0; i < mColors.length; i++) {
            float left = (i % COLUMNS) * cellW;
            float top = (i / COLUMNS) * cellH;
            mFillPaint.setColor(mColors[i]);
            canvas.drawRect(left, top, left + cellW, top + cellH, mFillPaint);
            // Only an exact match with one of the grid's 60 fixed swatches gets marked, and alpha
            // is ignored. Any other colour is kept but marks nothing, whereas the library's colour
            // wheel places any colour on the wheel.
            if (marked < 0 && (mColors[i] | 0xff000000) == (mSelectedColor | 0xff000000)) {
                marked = i;
            }
        }
        if (marked >= 0) {
            float inset = mMarkPaint.getStrokeWidth() / 2;
            float left = (marked % COLUMNS) * cellW;
            float top = (marked / COLUMNS) * cellH;
            int c = mColors[marked];
            boolean light = Color.red(c) + Color.green(c) + Color.blue(c) > 384;
            mMarkPaint.setColor(light ? Color.BLACK : Color.WHITE);
            canvas.drawRect(left + inset, top + inset, left + cellW - inset, top + cellH - inset, mMarkPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setColor(mColors[indexAt(event.getX(), event.getY())], true);
                return true;
            case MotionEvent.ACTION_UP:
                setColor(mColors[indexAt(event.getX(), event.getY())], true);
                performClick();
                for (OnColorSelectedListener listener : new ArrayList<OnColorSelectedListener>(mListeners)) {
                    listener.onColorSelected(mSelectedColor);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private int indexAt(float x, float y) {
        int col = Math.min(COLUMNS - 1, Math.max(0, (int) (x * COLUMNS / getWidth())));
        int row = Math.min(ROWS - 1, Math.max(0, (int) (y * ROWS / getHeight())));
        return row * COLUMNS + col;
    }

    private static int hsvToColor(float hue, float saturation, float value) {
        float c = value * saturation;
        float h = hue / 60f;
        float x = c * (1 - Math.abs(h % 2 - 1));
        float r = 0, g = 0, b = 0;
        switch ((int) h) {
            case 0: r = c; g = x; break;
            case 1: r = x; g = c; break;
            case 2: g = c; b = x; break;
            case 3: g = x; b = c; break;
            case 4: r = x; b = c; break;
            default: r = c; b = x; break;
        }
        float m = value - c;
        return Color.rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
    }
}
