/*
 * Lets the user pick a sort field and direction with two NumberPickers in a custom dialog layout,
 * starting from the values last saved in the app's private SharedPreferences. OK saves the two
 * choices back under the same keys, then hands them to the callback as an int array and dismisses;
 * Cancel only dismisses. The fragment is retained across activity recreation, so the callback set
 * with setCallback survives it.
 */
package com.BRABETOR.smartSCAN.utils.Dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.BRABETOR.smartSCAN.Documents.onDialogResult;
import com.BRABETOR.smartSCAN.R;

public class SortChoiceDialogFragment extends DialogFragment
{
  private final String TAG = SortChoiceDialogFragment.class.getName();

  Bundle args;
  SharedPreferences prefs;
  String title;
  CharSequence[] options;
  onDialogResult callback;

  public static SortChoiceDialogFragment newInstance(String title, CharSequence[] list)
  {
    SortChoiceDialogFragment fragment;
    Bundle args;

    args = new Bundle();
    // Title and options travel in the arguments and are read back in onCreate.
    args.putString("DialogTitle", title);
    args.putCharSequenceArray("DialogOptions", list);
    fragment = new SortChoiceDialogFragment();
    fragment.setArguments(args);

    return fragment;
  }

// -----------------------------------------------------------------------------------------------

  public void setCallback (onDialogResult callback)
  {
    this.callback = callback;
  }

// -----------------------------------------------------------------------------------------------

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    args = getArguments();
    title = args.getString("DialogTitle");
    options = args.getCharSequenceArray("DialogOptions");
    // The preferences file name comes from a string resource and is opened private to the app.
    prefs = getActivity().getSharedPreferences(getResources().getString(R.string.APP_PREFS), Context.MODE_PRIVATE);

    setRetainInstance(true);
  }

// -----------------------------------------------------------------------------------------------

  @Override
  public void onDestroyView ()
  {
  if ((getDialog() != null) && getRetainInstance()) getDialog().setDismissMessage(null);

  super.onDestroyView();
  }

// -----------------------------------------------------------------------------------------------

  @Override
  public Dialog onCreateDialog (Bundle savedInstanceState)
  {
    Dialog dialog;

    dialog = new Dialog(new ContextThemeWrapper(getActivity(), R.style.CustomTheme));
    dialog.setTitle("Sort by");
    dialog.setContentView(R.layout.lo_sort_dialog);

    final NumberPicker type = (NumberPicker) dialog.findViewById(R.id.dialog_sortType);
    // With the picker's default minimum of 0, values 0, 1 and 2 map to Name, Size and Date
    // modified.
    type.setMaxValue(2);
    type.setDisplayedValues(new String[]{"Name", "Size", "Date modified"});
    // Blocking descendant focus keeps the picker's inner text field from taking focus and opening
    // the keyboard.
    type.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    // Without a saved value the type starts at 2, Date modified; the direction below starts at 0,
    // Ascending.
    type.setValue(prefs.getInt(getActivity().getResources().getString(R.string.sortType), 2));

    final NumberPicker direction = (NumberPicker) dialog.findViewById(R.id.dialog_sortDirection);
    direction.setMaxValue(1);
    direction.setDisplayedValues(new String[]{"Ascending", "Descending"});
    direction.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    direction.setValue(prefs.getInt(getActivity().getResources().getString(R.string.sortDirection), 0));

    Button ok = (Button) dialog.findViewById(R.id.sort_ok);
    ok.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Index 0 is the type and index 1 the direction; leaving both defaults gives {2, 0}.
        int[] results = {type.getValue(), direction.getValue()};
        // Saved before the callback, so the stored choice is what the next opening shows.
        saveValues(results);
        callback.onDialogResult(results);
        dismiss();
      }
    });

    Button cancel = (Button) dialog.findViewById(R.id.sort_cancel);
    cancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });

    dialog.show();

    return dialog;
  }

// -----------------------------------------------------------------------------------------------

  private void saveValues(int[] results)
  {
    SharedPreferences.Editor editor;

    editor = prefs.edit();
    editor.putInt(getResources().getString(R.string.sortType), results[0]);
    editor.putInt(getResources().getString(R.string.sortDirection), results[1]);
    // commit writes synchronously, so the values are stored before OK's handler goes on to the
    // callback.
    editor.commit();
  }
}
