/*
 * Slides a LinearLayout inside a CoordinatorLayout down out of place or back in response to
 * vertical nested scrolling. CoordinatorLayout asks onStartNestedScroll first, and only a purely
 * vertical scroll is accepted. After that, onNestedScroll receives the consumed distances and
 * animates the view. The dependency callbacks only log and then defer to the base behavior.
 */
package com.BRABETOR.smartSCAN.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

public class SearchBarScrolling extends CoordinatorLayout.Behavior<LinearLayout> {

    private static final String TAG = "SB_SCr";
    public SearchBarScrolling() {
        super();
    }
    public SearchBarScrolling(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View directTargetChild, View target, int nestedScrollAxes) {
        // nestedScrollAxes is a bitmask, so this equality test also refuses a scroll that reports
        // both axes at once.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // A negative consumed distance hides the view by moving it down by its height plus its
        // bottom margin. For example, a 56 px view with a 16 px margin moves 72 px. A FABMenu
        // stored in the view's tag is hidden along with it.
        if(dyConsumed < 0) {
            // The cast holds because behaviors are attached only to direct children of a
            // CoordinatorLayout.
            int margin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            child.animate().translationY(child.getHeight() + margin).setInterpolator(new LinearInterpolator()).start();
            Object tag = child.getTag();
            if(tag instanceof FABMenu){ ((FABMenu)tag).hide(true); }

        }
        else if(dyConsumed > 0) {
            child.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        Log.i(TAG, "layoutDependsOn: "+ child +", Dep: "+dependency);
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
        Log.i(TAG, "onDependentViewChanged: ");
        return super.onDependentViewChanged(parent, child, dependency);
    }
}
