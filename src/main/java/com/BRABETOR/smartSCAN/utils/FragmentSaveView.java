/*
 * Keeps one created view for the fragment's whole life, so the view hierarchy survives view
 * teardown and rebuild. The first onCreateView builds the view through createView, which
 * subclasses override. Later calls detach the kept view from its old parent and return it again.
 * onDestroy drops the view, so a new fragment instance starts fresh.
 */
package com.BRABETOR.smartSCAN.utils;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class FragmentSaveView extends Fragment {

    //==============================================================================================
    // protected fields
    protected View mView = null;

    //==============================================================================================
    // overriden methods

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mView != null) {
            ViewParent parent = mView.getParent();
            // A view may have only one parent, so the kept view must leave its old container
            // before it is returned again.
            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)parent;
                vg.removeView(mView);
            }
            return mView;
        }

        mView = createView(inflater, container, savedInstanceState);
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the view here means only a later onCreateView on a new life cycle builds it
        // again.
        mView = null;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses override this to inflate their layout; the base form just returns the
        // Fragment default.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
