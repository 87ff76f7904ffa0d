/*
 * Opens the free-text editor fragment, either blank or preloaded with an existing FreeText passed
 * in an args Bundle under the free_text key. Both start helpers use the same request code 13, so
 * the caller cannot tell a new entry from an edit by the code alone.
 */
package com.BRABETOR.smartSCAN.Documents.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;
import com.BRABETOR.smartSCAN.Documents.fragment.FrFreeText;
import com.BRABETOR.smartSCAN.R;

public class FreeTextActivity extends ToolbarActivity {

    public final static int FREETEXT_REQUEST_CODE = 13;

    public static void startActivityForResult(Activity from) {
        Intent intent = new Intent(from, FreeTextActivity.class);
        from.startActivityForResult(intent, FREETEXT_REQUEST_CODE);
    }

    public static void startActivityForResult(Activity from, Structures.FreeText data)
    {
        Intent intent = new Intent(from, FreeTextActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("free_text", data);
        intent.putExtra("args", args);

        from.startActivityForResult(intent, FREETEXT_REQUEST_CODE);
    }

    @Nullable
    @Override
    public Fragment createFragment() {
        // Only the helper that takes a FreeText adds args; otherwise the fragment gets null.
        if (getIntent().hasExtra("args")) {
            return FrFreeText.newInstance(getIntent().getExtras().getBundle("args"));
        } else
            return FrFreeText.newInstance(null);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_fragment;
    }
}
