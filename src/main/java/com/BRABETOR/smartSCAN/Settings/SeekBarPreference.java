/*
 * Shows a preference row with a 0..100 SeekBar and two icons chosen by the preference key, and
 * stores each position as an int under that key. The framework first calls onGetDefaultValue,
 * which returns a clamped default, and then onSetInitialValue, which puts the stored or default
 * value into mOldValue. onCreateView places the bar at that value, and every later move is written
 * straight to shared preferences. SettingsPreferencesHelper reads the brightness, contrast and
 * saturation values back, falling back to DEFAULT_VALUE.
 */
package com.BRABETOR.smartSCAN.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.BRABETOR.smartSCAN.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    public static int DEFAULT_VALUE = 50;
    public static int MAX_VALUE = 100;

    /**
     * Last known position, kept so a rebuilt view shows the bar where it was.
     */
    private int mOldValue = DEFAULT_VALUE;

    public SeekBarPreference(Context context) {
        super(context);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is discarded; the custom layout inflated below is returned instead.
        super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pref_seek_bar, parent, false);

        // The key must be set, since a switch on a null String throws; keys other than these three
        // keep the layout's own icons.
        switch (getKey()) {
            case SettingsPreferencesHelper.PREF_KEY_BRIGHTNESS:
                ((ImageView) view.findViewById(R.id.left)).setImageResource(R.mipmap.brightness_black_min);
                ((ImageView) view.findViewById(R.id.right)).setImageResource(R.mipmap.brightness_black_max);
                break;
            case SettingsPreferencesHelper.PREF_KEY_CONTRAST:
                ((ImageView) view.findViewById(R.id.left)).setImageResource(R.mipmap.contrast_black_min);
                ((ImageView) view.findViewById(R.id.right)).setImageResource(R.mipmap.contrast_black_max);
                break;
            case SettingsPreferencesHelper.PREF_KEY_SATURATION:
                ((ImageView) view.findViewById(R.id.left)).setImageResource(R.mipmap.saturation_black_min);
                ((ImageView) view.findViewById(R.id.right)).setImageResource(R.mipmap.saturation_black_max);
                break;
        }

        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setMax(MAX_VALUE);
        seekBar.setProgress(mOldValue);
        // The listener is attached after setProgress, so placing the bar does not trigger a save.
        seekBar.setOnSeekBarChangeListener(this);

        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and programmatic changes alike, since fromUser is ignored, and each
        // change is saved at once.
        mOldValue = progress;
        updatePreference(progress);
    }

    /**
     * Returns the default value from attributes, clamped to 0..MAX_VALUE.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing attribute gives 50; out-of-range values are clamped, e.g. 150 becomes 100 and
        // -5 becomes 0.
        int dValue = a.getInt(index, DEFAULT_VALUE);

        return validateValue(dValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the stored int is read, with 50 if none exists. Otherwise the default
        // from onGetDefaultValue is used and persisted, so the store and the bar agree.
        int value = restoreValue ? getPersistedInt(DEFAULT_VALUE) : (Integer) defaultValue;
        if (!restoreValue)
            persistInt(value);

        mOldValue = value;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private int validateValue(int value) {
        if (value > MAX_VALUE)
            value = MAX_VALUE;
        else if (value < 0)
            value = 0;

        return value;
    }

    /**
     * Saves the changes.
     */
    private void updatePreference(int newValue) {
        // Writes through the editor directly with a synchronous commit, bypassing persistInt and
        // any change listener.
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(getKey(), newValue);
        editor.commit();
    }
}
