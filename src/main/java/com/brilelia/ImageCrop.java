/*
 * Lets the user pick a four-sided crop area over an image shown by the base viewer, by dragging
 * four corner markers and four side-midpoint markers. Corners live in mCorners in drawable
 * coordinates. getCorners and getCorner map them through the image matrix plus padding into view
 * coordinates for drawing and hit testing, and setCorner maps them back. A touch on a marker in
 * onDown selects it and blocks base panning, and onScroll then moves it. Each move is clamped to
 * the image on screen and reverted if checkCorners rejects the shape. The crop can also be read or
 * set relative to the image size, or in image pixels with optional handling of mAngle.
 */
package com.brilelia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Arrays;

public class ImageCrop extends ImageViewer {

    /**
     * Defaults are in density-independent pixels; init converts them through setMarkerSize.
     */
    public static final float DEFAULT_MARKER_RADIUS = 20;
    public static final float DEFAULT_BORDER_WIDTH = 1;

    /**
     * Four x,y pairs in drawable pixels, clockwise from top left, with x at even and y at odd
     * indices.
     */
    protected float[] mCorners = new float[8];
    /**
     * -1 means no marker is selected, 0 to 3 a corner, and 4 to 7 the midpoint of the side ending
     * at corner index − 4 (marker 4 sits between corners 3 and 0).
     */
    protected int mSelCorner = -1;

    private float mMarkerRadius;
    private float mBorderWidth;
    private Paint mPaint;

    /**
     * Tint covers everything outside the crop path; the line and fill colours style markers, and
     * the selected colour replaces the fill for the marker being dragged.
     */
    int mColorTint = Color.argb(128, 128, 128, 192);
    int mColorLine = Color.argb(192, 255, 128, 128);
    int mColorFill = Color.argb(128, 255, 128, 128);
    int mColorSelected = Color.argb(48, 255, 128, 128);

    public ImageCrop(Context context) {
        super(context);
    }

