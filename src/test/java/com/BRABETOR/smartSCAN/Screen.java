package com.BRABETOR.smartSCAN;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the launcher as a user does, reads and photographs the screen. */
public final class Screen {
    private Screen() {
    }

    /** Starts MainActivity; the user grants the permissions it asks for; the screen resumes. */
    public static ActivityController<MainActivity> startApp() {
        freshProcess();
        declarePlatformPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        grantAsked(controller);
        idle();
        return controller;
    }

    /** The user grants the permissions the activity asked for, if it asked; the screen resumes. */
    public static void grantAsked(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) return;
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        controller.resume();
    }

    /**
     * Waits until done holds, running the main thread and letting its clock pass (Picasso's
     * dispatcher hands its results on with a delay) while background tasks work.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Runs what the main thread has queued. */
    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric keeps static fields from one test to the next in the same JVM: clears what a new
     * process would not have (the database, the cached folders, Picasso's singleton, FileProvider's roots).
     */
    public static void freshProcess() {
        smartSCAN_App.DB = null;
        smartSCAN_App.DBHelper = null;
        for (java.lang.reflect.Field f : com.BRABETOR.smartSCAN.utils.Utils.class.getDeclaredFields())
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == File.class)
                ReflectionHelpers.setStaticField(com.BRABETOR.smartSCAN.utils.Utils.class, f.getName(), null);
        com.squareup.picasso.Picasso picasso = ReflectionHelpers.getStaticField(com.squareup.picasso.Picasso.class, "singleton");
        ReflectionHelpers.setStaticField(com.squareup.picasso.Picasso.class, "singleton", null);
        if (picasso != null) // its dispatcher would hand an earlier test's results to this one
            ((android.os.HandlerThread) ReflectionHelpers.getField(ReflectionHelpers.getField(picasso, "dispatcher"),
                    "dispatcherThread")).quit();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /** The platform's dangerous permissions, which Robolectric's package manager does not know. */
    public static void declarePlatformPermissions() {
        String[] dangerous = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String name : new String[]{dangerous[0], dangerous[1], dangerous[2], Manifest.permission.USE_FINGERPRINT,
                Manifest.permission.INTERNET}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.packageName = "android";
            info.protectionLevel = java.util.Arrays.asList(dangerous).contains(name)
                    ? PermissionInfo.PROTECTION_DANGEROUS : PermissionInfo.PROTECTION_NORMAL;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }
    }

    /** The texts of the visible TextViews, in tree order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
