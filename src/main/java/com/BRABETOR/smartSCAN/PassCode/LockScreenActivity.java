/*
 * Counts failed PIN entries against a user-set limit and wipes the app's data once the limit is
 * reached. Until then each failure shows a toast with the number of attempts left. At the limit,
 * the passcode preference is turned off, the lock's passcode is cleared, every document is deleted
 * and MainActivity is started in a fresh task. Successful entry and the forgot dialog add no
 * behaviour beyond the library's.
 */
package com.BRABETOR.smartSCAN.PassCode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.MainActivity;
import com.BRABETOR.smartSCAN.R;
import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

import java.util.Arrays;
import java.util.List;

public class LockScreenActivity extends AppLockActivity {
    @Override
    public void onPinFailure(int attempts) {
        // lock types for which failed attempts are counted
        List<Integer> codeTypes =
                Arrays.asList(AppLock.CHANGE_PIN,
                        AppLock.UNLOCK_PIN,
                        AppLock.DISABLE_PINLOCK);
        // Only changing, unlocking and disabling the PIN count failures; other lock types ignore
        // them.
        if (codeTypes.contains(mType)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The limit is stored as a string preference with a default of "3", and parseInt
            // throws if it is not numeric. Example: with a limit of 3 and 1 failure, the toast
            // says 2 are left; at 3 failures attemptsLeft is 0 and the wipe runs.
            int maxAttemptCount = Integer.parseInt(preferences.getString(getString(R.string.key_attempts_count), "3"));
            int attemptsCount = mLockManager.getAppLock().getFailedAttemptsCount();
            int attemptsLeft = maxAttemptCount - attemptsCount;
            if (attemptsLeft > 0) {
                Toast.makeText(this, getString(R.string.PASS_AttemptsRemaining, attemptsLeft), Toast.LENGTH_SHORT).show();
            } else { // reached max attempts
                // turn off the passcode preference
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.key_passcode), false);
                editor.apply();
                // disable passcode
                AppLock lock = LockManager.getInstance().getAppLock();
                // Clearing the passcode removes the lock, so the restarted app opens without a
                // PIN.
                if (lock != null) lock.setPasscode(null);
                // delete all documents
                DBHelper.DocumentQuery.deleteAllDocuments();

                Intent intent = new Intent(LockScreenActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the whole back stack, so the user cannot
                // navigate back to protected screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }

    }

    @Override
    public void onPinSuccess(int attempts) {

    }

    @Override
    public void showForgotDialog() {

    }
}
