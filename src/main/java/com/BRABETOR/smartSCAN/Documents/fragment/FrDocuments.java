/*
 * Shows the stored documents in a searchable, sortable list and handles adding, copying, merging,
 * deleting, sharing and uploading them. update() loads the documents from the database, then
 * setSortType orders them, then filter() applies the search text through the DocumentsAdapter. A
 * long press opens a multi-select action mode, and most actions first turn the checked rows into
 * document ids through fillArrayWithIds (kept in mDocIDs). The floating button's menu starts
 * either a gallery pick or ScanActivity. Gallery images go through onActivityResult, then
 * CornerDetection, then WarpTransformation, with each task reporting back to onTaskComplete. A
 * camera picture is handed to CropActivity instead.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.BRABETOR.smartSCAN.DataBase.DBHelper.DocumentQuery;
import com.BRABETOR.smartSCAN.DataBase.DBHelper.PageQuery;
import com.BRABETOR.smartSCAN.DataBase.Structures.Document;
import com.BRABETOR.smartSCAN.DataBase.Structures.DocumentList;
import com.BRABETOR.smartSCAN.DataBase.Structures.Page;
import com.BRABETOR.smartSCAN.DataBase.Structures.PageList;
import com.BRABETOR.smartSCAN.Documents.OnClickInfo;
import com.BRABETOR.smartSCAN.Documents.activity.DocumentBrowsePagerActivity;
import com.BRABETOR.smartSCAN.Documents.adapter.DocumentsAdapter;
import com.BRABETOR.smartSCAN.Documents.onDialogResult;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.ScanActivity;
import com.BRABETOR.smartSCAN.Scanner.CropActivity;
import com.BRABETOR.smartSCAN.ViewDocumentActivity;
import com.BRABETOR.smartSCAN.smartSCAN_App;
import com.BRABETOR.smartSCAN.utils.CheckableLinearLayout;
import com.BRABETOR.smartSCAN.utils.ChooseLanguageInterface;
import com.BRABETOR.smartSCAN.utils.DialogHelper;
import com.BRABETOR.smartSCAN.utils.Dialogs.EditDialogFragment.Builder;
import com.BRABETOR.smartSCAN.utils.Dialogs.EditDialogFragment.OnEnterHandler;
import com.BRABETOR.smartSCAN.utils.Dialogs.MenuDialog;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.Dialogs.SortChoiceDialogFragment;
import com.BRABETOR.smartSCAN.utils.FABMenu;
import com.BRABETOR.smartSCAN.utils.Languages;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetection;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetectionResult;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetectionResult.CornerDetectionResultList;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.OpenCvTaskCompleteListener;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.WarpTransformation;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.WarpTransformation.WarpTransformationResultList;
import com.BRABETOR.smartSCAN.utils.PDFCreator;
import com.BRABETOR.smartSCAN.utils.PDFCreator.OnPdfCreate;
import com.BRABETOR.smartSCAN.utils.SendFilesTask;
import com.BRABETOR.smartSCAN.utils.ToolbarHelper;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FrDocuments extends Fragment implements OnClickInfo, OpenCvTaskCompleteListener {
	public static final String TAG = "FR_DOC";
	/**
	 * Request codes that onActivityResult uses to tell the camera flow from the gallery flow.
	 */
	public static final int REQUEST_TAKE_PICTURE = 1;
	public static final int REQUEST_CHOOSE_EXISTING = 0;

	protected ListView mList;
	private EditText mSearchEdit;
	protected DocumentList mDocs;
	/**
	 * Ids of the checked documents, rebuilt by fillArrayWithIds. The share callbacks and the sort
	 * dialog read it after the action mode may already have cleared the checks.
	 */
	private ArrayList<Integer> mDocIDs = new ArrayList<Integer>();
	/**
	 * Paths of the images being imported. onTaskComplete deletes these files and empties the list.
	 */
	private List<String> pages = new ArrayList<String>();
	/**
	 * Last filter text, which update() applies again after each reload.
	 */
	private CharSequence mFilter = null;
	/**
	 * mode is false while the action mode is open, and scroll is false after a downward scroll.
	 * The button is shown only when both are true. fabHidden starts true, so the first
	 * showFab(true) call slides the button in.
	 */
	private boolean mode = true;
	private boolean scroll = true;
	private boolean fabHidden = true;
	private ActionMode mActionMode;
	private FABMenu mFABMenu;
	SharedPreferences prefs;
	private CornerDetectionResult cornerDetectionResult;
	/**
	 * One dialog shared by both OpenCV tasks, handed out by initProgressDialog.
	 */
	ProgressDialogFragment progress;

	/**
	 * Stores the fragment tag in its arguments so the host can identify it.
	 */
	public static Fragment newInstance() {
		Fragment frag = new FrDocuments();
		Bundle args = new Bundle();
		args.putString("FRAGMENT_TAG", FrDocuments.TAG);
		frag.setArguments(args);
		return frag;
	}

    /**
     * Static so it can be reused with any fragment. Tapping the button toggles a menu with a
     * gallery item and a camera item, and both items hide the menu, animated, after starting their
     * activity. The requests are started on the host activity, so results reach onActivityResult
     * here only if that activity passes them on.
     */
    public static FABMenu createAddMenu(final Fragment fr, View button) {
        final FABMenu menu = new FABMenu(button);
        menu.addButton(android.R.drawable.ic_menu_gallery, R.string.doc_list_dialog_choose_exists,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Lets the picker return several images, which onActivityResult collects
                        // through Utils.retrieveDataFromIntent.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        // Called before handing control to another app, as the share and email
                        // paths also do.
                        Utils.enableLockScreen(false);
                        fr.getActivity().startActivityForResult(
                                Intent.createChooser(intent,
                                        fr.getString(R.string.abc_activitychooserview_choose_application)),
                                FrDocuments.REQUEST_CHOOSE_EXISTING);

                        menu.hide(true);
                    }
                });
        menu.addButton(android.R.drawable.ic_menu_camera, R.string.doc_list_dialog_take_picture,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(fr.getActivity(), ScanActivity.class);
                        fr.getActivity().startActivityForResult(intent, REQUEST_TAKE_PICTURE);

                        menu.hide(true);
                    }
                }
        );

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.toggleVisibility();
            }
        });

        return menu;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, " onCreate() " + savedInstanceState);
		super.onCreate(savedInstanceState);
		// Keeps this instance, with mDocs, pages and progress, across configuration changes. The
		// views are still rebuilt in onCreateView.
		setRetainInstance(true);
		getActivity().setTitle(R.string.fr_document_title);
		// These preferences hold the sort type and direction that update() reads.
		prefs = getActivity().getSharedPreferences(getResources().getString(R.string.APP_PREFS), Context.MODE_PRIVATE);
	}

	@Override
	public void onPause() {
		// Hides the add menu without animation and clears the search, so returning to the screen
		// starts with the full list.
		if (mFABMenu != null)
			mFABMenu.hide(false);
		dropFilter();
		super.onPause();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		// update() runs only once onCreateView has created the list. filter("") then sets mFilter
		// to the empty string.
		prepareFragmentTitle();
		if (mList != null)
			update();
		
		filter("");
	}

	/**
	 * The ordinals of these enums are stored in preferences and returned by the sort dialog, so
	 * reordering the constants changes what stored values mean.
	 */
	private static enum TypeSort {
		NAME, SIZE, DATE_MODIFIED
	};

	private static enum DirectionSort {
		ASCENDING, DESCENDING
	};

	/**
	 * Null arguments leave that condition unchanged. The button moves only when the target state
	 * differs from the current one, and fabHidden flips after each move. That keeps repeated calls
	 * from restarting the animation.
	 */
	private void showFab(FloatingActionButton fab, Boolean changeModeTo, Boolean changeScrollTo) {
		if(changeModeTo != null)mode = changeModeTo;
		if(changeScrollTo != null)scroll = changeScrollTo;
		
		// The button shows only when the action mode is closed and the user is not scrolling down.
		if (mode && scroll) {
			if (fabHidden) {
				fab.animate().
				translationY(0).
				setInterpolator(new LinearInterpolator()).
				start();
				fabHidden = !fabHidden;
			}
		} else {
			if(!fabHidden){
				// Moving the button down by its height plus its bottom margin takes it fully off
				// the edge. For example, 56 px plus 16 px gives a 72 px offset.
				int fabBottomMargin = ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).bottomMargin;
				fab.animate().
					translationY(fab.getHeight() + fabBottomMargin).
					setInterpolator(new LinearInterpolator()).
					start();
				fabHidden = !fabHidden;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fr_docs, container, false);

		prepareFragmentTitle();
		setHasOptionsMenu(true);

		final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
		fab.show();
		// fabHidden starts true, so this call slides the button to offset 0 and marks it shown.
		showFab(fab, true, null);

		final View search = view.findViewById(R.id.idSearch);

		mSearchEdit = (EditText) view.findViewById(R.id.idFilter);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mSearchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Action id 0 (unspecified) hides the search bar and the keyboard and consumes the
				// event. Other ids get the default handling.
				if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					showAnimated(search, false);
					smartSCAN_App.hideKeyboard(mSearchEdit);
					return true;
				}
				return false;
			}
		});

		mList = (ListView) view.findViewById(R.id.DL_List);
		DocumentsAdapter adapter = new DocumentsAdapter(view.getContext(), this);
		mList.setAdapter(adapter);

		// In this mode a long press opens the action mode whose callbacks follow. The platform
		// clears the checks when that mode finishes.
		mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mList.setMultiChoiceModeListener(new ListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				final int checkedCount = mList.getCheckedItemCount();
				if (checkedCount > 0) {
					mode.setTitle(getString(R.string.fr_doc_selected, checkedCount));
				} else {
					mode.setTitle(null);
				}

				// Invalidating the mode makes onPrepareActionMode run again, so merge and save-as
				// track the checked count.
				getActivity().invalidateOptionsMenu();
				mode.invalidate();
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(smartSCAN_App.isFromPortal(getActivity())?R.menu.menu_main_send_documents:R.menu.menu_main, menu);
				
				mActionMode = mode;
				// mFABMenu is assigned near the end of onCreateView, before the user can open any
				// action mode.
				mFABMenu.hide(false);
				showFab(fab, false, null);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				final int checkedCount = mList.getCheckedItemCount();

				// findItem returns null when the inflated menu has no such item. Merge needs at
				// least two checked documents, and save-as needs exactly one.
				final MenuItem mergeItem = menu.findItem(R.id.action_merge);
				if (mergeItem != null) {
					mergeItem.setVisible(checkedCount > 1);
				}

				final MenuItem saveAsItem = menu.findItem(R.id.action_saveas);
				if (saveAsItem != null) {
					saveAsItem.setVisible(checkedCount == 1);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.light_blue_800));
				}

				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_delete_docs:
						showAlertDeleteDialog(mode);
						break;
					case R.id.SortBy:
						changeSortBy();
						break;
					case R.id.action_saveas:
						copyDocument();
						break;
					case R.id.idMergeCopy:
						mergeDocuments(false);
						break;
					case R.id.idMergeDelete:
						mergeDocuments(true);
						break;
					case R.id.action_share:
						// Ids are read now, because the send callbacks run after the dialog closes
						// and the action mode finishes.
						fillArrayWithIds();
						boolean multiple = getCheckedPositions().size() > 1;
						showSendOptions(mode, multiple);
						break;

					case R.id.action_upload_docs:
						uploadSelectedDocs();
						break;
					default:
						break;
				}

				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clearing the reference stops filter() from finishing a mode that has already
				// ended.
				mActionMode = null;
				showFab(fab, true, null);
			}
		});
		
		
		mList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// In portal mode a tap toggles the row's check instead of opening the document.
				// The first check starts the modal action mode.
				if (smartSCAN_App.isFromPortal(getActivity())) {
					if (view instanceof CheckableLinearLayout)
						((CheckableLinearLayout) view).setChecked(!((CheckableLinearLayout) view).isChecked());

					mList.setItemChecked(position, !mList.isItemChecked(position));
				} else {
					// getAdapter returns null if the list holds a different adapter type, so the
					// tap is ignored.
					DocumentsAdapter adapter = getAdapter();
					if (adapter == null) {
						return;
					}

					Document doc = (Document) adapter.getItem(position);
					if (doc == null) {
						return;
					}

					openDocInfo(doc._id);
				}
			}
		});

		View emptyView = view.findViewById(android.R.id.empty);
		mList.setEmptyView(emptyView);

		TextView emptyTextView = (TextView) view.findViewById(android.R.id.text1);
		if (emptyTextView != null) {
			emptyTextView.setText(R.string.DL_NoDocuments);
		}

		// Touching the empty view or the filler area below the list shows the search bar.
		// Returning false lets the touch continue.
		OnTouchListener showSearchField = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showAnimated(search, true);
				return false;
			}
		};
		emptyView.setOnTouchListener(showSearchField);
		view.findViewById(R.id.v_fill_bottom).setOnTouchListener(showSearchField);

		mList.setOnScrollListener(new OnScrollListener() {
			private int mLastFirstVisibleItem = -1;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A finger drag hides the keyboard and shows the search bar.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					smartSCAN_App.hideKeyboard(mList);
					showAnimated(search, true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Nothing happens until the first visible row has been above 0. For example, going
				// from row 2 to row 3 hides the button and from 3 to 2 shows it, while going from
				// 0 to 1 only records 1.
				if (mLastFirstVisibleItem > 0 && mLastFirstVisibleItem < firstVisibleItem)
					showFab(fab, null, false);
				else if (mLastFirstVisibleItem > 0 && mLastFirstVisibleItem > firstVisibleItem)
					showFab(fab, null, true);
				mLastFirstVisibleItem = firstVisibleItem;
			}
		});

		// Built after the list is set up, because the action-mode callback above hides this menu.
		mFABMenu = createAddMenu(this, fab);

		update();

		return view;
	}

	/**
	 * Slides the view vertically by its own height, and only when its visibility differs from the
	 * requested one. A shown view becomes VISIBLE at once so it is drawn while sliding in. A
	 * hidden view becomes GONE only when the 300 ms animation ends.
	 */
	private void showAnimated(final View view, final boolean show) {

		if ((view.getVisibility() == View.VISIBLE) != show) {

			TranslateAnimation animate = new TranslateAnimation(0, 0, (show ? -view.getHeight() : 0),
					(show ? 0 : -view.getHeight()));

			animate.setDuration(300);
			animate.setFillAfter(true);
			animate.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (!show) {
						view.setVisibility(View.GONE);
					}
				}
			});

			view.startAnimation(animate);

			if (show) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Unwraps the header adapter the list adds around its own adapter when headers or footers are
	 * present. Returns null if there is no list or it holds another adapter type.
	 */
	private DocumentsAdapter getAdapter() {
		if (mList == null) {
			return null;
		}

		ListAdapter adapter = mList.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}

		return (adapter instanceof DocumentsAdapter) ? (DocumentsAdapter) adapter : null;
	}

	private void filter(final CharSequence filter) {
		if (mList == null) {
			return;
		}

		// The action mode is finished first because filtering changes which document sits at each
		// checked position.
		if (mActionMode != null) {
			mActionMode.finish();
		}

		DocumentsAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.filter(filter);
		}

		// Stored even when there is no adapter, so update() can apply it later.
		mFilter = filter;
	}

	private void dropFilter() {
		if (mSearchEdit != null) {
			// Setting the text fires the TextWatcher, which filters by the empty text before
			// filter(null) runs.
			mSearchEdit.setText(null);
		}
		filter(null);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera result can carry an error message under "result", which is shown in a
		// dialog. A cancel with no data is ignored.
		if (resultCode == Activity.RESULT_CANCELED) {
			if (data == null) {
				return;
			}

			switch (requestCode) {
			case REQUEST_TAKE_PICTURE:
				Bundle extras = data.getExtras();
				String msg = extras.getString("result");
				DialogHelper.showErrorAlertDialog(R.string.Error, msg, getActivity());
				break;
			}
		}

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CHOOSE_EXISTING) {
				// Each picked image is saved through Utils.save, and only non-empty paths are
				// kept. CornerDetection then runs on them, and onTaskComplete continues the chain.
				List<String> pathList = Utils.retrieveDataFromIntent(data);
				pages.clear();
				for (String path : pathList) {
					String file = Utils.save(getActivity(), path).getAbsolutePath();
					if (!file.isEmpty())
						pages.add(file);
				}
				new CornerDetection(getActivity(), this, initProgressDialog()).execute(pages);
			}

			if (requestCode == REQUEST_TAKE_PICTURE) {
				if (data != null) {
					// The orientation, perspective coefficient and file path from ScanActivity are
					// passed on to CropActivity. The defaults are 0 when an extra is missing.
					int orientationMode = data.getIntExtra("Orientation", 0);
					float perspectiveCoefficient = data.getFloatExtra("PerspectiveCoefficient", 0f);
					String pathTo = data.getStringExtra(getResources().getString(R.string.file_from_camera));

					pages.clear();
					pages.add(pathTo);

					Intent cropIntent = new Intent(getActivity(), CropActivity.class);
					cropIntent.putExtra(getResources().getString(R.string.file_from_camera), pathTo);
					cropIntent.putExtra("Orientation", orientationMode);
					cropIntent.putExtra("PerspectiveCoefficient", perspectiveCoefficient);
					startActivity(cropIntent);
				}
			}
		}
	}

	/**
	 * Creates the dialog once and returns the same instance afterwards.
	 */
	private ProgressDialogFragment initProgressDialog() {
		if (progress != null)
			return progress;
		progress = ProgressDialogFragment.newInstance();
		return progress;
	}

	/**
	 * Reloads documents when the database exists, then reapplies the sort and the filter. If the database is
	 * absent, the last loaded list stays.
	 */
	public void update() {

		if (smartSCAN_App.DB != null)
			mDocs = DocumentQuery.getDocumentList();

		if (mList != null) {
			DocumentsAdapter adapter = getAdapter();
			if (adapter != null) {
				adapter.setDocsList(mDocs);
			}

			// Portal mode always sorts by date modified, newest first. Otherwise the stored choice
			// is used, with the same values as the default.
			setSortType(
					smartSCAN_App.isFromPortal(getActivity()) ? TypeSort.DATE_MODIFIED.ordinal() : prefs.getInt(getResources().getString(R.string.sortType),
							TypeSort.DATE_MODIFIED.ordinal()), smartSCAN_App.isFromPortal(getActivity()) ? DirectionSort.DESCENDING.ordinal() : prefs.getInt(
							getResources().getString(R.string.sortDirection), DirectionSort.DESCENDING.ordinal()));
			// Applies the filter again after sorting. This also finishes any open action mode.
			filter(mFilter);

			if (smartSCAN_App.isFromPortal(getActivity())) {
				Activity activity = getActivity();
				if (activity != null) {
					// A stored id of a newly created document is selected once, then reset to -1
					// so later updates leave the selection alone.
					int docId = smartSCAN_App.getCreateDocId(activity);
					if (docId != -1) {
						int docPos = adapter.getDocPos(docId);
						if (docPos != -1) {
							adapter.setSelection(docPos);
						}
						smartSCAN_App.setCreateDocId(activity, -1);
					}
				}
			}

		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(smartSCAN_App.isFromPortal(getActivity())?R.menu.fr_documents_menu_send_documents:R.menu.fr_documents_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.SortBy:
			changeSortBy();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Records the checked ids before sorting, because sorting moves documents to new positions.
	 * The dialog returns int[]{type, direction}. Rows are then checked again by id, so the
	 * selection follows the documents, not the positions.
	 */
	@SuppressWarnings("unchecked")
	private void changeSortBy() {
		fillArrayWithIds();

		SortChoiceDialogFragment fr = SortChoiceDialogFragment.newInstance("Sort by", new CharSequence[] {});
		fr.setCallback(new onDialogResult() {
			@Override
			public void onDialogResult(Object result) {
				if (result instanceof int[]) {
					int[] sortChoice = (int[]) result;
					setSortType(sortChoice[0], sortChoice[1]);

					if (mDocs == null || mDocIDs == null) {
						return;
					}

					for (int i = 0; i < mList.getCount(); i++) {
						Document doc = (Document) mList.getItemAtPosition(i);
						mList.setItemChecked(i, mDocIDs.contains(doc._id));
					}
				}
			}
		});
		fr.show(getFragmentManager(), "");
	}

	/**
	 * ViewDocumentActivity receives the id under the "DOC_ID" extra.
	 */
	public void openDocInfo(int docID) {
		Intent intent = new Intent(getActivity(), ViewDocumentActivity.class);
		intent.putExtra("DOC_ID", docID);
		getActivity().startActivity(intent);
	}

	/**
	 * The ids are read on the UI thread before the task starts. The deletion runs in the
	 * background, and the reload and toast run back on the UI thread.
	 */
	private void deleteDocs() {
		final ArrayList<Integer> docIds = fillArrayWithIds();

		new AsyncTask<ArrayList<Integer>, Void, Void>() {
			@Override
			protected Void doInBackground(ArrayList<Integer>... params) {
				if (params != null && params.length > 0)
					DocumentQuery.deleteDocuments(params[0]);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				update();
				Toast.makeText(getActivity(), "Document(s) deleted", Toast.LENGTH_LONG).show();
			}
		}.execute(docIds);
	}

	private void showAlertDeleteDialog(final ActionMode mode) {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteDocs();
				mode.finish();
			}
		};

		// The No button gets no listener.
		DialogInterface.OnClickListener no = null;

		DialogHelper.createYesNoAlertDialog(R.string.fr_documents_delete_dialog, getActivity(), yes, no).show();
	}

	/**
	 * A SparseBooleanArray can also hold false entries for rows that were unchecked. Only true
	 * entries are kept, in ascending position order: {2:true, 5:false, 7:true} gives [2, 7].
	 */
	private ArrayList<Integer> getCheckedPositions() {
		SparseBooleanArray checkedItems = mList.getCheckedItemPositions();
		ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
		if (checkedItems != null) {
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					checkedPositions.add(checkedItems.keyAt(i));
				}
			}
		}

		return checkedPositions;
	}

	/**
	 * Maps checked positions to ids through the rows shown, which a search or a folder can make
	 * shorter than mDocs.
	 */
	private ArrayList<Integer> fillArrayWithIds() {
		// Returns the same list it stores in mDocIDs. The list is empty when no documents are
		// loaded.
		mDocIDs = new ArrayList<Integer>();
		if (mDocs != null) {
			ArrayList<Integer> checkedPositions = getCheckedPositions();
			for (int i = 0; i < checkedPositions.size(); i++) {
				Document doc = (Document) mList.getItemAtPosition(checkedPositions.get(i));
				mDocIDs.add(doc._id);
			}
		}

		return mDocIDs;
	}

	@Override
	public void onClickInfo(int docId) {
		openDocInfo(docId);
	}

	private void prepareFragmentTitle() {
		ToolbarHelper.setTitle(getActivity(), R.string.fr_document_title);
	}

	/**
	 * Uses the first checked row, since save-as appears only when exactly one row is checked. A
	 * name dialog then opens, filled with the old title, and it does not accept an empty name.
	 */
	private void copyDocument() {
		final SparseBooleanArray docsPos = mList.getCheckedItemPositions();
		if (docsPos == null) {
			return;
		}

		Document oldDoc = null;
		for (int i = 0; i < docsPos.size(); i++) {
			if (docsPos.valueAt(i)) {
				oldDoc = (Document) mList.getItemAtPosition(docsPos.keyAt(i));
				break;
			}
		}

		if (oldDoc == null) {
			return;
		}

		Builder builder = new Builder();
		builder.setEditLayout(R.layout.lo_edittext).setHint(R.string.DOC_DocEditHint).setValue(oldDoc.title)
				.allowEmpty(false).setOkButtonName(R.string.action_save).title(R.string.DOC_SaveAs)
				.setMessage(R.string.DOC_EnterDocName);

		final Document chosenDoc = oldDoc;

		builder.create().setOnEnterHandler(new OnEnterHandler() {
			@Override
			public boolean OnEnter(String value) {
				copyDocument(chosenDoc, value);
				return true;
			}
		}).show(getFragmentManager());
	}

	/**
	 * Copies the document record under the new title, then copies its pages to the new id. A null
	 * copy stops here. Afterwards the list is reloaded and the action mode is finished.
	 */
	private void copyDocument(Document oldDoc, String newTitle) {
		Document newDoc = DocumentQuery.copyDocument(oldDoc, newTitle);
		if (newDoc == null) {
			return;
		}

		PageList pages = PageQuery.getPageList(oldDoc.getId());
		if (pages != null && pages.size() > 0) {
			PageQuery.copyPages(pages, newDoc.getId());
		}

		update();

		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	/**
	 * Creates a new document with the default title, and a -1 id aborts. Documents are merged in
	 * the checked order, top to bottom.
	 */
	private void mergeDocuments(boolean deleteOld) {
		Document newDoc = new Document();
		newDoc.title = getString(R.string.doc_name_default);

		int newDocID = DocumentQuery.insert(newDoc);
		if (newDocID == -1) {
			return;
		}

		int pageNum = 0;
		ArrayList<Integer> docIds = fillArrayWithIds();
		for (Integer oldID : docIds) {
			// Moving pages keeps their old numbers, so renumberPages afterwards makes them
			// consecutive.
			if (deleteOld) {
				PageQuery.changeDocumentID(oldID, newDocID);
				DocumentQuery.deleteDocument(oldID);
			} else {
				PageList pages = PageQuery.getPageList(oldID);
				if (pages != null && pages.size() > 0) {
					for (Page page : pages) {
						// Copied pages get consecutive numbers across all documents. For example,
						// A with 2 pages and B with 3 pages gives numbers 1 to 5.
						page.setNumber(++pageNum);
					}
					PageQuery.copyPages(pages, newDocID);
				}
			}
		}

		if (deleteOld) {
			PageQuery.renumberPages(newDocID);
		}

		update();

		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	/**
	 * which is the id of the chosen menu item. The searchable-PDF options first ask for a language
	 * and finish the mode only in that callback.
	 */
	private void showSendOptions(final ActionMode mode, boolean isMultiItems) {
		MenuDialog.build()
				.menu(isMultiItems ? R.menu.menu_fr_document_share_options_multiple_items : R.menu.menu_fr_document_share_options)
				.title(R.string.menu_page_send_title).icon(android.R.drawable.ic_menu_upload)
				.action(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case R.id.send_as_jpeg:
							sendDocAsJpeg(mDocIDs);
							mode.finish();
							break;
						case R.id.send_as_pdf:
							sendDocAsPdf(mDocIDs, false, null);
							mode.finish();
							break;
						case R.id.send_as_searchable_pdf:
							Utils.showChooseLanguage(getFragmentManager(), new ChooseLanguageInterface() {
								@Override
								public void onChoose(Languages language) {
									sendDocAsPdf(mDocIDs, true, language);
									mode.finish();
								}
							});
							break;
						case R.id.email_as_jpeg:
							emailAsJpeg(mDocIDs);
							mode.finish();
							break;
						case R.id.email_as_pdf:
							emailAsPdf(mDocIDs, false, null);
							mode.finish();
							break;
						case R.id.email_as_searchable_pdf:
							Utils.showChooseLanguage(getFragmentManager(), new ChooseLanguageInterface() {
								@Override
								public void onChoose(Languages language) {
									emailAsPdf(mDocIDs, true, language);
									mode.finish();
								}
							});
						}
					}
				}).show(getFragmentManager());
	}

	/**
	 * Shares a file Uri for the large picture of every page of every chosen document.
	 */
	private void sendDocAsJpeg(ArrayList<Integer> docIds) {
		ArrayList<Uri> imageUris = preparePages(docIds);

		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
		share.setType("image/*");
		share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

		Utils.enableLockScreen(false);
		startActivity(Intent.createChooser(share, "Share documents to..."));
	}

	private void sendDocAsPdf(ArrayList<Integer> docIds, boolean isSearchable, Languages languages) {
		// When PDFCreator finishes, its result is cast to a list of Uris and shared as PDFs.
		PDFCreator creator = new PDFCreator(getActivity(), isSearchable, languages);
		creator.setHandler(new OnPdfCreate() {
			@Override
			public void OnFinish(Object result) {
				Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
				share.setType("application/pdf");
				share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) result);

				Utils.enableLockScreen(false);
				startActivity(Intent.createChooser(share, "Share documents to..."));
			}
		});
		creator.createDocs(docIds);
	}

	private void emailAsJpeg(ArrayList<Integer> docIds) {
		ArrayList<Uri> imageUris = preparePages(docIds);

		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// The message/rfc822 type limits the chooser to apps that handle email.
		sendIntent.setType("message/rfc822");
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

		Utils.enableLockScreen(false);
		startActivity(Intent.createChooser(sendIntent, "Email documents via..."));
	}

	private void emailAsPdf(ArrayList<Integer> docIds, boolean isSearchable, Languages languages) {
		PDFCreator creator = new PDFCreator(getActivity(), isSearchable, languages);
		creator.setHandler(new OnPdfCreate() {
			@Override
			public void OnFinish(Object result) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				sendIntent.setType("message/rfc822");
				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) result);

				Utils.enableLockScreen(false);
				startActivity(Intent.createChooser(sendIntent, "Email documents via..."));
			}
		});
		creator.createDocs(docIds);
	}

	/**
	 * Sorts mDocs and the rows shown in place and refreshes the adapter. An unknown type value falls back to NAME;
	 * any direction other than ASCENDING sorts descending.
	 */
	private void setSortType(int type, int direction) {
		if (mDocs == null) {
			return;
		}

		// Each line keeps the earlier pick unless the value matches. Type 2 gives DATE_MODIFIED,
		// and 7 stays NAME.
		TypeSort typeSort = TypeSort.NAME;
		typeSort = (type == TypeSort.NAME.ordinal()) ? TypeSort.NAME : typeSort;
		typeSort = (type == TypeSort.SIZE.ordinal()) ? TypeSort.SIZE : typeSort;
		typeSort = (type == TypeSort.DATE_MODIFIED.ordinal()) ? TypeSort.DATE_MODIFIED : typeSort;

		Comparator<Document> comparator = new DocsComparator(direction == DirectionSort.ASCENDING.ordinal(), typeSort);
		Collections.sort(mDocs, comparator);

		DocumentsAdapter adapter = getAdapter();
		if (adapter != null) {
			// The adapter's list is sorted too, so the rows shown follow the new order.
			Collections.sort(adapter.mDocsList, comparator);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reverses the direction by swapping the two documents, so every comparison below stays
	 * written for ascending order.
	 */
	private class DocsComparator implements Comparator<Document> {

		private boolean mIsAscending;
		private TypeSort mType;

		public DocsComparator(boolean ascending, TypeSort type) {
			mIsAscending = ascending;
			mType = type;
		}

		@Override
		public int compare(Document doc1, Document doc2) {
			Document leftDoc = (mIsAscending) ? doc1 : doc2;
			Document rightDoc = (mIsAscending) ? doc2 : doc1;

			switch (mType) {
			case NAME:
				return compareString(leftDoc.title, rightDoc.title);
			case SIZE:
				return Double.compare(leftDoc.size, rightDoc.size);
			case DATE_MODIFIED:
				return compareDate(leftDoc.dateModified, rightDoc.dateModified);
			}

			return 0;
		}

		/**
		 * A null date sorts before any date when ascending. Two nulls are equal.
		 */
		private int compareDate(Date date1, Date date2) {
			if (date1 == null && date2 == null) {
				return 0;
			} else if (date1 == null || date2 == null) {
				return (date1 == null) ? -1 : 1;
			} else {
				return date1.compareTo(date2);
			}
		}

		/**
		 * Compares titles ignoring case. A null title sorts first when ascending.
		 */
		private int compareString(String str1, String str2) {
			if (str1 == null && str2 == null) {
				return 0;
			} else if (str1 == null || str2 == null) {
				return (str1 == null) ? -1 : 1;
			} else {
				return str1.compareToIgnoreCase(str2);
			}
		}
	}

	/**
	 * Collects the pages of each document in the given order and turns each large-picture file
	 * into a file Uri.
	 */
	private ArrayList<Uri> preparePages(ArrayList<Integer> docIds) {
		ArrayList<Page> pages = new ArrayList<Page>();

		for (Integer docId : docIds) {
			pages.addAll(PageQuery.getPageList(docId));
		}

		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		for (Page page : pages) {
			File pageFile = Utils.getDocumentFileName(page.largePictureFileName);
			Uri imageUri = Uri.fromFile(pageFile);
			imageUris.add(imageUri);
		}

		return imageUris;
	}

	@Override
	public void onTaskComplete(Object result) {
		// Both OpenCV tasks report here. The imported image files are deleted at the first
		// completion, so the list is empty by the time the warp step reports.
		if (pages.size() > 0) {
			for (String path : pages) {
				File f = Utils.getDocumentFileName(path);
				if (f.exists())
					f.delete();
			}
			pages.clear();
		}

		if (result instanceof CornerDetectionResultList) {
			CornerDetectionResultList cornerResults = (CornerDetectionResultList) result;
			List<String> paths = new ArrayList<String>();

			for (CornerDetectionResult cornerResult : cornerResults)
				paths.add(cornerResult.file.getAbsolutePath());
			// Corner results are passed on to WarpTransformation, which reuses the same progress
			// dialog.
			if (cornerResults.size() > 0)
				new WarpTransformation(getActivity(), this, initProgressDialog()).execute(cornerResults);
		}
		if (result instanceof WarpTransformationResultList) {
			WarpTransformationResultList warpResults = (WarpTransformationResultList) result;
			// Warp results open DocumentBrowsePagerActivity to build a new document from them.
			if (warpResults.size() > 0) {
				DocumentBrowsePagerActivity.startActivityNewDoc(getActivity(), warpResults);
			}
		}
	}
	
	
	private void uploadSelectedDocs(){
		final Activity act = getActivity();
		// Runs only while the activity is present and not finishing. SendFilesTask receives the
		// list, for its checked rows, and mDocs.
		if(act != null && ! act.isFinishing()){
			act.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					new SendFilesTask(act, mList, mDocs).execute();
				}
			});
		}
	}
}
