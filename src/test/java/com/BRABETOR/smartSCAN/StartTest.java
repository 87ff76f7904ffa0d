package com.BRABETOR.smartSCAN;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherAsksForStorageThenListsTheDocuments() {
        ActivityController<MainActivity> controller = Screen.startApp();
        assertNotNull("the database opens once the permissions are granted", smartSCAN_App.DB);

        DBHelper.DocumentQuery.insert(1, 1, "Tax return", 0);
        controller.pause().resume();
        Screen.idle();

        List<String> texts = Screen.texts(controller.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Tax return"));
    }
}
