/*
 * Base for activities that host one platform fragment in R.id.fragment_container. onCreate sets
 * the subclass layout, adds the fragment from createFragment when the container is empty, and on
 * Android 6.0 or later requests every dangerous permission the manifest asks for that is not yet
 * granted. A denial ends in a dialog that closes the activity, and a full grant opens the app
 * database if it is still closed. Shake-to-feedback is switched on in onResume when the setting
 * allows it and off in onPause, and Back pops the fragment back stack before leaving the activity.
 */
package com.BRABETOR.smartSCAN.Documents.activity.base;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.Settings.SettingsPreferencesHelper;
import com.BRABETOR.smartSCAN.smartSCAN_App;
import com.BRABETOR.smartSCAN.utils.ShakeController;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Request code that links the permission request to onRequestPermissionsResult.
     */
    final int PERMISSIONS_REQUEST = 1;

    /**
     * The layout set in onCreate must contain R.id.fragment_container, because startFragment adds
     * to it.
     */
    public abstract int getLayoutRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        // Runs inside super.onCreate of each subclass, so createFragment is called before the rest
        // of the subclass's onCreate body.
        startFragment();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissionsToCheck = new ArrayList<>();
            try {
                // The requested permissions come from the app's own manifest through
                // PackageManager.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                if (packageInfo.requestedPermissions != null) {
                    for (String perm : packageInfo.requestedPermissions) {
                        PermissionInfo permissionInfo;
                        try {
                            permissionInfo = getPackageManager().getPermissionInfo(perm, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                            // Not defined on this device, so there is nothing to ask for.
                            continue;
                        }
                        // Only dangerous permissions need runtime consent; normal ones are granted
                        // at install time.
                        if (permissionInfo.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                            if (ContextCompat.checkSelfPermission(BaseActivity.this, perm) != PackageManager.PERMISSION_GRANTED) {
                                permissionsToCheck.add(perm);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // If this fails partway, whatever was collected so far is still requested below.
                e.printStackTrace();
            }
            if (permissionsToCheck.size() > 0) {
                ActivityCompat.requestPermissions(BaseActivity.this,
                        permissionsToCheck.toArray(new String[permissionsToCheck.size()]),
                        PERMISSIONS_REQUEST);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so a change to the setting takes effect when the user comes
        // back.
        if (new SettingsPreferencesHelper(this).isShakeToSendFeedback()) {
            ShakeController.enableShake(true, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disabled on every pause, whether or not it was enabled.
        ShakeController.disableShake();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // If any permission is denied or the result is empty, a dialog that cannot be
            // cancelled closes the activity.
            boolean denied = grantResults.length <= 0;
            for (int result : grantResults) {
                denied |= result != PackageManager.PERMISSION_GRANTED;
            }
            if (denied) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setCancelable(false);
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Access denied! Please set required permissions.");
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
            } else if (smartSCAN_App.DB == null) {
                // Granted after the app started: open the database now, before the screen resumes.
                smartSCAN_App.App.openDatabase();
            }
        }
    }


    @Nullable
    public abstract Fragment createFragment();

    private void startFragment() {
        FragmentManager fm = getFragmentManager();
        // After a restore the system has already re-added the fragment, so createFragment is
        // skipped.
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = createFragment();
            if (fragment != null) {
                String tag = "TAG";
                Bundle args = fragment.getArguments();
                if (args != null) {
                    // A fragment that has arguments but no FRAGMENT_TAG entry is added with a null
                    // tag.
                    tag = args.getString("FRAGMENT_TAG");
                }
                fm.beginTransaction().add(R.id.fragment_container, fragment, tag).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        // Back first undoes fragment transactions on the back stack; the activity handles Back
        // only when the stack is empty.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
