package com.BRABETOR.smartSCAN;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void aPermissionTheDeviceLacksIsSkippedAndALaterDenialCloses() {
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
        assertEquals(Arrays.asList(storage), Arrays.asList(asked.requestedPermissions));

        // The user grants the first and denies the second.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused != null && refused.isShowing());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(controller.get().isFinishing());
    }
}
