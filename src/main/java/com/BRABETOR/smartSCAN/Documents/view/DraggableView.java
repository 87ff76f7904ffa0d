/*
 * A photo view with pinch-zoom and pan from PhotoView that also paints a stack of draggable
 * drawables (signature bitmaps and free-text boxes) and lets the user select, move, scale and
 * delete them by touch. On finger down, onTouchEvent chooses an ActionMode by hit-testing the
 * delete button, the edit button and eight zoom handles at the positions onDraw last stored; if
 * none is hit, it selects the topmost drawable under the finger. ACTION_MOVE then rebuilds the
 * selected drawable's matrix from a copy taken at finger down. onDraw paints every drawable in
 * list order, then draws the border, handles and buttons of the selected one, so touches are
 * always tested against the last drawn frame. The createDraggableDrawable factories build
 * drawables centred in the view, and createBitmap renders the result without the selection
 * decorations.
 */
package com.BRABETOR.smartSCAN.Documents.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * extends PhotoView in order to have pinch-zoom ability on the photo view.<br/>
 * draw draggable drawables (extension of Matrix: e.g sign, label) on the attached view<br/>
 * add marker icons on the top of docked draggable drawable for editing (delete, edit etc)<br/>
 */
public class DraggableView extends PhotoView {

    private static final String TAG = "DraggableView";

    /**
     * Icon radius in dp that the constructor passes to setMarkerSize, which converts it to pixels.
     */
    public static final float DEFAULT_ICON_RADIUS = 20f;
    /**
     * Pixel radius of the handle circles, and also the hit radius for every handle and the
     * vertical half-height of the button hit areas; onDraw can lower it for small free texts, and
     * only setMarkerSize or setIconRadius raise it again.
     */
    private float mIconRadius;
    /**
     * Pixel height of each delete and edit button rectangle, set by setMarkerSize to 20 units of
     * its unit whenever the icon size is non-zero.
     */
    private float mButtonHeight;

    /**
     * Pivot for ZOOM scaling: the selected drawable's mapped centre when a zoom handle is touched,
     * or the midpoint of two fingers when a second pointer goes down outside ZOOM.
     */
    private PointF mMidPoint;
    /**
     * Scratch matrix rebuilt from reset on each transformMatrix call before it is copied into a
     * drawable.
     */
    private Matrix mSizeMatrix;
    /**
     * Pivot-to-finger distance at the start of a zoom; the move handler scales by the new distance
     * divided by this, e.g. 100 at down and 150 now gives a factor of 1.5.
     */
    private float mOldDistance = 1f;
    /**
     * Copy of the selected drawable's matrix taken at finger down; each move applies the whole
     * displacement or scale since down to this copy rather than adding increments, so repeated
     * moves don't compound.
     */
    private Matrix mDownMatrix;
    private Matrix mMoveMatrix;
    /**
     * Layout bounds in the parent's coordinates, refreshed by onLayout only when the layout
     * changed.
     */
    private RectF mRect;


    /**
     * Drawables in paint order: later entries are drawn over earlier ones, and the hit tests walk
     * the list backwards so the topmost one wins.
     */
    private List<DraggableDrawable> mViews = new ArrayList<>();
    /**
     * Selected drawable, or null for no selection and no decorations; addView and a touch down set
     * it, while deletion, removeAllViews and createBitmap clear it.
     */
    private DraggableMatrix mHandling;
    /**
     * Text buttons whose X/Y hold the hit-test centre that onDraw computes each frame, separate
     * from the matrix that places the label.
     */
    private DraggableBitmapIcon mDeleteIcon;
    private DraggableBitmapIcon mEditIcon;
    /**
     * Eight handles: indices 0–3 sit on the corners and 4–7 on the edge midpoints, positioned in
     * onDraw and hit-tested by checkZoomIconTouched.
     */
    private DraggableBitmapIcon[] mZoomIcons;
    /**
     * Gesture mode chosen at ACTION_DOWN and read by handleCurrentMode on each move.
     */
    private ActionMode mCurrentMode = ActionMode.NONE;

    /**
     * First-finger position at ACTION_DOWN; DRAG offsets are measured from here.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Shared by the border lines, drawCircle and drawRect, each of which sets the colour and style
     * it needs, so no drawing step can rely on the state another one left.
     */
    private Paint mBorderPaint = new Paint();

