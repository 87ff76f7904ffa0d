// Stand-in for lollipin's AppLockActivity (com.github.omadahealth:lollipin, not served by any
// registry): the PIN screen, built in code (a logo, a prompt, a numeric password field and an OK
// button). The extra "type" picks the flow (see AppLock): 0 enter a new PIN and confirm it; 1
// check, then clear the passcode; 2 check the old PIN, then enter and confirm a new one; 4 check to
// unlock the app. A finished flow ends with RESULT_OK; back ends it with
// RESULT_CANCELED, except the unlock screen, which back only sends to the background.
package com.github.omadahealth.lollipin.lib.managers;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;

public abstract class AppLockActivity extends PinCompatActivity {

    private static final int MIN_PIN_LENGTH = 4;

    private static final int STEP_CHECK = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    protected int mType = AppLock.UNLOCK_PIN;
    protected LockManager mLockManager;

    private int mStep;
    private String mNewPin;
    private TextView mPrompt;
    private EditText mPinEdit;

    public abstract void onPinFailure(int attempts);

    public abstract void onPinSuccess(int attempts);

    /**
     * Nothing in this stub calls this: its screen has no forgot button. Lollipin's own PIN screen
     * calls it from its "Forgot?" button.
     */
    public abstract void showForgotDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        mLockManager = LockManager.getInstance();
        AppLock appLock = mLockManager.getAppLock();
        if (appLock == null || (mType != AppLock.ENABLE_PINLOCK && !appLock.isPasscodeSet())) {
            // Nothing to check against.
            setResult(RESULT_OK);
            finish();
            return;
        }
        // The screen offers only the PIN field and OK button, with no fingerprint unlock even when
        // fingerprint auth is enabled, unlike lollipin's screen.
        setContentView(buildContentView(appLock));
        setStep(mType == AppLock.ENABLE_PINLOCK ? STEP_NEW : STEP_CHECK, null);
    }

    private View buildContentView(AppLock appLock) {
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding * 3, padding, padding);

        if (appLock.getLogoId() != 0) {
            ImageView logo = new ImageView(this);
            logo.setId(android.R.id.icon);
            logo.setImageResource(appLock.getLogoId());
            root.addView(logo, new LinearLayout.LayoutParams(padding * 5, padding * 5));
        }

        mPrompt = new TextView(this);
        mPrompt.setId(android.R.id.title);
        mPrompt.setGravity(Gravity.CENTER);
        mPrompt.setTextSize(18);
        mPrompt.setPadding(0, padding, 0, padding);
        root.addView(mPrompt, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mPinEdit = new EditText(this);
        mPinEdit.setId(android.R.id.edit);
        mPinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPinEdit.setGravity(Gravity.CENTER);
        mPinEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mPinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onPinEntered(mPinEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        root.addView(mPinEdit, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPinEntered(mPinEdit.getText().toString());
            }
        });
        root.addView(ok, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return root;
    }

    private void setStep(int step, String message) {
        mStep = step;
        String prompt;
        if (step == STEP_CHECK) {
            prompt = mType == AppLock.CHANGE_PIN ? "Enter your old PIN" : "Enter your PIN";
        } else if (step == STEP_NEW) {
            prompt = "Enter a new PIN";
        } else {
            prompt = "Confirm the new PIN";
        }
        mPrompt.setText(message == null ? prompt : message + "\n" + prompt);
        mPinEdit.setText("");
    }

    private void onPinEntered(String pin) {
        AppLock appLock = mLockManager.getAppLock();
        if (pin.length() < MIN_PIN_LENGTH) {
            mPrompt.setText("The PIN needs at least " + MIN_PIN_LENGTH + " digits");
            return;
        }
        switch (mStep) {
            case STEP_CHECK:
                if (appLock.checkPasscode(pin)) {
                    int attempts = appLock.getFailedAttemptsCount() + 1;
                    appLock.resetFailedAttempts();
                    if (mType == AppLock.CHANGE_PIN) {
                        setStep(STEP_NEW, null);
                        return;
                    }
                    if (mType == AppLock.DISABLE_PINLOCK) {
                        appLock.setPasscode(null);
                    }
                    finishWithSuccess(attempts);
                } else {
                    appLock.addFailedAttempt();
                    mPinEdit.setText("");
                    mPrompt.setText("Wrong PIN, try again");
                    onPinFailure(appLock.getFailedAttemptsCount());
                }
                break;
            case STEP_NEW:
                mNewPin = pin;
                setStep(STEP_CONFIRM, null);
                break;
            case STEP_CONFIRM:
                if (pin.equals(mNewPin)) {
                    appLock.setPasscode(pin);
                    finishWithSuccess(1);
                } else {
                    mNewPin = null;
                    setStep(STEP_NEW, "The PINs did not match");
                }
                break;
        }
    }

    private void finishWithSuccess(int attempts) {
        // The time spent on this screen is not time away from the app.
        mLockManager.getAppLock().setLastActiveMillis();
        onPinSuccess(attempts);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mType == AppLock.UNLOCK_PIN) {
            // The app stays locked: back leaves it in the background with this screen on top.
            moveTaskToBack(true);
            return;
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
