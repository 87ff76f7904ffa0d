package com.BRABETOR.smartSCAN.Documents.view;

import android.graphics.drawable.Drawable;

/**
 * A marker or button drawn over the selected draggable; x and y are the centre used for hit
 * tests, the matrix places the drawing. Without a drawable it only has a position.
 */
public class DraggableBitmapIcon extends DraggableDrawable {

    private float mX;
    private float mY;

    public DraggableBitmapIcon(Drawable drawable) {
        super(drawable);
    }

    public DraggableBitmapIcon() {
        super(0, 0);
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }
}
