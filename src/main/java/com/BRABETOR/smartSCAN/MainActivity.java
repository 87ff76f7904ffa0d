/*
 * The launcher: the navigation drawer screen, opening on the documents list. Another app can start
 * it with ACTION_PICK and the start mode extra to pick documents (see NavigationDrawerActivity).
 */
package com.BRABETOR.smartSCAN;

import android.app.Fragment;
import android.support.annotation.Nullable;

import com.BRABETOR.smartSCAN.Documents.activity.base.NavigationDrawerActivity;
import com.BRABETOR.smartSCAN.Documents.fragment.FrDocuments;

public class MainActivity extends NavigationDrawerActivity {

    @Nullable
    @Override
    public Fragment createFragment() {
        return FrDocuments.newInstance();
    }
}
