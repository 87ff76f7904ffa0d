/*
 * Hosts the signature screens and is started for a result with request code 12. When the call to
 * createFragment is made, it shows the new-signature fragment if the database holds no signatures,
 * and the signature list otherwise. makeNewSignature then replaces that fragment with a blank
 * new-signature fragment.
 */
package com.BRABETOR.smartSCAN.Documents.activity;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;
import com.BRABETOR.smartSCAN.Documents.fragment.FrNewSignature;
import com.BRABETOR.smartSCAN.Documents.fragment.FrSignatures;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.OpenCvTaskCompleteListener;
import com.BRABETOR.smartSCAN.utils.ViewHelper;

public class SignatureActivity extends ToolbarActivity implements OpenCvTaskCompleteListener {
    private static final String TAG = SignatureActivity.class.getCanonicalName();

    public static final int SIGNATURE_REQUEST_CODE = 12;

    public static void startActivityForResult(Activity activity) {
        Intent intent = new Intent(activity, SignatureActivity.class);
        activity.startActivityForResult(intent, SIGNATURE_REQUEST_CODE);
    }

    @Nullable
    @Override
    public Fragment createFragment() {
        // The fragment is chosen by querying the database each time this method runs.
        if (DBHelper.SignatureQuery.getSignatures().isEmpty()) {
            return FrNewSignature.newInstance(null);
        }
        return FrSignatures.newInstance(null);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHamburgerHomeButtonEnable(false);
        Toolbar toolbar = getToolbar();

        LayoutTransition lt = new LayoutTransition();

        toolbar.setLayoutTransition(lt);

        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            toolbar.setPadding(0, ViewHelper.getSystemUiHeight(getResources(), false), 0, 0);
        }
    }
    public void makeNewSignature () {
        Bundle args = new Bundle();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, FrNewSignature.newInstance(args));
        // The commit allowing state loss lets the switch go through even after the activity state
        // has been saved.
        transaction.commitAllowingStateLoss();
    }
    @Override
    public int getLayoutRes() {
        return R.layout.activity_fragment;
    }
}