    public ImageCrop(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ImageCrop(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    protected void init(Context context) {
        // disable HW acceleration
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Hardware-accelerated canvases before API 18 don't support the clipPath used in
            // onDraw, so those versions draw in software.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The radius is converted before the base initialisation runs, so the padding that
        // updateMatrix derives from it already has a pixel value.
        setMarkerSize(DEFAULT_MARKER_RADIUS, DEFAULT_BORDER_WIDTH, TypedValue.COMPLEX_UNIT_DIP);
        super.init(context);
    }

    /**
     * Converts from a TypedValue unit to pixels with the display metrics, and a zero argument
     * keeps the current value; for example, a radius of 20 dip on a density 2.0 screen gives 40
     * px.
     */
    public void setMarkerSize(float radius, float border, int unit) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        if (radius != 0) {
            mMarkerRadius = TypedValue.applyDimension(unit, radius, metrics);
        }
        if (border != 0) {
            mBorderWidth = TypedValue.applyDimension(unit, border, metrics);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.i("ImageCrop", "onDown: " + e.getX() + ", " + e.getY());
        // A hit on any marker consumes the event and sets mScrollDisabled, so the base does not
        // pan the image while the marker is dragged.
        mSelCorner = cornerHitTest(e.getX(), e.getY());
        if (mSelCorner >= 0) {
            mScrollDisabled = true;
            return true;
        }
        return super.onDown(e);
    }

    @Override
    public boolean onUp(MotionEvent e) {
        Log.i("ImageCrop", "onUp: " + e.getX() + ", " + e.getY());
        // Clearing the selection and redrawing removes the highlighted fill from the released
        // marker.
        if (mSelCorner >= 0) {
            mSelCorner = -1;
            invalidate();
        }
        return super.onUp(e);
    }

    /**
     * These gesture overrides only log and defer to the base.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.i("ImageCrop", "onSingleTapUp: " + e.getX() + ", " + e.getY());
        return super.onSingleTapUp(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.i("ImageCrop", "onShowPress: " + e.getX() + ", " + e.getY());
        super.onShowPress(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.i("ImageCrop", "onSingleTapConfirmed: " + e.getX() + ", " + e.getY());
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.i("ImageCrop", "onDoubleTap: " + e.getX() + ", " + e.getY());
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX and distanceY are the previous minus the current finger position, so the
        // marker methods subtract them to follow the finger.
        if (mSelCorner >= 0) {
            offsetCorner(mSelCorner, distanceX, distanceY);
            return true;
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    /**
     * Moves one corner in view pixels; indexes 4 and above are midpoints and go to offsetCenter.
     */
    protected void offsetCorner(int index, float dx, float dy) {
        if (index >= 4) {
            offsetCenter(index, dx, dy);
            return;
        }
        float[] pt = getCorner(index, null);
        float x = pt[0];
        float y = pt[1];
        pt[0] -= dx;
        pt[1] -= dy;
        // Clamping to the image rectangle on screen keeps the corner on the picture.
        RectF rect = getImageBounds(null);
        if (pt[0] < rect.left) pt[0] = rect.left;
        if (pt[1] < rect.top) pt[1] = rect.top;
        if (pt[0] > rect.right) pt[0] = rect.right;
        if (pt[1] > rect.bottom) pt[1] = rect.bottom;
        // setCorner changes pt in place, so the saved view position x,y is what restores the
        // corner when the new shape is rejected.
        setCorner(index, pt);
        if (!checkCorners()) {     // restore
            pt[0] = x;
            pt[1] = y;
            setCorner(index, pt);
        } else {
            invalidate();
        }
    }

    /**
     * Shifts the side from corner index − 5 (wrapping) to corner index − 4 parallel to itself and
     * slides its ends along the two adjacent sides. Take view corners
     * (0,0),(100,0),(100,100),(0,100) and drag marker 4 right by 10: dx = −10, dd = −1000, zn = z0
     * = −10000 and t1 = t2 = 0.1, so corner 0 moves to (10,0) and corner 3 to (10,100).
     */
    protected void offsetCenter(int index, float dx, float dy) {
        // moving a middle point affects the two corners around it and requires solving a simple
        // system of linear equations that describe movement of sides parallel to moved center
        float[] cr = getCorners();
        // cnt is the corner count; i0 and i_1 are the ends of the dragged side, while i1 and i_2
        // are the far ends of the sides adjoining them.
        int cnt = cr.length >> 1;
        int i0 = index - 4;
        int i1 = (i0 + 1) % cnt;
        int i_1 = (i0 - 1 + cnt) % cnt;
        int i_2 = (i0 - 2 + cnt) % cnt;
        float r0x = cr[i0 * 2];    // vertex
        float r0y = cr[i0 * 2 + 1];
        float r1x = cr[i1 * 2] - r0x;  // side (i0;i1)
        float r1y = cr[i1 * 2 + 1] - r0y;
        float r_1x = cr[i_1 * 2] - r0x; // side (i0;i-1)
        float r_1y = cr[i_1 * 2 + 1] - r0y;
        float r_2x = cr[i_2 * 2] - cr[i_1 * 2]; // next side (i-1;i-2)
        float r_2y = cr[i_2 * 2 + 1] - cr[i_1 * 2 + 1];
        // dd is the cross product of the drag with side (i0;i-1), which reduces to dx·r_1y −
        // dy·r_1x; zero means the drag runs along the side, so the line does not move.
        float dd = ((r_1y / 2 - dy) * r_1x - (r_1x / 2 - dx) * r_1y);
        if (dd == 0) {
            return;
        }
        // zn and z0 are cross products of each adjacent side with the dragged side; zero means
        // they are parallel and never meet the shifted line, so the drag is ignored.
        float zn = r1y * r_1x - r1x * r_1y;
        if (zn == 0) {
            return;
        }
        float z0 = r_1x * r_2y - r_1y * r_2x;
        if (z0 == 0) {
            return;
        }
        // new corner positions lie on the neighbouring sides
        float[] pt1 = new float[2];
        float[] pt2 = new float[2];
        // t1 and t2 are the fractions of the adjacent sides at which the shifted line crosses
        // them.
        float t1 = dd / zn;
        pt1[0] = r0x + t1 * r1x;
        pt1[1] = r0y + t1 * r1y;
        float t2 = dd / z0;
        pt2[0] = cr[i_1 * 2] + t2 * r_2x;
        pt2[1] = cr[i_1 * 2 + 1] + t2 * r_2y;
        RectF rect = getImageBounds(null);
        if (pt1[0] < rect.left) pt1[0] = rect.left;
        if (pt1[1] < rect.top) pt1[1] = rect.top;
        if (pt1[0] > rect.right) pt1[0] = rect.right;
        if (pt1[1] > rect.bottom) pt1[1] = rect.bottom;
        if (pt2[0] < rect.left) pt2[0] = rect.left;
        if (pt2[1] < rect.top) pt2[1] = rect.top;
        if (pt2[0] > rect.right) pt2[0] = rect.right;
        if (pt2[1] > rect.bottom) pt2[1] = rect.bottom;
        setCorner(i0, pt1);
        setCorner(i_1, pt2);
        // Restoring uses the view values in cr, which were captured before either corner changed.
        if (!checkCorners()) {     // restore
            pt1[0] = r0x;
            pt1[1] = r0y;
            setCorner(i0, pt1);
            pt2[0] = cr[i_1 * 2];
            pt2[1] = cr[i_1 * 2 + 1];
            setCorner(i_1, pt2);
        } else {
            invalidate();
        }
    }

    /**
     * Returns false if any two adjacent corners are closer than 4 marker radii both in the image
     * and on screen, or any turn has a negative cross product; corners must run clockwise in
     * screen axes (y down).
     */
    protected boolean checkCorners() {
        // check for min distance between corners; a side long enough on screen (view pixels, like
        // the radius) also passes, so a small picture shown enlarged can still be cropped
        float[] cr = getCorners();
        // The margin is (4 × radius)², so squared lengths compare without square roots; a 20 px
        // radius gives 6400.
        float margin = mMarkerRadius * 4;
        margin *= margin;
        // and for convexness, using cross products of corner sides
        int cnt = mCorners.length >> 1;
        for (int i = 0; i < cnt; i++) {
            float x0 = mCorners[i * 2];
            float y0 = mCorners[i * 2 + 1];
            int i_1 = (i - 1 + cnt) % cnt;
            float x_1 = mCorners[i_1 * 2];
            float y_1 = mCorners[i_1 * 2 + 1];
            float xc_1 = x0 - x_1;
            float yc_1 = y0 - y_1;
            // xv,yv is the same side in view pixels, and the side fails only when both its image
            // and its view length are short.
            float xv = cr[i * 2] - cr[i_1 * 2], yv = cr[i * 2 + 1] - cr[i_1 * 2 + 1];
            if (xc_1 * xc_1 + yc_1 * yc_1 < margin && xv * xv + yv * yv < margin) {
                return false;
            }
            int i1 = (i + 1 + cnt) % cnt;
            float x1 = mCorners[i1 * 2];
            float y1 = mCorners[i1 * 2 + 1];
            float xl1 = x1 - x0;
            float yl1 = y1 - y0;
            // z0 is the cross product of the incoming and outgoing side at corner i. At (100,0)
            // between (0,0) and (100,100) it is 100·100 − 0·0 = 10000; a straight run gives 0 and
            // still passes.
            float z0 = xc_1 * yl1 - yc_1 * xl1;
            if (z0 < 0) { // mirror
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the drawable rectangle into view coordinates, including padding; without a drawable
     * size the rect is returned unchanged, all zeros when newly allocated.
     */
    protected RectF getImageBounds(RectF rect) {
        if (rect == null) {
            rect = new RectF();
        }
        Point ptDraw = getDrawableSize(false);
        if (ptDraw != null) {
            rect.left = 0;
            rect.top = 0;
            rect.right = ptDraw.x;
            rect.bottom = ptDraw.y;
            getImageMatrix().mapRect(rect);
            rect.left += getPaddingLeft();
            rect.right += getPaddingLeft();
            rect.top += getPaddingTop();
            rect.bottom += getPaddingTop();
        }
        return rect;
    }

    /**
     * Takes a view point, removes padding and maps it through the inverted image matrix into
     * mCorners. v is modified in place, and a matrix that can't be inverted leaves the corner as
     * it was.
     */
    public void setCorner(int index, float[] v) {
        Matrix m = getImageMatrix();
        Matrix m1 = new Matrix();
        if (m.invert(m1)) {
            v[0] -= getPaddingLeft();
            v[1] -= getPaddingTop();
            m1.mapPoints(mCorners, index * 2, v, 0, 1);
        }
    }

    /**
     * Maps one stored corner into view coordinates; passing an array avoids an allocation.
     */
    public float[] getCorner(int index, float[] pt) {
        if (pt == null) {
            pt = new float[2];
        }
        getImageMatrix().mapPoints(pt, 0, mCorners, index * 2, 1);
        pt[0] += getPaddingLeft();
        pt[1] += getPaddingTop();
        return pt;
    }

    /**
     * Raw drawable coordinates, with no matrix or padding applied.
     */
    public PointF getCornerInImage(int index, PointF pt) {
        if (pt == null) {
            pt = new PointF();
        }
        pt.x = mCorners[index * 2];
        pt.y = mCorners[index * 2 + 1];
        return pt;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i("ImageCrop", "onScaleBegin: " + detector.getScaleFactor());
        return super.onScaleBegin(detector);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Log.i("ImageCrop", "onScale: " + detector.getScaleFactor());
        return super.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.i("ImageCrop", "onScaleEnd: " + detector.getScaleFactor());
        super.onScaleEnd(detector);
    }

    @Override
    protected void updateMatrix() {
        // Padding equal to the radius, rounded to the nearest pixel, leaves room for markers on
        // the image edges; it is set before the base update so that update sees the new padding.
        int padding = (int) (mMarkerRadius + 0.5f);
        setPadding(padding, padding, padding, padding);
        super.updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clipping with DIFFERENCE tints only the area outside the crop; restore then removes the
        // clip before the markers are drawn.
        Path path = getCropPath();
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawColor(mColorTint);
        canvas.restore();
        float[] cr = getCorners();
        if (cr != null) {
            // Midpoint markers appear only on sides longer than four radii, so they don't overlap
            // the corner markers.
            float margin = mMarkerRadius * 4;
            margin *= margin;
            // Starting from corner 3 makes the first side 3 to 0, which matches midpoint index 4.
            float px = cr[6], py = cr[7];
            for (int i = 0; i < 4; i++) {
                float x0 = cr[i * 2], y0 = cr[i * 2 + 1];
                drawCircle(canvas, x0, y0, i == mSelCorner);
                float xc = px - x0, yc = py - y0;
                if (xc * xc + yc * yc > margin) {
                    float xm = (px + x0) / 2, ym = (py + y0) / 2;
                    drawCircle(canvas, xm, ym, i + 4 == mSelCorner);
                }
                px = x0;
                py = y0;
            }
        }
        // The outline reuses the marker paint, which the last drawCircle left in stroke style with
        // the line colour.
        canvas.drawPath(path, getMarkerPaint());
    }

    /**
     * The paint is created lazily and shared by all marker and outline drawing, so drawCircle sets
     * its colour and style on every call.
     */
    private Paint getMarkerPaint() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStrokeWidth(mBorderWidth);
            mPaint.setAntiAlias(true);
        }
        return mPaint;
    }

    /**
     * Closed path in view coordinates that starts at corner 3, so the lineTo calls visit corners 0
     * through 3.
     */
    private Path getCropPath() {
        Path path = new Path();
        float[] cr = getCorners();
        path.moveTo(cr[6], cr[7]);
        for (int i = 0; i < 4; i++) {
            path.lineTo(cr[i * 2], cr[i * 2 + 1]);
        }
        path.close();
        return path;
    }

    private void drawCircle(Canvas canvas, float x, float y, boolean selected) {
        Paint pt = getMarkerPaint();
        pt.setColor(selected ? mColorSelected : mColorFill);
        pt.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, mMarkerRadius, pt);
        pt.setColor(mColorLine);
        pt.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, mMarkerRadius, pt);
    }

    /**
     * Returns the first marker within one radius of (x,y), or -1 if there is none. For each i the
     * corner is tested before the midpoint between corners i − 1 and i, so overlapping markers
     * resolve to the earlier test. x0,y0 is the corner's offset from the touch.
     */
    private int cornerHitTest(float x, float y) {
        float[] cr = getCorners();
        if (cr != null) {
            float margin = mMarkerRadius * mMarkerRadius ;
            float px = cr[6], py = cr[7];
            for (int i = 0; i < 4; i++) {
                float x0 = cr[i * 2] - x, y0 = cr[i * 2 + 1] - y;
                if (x0 * x0 + y0 * y0 <= margin) {
                    return i;  // near Corner
                }
                // check middle points
                float xm = (px + x0 - x) / 2, ym = (py + y0 - y) / 2;
                if (xm * xm + ym * ym <= margin) {
                    return i + 4;
                }
                // Adding the touch back stores corner i in view coordinates for the next midpoint.
                px = x0 + x;
                py = y0 + y;
            }
        }
        return -1;
    }

    /**
     * Returns positions of the 4 corner points of cropping area in view coordinates
     * (starts with top left, clockwise)
     *
     * @return 4 points as an 8 value float array
     */
    public float[] getCorners() {
        // Without a matrix the internal array itself is returned, so writes to the result change
        // the crop.
        Matrix m = getImageMatrix();
        if (m == null) {
            return mCorners;
        }
        // Points are mapped into view space and then shifted by padding, with x at even and y at
        // odd indices.
        float[] cr = new float[mCorners.length];
        m.mapPoints(cr, mCorners);
        for (int i = 0; i < cr.length; i++) {
            if ((i & 1) == 0) {
                cr[i] += getPaddingLeft();
            } else {
                cr[i] += getPaddingTop();
            }
        }
        return cr;
    }

    /**
     * Sets the cropping rectangle corner points. Pass null to reset to the default configuration
     *
     * @param corners set of points as float array
     */
    public void setCorners(float corners[]) {
        if (corners == null) {
            setCropRelative(null);
            return;
        }
        Matrix m = getImageMatrix();
        Matrix m1 = new Matrix();
        // The input is mapped through the inverted image matrix directly into mCorners; if the
        // matrix can't be inverted the corners stay as they were.
        if (m.invert(m1)) {
            m1.mapPoints(mCorners, corners);
        }
    }

    /**
     * Returns relative position of corner points in range [0..1]
     *
     * @param cr 8 value receiving array
     * @return set of corner positions in range [0..1]
     */
    public float[] getCropRelative(float[] cr) {
        if (cr == null) {
            cr = new float[mCorners.length];
        }
        Point ptDraw = getDrawableSize(false);
        if (ptDraw != null) {
            // A zero dimension gives a factor of 0 instead of dividing by zero. For a 400×200
            // drawable, corner (100,50) becomes (0.25,0.25). Without a drawable size the array is
            // returned untouched.
            float kx = ptDraw.x != 0 ? 1f / ptDraw.x : 0;
            float ky = ptDraw.y != 0 ? 1f / ptDraw.y : 0;
            for (int i = 0; i < cr.length; i++) {
                float k = (i & 1) == 0 ? kx : ky;
                cr[i] = mCorners[i] * k;
            }
        }
        return cr;
    }

    /**
     * Sets CropRel from relative in range [0..1], null for default
     */
    public void setCropRelative(float[] cr) {
        Point ptDraw = getDrawableSize(false);
        // Without a drawable, all corners collapse to zero.
        if (ptDraw == null) {
            Arrays.fill(mCorners, 0);
            return;
        }
        // The default crop is the whole drawable, clockwise from top left.
        if (cr == null) {
            mCorners[0] = 0;
            mCorners[1] = 0;
            mCorners[2] = ptDraw.x;
            mCorners[3] = 0;
            mCorners[4] = ptDraw.x;
            mCorners[5] = ptDraw.y;
            mCorners[6] = 0;
            mCorners[7] = ptDraw.y;
            return;
        }
        // Even entries scale by width and odd entries by height; cr must not be longer than
        // mCorners.
        for (int i = 0; i < cr.length; i++) {
            float k = (i & 1) == 0 ? ptDraw.x : ptDraw.y;
            mCorners[i] = cr[i] * k;
        }
    }

    /**
     * Returns cropping rectangle corners in image coordinates
     */
    public float[] getCropInImage(float[] arr, boolean rotated) {
        if (arr == null) {
            arr = new float[mCorners.length];
        }
        // Without rotation, or at angle 0, the result is a copy of mCorners. At 90, 180 and 270
        // each point is rotated using the drawable size, and the order is shifted so the result
        // still starts at top left and runs clockwise.
        if (!rotated || mAngle == 0) {
            System.arraycopy(mCorners, 0, arr, 0, arr.length);
            return arr;
        }
        Point ptDraw = getDrawableSize(false);   // original image size
        // At 90 each output point is (ptDraw.y − y, x) of the corner one position earlier, so a
        // full w×h crop becomes (0,0),(h,0),(h,w),(0,w).
        if (mAngle == 90) {
            arr[0] = ptDraw.y - mCorners[7];
            arr[1] = mCorners[6];
            arr[2] = ptDraw.y - mCorners[1];
            arr[3] = mCorners[0];
            arr[4] = ptDraw.y - mCorners[3];
            arr[5] = mCorners[2];
            arr[6] = ptDraw.y - mCorners[5];
            arr[7] = mCorners[4];
        } else if (mAngle == 180) {
            // At 180 each point becomes (w − x, h − y) of the corner two positions on.
            arr[0] = ptDraw.x - mCorners[4];
            arr[1] = ptDraw.y - mCorners[5];
            arr[2] = ptDraw.x - mCorners[6];
            arr[3] = ptDraw.y - mCorners[7];
            arr[4] = ptDraw.x - mCorners[0];
            arr[5] = ptDraw.y - mCorners[1];
            arr[6] = ptDraw.x - mCorners[2];
            arr[7] = ptDraw.y - mCorners[3];
        } else if (mAngle == 270) {
            // At 270 each point becomes (y, w − x) of the next corner, so corner 0 ends up last.
            arr[0] = mCorners[3];
            arr[1] = ptDraw.x - mCorners[2];
            arr[2] = mCorners[5];
            arr[3] = ptDraw.x - mCorners[4];
            arr[4] = mCorners[7];
            arr[5] = ptDraw.x - mCorners[6];
            arr[6] = mCorners[1];
            arr[7] = ptDraw.x - mCorners[0];
        } else {
            System.arraycopy(mCorners, 0, arr, 0, arr.length);
        }
        return arr;
    }

    /**
     * Sets crop corners using image coordinates, null for reset
     */
    public void setCropInImage(float[] arr) {
        if (arr == null) {
            Arrays.fill(mCorners, 0);
            return;
        }
        // The caller's array is copied as drawable coordinates without any rotation handling; a
        // shape that fails checkCorners falls back to the full image.
        mCorners = Arrays.copyOf(arr, arr.length);
        if (!checkCorners()) {
            setCropRelative(null);
        }
    }

    public float getMarkerRadius() {
        return mMarkerRadius;
    }

    /**
     * Takes pixels with no unit conversion; the padding follows only at the next updateMatrix.
     */
    public void setMarkerRadius(float markerRadius) {
        this.mMarkerRadius = markerRadius;
        invalidate();
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        // When no paint exists yet, getMarkerPaint picks up the width once it creates one.
        this.mBorderWidth = borderWidth;
        if (mPaint != null) {
            mPaint.setStrokeWidth(borderWidth);
        }
        invalidate();
    }

}
