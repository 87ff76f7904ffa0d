/*
 * Shows one document's page grid. FrDocuments starts it with the document id in the "DOC_ID"
 * extra; pages added from the grid come back through ToolbarActivity.onActivityResult.
 */
package com.BRABETOR.smartSCAN;

import android.app.Fragment;
import android.support.annotation.Nullable;

import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;
import com.BRABETOR.smartSCAN.Documents.fragment.FrGridPages;

public class ViewDocumentActivity extends ToolbarActivity {

    public static final String EXTRA_DOC_ID = "DOC_ID";

    @Nullable
    @Override
    public Fragment createFragment() {
        return FrGridPages.newInstance(getIntent().getIntExtra(EXTRA_DOC_ID, -1));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_fragment;
    }
}
