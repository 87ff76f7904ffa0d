/*
 * Robolectric tests drive the app's passcode lock through the settings screen and the lock screen:
 * turning it on, locking after time away, changing it, turning it off, wiping data after too many
 * wrong PINs, and resetting. The helper lockScreen takes whichever lock screen the app last asked
 * for, types PINs into it and hands its result back to the caller. startWithPasscode and away
 * build on it to reach a locked or backgrounded state. The lock settings live in the LockManager
 * singleton, so each test reads the passcode state from there.
 */
package com.BRABETOR.smartSCAN.PassCode;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.MainActivity;
import com.BRABETOR.smartSCAN.Screen;
import com.BRABETOR.smartSCAN.Settings.FrSettings;
import com.BRABETOR.smartSCAN.Settings.SettingsTest;
import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /** Opens the lock screen the app started, types the PINs and hands its result back. */
    static LockScreenActivity lockScreen(Activity from, String... pins) {
        // getNextStartedActivity consumes recorded starts in order, so any earlier starts must be
        // cleared first, or this picks up the wrong intent and the class check fails.
        Intent asked = shadowOf(from).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), asked.getComponent().getClassName());
        // The lock screen is built from the app's own intent so every extra the app set reaches
        // it; setup runs it through create, start and resume.
        ActivityController<LockScreenActivity> lock = Robolectric.buildActivity(LockScreenActivity.class, asked).setup();
        // Each PIN is one submission; enabling passes the same PIN twice, and changing passes old,
        // new, new.
        for (String pin : pins) {
            ((EditText) lock.get().findViewById(android.R.id.edit)).setText(pin);
            lock.get().findViewById(android.R.id.button1).performClick();
            Screen.idle();
        }
        // The lock screen must finish after the last PIN; otherwise no result exists to hand back.
        assertTrue(lock.get().isFinishing());
        // This delivers the lock screen's result code to the caller, matched by the original
        // intent, as if it had returned by itself; the data is null.
        shadowOf(from).receiveResult(asked, shadowOf(lock.get()).getResultCode(), null);
        Screen.idle();
        return lock.get();
    }

    /** Sends the app to the background for the given time and brings it back. */
    static void away(ActivityController<MainActivity> main, Duration time) {
        // The clock moves only while the activity is stopped, so the whole span counts as time
        // away.
        main.pause().stop();
        ShadowSystemClock.advanceBy(time);
        // The return through restart and resume is where a due lock would start the lock screen.
        main.restart().resume();
        Screen.idle();
    }

    static ActivityController<MainActivity> startWithPasscode(String pin) {
        ActivityController<MainActivity> main = Screen.startApp();
        // Starts recorded during launch are dropped so lockScreen finds the lock screen intent
        // that tapping the switch produces.
        shadowOf(main.get()).clearNextStartedActivities();
        SettingsTest.tap(SettingsTest.openSettings(main.get()), "key_passcode");
        lockScreen(main.get(), pin, pin);
        return main;
    }

    @Test
    public void enableLockAfterTimeoutChangeAndDisable() {
        ActivityController<MainActivity> main = startWithPasscode("1234");
        MainActivity activity = main.get();
        AppLock lock = LockManager.getInstance().getAppLock();
        assertEquals("Passcode enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isPasscodeSet());

        // After one second away no lock screen starts; after two more seconds one does.
        away(main, Duration.ofSeconds(1));
        assertNull("within the timeout", shadowOf(activity).getNextStartedActivity());
        away(main, Duration.ofSeconds(2));
        // With one wrong PIN then the right one, the latest toast is still the wrong-PIN one, so a
        // correct unlock shows no toast of its own.
        LockScreenActivity unlock = lockScreen(activity, "9999", "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertEquals("Wrong passcode. Attempts remaining: 2", ShadowToast.getTextOfLatestToast());

        FrSettings settings = (FrSettings) activity.getFragmentManager().findFragmentById(com.BRABETOR.smartSCAN.R.id.fragment_container);
        SettingsTest.tap(settings, "key_change_passcode");
        lockScreen(activity, "1234", "5678", "5678");
        assertEquals("Passcode changed", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.checkPasscode("5678"));

        SettingsTest.tap(settings, "key_passcode");
        // Turning the switch off asks for the current PIN once.
        lockScreen(activity, "5678");
        assertEquals("Passcode disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isPasscodeSet());
    }

    @Test
    public void wrongPinsToTheLimitWipeTheDocuments() {
        ActivityController<MainActivity> main = startWithPasscode("1234");
        // A stored document gives the wipe something to remove.
        DBHelper.DocumentQuery.insert(1, 1, "Tax return", 0);
        away(main, Duration.ofSeconds(2));
        // One wrong PIN leaves 2 attempts, so the third wrong one reaches the limit.
        LockScreenActivity unlock = lockScreen(main.get(), "1111", "2222", "3333");
        assertEquals(0, DBHelper.DocumentQuery.getDocumentsCount());
        assertFalse(LockManager.getInstance().getAppLock().isPasscodeSet());
        // After the wipe the lock screen sends the user back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetTurnsThePasscodeOffAndTheSwitchStillAsksForAPin() {
        ActivityController<MainActivity> main = startWithPasscode("1234");
        FrSettings settings = (FrSettings) main.get().getFragmentManager().findFragmentById(com.BRABETOR.smartSCAN.R.id.fragment_container);
        SettingsTest.tap(settings, "pref_reset_button");
        assertFalse(LockManager.getInstance().getAppLock().isPasscodeSet());
        // Once reset clears the passcode, the fingerprint option is no longer shown.
        assertFalse(SettingsTest.shown(settings).contains("Unlock with fingerprint"));
        SettingsTest.tap(settings, "key_passcode");
        // After a reset the switch enables a new PIN entered twice, as on first use.
        lockScreen(main.get(), "4321", "4321");
        assertTrue(LockManager.getInstance().getAppLock().checkPasscode("4321"));
    }
}
