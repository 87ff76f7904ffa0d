/*
 * Builds AlertDialog-based dialog fragments from a Bundle of parameters, where each text field may
 * hold either a literal String or an int resource id. A Builder fills that Bundle and hands it,
 * with an optional click listener, to a new fragment as its arguments. When the framework asks for
 * the dialog, buildDialog reads title, icon and message from the arguments and records in mButtons
 * which of the three standard buttons have names. onCreateDialog then creates the AlertDialog and
 * attaches each recorded button, with this fragment as its listener. Subclasses extend buildDialog
 * and reuse the same argument keys.
 */
package com.BRABETOR.smartSCAN.utils.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

public class CustomDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{
  /**
   * Collects dialog parameters fluently; each setter returns this so calls chain. The String and
   * int overloads of a setter share one key, so the last call wins: setOkButtonName(R.string.x)
   * followed by setOkButtonName("Go") leaves the String.
   */
  public static class Builder
  {
	/**
	 * Keys are the PAR_ constants; an Integer value is later read as a resource id and a String as
	 * literal text.
	 */
	Bundle                    mParams = new Bundle();
	DialogInterface.OnClickListener mAction = null;

	public Builder()
    {
      // Every dialog starts with a positive button labelled by the platform's OK string; subclass
      // Builders override or clear it in their own constructors.
      setOkButtonName(android.R.string.ok);
    }

	
	public Bundle getParams ()
    {
      return mParams;
	}

	public DialogInterface.OnClickListener getAction ()
    {
      return mAction;
	}
	
	/**
	 * The new fragment receives this Builder's parameters as its arguments and its listener
	 * through setAction.
	 */
	public CustomDialogFragment create ()
    {
      CustomDialogFragment mFragment = new CustomDialogFragment();
	  mFragment.setParams(this);
      return mFragment;
	}
	
	public Builder action (DialogInterface.OnClickListener action)
    {
	  mAction = action;
	  return this;
	}
	
	public Builder title (String titleStr)
    {
	  mParams.putString(PAR_TITLE, titleStr);
	  return this;
	}

	public Builder title (int titleID)
    {
	  mParams.putInt(PAR_TITLE, titleID);
	  return this;
	}
	
	public Builder icon (int iconID)
    {
	  mParams.putInt(PAR_ICON, iconID);
	  return this;
	}
	
	public Builder setMessage (String message)
    {
	  mParams.putString(PAR_MESSAGE, message);
	  return this;
	}

	public Builder setMessage (int messageID)
    {
	  mParams.putInt(PAR_MESSAGE, messageID);
	  return this;
	}

	public Builder setOkButtonName (String name)
    {
      mParams.putString(PAR_BUTTON_POSITIVE, name);
      return this;
    }

	public Builder setOkButtonName (int id)
    {
      mParams.putInt(PAR_BUTTON_POSITIVE, id);
      return this;
    }

    public Builder setCancelButtonName (int id)
    {
      mParams.putInt(PAR_BUTTON_NEGATIVE, id);
      return this;
    }
    
    public Builder setCancelButtonName (String name)
    {
      mParams.putString(PAR_BUTTON_NEGATIVE, name);
      return this;
    }
    
    public Builder setNeutralButtonName (int id)
    {
      mParams.putInt(PAR_BUTTON_NEUTRAL, id);
      return this;
    }

    public Builder setNeutralButtonName (String name)
    {
      mParams.putString(PAR_BUTTON_NEUTRAL, name);
      return this;
    }

	/**
	 * Shortcut for create() followed by showing the fragment under TAG_CUSTOM_DIALOG.
	 */
	public void show (FragmentManager mgr)
	{
	  create().show(mgr, TAG_CUSTOM_DIALOG);
	}

  }
  
// -----------------------------------------------------------------------------------------------

  public static class Button
  {
    /**
     * ID is the DialogInterface button constant, which is also this entry's key in mButtons.
     */
    int    ID;
    /**
     * A label is either NameResID (used when Name is null) or Name; the two setters keep only one
     * of them set.
     */
    int    NameResID;
	String Name;
	
	Button (int id)
    {
      ID = id;
	}
	
	@Override
	public boolean equals (Object o)
    {
      // A Button equals another Button with the same ID, or an Integer equal to its ID; anything
      // else falls back to identity.
      if (o instanceof Button)
      {
		if (((Button)o).ID == ID) return true;
	  }
	  else if (o instanceof Integer)
      {
		if (ID == ((Integer)o).intValue()) return true;
	  }
	  return super.equals(o);
	}
	
	/**
	 * An Integer is taken as a string resource id; any other object becomes literal text through
	 * toString.
	 */
	public void setName (Object o)
    {
      if (o instanceof Integer)
      {
	     setNameResID(((Integer)o).intValue());
      }
	  else
	  {
		Name = o.toString();
		NameResID = 0;
	  }
	}

	public void setNameResID (int id)
    {
	  NameResID = id;
	  Name = null;
	}
  }

// -----------------------------------------------------------------------------------------------
	
