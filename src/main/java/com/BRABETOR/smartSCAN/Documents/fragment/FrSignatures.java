/*
 * Shows the saved signatures as a two-column grid, drawing each one by replaying its stroke lines
 * onto a white bitmap. Tapping a tile returns that signature's lines to the hosting activity as
 * its result and closes the activity; the floating button asks the host SignatureActivity to start
 * a new signature. A long press opens an action mode in which each tile shows an "X" box; tapping
 * it flags the signature deleted and drops it from the grid. Applying writes the loaded list back
 * to the database on a background task. Ending the action mode, by applying or otherwise, restores
 * the status bar and button and reloads the grid from the database through update().
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.SignatureActivity;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.BoxedTextView;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class FrSignatures extends Fragment implements View.OnClickListener {

    /**
     * Result of the latest database query, and the list handed to the adapter as its items.
     */
    private List<Structures.Signature> signatures;
    /**
     * Separate list made in update() that holds the same Signature objects as signatures, so the
     * isDeleted flag set by a delete tap is visible here even though removing a tile does not
     * shrink this list; apply writes this list to the database.
     */
    private List<Structures.Signature> adapterList;
    /**
     * Must be assigned in onCreateView before update() runs, because update() sets its adapter.
     */
    private DragListView mDragListView;
    private FloatingActionButton fab;
    /**
     * Set while the edit action mode is open and reset to null in onDestroyActionMode.
     */
    private ActionMode actionMode;


    public FrSignatures() {
    }

    /**
     * Stores args as the fragment arguments; the empty public constructor above is what the
     * framework uses when it re-creates the fragment.
     */
    public static FrSignatures newInstance(Bundle args) {
        FrSignatures fragment = new FrSignatures();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fr_signatures, container, false);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(this);

        mDragListView = (DragListView) view.findViewById(R.id.drag_list_view);
        // Reordering by drag stays off; the list only serves as a two-column grid here.
        mDragListView.setDragEnabled(false);
        mDragListView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        // Loads the grid now that mDragListView exists.
        update();

        return view;
    }


    @Override
    public void onClick(final View v) {
        // The cast requires the host to be a SignatureActivity.
        if (v.getId() == R.id.fab) {
            ((SignatureActivity) getActivity()).makeNewSignature();
        }
    }


    /**
     * Queries the database and builds a new adapter on every call, so grid edits that were not
     * applied are lost; it runs on view creation and whenever the action mode ends.
     */
    public void update() {
        signatures = DBHelper.SignatureQuery.getSignatures();
        adapterList = new ArrayList<>(signatures);
        // The adapter gets signatures itself, not the adapterList copy.
        SignaturesAdapter listAdapter = new SignaturesAdapter(signatures, R.layout.fr_grid_page_item, R.id.item_layout, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
    }

    /**
     * Grid adapter that draws each signature into a tile and, in edit mode, shows a delete box on
     * every tile.
     */
    public class SignaturesAdapter extends DragItemAdapter<Structures.Signature, SignaturesAdapter.ViewHolder> {

        private int mLayoutId;
        private int mGrabHandleId;
        /**
         * Read at bind time to show or hide the delete box; the action mode callback toggles it.
         */
        private boolean isEditMode = false;
        /**
         * Collects the signatures removed through the delete box.
         */
        private List<Structures.Signature> changedList;

        public SignaturesAdapter(List<Structures.Signature> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            super(dragOnLongPress);
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            changedList = new ArrayList<>();
            // Item ids come from getItemId below.
            setHasStableIds(true);
            setItemList(list);
        }

        public void setEditMode(boolean editMode) {
            isEditMode = editMode;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
            super.onBindViewHolder(holder, position, payloads);
            // Tiles are numbered from one: position 0 shows "1".
            String text = String.valueOf(position + 1);
            holder.mText.setText(text);

            Structures.Signature signature = mItemList.get(position);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // SRC mode writes the stroke colour straight into the pixels instead of blending it
            // with what is underneath.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new CornerPathEffect(5));

            // Square bitmap of side by side pixels, filled white first so the strokes sit on a
            // white tile.
            Bitmap bitmap = Bitmap.createBitmap(signature.side, signature.side, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            bitmap.eraseColor(Color.WHITE);

            for (Structures.Line line : signature.lines) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                // A one-point line is a dot, drawn as a filled circle whose diameter equals the
                // stroke width (width 8 gives radius 4); the style is reset to STROKE so later
                // lines still draw as strokes.
                if (line.getPoints().size() <= 1) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle((float) line.getPoints().get(0).x, (float) line.getPoints().get(0).y, line.getWidth() / 2, paint);
                    paint.setStyle(Paint.Style.STROKE);
                } else {
                    // Consecutive points are joined by straight segments: points p0, p1, p2 give
                    // p0 to p1 and p1 to p2.
                    for (int i = 1; i < line.getPoints().size(); i++) {
                        canvas.drawLine((float) line.getPoints().get(i - 1).x, (float) line.getPoints().get(i - 1).y
                                , (float) line.getPoints().get(i).x, (float) line.getPoints().get(i).y, paint);
                    }
                }
            }

            holder.mImg.setImageBitmap(bitmap);

            // The delete box follows edit mode on every rebind, which is why entering or leaving
            // edit mode triggers a full refresh.
            holder.mBoxed.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            holder.mBoxed.setText("X");


            // The holder keeps the item and position for its click handlers.
            holder.bindItem(mItemList.get(position), position);
        }

        public List<Structures.Signature> getSignatures() {
            return signatures;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds one tile's views and the item it was last bound to; its click handlers act on that
         * item.
         */
        class ViewHolder extends DragItemAdapter.ViewHolder {
            private Structures.Signature mItem;
            private TextView mText;
            private ImageView mImg;
            private BoxedTextView mBoxed;
            private int mPosition;

            public ViewHolder(final View itemView) {
                // mGrabHandleId names the view inside the tile that serves as its drag handle.
                super(itemView, mGrabHandleId);
                mText = (TextView) itemView.findViewById(R.id.text);
                mImg = (ImageView) itemView.findViewById(R.id.image);
                mBoxed = (BoxedTextView) itemView.findViewById(android.R.id.hint);
                mBoxed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Flags the item deleted, records it, removes it at the remembered
                        // position and redraws the grid; the database is not touched until apply.
                        mItem.isDeleted = true;
                        changedList.add(mItem);
                        mItemList.remove(mPosition);
                        SignaturesAdapter.this.notifyDataSetChanged();
                    }
                });
            }

            public void bindItem(Structures.Signature item, int position) {
                this.mItem = item;
                this.mPosition = position;
            }

            /**
             * Puts the tapped signature's lines in the result intent under "sign_lines" with
             * RESULT_OK, then closes the activity.
             */
            @Override
            public void onItemClicked(View view) {
                Intent intent = new Intent();
                intent.putExtra("sign_lines", mItem.lines);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Starting the mode runs onCreateActionMode, which turns on edit mode; the button
                // is then hidden and the grid fully rebound so every tile shows its delete box.
                actionMode = getActivity().startActionMode(callback);
                fab.hide();
                mBoxed.setVisibility(View.VISIBLE);
                mDragListView.getAdapter().notifyDataSetChanged();
                return true;
            }
        }
    }

    /**
     * Drives edit mode: creation enables the delete boxes, apply saves, and destruction restores
     * the screen and reloads.
     */
    private ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            mode.getMenuInflater().inflate(R.menu.fr_grid_context_menu, menu);
            ((SignaturesAdapter) mDragListView.getAdapter()).setEditMode(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // setStatusBarColor exists only from Lollipop on, so older versions keep their status
            // bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.light_blue_800));
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            switch (item.getItemId()) {
                case R.id.apply_changes:
                    // Shows a progress dialog, writes adapterList on a background thread, then on
                    // the main thread dismisses the dialog and finishes the mode, which reloads
                    // the grid through onDestroyActionMode.
                    final SignaturesAdapter signaturesAdapter = (SignaturesAdapter) mDragListView.getAdapter();
                    final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
                    dialog.setMessage("Saving changes");
                    dialog.showAllowingStateLoss(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "dialog");
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            DBHelper.SignatureQuery.updateSignatures(adapterList);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Void aVoid) {
                            dialog.dismissAllowingStateLoss();
                            mode.finish();
                        }
                    }.execute();
                    break;
                default:
                    // Returning false leaves menu items this callback does not handle to the
                    // system.
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
            }
            actionMode = null;
            ((SignaturesAdapter) mDragListView.getAdapter()).setEditMode(false);
            fab.show();
            update();
        }
    };

}
