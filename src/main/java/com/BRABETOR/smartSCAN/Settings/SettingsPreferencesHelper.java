package com.BRABETOR.smartSCAN.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.BRABETOR.smartSCAN.R;

/**
 * Reads the app's settings from the default SharedPreferences, with fallbacks when a value is not
 * set.
 */
public class SettingsPreferencesHelper {

    //      Preference Keys
    public static final String PREF_KEY_AUTO_SHOT_MODE = "pref_auto_shot_mode";
    public static final String PREF_KEY_GOOGLE_ANALYTICS = "pref_google_analytics";
    public static final String PREF_KEY_SHAKE_TO_SEND_FEEDBACK = "pref_shake_to_send_feedback";
    public static final String PREF_KEY_BRIGHTNESS = "pref_key_brightness";
    public static final String PREF_KEY_CONTRAST = "pref_key_contrast";
    public static final String PREF_KEY_SATURATION = "pref_key_saturation";
    public static final String PREF_KEY_BLACK_AND_WHITE = "pref_b_and_w_processing";
    public static final String PREF_KEY_PDF_PAGE_SIZE = "pref_pdf_page_size";
    public static final String PREF_KEY_PDF_PAGE_ORIENTATION = "pref_pdf_page_orientation";
    public static final String PREF_KEY_PDF_FILE_SIZE = "pref_pdf_file_size";

    //      ----------------    Preferences    ---------------
    private SharedPreferences mPreferences;
    private Context context;

    public SettingsPreferencesHelper(Context context) {
        this.context = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Gets page size value from preferences.
     *
     * @return page size name, or null if not set.
     */
    public String getPageSize() {
        return mPreferences.getString(PREF_KEY_PDF_PAGE_SIZE, null);
    }

    /**
     * Returns page orientation for PDF page.
     *
     * @return page orientation value from preferences.
     */
    public String getOrientation() {
        return mPreferences.getString(PREF_KEY_PDF_PAGE_ORIENTATION, context.getString(R.string.pref_pdf_page_orientation_auto));
    }

    /**
     * Returns PDF file compression rate.
     *
     * @return file compression rate.
     */
    public float getFileSize() {
        // Throws if the value was never set, because parseFloat(null) fails; getFileCompressSize
        // handles that case.
        return Float.parseFloat(mPreferences.getString(PREF_KEY_PDF_FILE_SIZE, null));
    }

    /**
     * Returns PDF file compression rate as a percentage.
     *
     * @return file compression rate (92 if not set).
     */
    public int getFileCompressSize() {
        String fileSize = mPreferences.getString(PREF_KEY_PDF_FILE_SIZE, null);

        if (TextUtils.isEmpty(fileSize)) {
            return 92;
        }

        // Stored value is a fraction; for example, "0.75" gives 75.
        return Math.round(Float.parseFloat(fileSize) * 100);
    }

    /**
     * Gets preferences for shake to send feedback feature.
     *
     * @return 'true' if the shake to send feedback feature is enabled.
     */
    public boolean isShakeToSendFeedback() {
        return mPreferences.getBoolean(PREF_KEY_SHAKE_TO_SEND_FEEDBACK, true);
    }

    /**
     * Returns the preference for analytics
     *
     * @return 'true' if analytics are enabled.
     */
    public boolean isEnableGoogleAnalytics() {
        return mPreferences.getBoolean(PREF_KEY_GOOGLE_ANALYTICS, true);
    }

    public boolean isAutoShotMode() {
        // Auto shot is always off below Jelly Bean, whatever is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return mPreferences.getBoolean(PREF_KEY_AUTO_SHOT_MODE, true);
        } else {
            return false;
        }
    }

    /**
     * Defaults match SeekBarPreference.DEFAULT_VALUE, the midpoint of 0..100.
     */
    public int getBrightness() {
        return mPreferences.getInt(PREF_KEY_BRIGHTNESS, SeekBarPreference.DEFAULT_VALUE);
    }

    public int getContrast() {
        return mPreferences.getInt(PREF_KEY_CONTRAST, SeekBarPreference.DEFAULT_VALUE);
    }

    public int getSaturation() {
        return mPreferences.getInt(PREF_KEY_SATURATION, SeekBarPreference.DEFAULT_VALUE);
    }

    public boolean isBlackAndWhite() {
        return mPreferences.getBoolean(PREF_KEY_BLACK_AND_WHITE, false);
    }


}
