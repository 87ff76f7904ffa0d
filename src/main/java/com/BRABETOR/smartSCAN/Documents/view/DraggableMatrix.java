package com.BRABETOR.smartSCAN.Documents.view;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A content box of width by height (unscaled) placed in a view by a matrix. The matrix is live:
 * callers move and scale the box by changing it. The zoom is only a stored value; callers keep it
 * equal to the scale of the matrix.
 */
public class DraggableMatrix {

    private Matrix mMatrix = new Matrix();
    protected int mWidth;
    protected int mHeight;
    private float mZoom = 1f;

    public DraggableMatrix(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public Matrix getMatrix() {
        return mMatrix;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public float getZoom() {
        return mZoom;
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
    }

    /**
     * Bounding rectangle of the box in view coordinates.
     */
    public RectF getMappedBound() {
        RectF rect = new RectF(0, 0, mWidth, mHeight);
        mMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Corners of the box in view coordinates: top-left, top-right, bottom-left, bottom-right, as
     * x,y pairs.
     */
    public float[] getMappedBoundPoints() {
        float[] points = {0, 0, mWidth, 0, 0, mHeight, mWidth, mHeight};
        mMatrix.mapPoints(points);
        return points;
    }

    public PointF getMappedCenterPoint() {
        float[] point = {mWidth / 2f, mHeight / 2f};
        mMatrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /**
     * Drops what the box holds; a plain box holds nothing.
     */
    public void release() {
    }
}
