/*
 * Shows the same document rows as DocumentChooserAdapter plus a visible checkbox, for multiple
 * selection in a ListView. Tapping the checkbox flips both the row's CheckableLinearLayout and the
 * list's checked state at that position. setSelection asks for one position to be checked the next
 * time its row is drawn, and the request is cleared after it is applied. getDocPos finds a
 * document's position by id to feed it.
 */
package com.BRABETOR.smartSCAN.Documents.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.BRABETOR.smartSCAN.Documents.OnClickInfo;
import com.BRABETOR.smartSCAN.utils.CheckableLinearLayout;

/**
 * Represents Documents list, extended from base DocumentChooser adapter
 * with checkbox visible (for multiple checking)
 * Realized by data grabbing from data bases
 */
public class DocumentsAdapter extends DocumentChooserAdapter {

    public DocumentsAdapter(Context context, OnClickInfo onClick) {
        super(context, onClick);
    }

    @Override
    public View getView(final int pos, final View convertView, final ViewGroup parent) {
        // The parent must be a ListView for the checked-state calls below.
        final ListView lv = (ListView) parent;
        final View v = super.getView(pos, convertView, parent);

        // The row layout must contain android.R.id.checkbox, with a CheckableLinearLayout as its
        // direct parent.
        final ImageView checkbox = (ImageView) v.findViewById(android.R.id.checkbox);
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckableLinearLayout parent = (CheckableLinearLayout) v.getParent();
                parent.setChecked(!parent.isChecked());
                lv.setItemChecked(pos, !lv.isItemChecked(pos));
            }
        });

        // Applied only once: the request is cleared after the row is checked.
        if (pos == selectionPos) {
            CheckableLinearLayout checkboxParent = (CheckableLinearLayout) checkbox.getParent();
            checkboxParent.setChecked(true);
            lv.setItemChecked(pos, true);
            selectionPos = -1;
        }

        return v;
    }

    private int selectionPos = -1;

    public int getDocPos(final int docID) {
        // Searches the shown, possibly filtered list, so the result is a row position there, or -1
        // when the id is absent.
        for (int i = 0; i < mDocsList.size(); i++)
            if (docID == mDocsList.get(i)._id)
                return i;
        return -1;
    }

    public void setSelection(final int pos) {
        selectionPos = pos;
    }

}
