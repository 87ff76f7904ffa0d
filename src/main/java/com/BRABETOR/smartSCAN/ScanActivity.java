/*
 * Hosts the camera fragment in the shared single-fragment layout. The toolbar is hidden and the
 * hamburger home button is turned off.
 */
package com.BRABETOR.smartSCAN;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;
import com.BRABETOR.smartSCAN.Scanner.FrCamera;

public class ScanActivity extends ToolbarActivity {


    @Nullable
    @Override
    public Fragment createFragment() {
        return FrCamera.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden after the base setup runs; a fragment can show the toolbar again by setting it
        // visible.
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        setHamburgerHomeButtonEnable(false);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_fragment;
    }
}
