/*
 * Shows folder titles in a ListView and stores the chosen position in the app's shared preferences
 * under pref_folder_selected_position, which DocumentChooserAdapter's filter reads to limit
 * documents by folder. setFolderList loads the saved position, defaulting to 0. Each getView
 * installs an item click listener on the parent list that checks the tapped row and saves its
 * position. The stored value is a position, not a folder id, so its meaning depends on the order
 * of the list.
 */
package com.BRABETOR.smartSCAN.Documents.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.CheckableLinearLayout;

public class FoldersAdapter extends BaseAdapter {

    /**
     * Null until setFolderList, which gives zero rows.
     */
    public Structures.FolderList folders;
    public LayoutInflater mInflater;
    private Context context;

    public FoldersAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return (folders != null) ? folders.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return (folders != null) ? folders.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return (folders != null) ? folders.get(position)._id : 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Structures.Folder folder = (Structures.Folder) getItem(position);
        if (folder == null) return convertView;

        View view;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            // The inflater is created when a row is first inflated.
            mInflater = LayoutInflater.from(context);
            view = mInflater.inflate(R.layout.list_folders, parent, false);
            holder.title = (TextView) view.findViewById(R.id.folder_name);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.title.setText(folder.title);
        // The list is captured from the parent, and the click listener is replaced on each getView
        // call; this works because every row has the same parent.
        lv = (ListView) parent;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((CheckableLinearLayout) view).setChecked(true);
                // Also kept in the field, so later getView calls re-check this row.
                selectedPosition = position;
                lv.setItemChecked(selectedPosition, true);
                context.getSharedPreferences(context.getResources().getString(R.string.APP_PREFS), Context.MODE_PRIVATE)
                        .edit()
                        .putInt(context.getResources().getString((R.string.pref_folder_selected_position)), selectedPosition)
                        .apply();
            }
        });

        ImageView imageView = (ImageView) view.findViewById(android.R.id.checkbox);
        imageView.setVisibility(View.VISIBLE);

        // Re-checks the saved row when it is drawn; the checked state of other rows is left to the
        // ListView.
        if (position == selectedPosition) {
            lv.setItemChecked(selectedPosition, true);
        }
        return view;
    }

    private ListView lv;
    /**
     * 0 is the first folder, which the document filter turns into -1, meaning no folder
     * restriction.
     */
    private int selectedPosition = 0;

    public void setFolderList(final Structures.FolderList folders) {
        this.folders = folders;
        String resPref = context.getResources().getString(R.string.APP_PREFS);
        SharedPreferences prefs = context.getSharedPreferences(resPref, Context.MODE_PRIVATE);
        // Loads the saved position only if one exists; otherwise the current selectedPosition is
        // kept.
        if (prefs.contains(context.getResources().getString(R.string.pref_folder_selected_position))) {
            selectedPosition = prefs.getInt(context.getResources().getString(R.string.pref_folder_selected_position), 0);
        }
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView title;
        int position;
    }

    public void remove(final Structures.Folder folder) {
        // Removes the folder by equality and redraws; the selected position and the saved
        // preference are left as they are.
        folders.remove(folder);
        notifyDataSetChanged();
    }
}
