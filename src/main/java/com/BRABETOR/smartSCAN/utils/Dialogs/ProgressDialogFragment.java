/*
 * Shows an indeterminate spinner dialog with a changeable message, kept across activity recreation
 * and not cancellable by back press or outside touch. The message can be set before or after the
 * dialog exists: setMessage stores it and, once onCreateDialog has built the ProgressDialog,
 * updates that dialog too. Both show methods need an AppCompatActivity, since they cast to it to
 * reach the support FragmentManager.
 */
package com.BRABETOR.smartSCAN.utils.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.StatelessDialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;

import com.BRABETOR.smartSCAN.R;

public class ProgressDialogFragment extends StatelessDialogFragment
{
  private final String TAG = ProgressDialogFragment.class.getName();

  /**
   * Held so setMessage can update the visible dialog; null until onCreateDialog runs.
   */
  ProgressDialog dialog;
  private Runnable action;

  String message;

  public static ProgressDialogFragment newInstance()
  {
    ProgressDialogFragment fragment;
    Bundle args;

    args = new Bundle();
    fragment = new ProgressDialogFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Retained so the message and dialog reference survive configuration changes.
    setRetainInstance(true);
    setCancelable(false);
  }

// -----------------------------------------------------------------------------------------------

  @Override
  public void onDestroyView ()
  {
    // Same dismiss-message clearing as in CustomDialogFragment, so the retained fragment is not
    // removed when its view is torn down.
    if ((getDialog() != null) && getRetainInstance()) getDialog().setDismissMessage(null);

    super.onDestroyView();
  }


// -----------------------------------------------------------------------------------------------

  public void showLoss(Activity activity)
  {
    FragmentManager manager;
    FragmentTransaction ft;

    manager = ((AppCompatActivity) activity).getSupportFragmentManager();
    ft = manager.beginTransaction();
    // Added without a container, as a dialog-only fragment, and committed even if the activity's
    // state was already saved.
    ft.add(this, TAG);
    ft.commitAllowingStateLoss();
  }

// -----------------------------------------------------------------------------------------------

  public void show(Activity activity)
  {
    FragmentManager manager;

    manager = ((AppCompatActivity) activity).getSupportFragmentManager();
    showAllowingStateLoss(manager, TAG);
  }

 // -----------------------------------------------------------------------------------------------

 @Override
  public Dialog onCreateDialog (Bundle savedInstanceState)
  {
    // Wrapped in a theme context so the dialog takes its look from R.style.FullScreen.
    dialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.FullScreen));
    dialog.setTitle("Please wait");
    dialog.setMessage(message);
    dialog.setIndeterminate(true);
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    // Only when an action is present does the dialog get a cancel button; pressing it runs the
    // action and then dismisses this fragment.
    if (action != null)
    {
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        action.run();
        ProgressDialogFragment.this.dismiss();
    }});
    }

    return dialog;
  }

// -----------------------------------------------------------------------------------------------

  public void setProgress(String progress)
  {
     // Like setMessage, so it may come before onCreateDialog has made the dialog.
     setMessage(progress);
  }

// -----------------------------------------------------------------------------------------------

  public void setMessage(String message)
  {
    this.message = message;
    // Before onCreateDialog the value is only stored, and onCreateDialog applies it.
    if (dialog != null) dialog.setMessage(message);
  }
}
