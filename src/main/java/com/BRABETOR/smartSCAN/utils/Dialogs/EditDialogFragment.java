/*
 * Text-entry dialog on top of CustomDialogFragment: buildDialog supplies either a plain
 * single-line EditText or one found in an inflated layout, prefilled with the value and hint from
 * the arguments. onCreateDialog can then keep the positive button enabled only while the text
 * meets the non-empty and must-change flags, rechecking on each edit. Pressing the positive button
 * passes the trimmed text to the OnEnterHandler set on the fragment.
 */
package com.BRABETOR.smartSCAN.utils.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class EditDialogFragment extends CustomDialogFragment
{
  public interface OnEnterHandler
  {
    boolean OnEnter (String text);
  }
  
// -----------------------------------------------------------------------------------------------
  
  public static class Builder extends CustomDialogFragment.Builder
  {
    /**
     * Adds a Cancel button next to the OK button that the parent Builder sets.
     */
    public Builder ()
	{
	  setCancelButtonName(android.R.string.cancel);
	}
	
    @Override
	public EditDialogFragment create ()
    {
      EditDialogFragment mFragment = new EditDialogFragment();
	  // Only the parameters are handed over; a handler is attached afterwards with
	  // setOnEnterHandler.
	  mFragment.setArguments(mParams);
      return mFragment;
	}

	public Builder setValue (String value)
    {
      mParams.putString(PAR_VALUE, value);
      return this;
	}
	
	public Builder setValue (int value)
    {
      mParams.putInt(PAR_VALUE, value);
      return this;
	}
	
	public Builder setHint (String hint)
    {
      mParams.putString(PAR_HINT, hint);
      return this;
	}
	
	public Builder setHint (int hint)
    {
      mParams.putInt(PAR_HINT, hint);
      return this;
	}
	
	public Builder setEditLayout (int layout)
    {
      mParams.putInt(PAR_EDIT_LAYOUT, layout);
      return this;
	}
	
	public Builder setEditID (int id)
    {
      mParams.putInt(PAR_EDIT_ID, id);
      return this;
	}
	
	public Builder allowEmpty (boolean allow)
    {
      // The flag is stored inverted: allowEmpty(false) stores NonEmpty true, which disables OK
      // while the trimmed text is empty, for example "   ".
      mParams.putBoolean(PAR_NON_EMPTY, !allow);
      return this;
	}
	
	public Builder mustBeChanged (boolean mustBeChanged)
    {
      mParams.putBoolean(PAR_NOT_SAME, mustBeChanged);
      return this;
	}
  }
  
// -----------------------------------------------------------------------------------------------
	
  public static final String PAR_VALUE        = PAR_PREFIX + "Value";
  public static final String PAR_EDIT_LAYOUT  = PAR_PREFIX + "EditLayout";
  public static final String PAR_EDIT_ID      = PAR_PREFIX + "EditId";
  public static final String PAR_HINT         = PAR_PREFIX + "Hint";
  public static final String PAR_NON_EMPTY    = PAR_PREFIX + "NonEmpty";
  public static final String PAR_NOT_SAME     = PAR_PREFIX + "NotSame";

  private static final String TAG_EDIT_DIALOG = "DLG:" + EditDialogFragment.class.getSimpleName();

  protected EditText mEdit = null;
  private OnEnterHandler mOnEnter = null;

// -----------------------------------------------------------------------------------------------
  
  public EditDialogFragment setOnEnterHandler (OnEnterHandler onEnter)
  {
	if (onEnter != null)
    {
      // Retained so the handler, which cannot be kept in the arguments, survives activity
      // recreation.
      setRetainInstance(true);
	}
	mOnEnter = onEnter;
	return this;
  }
  
// -----------------------------------------------------------------------------------------------

  @Override
  public void onClick (DialogInterface di, int which)
  {
	Log.i(TAG_EDIT_DIALOG, "EditDialogFragment.onClick: " + which);
	// Only the positive button delivers text; other buttons, or a missing handler or edit field,
	// only log.
	if ((which == DialogInterface.BUTTON_POSITIVE) && (mOnEnter != null) && (mEdit != null))
    {
	  String text = mEdit.getText().toString().trim();
	  mOnEnter.OnEnter(text);
	}
  }

// -----------------------------------------------------------------------------------------------

  @Override
  public Dialog onCreateDialog (Bundle savedInstanceState)
  {
	Dialog d = super.onCreateDialog(savedInstanceState);
	// mEdit was set by buildDialog during the super call; without it there is nothing to validate.
	if (mEdit != null)
    {
	  mEdit.requestFocus();
	  Bundle args = getArguments();
      boolean mustNotEmpty = args.getBoolean(PAR_NON_EMPTY);
      boolean mustBeChanged = args.getBoolean(PAR_NOT_SAME);
      if (mustNotEmpty || mustBeChanged)
      {
        // The AlertDialog's buttons do not exist yet at this point, so the first check is posted
        // to run later on the view's message queue.
        mEdit.post(new Runnable()
		  {
		    @Override
			public void run ()
			{
              updateState();
			}
		  });
		// Each change rechecks the flags so the OK button follows the text as it is typed.
		mEdit.addTextChangedListener(new TextWatcher()
		  {
			@Override
			public void afterTextChanged (Editable s)
        	{
			}

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after)
        	{
			}

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count)
        	{
              updateState();
			}
		  });
      }
	}
	return d;
  }

