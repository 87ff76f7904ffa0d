/*
 * Robolectric tests that reach the settings screen through the navigation drawer, as a user would,
 * and change preferences by tapping rows of the preference ListView and picking entries in the
 * list dialogs those rows open. They then check what the list shows and what
 * SettingsPreferencesHelper reads back, and that the values reach other screens. The static
 * helpers share one pattern: openSettings returns the fragment from the fragment container, and
 * tap, choose and shown find rows by walking that fragment's list adapter. For that reason they
 * work only once the fragment's view exists. Each test starts from Screen.startApp, so the
 * permissions are granted and static state from an earlier test is cleared.
 */
package com.BRABETOR.smartSCAN.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.BRABETOR.smartSCAN.Documents.activity.DocumentChooserActivity;
import com.BRABETOR.smartSCAN.MainActivity;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.Screen;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the drawer's Settings item; returns the settings screen. */
    public static FrSettings openSettings(MainActivity activity) {
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.navigation_view);
        // performIdentifierAction fires the drawer item's listener as a tap would. The idle that
        // follows runs the queued fragment transaction, so findFragmentById sees the new fragment.
        drawer.getMenu().performIdentifierAction(R.id.navigation_item_settings, 0);
        Screen.idle();
        // If the container holds another fragment, the cast throws ClassCastException, so a wrong
        // navigation fails here at once.
        return (FrSettings) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static ListView list(FrSettings settings) {
        // getView is null until the fragment has created its view, so this only works after
        // openSettings has idled.
        return (ListView) settings.getView().findViewById(android.R.id.list);
    }

    /**
     * Rows are found by preference key rather than by a fixed index, so reordering or adding
     * preferences does not break the tests; an unknown key fails with AssertionError.
     */
    static int position(FrSettings settings, String key) {
        ListAdapter adapter = list(settings).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) return i;
        throw new AssertionError("no preference " + key);
    }

    /** Taps a preference in the settings list. */
    public static void tap(FrSettings settings, String key) {
        ListView list = list(settings);
        int i = position(settings, key);
        // getView with a null convertView builds a fresh row for that position. performItemClick
        // hands it to the list's click listener together with the adapter's item id, the same
        // inputs a real tap produces.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        Screen.idle();
    }

    /** Taps a list preference and picks an entry in its dialog. */
    static void choose(FrSettings settings, String key, String entry) {
        tap(settings, key);
        // The latest dialog is the one the tap just opened. Entries are matched on each item's
        // toString, so entry must equal the shown label exactly; if nothing matches, nothing is
        // clicked and a later assertion fails instead.
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (entry.equals(items.getAdapter().getItem(i).toString()))
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        Screen.idle();
    }

    /** The texts of every row of the settings list. */
    public static List<String> shown(FrSettings settings) {
        ListView list = list(settings);
        List<String> out = new ArrayList<>();
        // Every position is built from the adapter rather than read from the list's laid-out
        // children, so rows outside the visible area are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.addAll(Screen.texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    /**
     * The page-size label exactly as the list dialog shows it, inch marks included; the same
     * constant is checked on the settings screen and on the document screen.
     */
    static final String A4 = "A4 (11.69\" x 8.27\")";

    @Test
    public void settingsKeepTheirValuesTakeEffectAndReset() {
        ActivityController<MainActivity> main = Screen.startApp();
        MainActivity activity = main.get();
        FrSettings settings = openSettings(activity);
        assertTrue(shown(settings).containsAll(Arrays.asList("Auto shot", "Black and white", "Page size",
                "Letter (11\" x 8.5\")", "Page orientation", "Auto", "Image quality", "Large", "Passcode lock",
                "Shake to send feedback", "Send us an email", "Rate the app", "Licenses", "Reset settings")));

        choose(settings, "pref_pdf_page_size", A4);
        choose(settings, "pref_pdf_page_orientation", "Landscape");
        choose(settings, "pref_pdf_file_size", "Small");
        tap(settings, "pref_auto_shot_mode");
        tap(settings, "pref_b_and_w_processing");
        tap(settings, "pref_shake_to_send_feedback");
        // The SeekBar is set on a freshly built row. Later the helper reads 70, which shows that
        // the row writes the value as its progress changes.
        ListView list = list(settings);
        ((SeekBar) list.getAdapter().getView(position(settings, "pref_key_brightness"), null, list)
                .findViewById(R.id.seek_bar)).setProgress(70);

        // Back to the settings later: the choices are still shown.
        settings = openSettings(activity);
        // The first argument is the failure message, so a failed check prints every text the list
        // showed.
        assertTrue(shown(settings).toString(), shown(settings).containsAll(Arrays.asList(A4, "Landscape", "Small")));

        // A new document takes the PDF page size and orientation.
        DocumentChooserActivity.startActivityForResult(activity, new ArrayList<>(), true, 1);
        // startActivityForResult is recorded on the shadow, and building the activity from that
        // recorded intent starts it the way the system would.
        DocumentChooserActivity properties = Robolectric.buildActivity(DocumentChooserActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Screen.idle();
        assertTrue(Screen.texts(properties.getWindow().getDecorView()).containsAll(Arrays.asList(A4, "Landscape")));
        // New pages, the camera and the JPEG writer read these.
        SettingsPreferencesHelper read = new SettingsPreferencesHelper(activity);
        // Expected results: brightness 70 from the SeekBar, black-and-white and auto shot flipped
        // from their defaults (reset shows them as false and true), and compression 50 for Small,
        // against 92 for the default Large.
        assertEquals(70, read.getBrightness());
        assertTrue(read.isBlackAndWhite());
        assertFalse(read.isAutoShotMode());
        assertEquals(50, read.getFileCompressSize());
        // Shake off: the screen no longer listens to the accelerometer.
        main.pause().resume();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // This drops the document chooser's intent and anything earlier, so the next
        // getNextStartedActivity returns what the tap starts.
        shadowOf(activity).clearNextStartedActivities();
        tap(settings, "pref_rate_app");
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(activity.getString(R.string.pref_rate_app_url), rate.getDataString());
        tap(settings, "pref_send_email");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertEquals("smartSCAN feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // After a reset the list already shows the defaults, and a new helper reads the default
        // values back.
        tap(settings, "pref_reset_button");
        assertTrue(shown(settings).containsAll(Arrays.asList("Letter (11\" x 8.5\")", "Auto", "Large")));
        read = new SettingsPreferencesHelper(activity);
        assertEquals(50, read.getBrightness());
        assertFalse(read.isBlackAndWhite());
        assertTrue(read.isAutoShotMode() && read.isShakeToSendFeedback());
        assertEquals(92, read.getFileCompressSize());
    }

    @Test
    public void licencesListTheLibraries() throws Exception {
        MainActivity activity = Screen.startApp().get();
        tap(openSettings(activity), "pref_licenses");
        FrLicenses licences = (FrLicenses) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Licenses", activity.getTitle().toString());
        WebView page = (WebView) licences.getView().findViewById(R.id.WebView);
        // The shadow WebView only records the URL it was given, so the asset is read directly to
        // check that each library name appears in it.
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
        String html = IOUtils.toString(activity.getAssets().open("licenses.html"), StandardCharsets.UTF_8);
        for (String library : new String[]{"Android Support Library", "Picasso", "PhotoView", "DragListView", "OpenCV",
                "Commons IO", "PDFBox", "Tess4J"})
            assertTrue(library, html.contains(library));
    }
}
