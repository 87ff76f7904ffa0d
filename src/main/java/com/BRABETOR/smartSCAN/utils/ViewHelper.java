/*
 * Provides screen helpers: conversion from dp to pixels, lookup of the status or navigation bar
 * height, and a toggle that hides or shows an activity's toolbar together with the system bars.
 */
package com.BRABETOR.smartSCAN.utils;

import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;

import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;

public class ViewHelper {
    private static final String SYSTEM_UI_STATUS_BAR = "status_bar_height";
    private static final String SYSTEM_UI_NAVIGATION_BAR = "navigation_bar_height";
    /**
     * The result is an unrounded float. For example, 16 dp at density 2.0 gives 32.0 px.
     */
    public static float dp2px(Resources resources, float dp) {
        return  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static int getSystemUiHeight(Resources resources, boolean navigationBar) {
        // The framework dimension is looked up by name. An identifier of 0 means it does not
        // exist, and the method then returns 0.
        int resourceId = resources.getIdentifier(navigationBar ? SYSTEM_UI_NAVIGATION_BAR : SYSTEM_UI_STATUS_BAR, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static void hideOrShowToolbarAndSystemUI(ToolbarActivity act, View v) {

        Toolbar tb = act.getToolbar();
        // The toolbar's visibility serves as the toggle state; INVISIBLE counts as hidden, so it
        // leads to showing. The system bar flags change only on API 19 and later, where the
        // immersive flags exist.
        if(tb.getVisibility() == View.VISIBLE) {
            tb.setVisibility(View.GONE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                hideSystemUI(v);
            }

        }
        else {
            tb.setVisibility(View.VISIBLE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                showSystemUI(v);
            }
        }
    }

    private static void hideSystemUI(View v) {
        // The layout flags keep content laid out as if the bars were present, so it does not jump
        // when they hide. IMMERSIVE keeps the bars hidden until the user swipes from an edge.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    public static void showSystemUI(View v) {
        // The hide flags are dropped so the bars return, while the layout flags stay so content
        // keeps its full-screen layout beneath them.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
