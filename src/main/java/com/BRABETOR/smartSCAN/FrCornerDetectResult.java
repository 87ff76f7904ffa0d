/*
 * Shows the image file named by the "path" argument and offers accept and leave actions from the
 * options menu. Every menu choice pops this fragment, and only the accept item also notifies the
 * callback. The callback lives in a static field that newInstance overwrites, so all instances
 * share whichever callback was passed last. It is not stored in the arguments.
 */
package com.BRABETOR.smartSCAN;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.BRABETOR.smartSCAN.Documents.OnCornersAccept;
import com.BRABETOR.smartSCAN.utils.ToolbarHelper;

import java.io.File;

public class FrCornerDetectResult extends Fragment {

  /**
   * This field is static: a fragment that the system recreates uses whatever callback was stored
   * most recently.
   */
  static OnCornersAccept callback;

  public FrCornerDetectResult() {
  }

  public static FrCornerDetectResult newInstance(OnCornersAccept callback, String path) {

    FrCornerDetectResult.callback = callback;

    FrCornerDetectResult fragment = new FrCornerDetectResult();

    Bundle args = new Bundle();
    args.putString("path", path);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // setHasOptionsMenu is what makes onCreateOptionsMenu and onOptionsItemSelected run for this
    // fragment.
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);

  }



  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.corner_detection_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.acceptCorners) {
      getFragmentManager().popBackStack();
      // The pop is requested before the callback runs. popBackStack is asynchronous, so the
      // fragment may still be attached while the callback executes.
      callback.onCornersAccept();
      return true;
    }
    else {
      // Every other item, including home, just pops without notifying the callback.
      getFragmentManager().popBackStack();
      return true;
    }
  }


  @Nullable
  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fr_corder_detect_result, container, false);
    ImageView imageView = (ImageView) root.findViewById(R.id.cornersView);

    prepareFragmentTitle(root);

    // The "path" argument must be present: new File with a null string throws.
    imageView.setImageURI(Uri.fromFile(new File(getArguments().getString("path"))));

    return root;
  }

  /**
   * Needs a view with id toolbar in the host activity's layout. It forces that toolbar visible, in
   * case the host hid it, and clears the title.
   */
  void prepareFragmentTitle(View root) {
    View toolbar = getActivity().findViewById(R.id.toolbar);
    toolbar.setVisibility(View.VISIBLE);
    ToolbarHelper.setTitle(getActivity(), "");
  }
}
