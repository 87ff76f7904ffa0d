package com.BRABETOR.smartSCAN.Documents.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A button label: the text in white, centred in its width. The button box behind it is drawn by
 * DraggableView. setWidth widens it so that labels of stacked buttons line up.
 */
public class TextIcon extends Drawable {

    private static final float TEXT_SIZE_SP = 12;

    private Paint mPaint;
    private String mLabel;
    private int mWidth;
    private int mHeight;

    public TextIcon(Resources resources, String label) {
        mLabel = label;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                resources.getDisplayMetrics()));
        mWidth = (int) Math.ceil(mPaint.measureText(label));
        mHeight = (int) Math.ceil(mPaint.descent() - mPaint.ascent());
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float x = bounds.left + (bounds.width() - mPaint.measureText(mLabel)) / 2;
        float y = bounds.top - mPaint.ascent();
        canvas.drawText(mLabel, x, y, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
