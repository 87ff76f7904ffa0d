package com.BRABETOR.smartSCAN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Not a test: the README's start command. Starts the app from its launcher under Robolectric as a
 * user would (the storage permissions granted when asked), prints what the screen shows and saves
 * a screenshot to target/screen-start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Screen.startApp();
        MainActivity activity = controller.get();
        System.out.println("Database open: " + (smartSCAN_App.DB != null));
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
        for (String text : Screen.texts(activity.getWindow().getDecorView()))
            System.out.println("  shows: " + text);
        File png = Screen.screenshot(activity, new File("target/screen-start.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
