/*
 * Builds the settings screen from an XML preference resource and adds behavior to it: list
 * summaries, PDF page sizes loaded from the database, action rows for rating, e-mail, licenses and
 * reset, and a passcode section backed by the lock library's AppLock. onCreate and resetSettings
 * follow the same order (inflate, attach listeners, initPreference, updatePreference), so
 * recreated preference objects get the same setup. Passcode toggles start LockScreenActivity for a
 * result. onActivityResult puts the switch back when the lock screen does not succeed, then
 * refreshes which dependent rows are enabled.
 */
package com.BRABETOR.smartSCAN.Settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.PassCode.LockScreenActivity;
import com.BRABETOR.smartSCAN.R;
import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

import java.util.List;

public class FrSettings extends PreferenceFragment {

    // Preferences keys
    private static final String PREF_PAGE_SIZE = "pref_pdf_page_size";
    private static final String PREF_PAGE_ORIENTATION = "pref_pdf_page_orientation";
    private static final String PREF_FILE_SIZE = "pref_pdf_file_size";
    private static final String PREF_RATE_APP = "pref_rate_app";
    private static final String PREF_SEND_EMAIL = "pref_send_email";
    private static final String PREF_LICENSES = "pref_licenses";
    private static final String PREF_RESET_SETTINGS = "pref_reset_button";

    /**
     * Each request code matches one case in onActivityResult, so the result of each lock-screen
     * action can be told apart.
     */
    private static final int REQUEST_CODE_ENABLE = 11;
    private static final int REQUEST_CODE_DISABLE = 12;
    private static final int REQUEST_CODE_CHANGE = 13;

    /**
     * Used as the back-stack entry name when the licenses fragment is pushed.
     */
    public static String TAG = FrSettings.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This goes through the overridden addPreferencesFromResource, so page sizes are already
        // loaded here; the setPageSizeEntries call below runs a second time on the same
        // preference.
        addPreferencesFromResource(R.xml.preferences);

        getActivity().setTitle(R.string.fr_settings_title);

        ListPreference pageSizePreference = (ListPreference) findPreference(PREF_PAGE_SIZE);
        pageSizePreference.setOnPreferenceChangeListener(listPreferenceListener);
        setPageSizeEntries(pageSizePreference);
        ListPreference pageOrientationPreference = (ListPreference) findPreference(PREF_PAGE_ORIENTATION);
        pageOrientationPreference.setOnPreferenceChangeListener(listPreferenceListener);
        ListPreference fileSizePreference = (ListPreference) findPreference(PREF_FILE_SIZE);
        fileSizePreference.setOnPreferenceChangeListener(listPreferenceListener);

        // initPreference must run before updatePreference because it may remove the fingerprint
        // row, which updatePreference then finds as null and skips.
        initPreference();

        updatePreference();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Rows without a key are skipped; a switch on a null String would throw
        // NullPointerException.
        if (!TextUtils.isEmpty(preference.getKey())) {

           final String key = preference.getKey();

            switch (key) {
                case PREF_RATE_APP:
                    rateApp();
                    break;

                case PREF_SEND_EMAIL:
                    sendEmail();
                    break;

                case PREF_LICENSES:
                    showLicenses();
                    break;

                case PREF_RESET_SETTINGS:
                    resetSettings();
                    break;
            }

        }

