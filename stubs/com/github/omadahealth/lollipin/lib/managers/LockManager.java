// Stand-in for lollipin's LockManager (com.github.omadahealth:lollipin, not served by any
// registry): a process-wide holder of the one AppLock and the activity class that shows the PIN.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity> {

    private static LockManager sInstance;

    private AppLock mAppLock;

    @SuppressWarnings("unchecked")
    public static synchronized <T extends AppLockActivity> LockManager<T> getInstance() {
        if (sInstance == null) {
            sInstance = new LockManager<T>();
        }
        return (LockManager<T>) sInstance;
    }

    /**
     * Creates the AppLock that starts {@code activityClass} as the lock screen. Its state (passcode
     * hash, timeout, last activity time) lives in its own SharedPreferences file.
     */
    public void enableAppLock(Context context, Class<T> activityClass) {
        mAppLock = new AppLockImpl(context.getApplicationContext(), activityClass);
    }

    /**
     * The AppLock, or null before enableAppLock was called.
     */
    public AppLock getAppLock() {
        return mAppLock;
    }
}
