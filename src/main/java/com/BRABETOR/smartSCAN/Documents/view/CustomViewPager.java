package com.BRABETOR.smartSCAN.Documents.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager for pages shown in a DraggableView (a PhotoView). It does not take a gesture away
 * from a page while the finger is on a signature or free text of that page (see
 * DraggableView.isSignTouched), so dragging one does not turn the page, and it ignores the
 * pointer-index errors that ViewPager throws after PhotoView's multi-touch zoom.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isOnDraggable(child, ev.getX() + getScrollX() - child.getLeft(),
                        ev.getY() + getScrollY() - child.getTop())) {
                    return false;
                }
            }
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Whether (x, y), in v's coordinates, falls on a draggable item of a DraggableView in v.
     */
    private boolean isOnDraggable(View v, float x, float y) {
        if (v.getVisibility() != VISIBLE || x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
            return false;
        }
        if (v instanceof DraggableView) {
            return ((DraggableView) v).isSignTouched(x, y);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (isOnDraggable(child, x + group.getScrollX() - child.getLeft(),
                        y + group.getScrollY() - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }
}
