package com.BRABETOR.smartSCAN.Documents.view;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A drawable drawn through the matrix of a DraggableMatrix; its size is the drawable's intrinsic
 * size.
 */
public class DraggableDrawable extends DraggableMatrix {

    private Drawable mDrawable;

    public DraggableDrawable(Drawable drawable) {
        super(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mDrawable = drawable;
    }

    public DraggableDrawable(int width, int height) {
        super(width, height);
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    /**
     * Replaces the drawable; the size follows the new drawable.
     */
    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        if (drawable != null) {
            mWidth = drawable.getIntrinsicWidth();
            mHeight = drawable.getIntrinsicHeight();
        }
    }

    public void draw(Canvas canvas) {
        if (mDrawable == null) {
            return;
        }
        canvas.save();
        canvas.concat(getMatrix());
        mDrawable.setBounds(0, 0, mWidth, mHeight);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void release() {
        mDrawable = null;
    }
}
