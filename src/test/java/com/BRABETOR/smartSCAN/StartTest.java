/*
 * Robolectric tests of the launcher's first moments: the runtime permission request, opening the
 * database once storage is granted, listing documents, and picking up a database file written at
 * schema version 3. One test declares only the storage permissions, so the camera permission is
 * absent from the package manager, and then follows what happens when the user denies one of them.
 * The tests rely on Screen to clear static state and to grant the permissions that were asked for.
 */
package com.BRABETOR.smartSCAN;

import android.content.ContentValues;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherAsksForStorageThenListsTheDocuments() {
        ActivityController<MainActivity> controller = Screen.startApp();
        // smartSCAN_App.DB is a static field; freshProcess nulls it inside startApp, so a non-null
        // value here was set during this start.
        assertNotNull("the database opens once the permissions are granted", smartSCAN_App.DB);

        // The document is written straight to the database, so the screen only shows it after the
        // pause and resume and the idle that follows.
        DBHelper.DocumentQuery.insert(1, 1, "Tax return", 0);
        controller.pause().resume();
        Screen.idle();

        List<String> texts = Screen.texts(controller.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Tax return"));
    }

    /** The app after an update finds the file an older version wrote (same tables, schema version 3). */
    @Test
    public void anOlderDatabaseKeepsItsDocumentsPagesAndDates() {
        Screen.startApp();
        DBHelper.DocumentQuery.deleteDocument((int) DBHelper.DocumentQuery.insert(1, 1, "Deleted", 0));
        // The kept document is inserted with raw ContentValues rather than through DocumentQuery,
        // so that it carries a fixed old modified date that the last check compares against.
        ContentValues v = new ContentValues();
        v.put(DBHelper.DOCUMENT_ATTR_TITLE, "Tax return");
        v.put(DBHelper.DOCUMENT_FK_FOLDER, 0);
        v.put(DBHelper.DOCUMENT_FK_PAGE_SIZE, 1);
        v.put(DBHelper.DOCUMENT_ATTR_DATE_MODIFIED, "2001-01-01 00:00:00");
        // The page gets angle 90 and is tied to the row id the raw insert returned.
        DBHelper.PageQuery.insert(false, "page.jpg", "page.jpg", "", 90,
                (int) smartSCAN_App.DB.insert(DBHelper.DOCUMENT_TABLE, null, v));
        // Marking the file as version 3 and closing it means the next open goes through the app's
        // helper with the stored version at 3.
        smartSCAN_App.DB.setVersion(3);
        smartSCAN_App.DB.close();

        Screen.freshProcess(); // the updated app starts with the permissions granted
        ((smartSCAN_App) RuntimeEnvironment.getApplication()).onCreate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.idle();
        assertTrue(Screen.texts(main.getWindow().getDecorView()).contains("Tax return"));
        // The first document in the list is taken as the kept one, since the other was deleted
        // before the raw insert.
        int doc = DBHelper.DocumentQuery.getDocumentList().get(0)._id;
        Structures.PageList pages = DBHelper.PageQuery.getPageList(doc);
        assertEquals("the document keeps its id and page", 1, pages.size());
        assertEquals(90, pages.get(0).angle);
        DBHelper.PageQuery.updatePage(pages.get(0), doc); // as the grid's Apply writes it
        assertNotEquals("stamped on a change", "2001-01-01 00:00:00", GridPagesTest.dateModified(doc));
    }

    @Test
    public void aPermissionTheDeviceLacksIsSkippedAndALaterDenialCloses() {
        // declarePlatformPermissions is left out on purpose, so the package manager knows only the
        // two storage permissions declared below.
        Screen.freshProcess();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String name : storage) { // this device defines no camera permission
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.packageName = "android";
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // The request holds just the storage permissions, in this order; the unknown camera
        // permission is not asked for.
        assertEquals(Arrays.asList(storage), Arrays.asList(asked.requestedPermissions));

        // The user grants the first and denies the second.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused != null && refused.isShowing());
        // With one permission denied, the dialog's positive button has to finish the activity.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(controller.get().isFinishing());
    }
}
