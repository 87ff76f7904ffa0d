/*
 * Sets the toolbar title of an activity from a string resource or a literal string, and does
 * nothing when the activity is not a ToolbarActivity.
 */
package com.BRABETOR.smartSCAN.utils;

import android.app.Activity;

import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;

public class ToolbarHelper {
    public static void setTitle(Activity act, int titleId){
        // instanceof is false for null, so a null activity is ignored.
        if(act instanceof ToolbarActivity) {
            ((ToolbarActivity) act).getToolbar().setTitle(titleId);
        }
    }
    public static void setTitle(Activity act, String title){
        if(act instanceof ToolbarActivity){
            ((ToolbarActivity) act).getToolbar().setTitle(title);
        }
    }
}
