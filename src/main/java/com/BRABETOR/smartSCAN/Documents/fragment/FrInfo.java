/*
 * Shows the help page bundled in the app's assets in a WebView and sets the activity title to the
 * info title.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.BRABETOR.smartSCAN.R;

public class FrInfo extends Fragment {
    public static final String TAG = FrInfo.class.getName();

    public static FrInfo newInstance() {
        Bundle args = new Bundle();
        FrInfo result = new FrInfo();
        result.setArguments(args);
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, " + onCreateView");
        View result = inflater.inflate(R.layout.fr_web_view, container, false);
        WebView view = (WebView) result.findViewById(R.id.WebView) ;
        view.loadUrl("file:///android_asset/help_current.html");
        getActivity().setTitle(R.string.fr_info_title);

        return result;
    }
}
