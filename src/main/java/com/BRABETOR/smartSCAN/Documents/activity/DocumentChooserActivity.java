/*
 * Hosts one fragment for choosing where scanned pages go. The start helpers pack the page list and
 * a new-document flag into the Intent, and createFragment reads the flag back to show either the
 * properties form for a new document or the chooser of existing ones. Pages travel as a
 * Serializable ArrayList, so every Page, Signature and Line in it must serialize.
 */
package com.BRABETOR.smartSCAN.Documents.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.base.PagerActivity;
import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;
import com.BRABETOR.smartSCAN.Documents.fragment.FrChooseDocument;
import com.BRABETOR.smartSCAN.Documents.fragment.FrDocumentProperties;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.Scanner.FrCamera;

import java.util.ArrayList;

public class DocumentChooserActivity extends ToolbarActivity {

    /**
     * Intent key for the boolean that picks the new-document form over the chooser.
     */
    public static final String EXTRA_NEW_DOCUMENT = "com.BRABETOR.smartSCAN_Android.Documents.activity.document_new";

    /**
     * The caller picks both the request code and whether a new document is made.
     */
    public static void startActivityForResult(Activity from, ArrayList<Structures.Page> list,
                                              boolean isNewDoc, int requestCode)
    {
        Intent intent = new Intent(from, DocumentChooserActivity.class);
        intent.putExtra(PagerActivity.EXTRA_PAGE_LIST, list);
        intent.putExtra(EXTRA_NEW_DOCUMENT, isNewDoc);

        from.startActivityForResult(intent, requestCode);
    }

    /**
     * Always opens the new-document form, adds the package to pick for, and uses the fixed
     * REQUEST_PICK_ACTIVITY code.
     */
    public static void startActivityForResult(Activity from, ArrayList<Structures.Page> list, String pickPackage) {
        Intent intent = new Intent(from, DocumentChooserActivity.class);
        intent.putExtra(PagerActivity.EXTRA_PAGE_LIST, list);
        intent.putExtra(EXTRA_NEW_DOCUMENT, true);
        intent.putExtra(FrCamera.PAR_PICK_PACKAGE, pickPackage);

        from.startActivityForResult(intent, REQUEST_PICK_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHamburgerHomeButtonEnable(false);
    }

    @Nullable
    @Override
    public Fragment createFragment() {
        // A missing extra reads as false, so an Intent without the flag shows the chooser.
        if (getIntent().getBooleanExtra(EXTRA_NEW_DOCUMENT, false) == true) {
            // NO_ID tells the properties form that there is no stored document yet.
            return FrDocumentProperties.newInstance(Structures.NO_ID);
        }
        else
            return FrChooseDocument.newInstance();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_fragment;
    }
}
