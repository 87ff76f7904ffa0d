// Stand-in for lollipin's AppLockImpl (com.github.omadahealth:lollipin, not served by any
// registry). Keeps the passcode (a salted SHA-256 hash), timeout, failed attempts and the last
// time the app was in use in its own SharedPreferences file, away from the default preferences
// that the settings' reset clears. On a screen's resume it starts the lock screen (type 4) when a
// passcode is set, locking is on, and the app was away longer than the timeout.
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class AppLockImpl extends AppLock {

    private static final String PREFS_NAME = "lollipin_app_lock";
    private static final String KEY_PASSCODE_HASH = "passcode_hash";
    private static final String KEY_PASSCODE_SALT = "passcode_salt";
    private static final String KEY_TIMEOUT = "timeout";
    private static final String KEY_LAST_ACTIVE = "last_active";
    private static final String KEY_FAILED_ATTEMPTS = "failed_attempts";
    private static final String KEY_LOGO_ID = "logo_id";
    private static final String KEY_ONLY_BACKGROUND = "only_background_timeout";
    private static final String KEY_FINGERPRINT = "fingerprint_enabled";

    private static final long DEFAULT_TIMEOUT = 1500L;

    private final SharedPreferences mPrefs;
    private final Class<? extends AppLockActivity> mActivityClass;
    private boolean mLockingEnabled = true;

    public AppLockImpl(Context context, Class<? extends AppLockActivity> activityClass) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mActivityClass = activityClass;
    }

    /**
     * Called when any screen of the app comes to the front. Starts the lock screen if needed.
     */
    public void onActivityResumed(Activity activity) {
        if (shouldLock(activity)) {
            Intent intent = new Intent(activity, mActivityClass);
            intent.putExtra(EXTRA_TYPE, UNLOCK_PIN);
            activity.startActivity(intent);
        } else if (!mPrefs.getBoolean(KEY_ONLY_BACKGROUND, true) && !(activity instanceof AppLockActivity)) {
            // Without background-only timeout the time on screen counts too, so it runs from here.
            setLastActiveMillis();
        }
    }

    /**
     * Called when any screen of the app leaves the front: the time away counts from here.
     */
    public void onActivityPaused(Activity activity) {
        if (activity instanceof AppLockActivity) {
            return;
        }
        if (mPrefs.getBoolean(KEY_ONLY_BACKGROUND, true)) {
            setLastActiveMillis();
        }
    }

    private boolean shouldLock(Activity activity) {
        if (!mLockingEnabled || !isPasscodeSet() || activity instanceof AppLockActivity) {
            return false;
        }
        long lastActive = mPrefs.getLong(KEY_LAST_ACTIVE, -1L);
        long now = SystemClock.elapsedRealtime();
        // Never active, or active before the device restarted: lock.
        if (lastActive < 0 || lastActive > now) {
            return true;
        }
        return now - lastActive > getTimeout();
    }

    @Override
    public void enableLocking(boolean enabled) {
        mLockingEnabled = enabled;
    }

    @Override
    public void setLastActiveMillis() {
        mPrefs.edit().putLong(KEY_LAST_ACTIVE, SystemClock.elapsedRealtime()).apply();
    }

    @Override
    public void setLogoId(int logoId) {
        mPrefs.edit().putInt(KEY_LOGO_ID, logoId).apply();
    }

    @Override
    public int getLogoId() {
        return mPrefs.getInt(KEY_LOGO_ID, 0);
    }

    @Override
    public void setShouldShowForgot(boolean showForgot) {
    }

    @Override
    public void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout) {
        mPrefs.edit().putBoolean(KEY_ONLY_BACKGROUND, onlyBackgroundTimeout).apply();
    }

    @Override
    public void setFingerprintAuthEnabled(boolean enabled) {
        // Kept for the setting only: this PIN screen offers no fingerprint unlock.
        mPrefs.edit().putBoolean(KEY_FINGERPRINT, enabled).apply();
    }

    @Override
    public boolean isFingerprintAuthEnabled() {
        return mPrefs.getBoolean(KEY_FINGERPRINT, true);
    }

    @Override
    public void setTimeout(long timeout) {
        mPrefs.edit().putLong(KEY_TIMEOUT, timeout).apply();
    }

    @Override
    public long getTimeout() {
        return mPrefs.getLong(KEY_TIMEOUT, DEFAULT_TIMEOUT);
    }

    @Override
    public boolean setPasscode(String passcode) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (passcode == null) {
            editor.remove(KEY_PASSCODE_HASH).remove(KEY_PASSCODE_SALT);
        } else {
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            String salt = toHex(saltBytes);
            editor.putString(KEY_PASSCODE_SALT, salt).putString(KEY_PASSCODE_HASH, hash(salt, passcode));
        }
        editor.putInt(KEY_FAILED_ATTEMPTS, 0);
        return editor.commit();
    }

    @Override
    public boolean isPasscodeSet() {
        return mPrefs.contains(KEY_PASSCODE_HASH);
    }

    @Override
    public boolean checkPasscode(String passcode) {
        String stored = mPrefs.getString(KEY_PASSCODE_HASH, null);
        String salt = mPrefs.getString(KEY_PASSCODE_SALT, "");
        return stored != null && passcode != null
                && MessageDigest.isEqual(stored.getBytes(), hash(salt, passcode).getBytes());
    }

    @Override
    public int getFailedAttemptsCount() {
        return mPrefs.getInt(KEY_FAILED_ATTEMPTS, 0);
    }

    @Override
    public void addFailedAttempt() {
        mPrefs.edit().putInt(KEY_FAILED_ATTEMPTS, getFailedAttemptsCount() + 1).commit();
    }

    @Override
    public void resetFailedAttempts() {
        mPrefs.edit().putInt(KEY_FAILED_ATTEMPTS, 0).apply();
    }

    private static String hash(String salt, String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest((salt + passcode).getBytes(Charset.forName("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
