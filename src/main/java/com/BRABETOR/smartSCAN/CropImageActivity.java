/*
 * Hosts the crop fragment in the shared single-fragment layout. The fragment receives the nested
 * bundle stored under the "args" extra of the launching intent.
 */
package com.BRABETOR.smartSCAN;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;

import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;

public class CropImageActivity extends ToolbarActivity {

    private float[] corners;
    private Bundle args = new Bundle();
    private String path = "";

    @Nullable
    @Override
    public Fragment createFragment() {
        // getExtras throws here if the intent carries no extras. A missing "args" entry gives
        // null, which FrCropImage.onCreate tolerates.
        args = getIntent().getExtras().getBundle("args");

        return FrCropImage.newInstance(args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; returning true lets the fragment's own menu items show.
        return true;
    }
}