    /**
     * Gesture states; handleCurrentMode acts only on DRAG and ZOOM, and DELETE takes effect at
     * finger up.
     */
    public enum ActionMode {
        /**
         * normal
         */
        NONE,
        /**
         * drag the view
         */
        DRAG,
        /**
         * zoom in/out
         */
        ZOOM,
        /**
         * edit attributes
         */
        EDIT,
        /**
         * delete the view
         */
        DELETE
    }

    public DraggableView(Context context) {
        this(context, null);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Converts the marker sizes to pixels first, then makes the scratch matrices and the two text
     * buttons, padding the narrower label to the wider one's intrinsic width so both buttons have
     * equal width.
     */
    public DraggableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.FILL);
        // 20 dp icon radius and 1 dp border stroke; this also sets mButtonHeight to 20 dp in
        // pixels.
        setMarkerSize(DEFAULT_ICON_RADIUS, 1, TypedValue.COMPLEX_UNIT_DIP);
        mSizeMatrix = new Matrix();
        mDownMatrix = new Matrix();
        mMoveMatrix = new Matrix();
        mRect = new RectF();

        TextIcon deleteText = new TextIcon(getResources(), getResources().getString(R.string.delete));
        TextIcon editText = new TextIcon(getResources(), getResources().getString(R.string.edit));
        // Only the narrower label is widened, e.g. labels 60 and 80 wide both end up 80 wide.
        if (editText.getIntrinsicWidth() < deleteText.getIntrinsicWidth()) {
            editText.setWidth(deleteText.getIntrinsicWidth());
        } else {
            deleteText.setWidth(editText.getIntrinsicWidth());
        }
        mDeleteIcon = new DraggableBitmapIcon(deleteText);
        mEditIcon = new DraggableBitmapIcon(editText);
        // One handle object per corner and edge midpoint drawn around the selection.
        mZoomIcons = new DraggableBitmapIcon[8];
        for (int i = 0; i < 8; ++i) {
            mZoomIcons[i] = new DraggableBitmapIcon();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bounds are copied only when they changed, so unchanged layout passes leave mRect as
        // it was.
        if (changed) {
            mRect.left = left;
            mRect.top = top;
            mRect.right = right;
            mRect.bottom = bottom;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paints in list order so later drawables cover earlier ones, matching the back-to-front
        // search in findHandlingView.
        for (int i = 0; i < mViews.size(); ++i) {
            DraggableDrawable draggable = mViews.get(i);
            if (draggable != null) {
                draggable.draw(canvas);
            }
        }

        // Decorations are drawn only for the selection and only after all drawables, so they stay
        // on top.
        if (mHandling != null) {
            // draw border
            float[] points = getViewPoints(mHandling);
            // The four mapped corners come as x,y pairs; the outline joins 1–2, 1–3, 2–4 and 4–3,
            // so 1–2 is the side the buttons prefer and 3–4 is the opposite side.
            float x1 = points[0];
            float y1 = points[1];
            float x2 = points[2];
            float y2 = points[3];
            float x3 = points[4];
            float y3 = points[5];
            float x4 = points[6];
            float y4 = points[7];
            // Midpoints of the sides: (xMid,yMid) on 1–3, Mid1 on 1–2, Mid2 on 3–4, Mid3 on 2–4.
            float xMid = (x1 + x3) / 2;
            float yMid = (y1 + y3) / 2;
            float xMid1 = (x1 + x2) / 2;
            float yMid1 = (y1 + y2) / 2;
            float xMid2 = (x3 + x4) / 2;
            float yMid2 = (y3 + y4) / 2;
            float xMid3 = (x2 + x4) / 2;
            float yMid3 = (y2 + y4) / 2;

            mBorderPaint.setColor(Color.argb(192, 255, 128, 128));
            canvas.drawLine(x1, y1, x2, y2, mBorderPaint);
            canvas.drawLine(x1, y1, x3, y3, mBorderPaint);
            canvas.drawLine(x2, y2, x4, y4, mBorderPaint);
            canvas.drawLine(x4, y4, x3, y3, mBorderPaint);

            //optimize the icon size
            if (mHandling instanceof FreeTextDrawable) {
                // Caps the radius at a third of the box's shorter side, e.g. a text 30 high with
                // radius 20 drops to 10; the capped value is stored, so it also applies to hit
                // tests and later frames.
                if (mHandling.getHeight() < mHandling.getWidth()) {
                    mIconRadius = (mHandling.getHeight() / 3 > mIconRadius) ? mIconRadius : mHandling.getHeight() / 3;
                } else {
                    mIconRadius = (mHandling.getWidth() / 3 > mIconRadius) ? mIconRadius : mHandling.getWidth() / 3;
                }
            }
            // draw 4 corner circle
            drawCircle(canvas, x1, y1);
            drawCircle(canvas, x2, y2);
            drawCircle(canvas, x3, y3);
            drawCircle(canvas, x4, y4);

            // A midpoint circle is drawn only when its side is longer than four radii, e.g. more
            // than 80 pixels with radius 20, measured as a plain x or y difference.
            if ((y3 - y1) > mIconRadius * 4) {
                drawCircle(canvas, xMid, yMid);
            }
            if ((x2 - x1) > mIconRadius * 4) {
                drawCircle(canvas, xMid1, yMid1);
            }
            if ((y4 - y2) > mIconRadius * 4) {
                drawCircle(canvas, xMid3, yMid3);
            }
            if ((x4 - x3) > mIconRadius * 4) {
                drawCircle(canvas, xMid2, yMid2);
            }

            //Draw delete button
            if (yMid1 > mButtonHeight + mIconRadius) {
                // If the 1–2 midpoint is lower than one button plus one radius, the button fits
                // above that side and ends one radius above it, e.g. radius 20 and button 50 with
                // the midpoint at y 100 gives a rectangle from y 30 to 80; otherwise the button
                // goes one radius past side 3–4.
                drawRect(canvas, xMid1 - mButtonHeight / 2 - mDeleteIcon.getWidth() / 2, yMid1 - mButtonHeight - mIconRadius,
                        xMid1 + mButtonHeight / 2 + mDeleteIcon.getWidth() / 2, yMid1 - mIconRadius);

                // The hit centre is the middle of the rectangle, while the matrix puts the label's
                // left edge half its width left of centre and its top a quarter of its height
                // below the rectangle's top.
                mDeleteIcon.setX(xMid1);
                mDeleteIcon.setY(yMid1 - mButtonHeight / 2 - mIconRadius);
                mDeleteIcon.getMatrix().reset();
                mDeleteIcon.getMatrix().postTranslate(xMid1 - mDeleteIcon.getWidth() / 2, yMid1 - mButtonHeight - mIconRadius + mDeleteIcon.getHeight() / 4);
            } else {
                drawRect(canvas, xMid2 - mButtonHeight / 2 - mDeleteIcon.getWidth() / 2, yMid2 + mIconRadius,
                        xMid1 + mButtonHeight / 2 + mDeleteIcon.getWidth() / 2, yMid2 + mButtonHeight + mIconRadius);

                mDeleteIcon.setX(xMid2);
                // The hit-test centre is the middle of the drawn rectangle, which starts one icon
                // radius below the bottom edge.
                mDeleteIcon.setY(yMid2 + mIconRadius + mButtonHeight / 2);
                mDeleteIcon.getMatrix().reset();
                mDeleteIcon.getMatrix().postTranslate(xMid2 - mDeleteIcon.getWidth() / 2, yMid2 + mButtonHeight / 2 + mDeleteIcon.getHeight() / 4);
            }
            mDeleteIcon.draw(canvas);

            //Draw edit button
            if (mHandling instanceof FreeTextDrawable) {
                // Only free texts get an edit button; it uses the same placement test as delete
                // and sits one button height further out, so the two rectangles stack without
                // overlap.
                if (yMid1 > mButtonHeight + mIconRadius) {
                    drawRect(canvas, xMid1 - mButtonHeight / 2 - mEditIcon.getWidth() / 2, yMid1 - 2 * mButtonHeight - mIconRadius,
                            xMid1 + mButtonHeight / 2 + mEditIcon.getWidth() / 2, yMid1 - mButtonHeight - mIconRadius);

                    mEditIcon.setX(xMid1);
                    // 1.5 button heights past the radius gap is the centre of the second
                    // rectangle, the one farther from the box.
                    mEditIcon.setY(yMid1 - mIconRadius - 1.5f * mButtonHeight);
                    mEditIcon.getMatrix().reset();
                    mEditIcon.getMatrix().postTranslate(xMid1 - mEditIcon.getWidth() / 2, yMid1 - 2 * mButtonHeight - mIconRadius + mEditIcon.getHeight() / 4);
                } else {
                    drawRect(canvas, xMid2 - mButtonHeight / 2 - mEditIcon.getWidth() / 2, yMid2 + mButtonHeight + mIconRadius,
                            xMid1 + mButtonHeight / 2 + mEditIcon.getWidth() / 2, yMid2 + 2 * mButtonHeight + mIconRadius);

                    mEditIcon.setX(xMid2);
                    mEditIcon.setY(yMid2 + mIconRadius + 1.5f * mButtonHeight);
                    mEditIcon.getMatrix().reset();
                    mEditIcon.getMatrix().postTranslate(xMid2 - mEditIcon.getWidth() / 2, yMid2 + 1.5f * mButtonHeight + mEditIcon.getHeight() / 4);
                }
                mEditIcon.draw(canvas);
            }

            // draw zoom button
            mZoomIcons[0].setX(x1);
            // Each handle's X/Y is set to its corner or midpoint for hit testing, and its matrix
            // centres the icon there; all eight are positioned even when a midpoint circle was
            // skipped, so checkZoomIconTouched still matches at those points.
            mZoomIcons[0].setY(y1);
            mZoomIcons[0].getMatrix().reset();
            mZoomIcons[0].getMatrix().postTranslate(x1 - mZoomIcons[0].getWidth() / 2, y1 - mZoomIcons[0].getHeight() / 2);
            mZoomIcons[0].draw(canvas);
            mZoomIcons[1].setX(x2);
            mZoomIcons[1].setY(y2);
            mZoomIcons[1].getMatrix().reset();
            mZoomIcons[1].getMatrix().postTranslate(x2 - mZoomIcons[1].getWidth() / 2, y2 - mZoomIcons[1].getHeight() / 2);
            mZoomIcons[1].draw(canvas);
            mZoomIcons[2].setX(x3);
            mZoomIcons[2].setY(y3);
            mZoomIcons[2].getMatrix().reset();
            mZoomIcons[2].getMatrix().postTranslate(x3 - mZoomIcons[2].getWidth() / 2, y3 - mZoomIcons[2].getHeight() / 2);
            mZoomIcons[2].draw(canvas);
            mZoomIcons[3].setX(x4);
            mZoomIcons[3].setY(y4);
            mZoomIcons[3].getMatrix().reset();
            mZoomIcons[3].getMatrix().postTranslate(x4 - mZoomIcons[3].getWidth() / 2, y4 - mZoomIcons[3].getHeight() / 2);
            mZoomIcons[3].draw(canvas);
            mZoomIcons[4].setX(xMid);
            mZoomIcons[4].setY(yMid);
            mZoomIcons[4].getMatrix().reset();
            mZoomIcons[4].getMatrix().postTranslate(xMid - mZoomIcons[4].getWidth() / 2, yMid - mZoomIcons[4].getHeight() / 2);
            mZoomIcons[4].draw(canvas);
            mZoomIcons[5].setX(xMid1);
            mZoomIcons[5].setY(yMid1);
            mZoomIcons[5].getMatrix().reset();
            mZoomIcons[5].getMatrix().postTranslate(xMid1 - mZoomIcons[5].getWidth() / 2, yMid1 - mZoomIcons[5].getHeight() / 2);
            mZoomIcons[5].draw(canvas);
            mZoomIcons[6].setX(xMid3);
            mZoomIcons[6].setY(yMid3);
            mZoomIcons[6].getMatrix().reset();
            mZoomIcons[6].getMatrix().postTranslate(xMid3 - mZoomIcons[6].getWidth() / 2, yMid3 - mZoomIcons[6].getHeight() / 2);
            mZoomIcons[6].draw(canvas);
            mZoomIcons[7].setX(xMid2);
            mZoomIcons[7].setY(yMid2);
            mZoomIcons[7].getMatrix().reset();
            mZoomIcons[7].getMatrix().postTranslate(xMid2 - mZoomIcons[7].getWidth() / 2, yMid2 - mZoomIcons[7].getHeight() / 2);
            mZoomIcons[7].draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // PhotoView sees every event first for its own pinch-zoom and pan; returning true below
        // keeps the rest of the gesture coming to this view.
        super.onTouchEvent(event);

        switch (MotionEventCompat.getActionMasked(event)) {
            // if has one finger
            case MotionEvent.ACTION_DOWN:
                // DRAG is the default, and the checks below override it in priority order: delete,
                // then edit, then zoom handle.
                mCurrentMode = ActionMode.DRAG;
                mDownX = event.getX();
                mDownY = event.getY();
                if (checkDeleteIconTouched(mDownX, mDownY)) {
                    mCurrentMode = ActionMode.DELETE;
                } else if (checkEditIconTouched(mDownX, mDownY)) {
                    mCurrentMode = ActionMode.EDIT;
                } else if (checkZoomIconTouched(mDownX, mDownY) && mHandling != null) {
                    if (mHandling instanceof SignatureDrawable) {
                        mCurrentMode = ActionMode.ZOOM;
                        mMidPoint = calculateMidPoint();
                        mOldDistance = calculateDistance(mMidPoint.x, mMidPoint.y, mDownX, mDownY);
                    }
                } else {
                    // Any other touch reselects: the topmost drawable under the finger, or null,
                    // which clears the selection when nothing is hit.
                    mHandling = findHandlingView(mDownX, mDownY);
                }

                if (mHandling != null) {
                    // Snapshot for handleCurrentMode, which rebuilds the matrix from it on every
                    // move.
                    mDownMatrix.set(mHandling.getMatrix());
                }
                invalidate();
                break;

            // if has two fingers
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger only records the baseline; mCurrentMode is unchanged. In ZOOM
                // the move handler keeps the single-touch baseline, so it is left as it is.
                if (mCurrentMode != ActionMode.ZOOM) {
                    mOldDistance = calculateDistance(event);
                    mMidPoint = calculateMidPoint(event);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of several fingers ends the gesture, and moves do nothing until the
                // next ACTION_DOWN.
                mCurrentMode = ActionMode.NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                handleCurrentMode(event);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // Deletion happens only here, at finger up, after the down landed on the delete
                // button: the drawable leaves the list, is released and is deselected.
                if (mHandling != null) {
                    if (mCurrentMode == ActionMode.DELETE) {
                        mViews.remove(mHandling);
                        mHandling.release();
                        mHandling = null;
                        invalidate();
                    }
                    mCurrentMode = ActionMode.NONE;
                }
                break;
        }
        return true;
    }

    /**
     * Applies one move event to the selected drawable's matrix according to mCurrentMode; NONE,
     * EDIT and DELETE leave it unchanged.
     */
    private void handleCurrentMode(MotionEvent event) {
        switch (mCurrentMode) {
            case NONE:
                break;

            case DRAG:
                if (mHandling != null) {
                    float currentX = event.getX();
                    float currentY = event.getY();
                    // Offsets are measured from the down point, not the last move, e.g. down at
                    // (100,100) and a move to (130,90) translates the snapshot by (30,-10).
                    float deltaX = currentX - mDownX;
                    float deltaY = currentY - mDownY;

                    mMoveMatrix.set(mDownMatrix);
                    mMoveMatrix.postTranslate(deltaX, deltaY);
                    mHandling.getMatrix().set(mMoveMatrix);
                }
                break;

            case ZOOM:
                if (mHandling != null) {
                    // Uses only the first pointer's distance to the pivot, e.g. 80 at down and 120
                    // now scales the snapshot by 1.5 around the pivot.
                    float newDistance = calculateDistance(mMidPoint.x, mMidPoint.y, event.getX(), event.getY());
                    mMoveMatrix.set(mDownMatrix);
                    mMoveMatrix.postScale(newDistance / mOldDistance, newDistance / mOldDistance, mMidPoint.x, mMidPoint.y);
                    mHandling.getMatrix().set(mMoveMatrix);

                    // set current zoom in scale
                    float[] value = new float[9];
                    mMoveMatrix.getValues(value);
                    mHandling.setZoom(value[Matrix.MSCALE_X]);
                }
                break;
        }
    }

    /**
     * Circular test: true when the point is within mIconRadius of any of the eight handle centres,
     * comparing squared distances so no square root is needed.
     */
    public boolean checkZoomIconTouched(float x, float y) {
        for (int i = 0; i < 8; ++i) {
            float tempX = mZoomIcons[i].getX() - x;
            float tempY = mZoomIcons[i].getY() - y;
            if (tempX * tempX + tempY * tempY <= mIconRadius * mIconRadius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Box test around the button centre: mIconRadius up or down, and sideways the radius plus the
     * full label width, e.g. radius 20 and width 80 accept 100 pixels on each side.
     */
    public boolean checkDeleteIconTouched(float x, float y) {
        float distanceX = Math.abs(mDeleteIcon.getX() - x);
        float distanceY = Math.abs(mDeleteIcon.getY() - y);
        if (distanceY <= mIconRadius && distanceX <= mIconRadius + mDeleteIcon.getWidth()) {
            return true;
        }
        return false;
    }

    public boolean checkEditIconTouched(float x, float y) {
        // Same box test as the delete button, using the edit button's centre and width.
        float distanceX = Math.abs(mEditIcon.getX() - x);
        float distanceY = Math.abs(mEditIcon.getY() - y);
        if (distanceY <= mIconRadius && distanceX <= mIconRadius + mEditIcon.getWidth()) {
            return true;
        }
        return false;
    }

    /**
     * find a view in mViews handling the touch event via the touchPoint
     * @param x the x coordinate of the first touch point
     * @param y the y coordinate of the first touch point
     * @return the topmost view under the point, null for none
     */
    public DraggableMatrix findHandlingView(float x, float y) {
        // Walks from the end because later entries are drawn on top.
        for (int i = mViews.size() - 1; i >= 0; --i) {
            if (isInViewArea(mViews.get(i), x, y)) {
                return mViews.get(i);
            }
        }
        return null;
    }

    /**
     * find specific index of the selected Draggable for certain Draggable obj.
     *
     * @param x x pos in this view
     * @param y y pos in this view
     * @return position of the asked selected Draggable in draggableArrayList, -1 for none
     */
    public int handlingViewPosition(float x, float y) {
        // With a selection present, the coordinates are ignored and the selection's list index is
        // returned.
        if (mHandling != null) {
            return mViews.indexOf(mHandling);
        }
        for (int i = mViews.size() - 1; i >= 0; --i) {
            if (isInViewArea(mViews.get(i), x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * check whether the point of (x,y) is on the view
     */
    private boolean isInViewArea(DraggableMatrix view, float x, float y) {
        // Tests against the drawable's bounds after its matrix is applied, so x and y must be in
        // view coordinates.
        RectF bounds = view.getMappedBound();
        return bounds.contains(x, y);
    }

    /**
     * calculate middle point of the two pointers
     */
    private PointF calculateMidPoint(MotionEvent event) {
        // Falls back to the origin when there are fewer than two pointers, so callers always get a
        // non-null point.
        if (event == null || event.getPointerCount() < 2) {
            return new PointF();
        }
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        return new PointF(x, y);
    }

    private PointF calculateMidPoint() {
        // Pivot for handle zoom: the selected drawable's centre in view coordinates, or the origin
        // with no selection.
        if (mHandling == null) {
            return new PointF();
        }
        return mHandling.getMappedCenterPoint();
    }

    /**
     * calculate distance of the two pointers
     */
    private float calculateDistance(MotionEvent event) {
        // Zero when there are fewer than two pointers.
        if (event == null || event.getPointerCount() < 2) {
            return 0f;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private float calculateDistance(float p1X, float p1Y, float p2X, float p2Y) {
        double x = p1X - p2X;
        double y = p1Y - p2Y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * scale the drawables to fit the DraggableView
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Every drawable goes back to the centred half-fit placement on resize, which discards any
        // moves and zooms the user made.
        for (int i = 0; i < mViews.size(); ++i) {
            DraggableDrawable draggable = mViews.get(i);
            if (draggable != null) {
                transformMatrix(draggable);
            }
        }
    }

    /**
     * translate and scale the input drawable to fit the PhotoView
     *
     * @param draggable drawable to transform
     */
    private void transformMatrix(DraggableMatrix draggable) {
        if (draggable == null) {
            Log.e(TAG, "transformMatrix: bitmap is null");
            return;
        }
        if (mSizeMatrix != null) {
            mSizeMatrix.reset();
        }
        // translate bitmap to center
        float transX = (getWidth() - draggable.getWidth()) / 2;
        float transY = (getHeight() - draggable.getHeight()) / 2;
        mSizeMatrix.postTranslate(transX, transY);

        float scale;
        // The ratio is taken against the shorter view side: width in portrait, height in
        // landscape.
        if (getWidth() < getHeight()) {
            scale = (float) getWidth() / draggable.getWidth();
        } else {
            scale = (float) getHeight() / draggable.getHeight();
        }
        mSizeMatrix.postScale(scale / 2f, scale / 2f, getWidth() / 2, getHeight() / 2);
        draggable.getMatrix().reset();
        draggable.getMatrix().set(mSizeMatrix);

        invalidate();
    }

    public float[] getViewPoints(DraggableMatrix draggable) {
        // An eight-element array for null keeps onDraw's eight reads in range.
        if (draggable == null) {
            return new float[8];
        }
        return draggable.getMappedBoundPoints();
    }

    /**
     * add a draggable drawable to the #mViews and make it the handling one
     *
     * @param view draggable drawable to add
     */
    public void addView(DraggableDrawable view) {
        // The new drawable becomes the selection and goes on top of the stack, so it is drawn last
        // and hit first.
        mHandling = view;
        mViews.add(view);
        invalidate();
    }

    /**
     * remove all the drawables in the DraggableView
     */
    public void removeAllViews() {
        mViews.clear();
        // release is called on the selection only; the other drawables are just cleared from the
        // list.
        if (mHandling != null) {
            mHandling.release();
        }
        mHandling = null;
        invalidate();
    }

    public List<SignatureDrawable> getAllSignatures() {
        // A new list in drawing order, filtered by type, so adding to or removing from it leaves
        // mViews unchanged.
        List<SignatureDrawable> list = new ArrayList<>();
        for (DraggableDrawable d : mViews) {
            if (d instanceof SignatureDrawable) {
                list.add((SignatureDrawable) d);
            }
        }
        return list;
    }

    public List<FreeTextDrawable> getAllFreeTexts() {
        // A new list in drawing order holding only free texts.
        List<FreeTextDrawable> list = new ArrayList<>();
        for (DraggableDrawable d : mViews) {
            if (d instanceof FreeTextDrawable) {
                list.add((FreeTextDrawable) d);
            }
        }
        return list;
    }

    public int getViewsCount() {
        return mViews.size();
    }

    /**
     * Create new bitmap of the DraggableView for Saving.
     *
     * @return Bitmap of the DraggableView
     */
    public Bitmap createBitmap() {
        // Clearing the selection before drawing keeps the border, handles and buttons out of the
        // saved image; the selection stays cleared afterwards.
        mHandling = null; // cancel handling
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);

        return bitmap;
    }

    public float getIconRadius() {
        return mIconRadius;
    }

    public void setIconRadius(float radius) {
        // Takes effect at once, though onDraw still caps it for free texts.
        mIconRadius = radius;
        invalidate();
    }

    /**
     * Draw a marker circle with the icon radius on the certain point
     *
     * @param canvas canvas to draw the circle
     * @param x      x pos of the circle
     * @param y      y pos of the circle
     */
    private void drawCircle(Canvas canvas, float x, float y) {
        // A translucent fill, then a more opaque outline of the same radius; the paint is left in
        // STROKE style.
        mBorderPaint.setColor(Color.argb(128, 255, 128, 128));
        mBorderPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, mIconRadius, mBorderPaint);
        mBorderPaint.setColor(Color.argb(192, 255, 128, 128));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, mIconRadius, mBorderPaint);
    }
    private void drawRect(Canvas canvas, float x, float y, float x1, float y1) {
        // CornerPathEffect with the icon radius rounds the button corners; it is cleared at the
        // end so later lines and circles stay sharp.
        mBorderPaint.setPathEffect(new CornerPathEffect(mIconRadius));
        mBorderPaint.setColor(Color.argb(192, 255, 128, 128));
        mBorderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(x, y, x1, y1, mBorderPaint);

        mBorderPaint.setColor(Color.argb(128, 255, 128, 128));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x1, y1, mBorderPaint);

        mBorderPaint.setPathEffect(null);
    }

    /**
     * set up the size of the mark icons and border
     *
     * @param icon   the radius of the signature corner
     * @param border the stroke width of the signature border
     * @param unit   the unit of the settings
     */
    public void setMarkerSize(float icon, float border, int unit) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // A zero argument leaves that size unchanged, so either can be set alone; e.g. 20 dp at
        // density 2 gives a 40-pixel radius and a 40-pixel button height.
        if (icon != 0f) {
            this.mIconRadius = TypedValue.applyDimension(unit, icon, dm);
            this.mButtonHeight = TypedValue.applyDimension(unit, 20f, dm);
        }

        if (border != 0f) {
            this.mBorderPaint.setStrokeWidth(TypedValue.applyDimension(unit, border, dm));
        }
    }

    /**
     * Check Signature Icon is Touched or not for ScrollView
     *
     * @param x x pos in this view
     * @param y y pos in this view
     * @return true if you should disable view scroll
     */
    public boolean isSignTouched(float x, float y) {
        // Check Zoom Icon Touched
        if (checkZoomIconTouched(x, y)) {
            return true;
        }

        // Check Whole View Touched
        for (DraggableDrawable d : mViews) {
            // Any drawable under the point counts, not only the selected one.
            if (isInViewArea(d, x, y))
                return true;
        }
        return false;
    }

    public SignatureDrawable createDraggableDrawable(Structures.Line[] lines) {
        // SRC transfer mode makes each stroke overwrite the pixels beneath it instead of blending
        // with them.
        Paint paintToSign = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintToSign.setStrokeCap(Paint.Cap.ROUND);
        paintToSign.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paintToSign.setStyle(Paint.Style.STROKE);
        paintToSign.setPathEffect(new CornerPathEffect(5));
        int max = getWidth();
        // A square canvas as wide as the view; strokes outside it are clipped.
        Bitmap bmpToSign = Bitmap.createBitmap(max, max, Bitmap.Config.ARGB_8888);

        Canvas canvasToSign = new Canvas(bmpToSign);
        for (Structures.Line line : lines) {
            paintToSign.setColor(line.getColor());
            paintToSign.setStrokeWidth(line.getWidth());
            // A line with one point becomes a filled circle whose diameter is the stroke width,
            // after which the stroke style is restored for the next line.
            if (line.getPoints().size() <= 1) {
                // a single point is drawn as a dot
                paintToSign.setStyle(Paint.Style.FILL);
                canvasToSign.drawCircle((float) line.getPoints().get(0).x, (float) line.getPoints().get(0).y, line.getWidth() / 2, paintToSign);
                paintToSign.setStyle(Paint.Style.STROKE);
            } else {
                // Consecutive points are joined as separate segments, and round caps hide the
                // joins.
                for (int i = 1; i < line.getPoints().size(); i++) {
                    canvasToSign.drawLine(
                            (float) line.getPoints().get(i - 1).x,
                            (float) line.getPoints().get(i - 1).y,
                            (float) line.getPoints().get(i).x,
                            (float) line.getPoints().get(i).y, paintToSign);
                }
            }
        }

        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bmpToSign);
        SignatureDrawable signatureDrawable = new SignatureDrawable(bitmapDrawable , lines);

        // translate bitmap to center
        float transX = (getWidth() - signatureDrawable.getWidth()) / 2;
        float transY = (getHeight() - signatureDrawable.getHeight()) / 2;
        signatureDrawable.getMatrix().postTranslate(transX, transY);
        // set default scale
        float scale;
        // Intrinsic width is used in both branches; the bitmap is square, so it equals the height.
        // E.g. a 1080x1920 view gives a 1080 square, scale 1 halved to 0.5, so it shows 540 pixels
        // wide and centred.
        if (getWidth() < getHeight()) {
            scale = (float) getWidth() / bitmapDrawable.getIntrinsicWidth();
        } else {
            scale = (float) getHeight() / bitmapDrawable.getIntrinsicWidth();
        }
        scale /= 2f;
        signatureDrawable.getMatrix().postScale(scale, scale, getWidth() / 2, getHeight() / 2);
        // Stores the starting scale as the zoom, matching what the ZOOM gesture later stores.
        signatureDrawable.setZoom(scale);

        return signatureDrawable;
    }

    public FreeTextDrawable createDraggableDrawable(Structures.FreeText text) {
        // Free text is only centred, not scaled, so it shows at its own text size.
        TextDrawable textDrawable = new TextDrawable(getResources(), text.text, text.color, text.textSize, text.style, text.fontName);
        FreeTextDrawable freeText = new FreeTextDrawable(text, textDrawable);

        // translate bitmap to center
        float transX = (getWidth() - freeText.getWidth()) / 2;
        float transY = (getHeight() - freeText.getHeight()) / 2;
        freeText.getMatrix().postTranslate(transX, transY);

        return freeText;
    }

    public void updateFreeTextView(Structures.FreeText newText){
        // Replaces the selected free text's data and rendering; nothing changes when there is no
        // selection or a signature is selected.
        if (mHandling instanceof FreeTextDrawable){
            FreeTextDrawable freeText = (FreeTextDrawable) mHandling;
            freeText.updateFreeText(newText, new TextDrawable(getResources(), newText.text, newText.color, newText.textSize, newText.style, newText.fontName));
            invalidate();
        }
    }

    public DraggableMatrix getHandling() {
        return mHandling;
    }
}