        // Delegates to the superclass after every click, whatever the key and whether or not a
        // case above matched.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Sets summary value of preference.
     */
    Preference.OnPreferenceChangeListener listPreferenceListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The cast assumes this listener is attached only to ListPreference rows, as onCreate
            // and resetSettings do.
            ListPreference listPref = (ListPreference) preference;
            int prefIndex = listPref.findIndexOfValue(newValue.toString());
            // The summary shows the readable entry at the same index as the chosen value, not the
            // raw stored value.
            preference.setSummary(listPref.getEntries()[prefIndex]);
            // Returning true lets the preference store the new value.
            return true;
        }
    };

    /**
     * Clears every stored value, including the passcode switch and timeout settings, and the
     * passcode itself, and then rebuilds the screen so it shows the defaults again.
     */
    private void resetSettings() {
        // Clear all shared preferences
        getPreferenceScreen().getEditor().clear().commit();
        // The passcode is kept by the lock library rather than in these shared preferences, so
        // clearing the editor alone would leave it set.
        LockManager.getInstance().getAppLock().setPasscode(null);

        // Clear all fragments preferences from screen and add again
        getPreferenceScreen().removeAll();

        // After removeAll, re-inflating creates new preference objects that read the now-empty
        // store and start at their XML defaults; through the override, this also reloads the page
        // sizes and selects the first one.
        addPreferencesFromResource(R.xml.preferences);
        // The new preferences need the listeners and enabled states that onCreate gave the old ones.
        findPreference(PREF_PAGE_SIZE).setOnPreferenceChangeListener(listPreferenceListener);
        findPreference(PREF_PAGE_ORIENTATION).setOnPreferenceChangeListener(listPreferenceListener);
        findPreference(PREF_FILE_SIZE).setOnPreferenceChangeListener(listPreferenceListener);
        initPreference();
        updatePreference();
    }

    /**
     * Adds the preferences and loads the page size entries.
     *
     * @param ref resource ID of the preferences which will be sets.
     */
    @Override
    public void addPreferencesFromResource(int ref) {
        super.addPreferencesFromResource(ref);

        // Page size list
        ListPreference pageSizePreference = (ListPreference) findPreference(PREF_PAGE_SIZE);
        // Runs on every inflation, so a freshly inflated page-size list always gets the database
        // entries before it is shown.
        setPageSizeEntries(pageSizePreference);
    }

    /**
     * Loads page sizes list to ListPreference and sets its summary to the first entry if no value is set.
     */
    public static void setPageSizeEntries(ListPreference pageSizePreference) {
        // Page size names come from the database; a null list leaves the preference as it was
        // inflated.
        List<String> pageSizes = DBHelper.PageSizeQuery.getPageSizes();
        if (pageSizes != null) {
            String[] stringArray = pageSizes.toArray(new String[pageSizes.size()]);
            pageSizePreference.setEntries(stringArray);
            // Entries and values are the same strings, so the stored value is the page size name
            // that SettingsPreferencesHelper.getPageSize returns.
            pageSizePreference.setEntryValues(stringArray);
            pageSizePreference.setDefaultValue(stringArray[0]);
            // The first size is saved and shown as the summary only when nothing is stored yet; an
            // existing choice keeps its value, and its summary is not set here.
            if (pageSizePreference.getValue() == null) {
                pageSizePreference.setValue(stringArray[0]);
                pageSizePreference.setSummary(stringArray[0]);
            }
        }
    }

    /**
     * Opens Gmail compose screen with e-mail params.
     */
    private void sendEmail() {
        // The explicit class name targets one mail app's compose activity; if that activity cannot
        // be started, startActivity throws and the catch shows a toast instead.
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        final String SUBJECT = getString(R.string.pref_send_email_message_subject);
        final String MESSAGE_BODY = getString(R.string.pref_send_email_message_body);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
        emailIntent.putExtra(Intent.EXTRA_TEXT, MESSAGE_BODY);
        emailIntent.setType("plain/text");
        emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Unable to send email!\nPlease, setup at least one e-mail account.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the rate app URL.
     */
    private void rateApp() {
        String url = getString(R.string.pref_rate_app_url);
        // If the URL resource is empty, the row does nothing.
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Shows fragment with third-party libraries' licences.
     */
    private void showLicenses() {
        FrLicenses frLicenses = FrLicenses.newInstance();
        // replace swaps the settings fragment out of the activity's container, and addToBackStack
        // lets Back restore it. commitAllowingStateLoss lets the commit go ahead even after the
        // activity state was saved, but the change can then be lost on restore.
        getActivity().getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, frLicenses)
                .addToBackStack(TAG)
                .commitAllowingStateLoss();
    }

@Override
public void onActivityResult(int requestCode, int resultCode, Intent result) {
  super.onActivityResult(requestCode, resultCode, result);

  switch (requestCode) {
    case REQUEST_CODE_ENABLE:
      // The switch already flipped when the change listener returned true, so a failed or
      // cancelled enable turns it back off. setChecked does not go through the change listener, so
      // no new lock screen starts.
      if (resultCode == Activity.RESULT_OK) {
        Toast.makeText(getActivity(), getString(R.string.PASS_Enabled), Toast.LENGTH_SHORT).show();
      } else {
        ((SwitchPreference) findPreference(getString(R.string.key_passcode))).setChecked(false);
      }
      break;
    case REQUEST_CODE_DISABLE:
      // A disable that is not confirmed turns the switch back on for the same reason.
      if (resultCode == Activity.RESULT_OK) {
        Toast.makeText(getActivity(), getString(R.string.PASS_Disabled), Toast.LENGTH_SHORT).show();
      } else {
        ((SwitchPreference) findPreference(getString(R.string.key_passcode))).setChecked(true);
      }
      break;
    case REQUEST_CODE_CHANGE:
      // A cancelled change keeps the old passcode, so there is nothing to revert.
      if (resultCode == Activity.RESULT_OK) {
        Toast.makeText(getActivity(), getString(R.string.PASS_Changed), Toast.LENGTH_SHORT).show();
      }
      break;
    default:
      break;
  }
  // Runs for every result, including unknown request codes, so the dependent rows follow the
  // switch's final state.
  updatePreference();
}

  /**
   * Attaches the passcode-section listeners, which share the AppLock captured here, and applies
   * the stored timeout and attempt summaries right away instead of waiting for the first edit.
   */
  private void initPreference() {
  final AppLock appLock = LockManager.getInstance().getAppLock();
  Preference passcodePreference = findPreference(getString(R.string.key_passcode));
  passcodePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      // The new switch value decides the lock screen mode; the outcome comes back in
      // onActivityResult under the matching request code.
      if ((Boolean) newValue) {
        Intent intent = new Intent(getActivity(), LockScreenActivity.class);
        intent.putExtra(AppLock.EXTRA_TYPE, AppLock.ENABLE_PINLOCK);
        startActivityForResult(intent, REQUEST_CODE_ENABLE);

      } else {
        Intent intent = new Intent(getActivity(), LockScreenActivity.class);
        intent.putExtra(AppLock.EXTRA_TYPE, AppLock.DISABLE_PINLOCK);
        startActivityForResult(intent, REQUEST_CODE_DISABLE);

      }
      // Returning true accepts the toggle before the lock screen answers.
      return true;
    }
  });

  Preference changePasscodePreference = findPreference(getString(R.string.key_change_passcode));
  changePasscodePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // When no passcode is stored, the click does nothing but is still reported as handled.
      if (appLock.isPasscodeSet()) {
        Intent intent = new Intent(getActivity(), LockScreenActivity.class);
        intent.putExtra(AppLock.EXTRA_TYPE, AppLock.CHANGE_PIN);
        startActivityForResult(intent, REQUEST_CODE_CHANGE);
      }
      return true;
    }
  });

  final Preference fingerprintPreference = findPreference(getString(R.string.key_use_fingerprint));
  fingerprintPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Fingerprint use is passed straight to the lock library, with no lock screen involved.
      appLock.setFingerprintAuthEnabled((Boolean) newValue);

      return true;
    }
  });


  Preference requirePasscodePreference = findPreference(getString(R.string.key_require_passcode));
  final Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      // The list value is in minutes. 0 maps to a 1500 ms timeout; any other value is converted to
      // milliseconds, e.g. "5" gives 5 * 1000 * 60 = 300000.
      int timeout = Integer.parseInt(newValue.toString());
      if (timeout == 0) {
        appLock.setTimeout(1500L);
      } else {
        appLock.setTimeout(timeout * 1000 * 60);
      }
      ListPreference listPreference = (ListPreference) preference;

      int prefIndexValue = listPreference.findIndexOfValue(newValue.toString());

      // A value not found in the list (index -1) clears the summary instead of indexing the
      // entries.
      preference.setSummary(prefIndexValue >= 0 ? listPreference.getEntries()[prefIndexValue] : null);
      return true;
    }
  };
  requirePasscodePreference.setOnPreferenceChangeListener(listener);
  // The listener is called once by hand with the stored string, so the lock timeout and summary
  // match the saved choice when the screen opens; the change listener alone would run only on
  // later edits.
  listener.onPreferenceChange(requirePasscodePreference, PreferenceManager.getDefaultSharedPreferences(requirePasscodePreference.getContext())
      .getString(requirePasscodePreference.getKey(), ""));

  Preference attemptsCountPreference = findPreference(getString(R.string.key_attempts_count));
  Preference.OnPreferenceChangeListener attemptsCountListener = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      ListPreference listPreference = (ListPreference) preference;

      int prefIndex = listPreference.findIndexOfValue(newValue.toString());

      preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
      return true;
    }
  };
  attemptsCountPreference.setOnPreferenceChangeListener(attemptsCountListener);
  // Called the same way so the attempts summary reflects the stored value from the start.
  attemptsCountListener.onPreferenceChange(attemptsCountPreference, PreferenceManager.getDefaultSharedPreferences(attemptsCountPreference.getContext())
      .getString(attemptsCountPreference.getKey(), ""));

  // Without a usable sensor, the fingerprint row is removed from its category, so later lookups of
  // it return null.
  if (!isSensorAvailable(getActivity())) {
    PreferenceCategory passcodeCategory = (PreferenceCategory) findPreference(getString(R.string.key_passcode_category));
    passcodeCategory.removePreference(fingerprintPreference);
  }

}

  /**
   * On API 23 and up, a granted permission plus detected hardware returns true without checking
   * enrollment. Every other case falls back to the compat check, which needs both hardware and at
   * least one enrolled fingerprint.
   */
  private boolean isSensorAvailable(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean isAvailable = false;
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        isAvailable = manager != null && manager.isHardwareDetected();
      }

      if (!isAvailable) {
        return isSensorAvailableOld(context);
      }

      return true;
    } else {
      return isSensorAvailableOld(context);
    }
  }

  private boolean isSensorAvailableOld(Context context) {
    FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
    if (!manager.isHardwareDetected()) {
      return false;
    } else if (!manager.hasEnrolledFingerprints()) {
      return false;
    }
    return true;
  }

  /**
   * Enables the change, timeout and attempts rows, plus the fingerprint row when present, only
   * while the passcode switch is checked; it reads the switch state, not AppLock.
   */
  private void updatePreference () {
    SwitchPreference enablePasscode = (SwitchPreference) findPreference(getString(R.string.key_passcode));
    Preference changePasscode = findPreference(getString(R.string.key_change_passcode));
    Preference requirePasscode = findPreference(getString(R.string.key_require_passcode));
    Preference attemptsCount = findPreference(getString(R.string.key_attempts_count));
    Preference fingerprint = findPreference(getString(R.string.key_use_fingerprint));

    final boolean isPassEnable = enablePasscode.isChecked();

    changePasscode.setEnabled(isPassEnable);
    requirePasscode.setEnabled(isPassEnable);
    attemptsCount.setEnabled(isPassEnable);
    // Null when initPreference removed the row for lack of a sensor.
    if (fingerprint != null) {
      fingerprint.setEnabled(isPassEnable);
    }
  }
}
