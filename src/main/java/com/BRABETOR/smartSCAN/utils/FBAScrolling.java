/*
 * Drives a floating action button from nested vertical scrolling inside a CoordinatorLayout. When
 * content scrolls forward (positive dyConsumed), the button slides down off screen, and any
 * FABMenu stored in its tag is closed. When content scrolls back, the button slides back to its
 * resting place.
 */
package com.BRABETOR.smartSCAN.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class FBAScrolling extends FloatingActionButton.Behavior {
    //==============================================================================================
    // Constructor(s)

    public FBAScrolling() {
        super();
    }

    /**
     * CoordinatorLayout calls this two-argument form when the behaviour is named in a layout
     * attribute; it relies on the implicit no-argument super constructor.
     */
    public FBAScrolling(Context context, AttributeSet attrs) {

    }

    //==============================================================================================
    // Overriden methods

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        if (dyConsumed > 0) {
            //scroll down we hide the FAB
            int fabBottomMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            child.animate()
                    .translationY(child.getHeight() + fabBottomMargin)
                    .setInterpolator(new LinearInterpolator())
                    .start();


            // FABMenu.show() puts the menu into this tag, and hide() clears it.
            Object tag = child.getTag();
            if (tag instanceof FABMenu) {
                FABMenu fm = (FABMenu) tag;
                fm.hide(true);
            }

        } else if (dyConsumed < 0) {
            //scroll up we show the FAB.
            child.animate()
                    .translationY(0)
                    .setInterpolator(new LinearInterpolator())
                    .start();

        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Only a purely vertical scroll is accepted; if both axes are flagged, the value is not
        // equal and no nested scroll events follow.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

}
