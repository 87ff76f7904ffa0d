/*
 * Shows a bundled HTML page of third-party license texts in a WebView that fills the fragment, and
 * sets the activity title while it is shown. FrSettings creates it through newInstance and puts it
 * on the back stack.
 */
package com.BRABETOR.smartSCAN.Settings;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.BRABETOR.smartSCAN.R;

public class FrLicenses extends Fragment {

    public static FrLicenses newInstance() {
        Bundle args = new Bundle();
        FrLicenses fragment = new FrLicenses();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fr_web_view, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.WebView);
        webView.loadUrl("file:///android_asset/licenses.html");

        getActivity().setTitle(R.string.fr_licenses_title);

        return rootView;
    }
}