  public static final String PAR_PREFIX           = "@.";
  public static final String PAR_TITLE            = PAR_PREFIX + "Title";
  public static final String PAR_MESSAGE          = PAR_PREFIX + "Message";
  public static final String PAR_ICON             = PAR_PREFIX + "Icon";

  public static final String PAR_BUTTON_POSITIVE  = PAR_PREFIX + "ButtonPositive";
  public static final String PAR_BUTTON_NEGATIVE  = PAR_PREFIX + "ButtonNegative";
  public static final String PAR_BUTTON_NEUTRAL   = PAR_PREFIX + "ButtonNeutral";

  public static final String TAG_CUSTOM_DIALOG    = "DLG:" + CustomDialogFragment.class.getSimpleName();

  /**
   * Filled by updateButton during buildDialog and read by onCreateDialog, keyed by button
   * constant.
   */
  SparseArray<Button> mButtons = new SparseArray<Button>();
  DialogInterface.OnClickListener mAction = null;

// -----------------------------------------------------------------------------------------------
  
  public void show (FragmentManager mgr)
  {
    show(mgr, TAG_CUSTOM_DIALOG);
  }

// -----------------------------------------------------------------------------------------------

  protected String getParam (Bundle params, String name)
  {
	// A null Bundle means read from the fragment's own arguments; with no arguments the parameter
	// counts as absent.
	if (params == null)
    {
      params = getArguments();
      if (params == null) return null;
	}
	Object o = params.get(name);
	if (o == null) return null;
	// An Integer value is resolved as a string resource through the hosting activity, so this
	// needs the fragment to be attached.
	if (o instanceof Integer)
    {
      return getActivity().getString(((Integer)o).intValue());
	}
	return o.toString();
  }

// -----------------------------------------------------------------------------------------------

  public void setParams (Builder b)
  {
    if (b != null)
    {
      setArguments(b.getParams());
      setAction(b.getAction());
    }
  }

// -----------------------------------------------------------------------------------------------

  public void setAction (DialogInterface.OnClickListener action)
  {
	mAction = action;
	// A listener can't be stored in the arguments Bundle, so the fragment instance is retained
	// across activity recreation to keep it.
	if (mAction != null) setRetainInstance(true);
  }
  
// -----------------------------------------------------------------------------------------------

  @Override
  public void onClick (DialogInterface di, int which)
  {
    Log.i(TAG_CUSTOM_DIALOG, "onClick: " + which);
  }

// -----------------------------------------------------------------------------------------------

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

// -----------------------------------------------------------------------------------------------

  @Override
  public Dialog onCreateDialog (Bundle savedInstanceState)
  {
    // buildDialog must run first because it fills mButtons, which the loop below reads.
    AlertDialog.Builder b = buildDialog(savedInstanceState);
    AlertDialog d = b.create();
    for (int i = 0; i < mButtons.size(); i++)
    {
      Button btn = mButtons.valueAt(i);
      CharSequence name = btn.Name;
      // A button with neither a literal name nor a resource id (NameResID 0) is set with a null
      // label.
      if (name == null)
      {
        int id = btn.NameResID;
        if (id != 0) name = getActivity().getText(id);
	  }
      // All buttons report to this fragment's onClick, which subclasses override.
      d.setButton(btn.ID, name, this);
    }
    return d;
  }

// -----------------------------------------------------------------------------------------------

  @Override
  public void onDestroyView ()
  {
    Dialog dialog = getDialog();

    // For a retained fragment the dialog's dismiss message is cleared, so destroying the view
    // during activity recreation does not report a dismissal that would remove the fragment.
    if ((dialog != null) && getRetainInstance()) dialog.setDismissMessage(null);
        
    super.onDestroyView();
  }

// -----------------------------------------------------------------------------------------------

  public AlertDialog.Builder buildDialog (Bundle savedInstanceState)
  {
	Activity activity = getActivity();  
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	Bundle params = getArguments();
 
    builder.setTitle(getParam(params, PAR_TITLE));
    // An absent icon reads as 0, which sets no icon.
    builder.setIcon(params.getInt(PAR_ICON, 0));
    builder.setMessage(getParam(params, PAR_MESSAGE));

    // Buttons are only recorded here; they are attached to the AlertDialog after create, in
    // onCreateDialog.
    updateButton(DialogInterface.BUTTON_POSITIVE, PAR_BUTTON_POSITIVE);
    updateButton(DialogInterface.BUTTON_NEGATIVE, PAR_BUTTON_NEGATIVE);
    updateButton(DialogInterface.BUTTON_NEUTRAL, PAR_BUTTON_NEUTRAL);
    
    return builder;
  }
	  
// -----------------------------------------------------------------------------------------------

  protected void updateButton (int which, String key)
  {
    Object name = getArguments().get(key);
	// A missing key or a stored null adds no entry, which is how a Builder drops the default OK
	// button by setting a null name.
	if (name != null)
    {
	  // An existing entry is reused, so a retained fragment that builds its dialog again updates
	  // its buttons in place.
	  Button btn = mButtons.get(which);
      if (btn == null) btn = new Button(which);
      btn.setName(name);
      mButtons.put(which, btn);
	}
  }
  
// -----------------------------------------------------------------------------------------------
}
