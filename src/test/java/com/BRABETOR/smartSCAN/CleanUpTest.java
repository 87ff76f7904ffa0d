/*
 * Checks that a second start of the app deletes picture files that no page row points to and keeps
 * the ones that do. The test seeds one document whose page and thumbnail are on disk, plus
 * unreferenced files in the documents, thumbnails and screenshots folders. It then runs the
 * application's onCreate again and catches the service intent it sends. Finally it runs
 * FileGarbageCollector with that intent by hand and polls until the screenshot is gone.
 */
package com.BRABETOR.smartSCAN;

import android.content.Intent;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CleanUpTest {

    /**
     * Writes a single byte, so the file exists and is not empty; an existing file of that name is
     * truncated and rewritten.
     */
    static File put(File folder, String name) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    @Test
    public void secondStartDeletesFilesNoPageRefersTo() throws Exception {
        // First start: the user grants the permissions; a document with one page is kept.
        Screen.startApp();
        int doc = (int) DBHelper.DocumentQuery.insert(1, 1, "Tax return", 0);
        File page = put(Utils.getDocumentsFolder(), "page.jpg");
        File thumb = put(Utils.getThumbnailsFolder(), "page.jpg");
        // Only these two absolute paths are named by a page row, so they are the files the
        // collector must keep.
        DBHelper.PageQuery.insert(false, page.getAbsolutePath(), thumb.getAbsolutePath(), "", 0, doc);
        // Same file names as the kept page, but in no row, so name alone must not save them.
        File lostPage = put(Utils.getDocumentsFolder(), "lost.jpg");
        File lostThumb = put(Utils.getThumbnailsFolder(), "lost.jpg");
        File screenshot = put(Utils.getScreenshotsFolder(), "Screenshot_1.jpg");

        // Second start, with the permissions already granted: the app sends the clean-up broadcast,
        // its manifest receiver starts the service, and the host runs the started service.
        smartSCAN_App app = (smartSCAN_App) RuntimeEnvironment.getApplication();
        // Calling onCreate again on the already created application stands for the second start,
        // with the permissions from the first start still granted.
        app.onCreate();
        Screen.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileGarbageCollector.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds the
        // service from the caught intent and delivers one start command (flags 0, start id 1).
        Robolectric.buildService(FileGarbageCollector.class, started).create().startCommand(0, 1);
        // Waits at most 100 × 50 ms = 5 s for deletion that may finish after startCommand returns,
        // and stops early once the screenshot is gone.
        for (int i = 0; i < 100 && screenshot.exists(); i++)
            Thread.sleep(50);

        assertTrue(page.exists() && thumb.exists());
        assertFalse(lostPage.exists() || lostThumb.exists() || screenshot.exists());
    }
}