// -----------------------------------------------------------------------------------------------

  @Override
  public AlertDialog.Builder buildDialog (Bundle savedInstanceState)
  {
	AlertDialog.Builder builder = super.buildDialog(savedInstanceState);
    
	Activity activity = getActivity();  
	// Cleared first so a layout without a matching EditText leaves no field from an earlier build.
	mEdit = null;
    Bundle params = getArguments();
    
    View content = null;
    int editLayoutID = params.getInt(PAR_EDIT_LAYOUT);
    // A custom layout may be the EditText itself or contain one with the id given by setEditID,
    // falling back to android.R.id.edit when that id is 0.
    if (editLayoutID != 0)
    {
      content = LayoutInflater.from(activity).inflate(editLayoutID, null);
      if (content instanceof EditText)
	  {
	    mEdit = (EditText)content;
	  }
      else
	  {
	    int id = params.getInt(PAR_EDIT_ID);
		if (id == 0) id = android.R.id.edit;
		View v = content.findViewById(id);
		// If no EditText is found the layout is still shown, but mEdit stays null, so no prefill,
		// validation or text delivery happens.
		if (v instanceof EditText) mEdit = (EditText)v;
	  }
	}
	else
	{
	  content = mEdit = new EditText(activity);
      mEdit.setId(android.R.id.edit);
	  mEdit.setSingleLine();
	}

	if (mEdit != null)
	{
	  mEdit.setText(getParam(params, PAR_VALUE));
	  mEdit.setHint(getParam(params, PAR_HINT));
	  // Places the cursor after the prefilled text; a value of "abc" gives selection 3.
	  mEdit.setSelection(mEdit.getText().length()); 
	}

	builder.setView(content);
	return builder;
  }
  
// -----------------------------------------------------------------------------------------------

  private void updateState ()
  {
    Dialog dlg = getDialog();
    // Returns quietly until the dialog exists and has created its positive button, which is why
    // the first call is posted.
    if (!(dlg instanceof AlertDialog)) return;

	android.widget.Button btnOK = ((AlertDialog)dlg).getButton(DialogInterface.BUTTON_POSITIVE);
    if (btnOK == null) return;
	
	Bundle args = getArguments();
    boolean mustNotEmpty = args.getBoolean(PAR_NON_EMPTY);
    boolean mustBeChanged = args.getBoolean(PAR_NOT_SAME);
    // Measured trimmed, as onClick hands it on.
    boolean enabled = !mustNotEmpty || mEdit.getText().toString().trim().length() > 0;
    if (mustBeChanged)
    {
      // The null Bundle makes getParam read the arguments and resolve a resource-id value to its
      // string before comparing.
      String value = getParam(null, PAR_VALUE);
      // The OK button stays disabled while the text equals the original value
      if (value != null && value.equals(mEdit.getText().toString()))
      {
        enabled = false;
      }
    }
	btnOK.setEnabled(enabled);
  }
}
