/*
 * Keeps the crop a rectangle on screen. Dragging a corner moves it as ImageCrop does, and once
 * checkCorners accepts the result, the neighbour sharing its x and the neighbour sharing its y
 * receive the same horizontal or vertical shift. Midpoint drags use the base offsetCenter.
 */
package com.brilelia;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageCropRect extends ImageCrop {

    public ImageCropRect(Context context) {
        super(context);
    }

    public ImageCropRect(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ImageCropRect(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mSelCorner >= 0) {
            offsetCornerRect(mSelCorner, distanceX, distanceY);
            return true;
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    /**
     * Indexes 4 and above are midpoints, handled by the base parallel side shift.
     */
    public void offsetCornerRect(int index, float dx, float dy) {
        if (index >= 4) {
            super.offsetCenter(index, dx, dy);
            return;
        }
        float[] pt = getCorner(index, null);
        float x = pt[0];
        float y = pt[1];
        pt[0] -= dx;
        pt[1] -= dy;
        RectF rect = getImageBounds(null);
        if (pt[0] < rect.left) pt[0] = rect.left;
        if (pt[1] < rect.top) pt[1] = rect.top;
        if (pt[0] > rect.right) pt[0] = rect.right;
        if (pt[1] > rect.bottom) pt[1] = rect.bottom;
        setCorner(index, pt);
        if (!checkCorners()) {     // restore
            pt[0] = x;
            pt[1] = y;
            setCorner(index, pt);
        } else {
            // Only a horizontal change that survives clamping moves a neighbour. At 0 or 180
            // degrees the x partner is 3 − index (0 with 3, 1 with 2); at other angles it is index
            // ^ 1 (0 with 1, 2 with 3).
            if (pt[0] != x) {
                int index1 = mAngle == 0 || mAngle == 180 ? 3 - index : index ^ 1;
                float[] pt1 = getCorner(index1, null);
                pt1[0] -= dx;
                if (pt1[0] < rect.left) pt1[0] = rect.left;
                if (pt1[0] > rect.right) pt1[0] = rect.right;
                setCorner(index1, pt1);
            }
            if (pt[1] != y) {
                // The y partner uses the opposite pairing, and the neighbour is clamped on that
                // one axis only.
                int index1 = mAngle == 0 || mAngle == 180 ? index ^ 1 : 3 - index;
                float[] pt1 = getCorner(index1, null);
                pt1[1] -= dy;
                if (pt1[1] < rect.top) pt1[1] = rect.top;
                if (pt1[1] > rect.bottom) pt1[1] = rect.bottom;
                setCorner(index1, pt1);
            }
            invalidate();
        }
    }

}
