/*
 * Lists folders under a leading "all folders" entry with id -1, and lets the user add a folder
 * from the floating button and rename or delete one from a long-press context menu. The reused
 * folderList is rebuilt from FolderQuery by update when the view is created, on resume and after a
 * delete, while add and rename change it in place and refresh the adapter. List positions and
 * folderList indexes line up because the adapter is given this same list.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper.FolderQuery;
import com.BRABETOR.smartSCAN.DataBase.Structures.Folder;
import com.BRABETOR.smartSCAN.DataBase.Structures.FolderList;
import com.BRABETOR.smartSCAN.Documents.adapter.FoldersAdapter;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.smartSCAN_App;
import com.BRABETOR.smartSCAN.utils.Dialogs.EditDialogFragment;
import com.BRABETOR.smartSCAN.utils.ToolbarHelper;

public class FrFolders extends Fragment {

	public static final String TAG              = "FR_FOL";
	/**
	 * Folder id treated as "no folder"; such rows get no context menu.
	 */
	private static final int NO_FOLDER           = 0;

	private FoldersAdapter adapter;
	private FolderList     folderList;
	private ListView       mList;


	public static Fragment newInstance() {
		FrFolders fragment = new FrFolders();
		Bundle args = new Bundle();
		// Stores the fragment tag in its arguments.
		args.putString( "FRAGMENT_TAG", TAG );
		fragment.setArguments( args );
		return fragment;
	}


	@Override
	public void onCreate( Bundle savedInstanceState ) {
		Log.i( TAG, " onCreate() " + savedInstanceState );
		super.onCreate( savedInstanceState );
		setRetainInstance( true );

		getActivity().setTitle( R.string.fr_folders_title );
	}


	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only once the list view exists, so a resume before onCreateView does nothing.
		if( mList != null ) {
			update();
		}
	}


	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fr_folders, container, false );
		ToolbarHelper.setTitle( getActivity(), R.string.fr_folders_title );

		final FloatingActionButton fabFolder = (FloatingActionButton) view.findViewById( R.id.fab_folders );
		fabFolder.show();
		fabFolder.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				FrFolders.this.showAddDialog();
			}
		} );

		mList = (ListView) view.findViewById( R.id.folder_list );
		View emptyView = view.findViewById( android.R.id.empty );
		mList.setEmptyView( emptyView );
		mList.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		adapter = new FoldersAdapter( getActivity() );
		mList.setAdapter( adapter );
		// Long-pressing a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu( mList );
		update();
		return view;
	}


	/**
	 * Rebuilds the list only when the database is open; otherwise the current contents are kept
	 * and just rebound.
	 */
	private void update() {
		if( folderList == null ) {
			folderList = new FolderList();
		}
		if( smartSCAN_App.DB != null ) {
			folderList.clear();
			// Position 0 is always the synthetic "all folders" row, so database folders start at
			// position 1.
			folderList.add( new Folder( -1, getString( R.string.all_folders ), null ) );
			folderList.addAll( FolderQuery.getFolders() );
		}
		// Takes the adapter back from the list view; it is null when the list holds some other
		// adapter type.
		adapter = getAdapter();
		if( adapter != null ) {
			adapter.setFolderList( folderList );
		}
		if( mList != null ) {
			// Rebinding the adapter makes the list redraw from the rebuilt folderList.
			mList.setAdapter( adapter );
		}
	}


	private FoldersAdapter getAdapter() {
		if( mList == null ) {
			return null;
		}
		ListAdapter listAdapter = mList.getAdapter();
		return listAdapter instanceof FoldersAdapter ? (FoldersAdapter) listAdapter: null;
	}


	private void showAddDialog() {
		EditDialogFragment.Builder builder = new EditDialogFragment.Builder();
		builder.setEditLayout( R.layout.lo_edittext )
				.setHint( R.string.add_folder_dialog_hint )
				.allowEmpty( false )
				.setOkButtonName( R.string.ok )
				.title( R.string.add_folder_dialog_title )
				.setMessage( R.string.folder_enter_name );

		builder.create().setOnEnterHandler( new EditDialogFragment.OnEnterHandler() {
			@Override
			public boolean OnEnter( String input ) {
				// The database id is cast to int and the folder is appended locally without
				// reloading from the database.
				int id = (int) FolderQuery.insert( input, null );
				Folder folder = new Folder( id, input, null );
				folderList.add( folder );
				adapter.setFolderList( folderList );
				adapter.notifyDataSetChanged();
				return true;
			}
		} ).show( getFragmentManager() );
	}


	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		int id = v.getId();
		if( id == R.id.folder_list ) {
			ListView listView = (ListView) v;
			AdapterContextMenuInfo contextMenuInfo = (AdapterContextMenuInfo) menuInfo;
			Folder folder = (Folder) listView.getItemAtPosition( contextMenuInfo.position );
			// The "all folders" row at position 0 and a NO_FOLDER folder return before inflating,
			// so no menu appears for them.
			if( contextMenuInfo.position == 0 || folder._id == NO_FOLDER ) {
				return;
			}
			menu.setHeaderTitle( folder.title );
			getActivity().getMenuInflater().inflate( R.menu.folder_list_context_menu, menu );
		}
	}


	@Override
	public boolean onContextItemSelected( MenuItem item ) {

		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final Folder folder = (Folder) mList.getItemAtPosition( info.position );
		int id = item.getItemId();
		switch( id ) {
			case R.id.folder_list_menu_rename: {
				EditDialogFragment.Builder builder = new EditDialogFragment.Builder();
				builder.setValue( folder.title )
						.allowEmpty( false )
						.setHint( R.string.add_folder_dialog_hint )
						.title( R.string.rename_folder )
						.setMessage( getString( R.string.folder_rename_dialog_message ) )
						.setOkButtonName( R.string.ok )
						.setCancelButtonName( R.string.cancel );
				builder.create().setOnEnterHandler( new EditDialogFragment.OnEnterHandler() {
					@Override
					public boolean OnEnter( String input ) {
						// Sets the title on the entry at the pressed position, while
						// FolderQuery.update is given the item the list view returned for that
						// position.
						folderList.get( info.position ).title = input;
						FolderQuery.update( folder );
						adapter.setFolderList( folderList );
						adapter.notifyDataSetChanged();
						return true;
					}
				} ).show( getFragmentManager() );
				return true;
			}
			case R.id.folder_list_menu_delete: {
				// Removes the folder from the database, then from the local list by position.
				FolderQuery.delete( folder._id );
				folderList.remove( info.position );
				SharedPreferences preferences = getActivity().getSharedPreferences( getResources().getString( R.string.APP_PREFS ), Context.MODE_PRIVATE );
				// Resets the stored selected-folder position to 0, which in this list is the "all
				// folders" row, before the list is rebuilt.
				preferences.edit().putInt( getResources().getString( R.string.pref_folder_selected_position ), 0 ).apply();
				update();

				return true;
			}
			default: {
				return super.onContextItemSelected( item );
			}
		}
	}

}
