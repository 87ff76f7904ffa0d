/*
 * Shows a menu resource as a list inside an AlertDialog built the CustomDialogFragment way.
 * buildDialog inflates the menu into a Menu obtained from a PopupMenu and sets a MenuAdapter over
 * it as the dialog's list. Tapping a row passes the item's menu id, not its position, to the
 * listener given to the Builder. The dialog has a Cancel button but no OK button and closes on a
 * touch outside it.
 */
package com.BRABETOR.smartSCAN.utils.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

public class MenuDialog extends CustomDialogFragment
{
  public static class Builder extends CustomDialogFragment.Builder
  {
	public Builder ()
	{
      // A null name is stored under the positive key, so updateButton records no OK button.
      setOkButtonName(null);
	  setCancelButtonName(android.R.string.cancel);
	}

	@Override
	public MenuDialog create ()
    {
      MenuDialog mFragment = new MenuDialog();
	  mFragment.setParams(this);
      return mFragment;
	}
	
	public Builder menu (int menuID)
    {
      mParams.putInt(PAR_MENU_ID, menuID);
      return this;
	}
	
	public Builder itemLayout (int layoutID)
    {
      mParams.putInt(PAR_ITEM_LAYOUT_ID, layoutID);
      return this;
	}
  }
  
// -----------------------------------------------------------------------------------------------
  
  public static class MenuAdapter extends BaseAdapter
  {
    /**
     * mMenu may be null; every accessor then reports an empty list.
     */
    Menu mMenu;
	int  mItemLayout;
	public MenuAdapter (Menu menu, int itemLayout)
	{
	  mMenu = menu;
      mItemLayout = itemLayout;
	  // 0 means no layout was chosen and selects the platform's icon-plus-text list row.
	  if (mItemLayout == 0)
      {
	    mItemLayout = android.R.layout.activity_list_item;
	  }
	}

	@Override
	public int getCount () 
	{
      return (mMenu != null) ? mMenu.size() : 0;
    }

	@Override
	public Object getItem (int position) 
    {
	  return (mMenu != null) ? mMenu.getItem(position) : null;
    }

	@Override
	public long getItemId (int position) 
    {
	  // Row ids are the menu item ids, so a row's id matches what the click listener reports.
	  return (mMenu != null) ? mMenu.getItem(position).getItemId() : 0;
    }

	@Override
	public View getView (int position, View convertView, ViewGroup parent) 
    {
	  View v = convertView;
	  // A recycled row is reused and only refilled.
	  if (v == null)
      {
	    v = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
	  }
	  
	  MenuItem item = (MenuItem)getItem(position);
	  if (item != null)
      {
	    // The title goes into text1, or into title for layouts without text1, shown on one
	    // ellipsized line at size 22.
	    TextView tv = (TextView)v.findViewById(android.R.id.text1);
		if (tv == null) tv = (TextView)v.findViewById(android.R.id.title);
	    if (tv != null)
        {
	      tv.setEllipsize(TextUtils.TruncateAt.END);
	      tv.setLines(1);
	      tv.setText(item.getTitle());
	      tv.setTextSize(22);
	    }
	    // The condensed title, if the layout has a text2 or message view, serves as a second line.
	    tv = (TextView)v.findViewById(android.R.id.text2);
		if (tv == null) tv = (TextView)v.findViewById(android.R.id.message);
	    if (tv != null)
        {
	      tv.setText(item.getTitleCondensed());
	    }
        ImageView iv = (ImageView)v.findViewById(android.R.id.icon);
		if (iv != null)
        {
	      iv.setImageDrawable(item.getIcon());
	    }
	  }
	  
	  return v;
	}
  }
  
// -----------------------------------------------------------------------------------------------

  public static final String PAR_MENU_ID        = PAR_PREFIX + "MenuId";
  public static final String PAR_ITEM_LAYOUT_ID = PAR_PREFIX + "ItemLayoutId";

  private static final String TAG_MENU_DIALOG = "DLG:" + MenuDialog.class.getSimpleName();
  
// -----------------------------------------------------------------------------------------------
  
  public static MenuDialog.Builder build ()
  {
	return new MenuDialog.Builder();
  }
  
// -----------------------------------------------------------------------------------------------
  
  @Override
  public Dialog onCreateDialog (Bundle savedInstanceState)
  {
	Dialog d = super.onCreateDialog(savedInstanceState);
	d.setCanceledOnTouchOutside(true);
	return d;
  }

// -----------------------------------------------------------------------------------------------

  @Override
  public AlertDialog.Builder buildDialog (Bundle savedInstanceState)
  {
	AlertDialog.Builder builder = super.buildDialog(savedInstanceState);

	Bundle params = getArguments();
	int menuID = params.getInt(PAR_MENU_ID);
	  
	if (menuID != 0)
    {
	  Activity activity = getActivity();  
	  // The PopupMenu serves only as a source of an empty Menu to inflate into; it is never shown.
	  Menu menu = new PopupMenu(activity, null).getMenu();
	  activity.getMenuInflater().inflate(menuID, menu);
      
      // A 0 item layout lets MenuAdapter pick its default row.
      builder.setAdapter(new MenuAdapter(menu, params.getInt(PAR_ITEM_LAYOUT_ID)), new DialogInterface.OnClickListener()
		{
		  @Override
		  public void onClick (DialogInterface dialog, int which)
          {
            if (mAction != null)
            {
              // Converts the tapped position to the item's id; with item ids 10, 20 and 30,
              // tapping the second row calls the listener with 20.
              int id = menu.getItem(which).getItemId();
              mAction.onClick(dialog, id);
			}
          }
		});
	}
	
	return builder;
  }
}
