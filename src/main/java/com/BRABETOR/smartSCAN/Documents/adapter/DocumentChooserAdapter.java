/*
 * Backs a list of documents, where each row shows the title, modified date, size in Mb, a 96x96
 * thumbnail of the first page and the page count. The adapter keeps two lists: mDocs is the full
 * list given to setDocsList, and mDocsList is what the rows show, replaced on each filter pass.
 * filter() creates the DocFilter lazily; it matches titles without regard to case and, when a
 * folder is chosen in the shared preferences that FoldersAdapter writes, also by folder id.
 * getFilter returns null until filter has been called once.
 */
package com.BRABETOR.smartSCAN.Documents.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.OnClickInfo;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.BoxedTextView;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Represents Document list, filterable by title and selected folder
 * Realized by data grabbing from data bases
 */
public class DocumentChooserAdapter extends BaseAdapter implements Filterable {
    /**
     * Rows currently shown, possibly a filtered subset; null until setDocsList, which gives zero
     * rows.
     */
    public Structures.DocumentList mDocsList;
    /**
     * Full unfiltered list, used as the base of every filter pass.
     */
    public Structures.DocumentList mDocs;
    public LayoutInflater mInflater;
    protected OnClickInfo mOnClick = null;
    protected DocFilter mFilter = null;

    private Context ctx;
    public DocumentChooserAdapter(final Context ctx, final OnClickInfo onClick) {
        mInflater = LayoutInflater.from(ctx);
        this.mOnClick = onClick;
        this.ctx=ctx;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public int getCount() {
        return (mDocsList != null) ? mDocsList.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return (mDocsList != null) ? mDocsList.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return (mDocsList != null) ? mDocsList.get(position)._id : 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Structures.Document doc = (Structures.Document) getItem(position);
        // This happens only when no list has been set yet.
        if (doc == null) return convertView;

        View view;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            view = mInflater.inflate(R.layout.list_documents, parent, false);
            holder.title = (TextView) view.findViewById(R.id.DL_DocumentName);
            holder.date = (TextView) view.findViewById(R.id.DL_DocumentDateModified);
            holder.size = (TextView) view.findViewById(R.id.DL_DocumentSize);
            holder.img = (ImageView) view.findViewById(android.R.id.icon);
            holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.count = (BoxedTextView) view.findViewById(android.R.id.hint);
            // Recorded only when the row is first created; a recycled row keeps its original
            // value.
            holder.position = position; // position in the list
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.title.setText(doc.title);
        holder.date.setText(doc.getDateModified());
        // For example, a size of 2 is shown as "2Mb".
        holder.size.setText(String.valueOf(doc.size)+ "Mb");
        // Pages are queried from the database each time a row is bound.
        final Structures.PageList pageList = DBHelper.PageQuery.getPageList(doc._id);
        final Structures.Page page;
        // When the document has no stored pages, a Page is built from the document id with
        // largePictureFileName taken from firstPageLink.
        if (pageList.size() > 0 ) {
            page = pageList.get(0);
        } else {
            page = new Structures.Page(doc._id);
            page.largePictureFileName = doc.firstPageLink;

        }
        // Dropping the cached bitmap for this URI makes Picasso read a regenerated thumbnail file
        // again instead of reusing its memory cache.
        Picasso.with(ctx).invalidate(Uri.fromFile(Utils.getThumbnailFileName(page.mediumPictureFileName)));
        // Loads the thumbnail at 96x96, rotated by the page angle, with a gallery icon while
        // loading and a delete icon on failure.
        Picasso.with(ctx).load(Uri.fromFile(Utils.getThumbnailFileName(page.mediumPictureFileName)))
                .resize(96,96)
                .rotate(page.angle)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_delete)
                .into(holder.img, new Callback() {
            @Override
            public void onSuccess() {
                // The page count is read and shown only after the image loads; on error the count
                // view is not touched.
                final int pageCount = DBHelper.DocumentQuery.getPageCount(doc._id);
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(String.valueOf(pageCount));
            }

            @Override
            public void onError() {
            }
        });

        return view;
    }

    public void setDocsList(final Structures.DocumentList documentList) {
        // Both fields point at the same list; each filter pass builds a new list, so mDocs stays
        // the full set.
        mDocsList = mDocs = documentList; // also keep the unfiltered list
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView title;
        TextView date;
        ImageView img;
        TextView size;
        BoxedTextView count;
        int       position;
    }

    // ----------- Filtering ------------

    public void filter(CharSequence text) {
        // One filter is reused. Android's Filter runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        if (mFilter == null) {
            mFilter = new DocFilter();
        }
        mFilter.filter(text);
    }

    private class DocFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence searchTxt) {
            FilterResults filterResults = new FilterResults();
            Structures.DocumentList results = new Structures.DocumentList();
            Context ctx = DocumentChooserAdapter.this.ctx;
            // The saved folder list position minus one, with 0 when unset. A saved 0 becomes -1,
            // meaning no folder condition; a saved 2 becomes index 1 into getFolders().
            int folderPosition= ctx.getSharedPreferences(ctx.getResources().getString(R.string.APP_PREFS), Context.MODE_PRIVATE).getInt(ctx.getResources().getString(R.string.pref_folder_selected_position),0)-1;

            // The full list is returned when the text is null, or when it is empty and no folder
            // is chosen. Empty text with a folder chosen still filters, because every title
            // contains "", so only the folder test applies.
            if (searchTxt != null && !(TextUtils.isEmpty(searchTxt)&&folderPosition==-1)) {
                final String query = searchTxt.toString().toLowerCase();
                final Structures.DocumentList baseList = mDocs; // the base list
                final int baseCount = baseList.size();
                for (int i = 0; i < baseCount; i++) {
                    final Structures.Document doc = baseList.get(i);
                    // folderPosition indexes the current result of FolderQuery.getFolders(), looked
                    // up again for each document.
                    if (doc.title.toLowerCase().contains(query) && (folderPosition==-1 || doc.folderId==DBHelper.FolderQuery.getFolders().get(folderPosition)._id)) {
                        results.add(doc);
                    }
                }
                filterResults.values = results;
                filterResults.count = results.size();
            } else {
                // No filtering applies, so every document is shown.
                filterResults.values = mDocs;
                filterResults.count = mDocs.size();
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the shown list is replaced; mDocs is left untouched.
            mDocsList = (Structures.DocumentList) results.values;
            notifyDataSetChanged();
        }
    }
}
