/*
 * Forwards activity lifecycle events to the lollipin app lock for the whole application. Creating
 * any activity turns the lock screen on through Utils. Resume and pause of ordinary activities are
 * passed to the AppLockImpl held by LockManager, while the library's own PIN activities are
 * skipped so the lock does not react to its own screen. Nothing happens until a lock has been set
 * up in LockManager.
 */
package com.BRABETOR.smartSCAN.PassCode;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.BRABETOR.smartSCAN.utils.Utils;
import com.github.omadahealth.lollipin.lib.PinActivity;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.PinFragmentActivity;
import com.github.omadahealth.lollipin.lib.managers.AppLockImpl;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

public class LockHandler implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Utils.enableLockScreen(true);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

        // PIN screens of all three library base types are excluded, so showing the PIN screen
        // cannot itself trigger another lock check.
        if (!(activity instanceof PinActivity ||
              activity instanceof PinCompatActivity ||
              activity instanceof PinFragmentActivity)) {
            // The cast assumes the configured lock is an AppLockImpl; getAppLock returns null
            // while no passcode protection has been set up.
            AppLockImpl mAppLock = (AppLockImpl) LockManager.getInstance().getAppLock();
            if (mAppLock != null) { // если мы таки определили код и защиту по нему
                mAppLock.onActivityResumed(activity);
                // Locking is re-enabled after every ordinary resume.
                mAppLock.enableLocking(true);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!(activity instanceof PinActivity ||
              activity instanceof PinCompatActivity ||
              activity instanceof PinFragmentActivity)) {
            // Pause is forwarded only when a lock exists, mirroring the resume path.
            AppLockImpl appLock = (AppLockImpl) LockManager.getInstance().getAppLock();
            if (appLock != null) {
                appLock.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


}
