/*
 * Shows the pages of one document as a two-column grid that can be reordered by dragging, with the
 * document id taken from the fragment arguments. The first drag opens a contextual action mode,
 * during which tiles can be deleted and moved, and those edits stay in the adapter. The apply
 * action writes them with DBHelper.DocumentQuery.updateDocument on a background task. Ending the
 * action mode, returning from crop and resuming all call update, which reloads the pages from the
 * database and builds a new adapter, so unapplied edits are dropped. The options menu shares the
 * document as images or PDF, or opens its settings.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures.Page;
import com.BRABETOR.smartSCAN.DataBase.Structures.PageList;
import com.BRABETOR.smartSCAN.Documents.activity.DocumentBrowsePagerActivity;
import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.Scanner.CropActivity;
import com.BRABETOR.smartSCAN.utils.BoxedTextView;
import com.BRABETOR.smartSCAN.utils.ChooseLanguageInterface;
import com.BRABETOR.smartSCAN.utils.DialogHelper;
import com.BRABETOR.smartSCAN.utils.Dialogs.MenuDialog;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.FABMenu;
import com.BRABETOR.smartSCAN.utils.Languages;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetectionResult;
import com.BRABETOR.smartSCAN.utils.PDFCreator;
import com.BRABETOR.smartSCAN.utils.ToolbarHelper;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.squareup.picasso.Picasso;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.BRABETOR.smartSCAN.DataBase.Structures.NO_ID;

public class FrGridPages extends Fragment {
    public static final String TAG = "FR_GRID_PAGES";
    /**
     * Intent extra key that carries the document id to CropActivity.
     */
    public static final String EXTRA_DOCUMENT_ID = "$DocumentId";

    ArrayList<String> pageUris =  new ArrayList<>();

    /**
     * pages is the list as read from the database and backs sharing and page clicks; adapterList
     * starts as a clone of it for the grid, and on apply it is replaced by the adapter's list of
     * deleted and renumbered pages.
     */
    public PageList pages;
    public PageList adapterList;
    /**
     * Read from the "id" argument in onCreate; if there are no arguments it keeps the int default.
     */
    private int doc_id;
    public DragListView mDragListView;
    private ProgressDialogFragment progress;
    /**
     * Non-null only while the contextual mode is open; drag start uses it to open the mode once,
     * and tile clicks are ignored while it is set.
     */
    private ActionMode actionMode;
    private FABMenu mFABMenu;
    private FloatingActionButton fab;
    private CornerDetectionResult cornerDetectionResult;

    /**
     * The id goes into the arguments under "id" so that onCreate can read it back when the
     * framework recreates the fragment.
     */
    public static FrGridPages newInstance(int id) {
        FrGridPages result = new FrGridPages();
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        result.setArguments(bundle);
        return result;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // doc_id is set before super.onCreate; setRetainInstance then keeps the fields across
            // configuration changes, while onCreateView still rebuilds the views and calls update.
            doc_id = bundle.getInt("id");
        }

        super.onCreate(savedInstanceState);
        setRetainInstance(true);

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, " + onCreateView");
        View result = inflater.inflate(R.layout.fr_grid_page, container, false);
        prepareFragmentTitle();

        mDragListView = (DragListView) result.findViewById(R.id.drag_list_view);
        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {
                // Starting a drag is what enters edit mode: the first drag opens the action mode
                // and hides the add buttons, and later drags while it is open change nothing here.
                if (actionMode == null) {
                    actionMode = getActivity().startActionMode(callback);
                    fab.hide();
                    mFABMenu.hide(false);
                }

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {

            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }
        });

        fab = (FloatingActionButton) result.findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        mFABMenu = FrDocuments.createAddMenu(this, fab);

        // A two-column grid; horizontal dragging is enabled in update so tiles can also move
        // sideways between columns.
        mDragListView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // update needs mDragListView, so it runs only after the view is found; onResume checks for
        // the same reason.
        update();
        return result;
    }
    @Override
    public void onPause() {
        // The null check covers a pause before onCreateView has created the menu.
        if (mFABMenu != null) {
            mFABMenu.hide(false);
        }
        super.onPause();
    }


    private ProgressDialogFragment initProgressDialog() {
        // Creates the progress dialog once and returns the cached instance on later calls.
        if (progress != null) {
            return progress;
        }
        progress = ProgressDialogFragment.newInstance();
        return progress;
    }
    // Request codes: 0 - gallery, 1 - scanner, 2 - crop
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result without data is ignored. For the scanner, a cancelled result with
        // data carries an error text in the "result" extra, which is shown. Execution then falls
        // through to the RESULT_OK check, which a cancelled result never passes.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (data == null) {
                return;
            }
            if (requestCode == FrDocuments.REQUEST_TAKE_PICTURE){
                DialogHelper.showErrorAlertDialog(R.string.Error, data.getExtras().getString("result"), getActivity());
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            // Leaves any open action mode before new content arrives: this clears actionMode,
            // turns off edit mode, shows the fab and reloads the grid.
            callback.onDestroyActionMode(actionMode);
            if (requestCode == FrDocuments.REQUEST_CHOOSE_EXISTING) {
                List<String> list = Utils.retrieveDataFromIntent(data);
                pageUris.clear();
                PageList picked = new PageList();
                for (String uri : list) {
                    File file = Utils.save(getActivity(), uri);
                    pageUris.add(Uri.fromFile(file).toString());
                    picked.add(Utils.createPage(getActivity(), file.getAbsolutePath()));
                }
                // If images were picked, opens DocumentBrowsePagerActivity with them as new pages
                // of this document, which its save adds to it.
                if (!picked.isEmpty()) {
                    DocumentBrowsePagerActivity.startActivityDocResult(getActivity(), picked, doc_id);
                }
            }else if (requestCode == FrDocuments.REQUEST_TAKE_PICTURE) {
                callback.onDestroyActionMode(actionMode);
                if (data != null) {
                    // The scanner returns the captured file under the key held in the
                    // file_from_camera string resource. It is passed on to CropActivity with the
                    // document id and request code 2, so the flow runs scan, then crop, then
                    // update.
                    String fileUri = data.getStringExtra(getResources().getString(R.string.file_from_camera));
                    Intent intent = new Intent(getActivity(), CropActivity.class);
                    intent.putExtra(EXTRA_DOCUMENT_ID, doc_id);
                    intent.putExtra(getResources().getString(R.string.file_from_camera), fileUri);
                    startActivityForResult(intent, 2);
                }

            } else if (requestCode == 2) {
                // After cropping, reload from the database so the new or changed page appears.
                update();
            }

        }
    }

    public void update() {
        // With no valid document, shows an error and leaves the grid and pages untouched.
        if (doc_id == NO_ID) {
            DialogHelper.showErrorAlertDialog(R.string.Error, "There is no documents with id " + String.valueOf(doc_id), getActivity());
            return;
        }
        pages = DBHelper.PageQuery.getPageList(doc_id);
        // The adapter gets its own clone of the list to show and edit.
        adapterList = (PageList) pages.clone();

        // A new adapter is built on every call, so its changedList starts empty and its edit mode
        // starts off; R.id.item_layout is the grab handle, and true makes a long press start the
        // drag.
        GridPagesAdapter listAdapter = new GridPagesAdapter(adapterList, R.layout.fr_grid_page_item, R.id.item_layout, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
        ((ToolbarActivity)getActivity()).mDocID = doc_id;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_grid_pages, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.share_image:
                showSendOptions();
                return true;
            case R.id.document_settings:
                showDocumentSettings(doc_id);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void showSendOptions() {
        MenuDialog.build().menu(R.menu.menu_fr_document_share_options)
                .title(R.string.menu_page_send_title).icon(android.R.drawable.ic_menu_upload)
                .action(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is compared with menu item ids from
                        // menu_fr_document_share_options, so it is a menu id, not a list index.
                        // The searchable variants first ask for a language and pass it to
                        // PDFCreator with the searchable flag; the plain variants pass false and
                        // null.
                        switch (which) {
                            case R.id.send_as_jpeg:
                                sendDocAsJpeg();
                                break;
                            case R.id.email_as_jpeg:
                                emailAsJpeg();
                                break;
                            case R.id.send_as_pdf:
                                sendDocAsPdf(false, null);
                                break;
                            case R.id.send_as_searchable_pdf:
                                Utils.showChooseLanguage(getFragmentManager(), new ChooseLanguageInterface() {
                                    @Override
                                    public void onChoose(Languages language) {
                                        sendDocAsPdf(true, language);
                                    }
                                });
                                break;
                            case R.id.email_as_pdf:
                                emailAsPdf(false, null);
                                break;
                            case R.id.email_as_searchable_pdf:
                                Utils.showChooseLanguage(getFragmentManager(), new ChooseLanguageInterface() {
                                    @Override
                                    public void onChoose(Languages language) {
                                        emailAsPdf(true, language);
                                    }
                                });
                                break;
                        }
                    }
                }).show(getFragmentManager());
    }
    private void sendDocAsJpeg() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Page page : pages) {
            uris.add(Uri.fromFile(Utils.getDocumentFileName(page.largePictureFileName)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Utils.enableLockScreen(false);
        startActivity(Intent.createChooser(intent, "Share documents to..."));
    }

    private void sendDocAsPdf(boolean isSearchablePdf, Languages language) {
        // PDFCreator gets only this document's id. The share intent is built in OnFinish, whose
        // argument is cast unchecked to an ArrayList of Uri for the produced PDF files.
        PDFCreator pdfCreator = new PDFCreator(getActivity(), isSearchablePdf, language);
        pdfCreator.setHandler(new PDFCreator.OnPdfCreate() {
            @Override
            public void OnFinish(Object obj) {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("application/pdf");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)obj);
                Utils.enableLockScreen(false);
                startActivity(Intent.createChooser(intent, "Share documents to..."));
            }
        });
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(doc_id);
        pdfCreator.createDocs(ids);
    }

    private void emailAsJpeg() {
        // Sends the same page images as sendDocAsJpeg, but with type message/rfc822 so the chooser
        // offers email clients.
        ArrayList<Uri> uris = preparePages();
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Utils.enableLockScreen(false);
        startActivity(Intent.createChooser(intent, "Email documents via..."));
    }

    private void emailAsPdf(boolean isSearchablePdf, Languages language) {
        // Same PDF flow as sendDocAsPdf; only the MIME type and chooser title differ, targeting
        // email clients.
        PDFCreator pdfCreator = new PDFCreator(getActivity(), isSearchablePdf, language);
        pdfCreator.setHandler(new PDFCreator.OnPdfCreate() {
            @Override
            public void OnFinish(Object obj) {

                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("message/rfc822");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)obj);
                Utils.enableLockScreen(false);
                startActivity(Intent.createChooser(intent, "Email documents via..."));
            }
        });
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(doc_id);
        pdfCreator.createDocs(ids);
    }

    private ArrayList<Uri> preparePages() {
        // Reads from pages, not adapterList, so an unapplied reorder in the grid does not change
        // the attachment order.
        ArrayList<Uri> uris = new ArrayList<>();
        for (Page page : pages) {
            uris.add(Uri.fromFile(Utils.getDocumentFileName(page.largePictureFileName)));
        }
        return uris;
    }
    private void showDocumentSettings(int doc_id) {
        // The properties screen replaces this one and is added to the back stack under TAG, so
        // Back returns here. commitAllowingStateLoss also runs after state is saved, but the
        // change can be lost if the activity is restored.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, FrDocumentProperties.newInstance(doc_id))
          .addToBackStack(FrGridPages.TAG);
        ft.commitAllowingStateLoss();
    }

    private void prepareFragmentTitle() {
        // Runs in onCreateView and onResume, so a rename made in the settings screen shows on
        // return.
        String title = DBHelper.DocumentQuery.getDocumentName(doc_id);
        ToolbarHelper.setTitle(getActivity(), title);
    }
    @Override
    public void onResume() {
        super.onResume();
        prepareFragmentTitle();
        // Reloads on every resume so changes from other screens, such as the pager or settings,
        // appear. This also discards any unapplied grid edits.
        if (mDragListView != null) {
            update();
        }
    }
    /**
     * The contextual mode is the edit session: create turns on delete boxes, apply saves, and
     * destroy resets everything through update.
     */
    private ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.fr_grid_context_menu, menu);
            ((GridPagesAdapter)mDragListView.getAdapter()).setEditMode(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // setStatusBarColor exists only from API 21, hence the version check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(),R.color.light_blue_800));
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.apply_changes:
                    GridPagesAdapter adapter = ((GridPagesAdapter) mDragListView.getAdapter());
                    // Collects deleted and renumbered pages, shows a progress dialog and saves off
                    // the main thread. When it finishes, the dialog is dismissed and the mode is
                    // closed, which triggers onDestroyActionMode and reloads the saved order.
                    adapterList = adapter.getChangedPages();
                    final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
                    dialog.setMessage("Saving changes");
                    dialog.showAllowingStateLoss(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "dialog");
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            DBHelper.DocumentQuery.updateDocument(doc_id, adapterList);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            dialog.dismissAllowingStateLoss();
                            mode.finish();
                        }
                    }.execute();

                    return true;
            }

            // Returning false leaves any other item unhandled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode lets the next drag reopen the mode. The mode argument is not
            // used, so onActivityResult can call this with a null mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
            }
            actionMode = null;
            ((GridPagesAdapter) mDragListView.getAdapter()).setEditMode(false);
            fab.show();
            update();
        }
    };
    /**
     * Grid adapter for Page items, keyed by page number. changedList collects pages deleted while
     * editing.
     */
    public class GridPagesAdapter extends DragItemAdapter<Page, GridPagesAdapter.ViewHolder> {

        private int mLayoutId;
        private int mGrabHandleId;
        private boolean isEditMode = false;
        private PageList changedList;
        class ViewHolder extends DragItemAdapter.ViewHolder {
            private ImageView mImg;
            private TextView mText;
            private Page mItem;
            private int mPosition;
            private BoxedTextView mBoxed;

            public ViewHolder(final View itemView) {
                // mGrabHandleId must be set before any holder is created, since it is passed to
                // the library here.
                super(itemView, mGrabHandleId);
                mText = (TextView) itemView.findViewById(R.id.text);
                mImg = (ImageView) itemView.findViewById(R.id.image);
                mBoxed = (BoxedTextView) itemView.findViewById(android.R.id.hint);
                mBoxed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last remaining page cannot be deleted. Otherwise the page is marked
                        // isDeleted, recorded in changedList and removed from the list by itself,
                        // since a drag moves tiles without rebinding them, and a full refresh
                        // rebinds the other tiles so their stored positions shift. For example,
                        // deleting the middle of three tiles moves the former third tile to
                        // position 1.
                        if (mItemList.size() > 1) {
                            mItem.isDeleted = true;
                            changedList.add(mItem);
                            mItemList.remove(mItem);
                            notifyDataSetChanged();
                        } else {
                            DialogHelper.createOkAlertDialog(R.string.alert_delete_last_page, getActivity(), null).show();
                        }
                    }
                });
            }
            public void bindItem(final Page item, int position) {
                // The position is fixed at bind time, so it stays correct only while every list
                // change is followed by a rebind; a drag moves tiles without one.
                mItem = item;
                mPosition = position;
            }
            @Override
            public void onItemClicked(View view) {
                // Opens the pager at this tile's position in pages, but only outside edit mode.
                if (actionMode == null) {
                    DocumentBrowsePagerActivity.startActivityPage(getActivity(), pages, mPosition);
                }
            }
            @Override
            public boolean onItemLongClicked(View view) {
                // Shows this tile's delete box at once, without waiting for a rebind; returning
                // true consumes the long click.
                mBoxed.setVisibility(View.VISIBLE);
                return true;
            }
        }

        public GridPagesAdapter(PageList list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            super(dragOnLongPress);
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            changedList = new PageList();
            setHasStableIds(true);
            setItemList(list);
        }
        public void setEditMode(boolean editMode) {
            this.isEditMode = editMode;
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position, List<Object> payloads) {
            super.onBindViewHolder(holder, position, payloads);
            // The page number is both the label and the view tag.
            String text = String.valueOf(mItemList.get(position).number);
            holder.mText.setText(text);
            // Picasso's get() loads synchronously on this background thread and rotates by the
            // page angle. On any failure the thumbnail file is decoded directly, without rotation,
            // through getThumb.
            // The page is taken now: a deletion can shrink the list before the load runs.
            final Page page = mItemList.get(position);
            new AsyncTask<ViewHolder, Void, Bitmap>() {
                private ViewHolder viewHolder;
                @Override
                protected Bitmap doInBackground(ViewHolder... params) {
                    viewHolder = params[0];
                    try {
                        return Picasso.with(getActivity()).load(Utils
                                .getThumbnailFileName(page
                                        .mediumPictureFileName)).rotate(page.angle).get();
                    } catch (Exception e) {
                        e.printStackTrace();
                        File f = Utils.getThumbnailFileName(page
                                .mediumPictureFileName);
                        return getThumb(f.getAbsolutePath());
                    }
                }
                @Override
                protected void onPostExecute(Bitmap result) {
                    // A holder rebound to another page meanwhile keeps that page's load.
                    if (viewHolder.mItem != page) return;
                    viewHolder.mImg.setImageBitmap(result);
                    // Delete box visibility follows the adapter-wide edit flag at the moment the
                    // load completes.
                    viewHolder.mBoxed.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
                }
            }.execute(holder);
            holder.itemView.setTag(text);
            holder.bindItem(mItemList.get(position), position);
        }
        @Override
        public long getItemId(int position) {
            // The page number is the stable id that setHasStableIds relies on, so numbers must be
            // unique within the list.
            return mItemList.get(position).number;
        }

        private Bitmap getThumb(String path) {
            // If decoding fails and returns null, the system delete icon is used so a tile never
            // gets a null bitmap.
            Bitmap result = BitmapFactory.decodeFile(path);
            if (result == null) {
                result = BitmapFactory.decodeResource(getActivity().getResources(), android.R.drawable.ic_delete);
            }
            return result;
        }
        public PageList getChangedPages() {
            // Starts from the deleted pages, then gives each remaining page a one-based newNumber
            // from its position and adds those that moved. For example, with pages 1,2,3 and page
            // 2 deleted, page 3 gets newNumber 2 and the result holds pages 2 and 3. The returned
            // list is changedList itself.
            PageList result = changedList;
            for (Page item : mItemList) {
                int index = mItemList.indexOf(item);
                item.newNumber = index + 1;
                if (item.number != item.newNumber) {
                    result.add(item);
                }
            }
            return result;
        }
    }


}
