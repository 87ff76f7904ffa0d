// Stand-in for lollipin's AppLock (com.github.omadahealth:lollipin, not served by any registry):
// the lock's settings and passcode, as the app and the PIN screen (AppLockActivity) use them.
package com.github.omadahealth.lollipin.lib.managers;

public abstract class AppLock {

    /** Intent extra naming which flow the PIN screen runs. */
    public static final String EXTRA_TYPE = "type";
    /** Set a new passcode: enter it, then confirm it. */
    public static final int ENABLE_PINLOCK = 0;
    /** Check the passcode, then clear it. */
    public static final int DISABLE_PINLOCK = 1;
    /** Check the old passcode, then enter and confirm a new one. */
    public static final int CHANGE_PIN = 2;
    /** Check the passcode to unlock the app; back does not dismiss it. */
    public static final int UNLOCK_PIN = 4;

    public abstract void setLogoId(int logoId);

    public abstract int getLogoId();

    /** The PIN screen has no "Forgot PIN?" button, so there is nothing to show or hide. */
    public abstract void setShouldShowForgot(boolean showForgot);

    public abstract void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout);

    public abstract void setFingerprintAuthEnabled(boolean enabled);

    public abstract boolean isFingerprintAuthEnabled();

    /** Milliseconds away from the app after which a screen coming back asks for the PIN. */
    public abstract void setTimeout(long timeout);

    public abstract long getTimeout();

    /** Stores the passcode (only its hash is kept); null clears it. */
    public abstract boolean setPasscode(String passcode);

    public abstract boolean isPasscodeSet();

    public abstract boolean checkPasscode(String passcode);

    /** While off, resuming a screen never shows the lock screen. */
    public abstract void enableLocking(boolean enabled);

    /** Failed PIN checks since the last success, the current failure included. */
    public abstract int getFailedAttemptsCount();

    public abstract void addFailedAttempt();

    public abstract void resetFailedAttempts();

    /** Marks the app as in use now, so the timeout starts again from this moment. */
    public abstract void setLastActiveMillis();
}
