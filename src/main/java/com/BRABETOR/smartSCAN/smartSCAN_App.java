/*
 * Application object that sets up crash reporting, the database, OpenCV, shake detection and the
 * passcode lock when the process starts. The app instance and the database handle go into static
 * fields so other code can reach them. The database is opened and a cleanup broadcast sent only
 * when both storage permissions are already granted. It also keeps a document id that applies only
 * while startFromPortal is set. That id is reached through static helpers that take an Activity
 * and ignore Application types other than this one.
 */
package com.BRABETOR.smartSCAN;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.PassCode.LockHandler;
import com.BRABETOR.smartSCAN.PassCode.LockScreenActivity;
import com.BRABETOR.smartSCAN.utils.ShakeController;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

import io.fabric.sdk.android.Fabric;

import org.opencv.android.OpenCVLoader;

public class smartSCAN_App extends Application {

    public static final String TAG = "ss_APP";
    public static final String PREF_SHAKE_ENABLED = "ikShakeEnabled";

    public static smartSCAN_App App;
    /**
     * The field shares its name with the DBHelper class. It stays null until openDatabase runs.
     */
    public static DBHelper DBHelper;
    /**
     * Holds a writable database when one can be opened, otherwise a readable one.
     */
    public static SQLiteDatabase DB;
    /**
     * A value of -1 means none. An id is stored or returned only while startFromPortal is true.
     */
    private int createDocId = -1;

    private boolean startFromPortal;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Assigned early so that code run during the rest of setup can already use App.
        App = this;

        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // If either permission is missing, DB and DBHelper stay null and no cleanup is triggered
        // on this start. openDatabase is public so it can be called later.
        if ((hasWritePermission == PackageManager.PERMISSION_GRANTED)&&(hasReadPermission == PackageManager.PERMISSION_GRANTED)) {
            openDatabase();
            garbageCollect();
        }

        //Load OpenCV native libraries
        OpenCVLoader.initDebug();
        ShakeController.init(getApplicationContext());
        Log.i("smartSCAN_App", "onCreate() Documents: " + Utils.getDocumentsFolder().getAbsolutePath());

        initAppLock();
    }

    private void initAppLock() {
        LockManager<LockScreenActivity> lockManager = LockManager.getInstance();
        lockManager.enableAppLock(this, LockScreenActivity.class);
        AppLock appLock = lockManager.getAppLock();

        if(appLock != null) {
            appLock.setLogoId(R.mipmap.ic_main);
            appLock.setShouldShowForgot(false);
            appLock.setOnlyBackgroundTimeout(true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Fingerprint unlock defaults to enabled when the preference is unset.
            appLock.setFingerprintAuthEnabled(prefs.getBoolean(getString(R.string.key_use_fingerprint), true));
            String timeoutMin = prefs.getString(getString(R.string.key_require_passcode), "0");

            // The preference holds whole minutes as text, and a non-numeric value throws
            // NumberFormatException. A value of 0 maps to 1500 ms, while "5" gives 5*1000*60 =
            // 300000 ms.
            int timeoutValue = Integer.parseInt(timeoutMin);
            if(timeoutValue == 0){
                appLock.setTimeout(1500);
            } else {
                appLock.setTimeout(timeoutValue*1000*60); // minutes to millis
            }

        }
        // The lifecycle handler is registered even when getAppLock returned null.
        registerActivityLifecycleCallbacks(new LockHandler());
    }


    public void openDatabase(){
        DBHelper = new DBHelper(this);
        try {
            DB = DBHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            // A SQLiteException on the writable open falls back to a readable handle.
            DB = DBHelper.getReadableDatabase();
        }
    }

    public static void hideKeyboard(View view){


        if(view == null){
            return;
        }

        Context context = view.getContext();
        IBinder token = view.getWindowToken();

        // An unattached view has no window token, so the application window token is tried
        // instead.
        if(token == null){
            token = view.getApplicationWindowToken();
        }

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown forcibly.
        inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }


    private void garbageCollect() {
        Intent intent = new Intent();
        // Sent as an implicit broadcast carrying the action string from resources.
        intent.setAction(getString(R.string.action_garbage_broadcast));
        sendBroadcast(intent);
    }

    private int getCreateDocId() {
        // Returns -1 unless startFromPortal is set, even if an id was stored earlier.
        if(startFromPortal) {
            return createDocId;
        } else {
            return -1;
        }
    }

    private void setCreateDocId(int createDocId) {
        // The id is dropped when the flag is off, so set the flag before the id.
        if(startFromPortal) {
            this.createDocId = createDocId;
        }
    }

    private boolean isStartFromPortal() {
        return startFromPortal;
    }

    private void setStartFromPortal(boolean startFromPortal) {
        this.startFromPortal = startFromPortal;
    }

    // static getters/setters

    public static int getCreateDocId(Activity activity) {
        // A null activity, or an Application of another type, yields -1.
        if(activity == null){
            return -1;
        }
        Application ssApp = activity.getApplication();
        if(ssApp instanceof smartSCAN_App) {
            return ((smartSCAN_App) ssApp).getCreateDocId();
        } else {
            return -1;
        }
    }

    /**
     * Silently does nothing for a null activity or a foreign Application type.
     */
    public static void setCreateDocId(Activity activity, int createDocId) {
        if(activity == null) {
            return;
        }
        Application ssApp = activity.getApplication();
        if(ssApp instanceof smartSCAN_App) {
            ((smartSCAN_App) ssApp).setCreateDocId(createDocId);
        }
    }

    /**
     * Returns false for a null activity or an Application of another type.
     */
    public static boolean isFromPortal(Activity activity) {
        if (activity == null) {
            return false;
        }
        Application ssApp = activity.getApplication();
        if(ssApp instanceof smartSCAN_App) {
            return ((smartSCAN_App) ssApp).isStartFromPortal();
        } else{
            return false;
        }
    }

    /**
     * Unlike the other helpers, this one takes the Application directly. Other types are ignored.
     */
    public static void setFromPortal(Application ssApp ,boolean startFromPortal) {
        if(ssApp instanceof smartSCAN_App) {
            ((smartSCAN_App) ssApp).setStartFromPortal(startFromPortal);
        }
    }
}
