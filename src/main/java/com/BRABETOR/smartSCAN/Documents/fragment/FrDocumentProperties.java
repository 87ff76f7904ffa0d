/*
 * Shows and saves a document's title, folder, PDF page size and PDF orientation. For an existing
 * document id the fields are loaded from DocumentQuery and Save calls update. With no id, the
 * defaults come from settings, Save inserts a new document and stores the pages carried by the
 * activity's intent, and, if that intent names a receiving package, hands back one JPEG or a
 * generated PDF through a FileProvider URI. The three pick dialogs and Save share the zero-based
 * positions sizeId, orientationId and folderPos, and the stored size and orientation are one more
 * than those positions.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper.DocumentQuery;
import com.BRABETOR.smartSCAN.DataBase.DBHelper.FolderQuery;
import com.BRABETOR.smartSCAN.DataBase.DBHelper.PageSizeQuery;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.DataBase.Structures.Document;
import com.BRABETOR.smartSCAN.DataBase.Structures.Folder;
import com.BRABETOR.smartSCAN.DataBase.Structures.FolderList;
import com.BRABETOR.smartSCAN.DataBase.Structures.Page;
import com.BRABETOR.smartSCAN.DataBase.Structures.PageSize;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.Settings.SettingsPreferencesHelper;
import com.BRABETOR.smartSCAN.smartSCAN_App;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.FragmentSaveView;
import com.BRABETOR.smartSCAN.utils.PDFCreator;
import com.BRABETOR.smartSCAN.utils.ToolbarHelper;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.libharu.PdfDocument;

/**
 * Retained fragment that is the click listener for the folder, size and orientation text views.
 */
public class FrDocumentProperties extends FragmentSaveView implements View.OnClickListener {

	public static final String TAG = "FR_DOC_PROP";
	/**
	 * Argument key for the document id; a missing value reads as Structures.NO_ID and means a new
	 * document.
	 */
	public static final String EXTRA_DOCUMENT_ID = "com.BRABETOR.smartSCAN_Android.Documents.doc_id";

	/**
	 * Stays NO_ID until the first successful Save of a new document, which replaces it with the
	 * inserted id, so a later Save takes the update path.
	 */
	private int    docId;
	/**
	 * Zero-based positions into pageSizeList, the orientation string array and folderList; each
	 * starts at 0 when no stored or preferred value is found.
	 */
	private int    sizeId        = 0;
	private int    folderPos     = 0;
	private int    orientationId = 0;

	private EditText    mEdTitle;
	private TextView    sizeTextView;
	private TextView    folderTextView;
	private TextView    orientationTextView;
	private FolderList  folderList;
	private List<String> pageSizeList;
	/**
	 * Pages taken from the hosting activity's intent; null when that extra is absent, and only
	 * used when a new document is saved.
	 */
	private ArrayList<Page> mPages;

	public static FrDocumentProperties newInstance( final int doc_id ) {

		Bundle args  = new Bundle();
		args.putInt( EXTRA_DOCUMENT_ID, doc_id );
		FrDocumentProperties fragment = new FrDocumentProperties();
		fragment.setArguments( args );
		return fragment;
	}


	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The retained instance keeps docId, the picked positions and mPages across configuration
		// changes.
		setRetainInstance( true );
		Bundle args = getArguments();
		docId = args.getInt( EXTRA_DOCUMENT_ID, Structures.NO_ID );
		final Intent intent = getActivity().getIntent();
		if( intent != null ) {
			// Reads the page list from the activity's intent, not from the fragment arguments.
			mPages = (ArrayList<Page>) intent.getSerializableExtra( "com.BRABETOR.smartSCAN_Android.Documents.page_list" );
		}
	}


	@Override
	protected View createView( final LayoutInflater inflater,
							   final ViewGroup container,
							   final Bundle savedInstanceState ) {
		Log.i( TAG, " + createView" );
		View fr_layout = inflater.inflate( R.layout.fr_document_properties, container, false );
		setHasOptionsMenu( true );

		mEdTitle = (EditText) fr_layout.findViewById( R.id.fr_document_properties_title );
		folderTextView = (TextView) fr_layout.findViewById( R.id.fr_document_properties_folder );
		sizeTextView = (TextView) fr_layout.findViewById( R.id.fr_document_properties_pdf_size );
		orientationTextView = (TextView) fr_layout.findViewById( R.id.fr_document_properties_pdf_orientation );

		// Both lists are reloaded each time the view is built, so the saved positions index fresh
		// lists.
		pageSizeList = PageSizeQuery.getPageSizes();
		folderList = FolderQuery.getFolders();

		if( docId != Structures.NO_ID ) {
			String title = DocumentQuery.getDocumentName( docId );
			mEdTitle.setText(TextUtils.isEmpty( title ) ? getString( R.string.doc_name_default ):title);

			// Stored values are one-based, e.g. stored size 1 becomes position 0.
			sizeId = DocumentQuery.getDocumentPageSize( docId ) - 1;
			orientationId = DocumentQuery.getDocumentPageOrientation( docId ) - 1;
			int docFolderId = DocumentQuery.getDocumentFolder( docId );
			// Finds the list position of the document's folder; if none matches, folderPos keeps
			// its earlier value, 0 on first creation, and the first folder is shown.
			for( Folder f:folderList ) {
				if( f._id == docFolderId ) {
					folderPos = folderList.indexOf( f );
					break;
				}
			}
		} else {
			SettingsPreferencesHelper settingsPreferencesHelper = new SettingsPreferencesHelper( getActivity() );
			String pageSize = settingsPreferencesHelper.getPageSize();
			// The preferred size is used only if it is one of the listed names; otherwise sizeId
			// stays 0.
			if( pageSize != null && pageSizeList.contains( pageSize ) ) {
				sizeId = pageSizeList.indexOf( pageSize );
			}

			// Orientation preferences are matched against the same string array that the picker
			// and label show.
			List<String> orientList = Arrays.asList( getResources()
					.getStringArray( R.array.pdf_page_orientation_titles_values ) );
			String orient = settingsPreferencesHelper.getOrientation();
			if( orient != null && orientList.contains( orient ) ) {
				orientationId = orientList.indexOf( orient );
			}
			mEdTitle.setText( getString( R.string.doc_name_default ) );
		}
		// Puts the cursor after the existing title.
		mEdTitle.setSelection( mEdTitle.getText().length() );
		if( folderList.isEmpty() || folderPos == -1 ) {
			folderTextView.setText( R.string.document_properties_no_folder );
		} else {

			folderTextView.setText( folderList.get( folderPos ).title );
		}
		folderTextView.setOnClickListener( this );
		sizeTextView.setOnClickListener( this );
		sizeTextView.setText( pageSizeList.get( sizeId ) );
		orientationTextView.setOnClickListener( this );
		orientationTextView.setText( getResources().
				getTextArray( R.array.pdf_page_orientation_titles_values )[ orientationId ] );

		return fr_layout;
	}


	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard whenever the fragment pauses.
		closeKeyboard();
	}


	@Override
	public void onResume() {
		super.onResume();
		ToolbarHelper.setTitle( getActivity(), R.string.fr_document_properties_title );
	}


	@Override
	public void onClick( View view ) {
		// Each clickable field opens a single-choice dialog preselected at its current position.
		switch( view.getId() ) {
			case R.id.fr_document_properties_pdf_orientation: {
				final CharSequence[] items = getResources().
						getTextArray( R.array.pdf_page_orientation_titles_values );
				new AlertDialog.Builder( getActivity() )
						.setTitle( R.string.pref_pdf_page_orientation_dialog_title )
						.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								dialog.cancel();
							}
						})
						.setSingleChoiceItems( items, orientationId, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								// An orientation tap takes effect at once; Cancel leaves
								// orientationId unchanged.
								orientationId = which;
								orientationTextView.setText( items[ which ] );
								dialog.dismiss();
							}
						})
						.create().show();
				break;
			}
			case R.id.fr_document_properties_folder: {
				// Builds the labels so that label i is the title of folderList entry i, matching
				// folderPos.
				final String[] items = new String[ folderList.size()];
				for( Folder folder: folderList ) {
					items[folderList.indexOf( folder )] = folder.title;
				}
				// The choice counts only once OK confirms it.
				final int[] chosen = { folderPos };
				new AlertDialog.Builder( getActivity() )
						.setTitle( R.string.pref_folder_dialog_title)
						.setPositiveButton( R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										// Copies the pending choice; the range check keeps the
										// label update inside the item array.
										folderPos = chosen[ 0 ];
										if( folderPos >= 0 && folderPos < items.length ) {
											folderTextView.setText( items[ folderPos ] );
										}
										dialog.dismiss();
									}
								} )
						.setSingleChoiceItems(items, folderPos, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								chosen[ 0 ] = which;
							}
						})
						.create().show();
				break;
			}
			case R.id.fr_document_properties_pdf_size: {
				final String[] pdf_page_size_names = pageSizeList.toArray( new String[ pageSizeList.size() ] );
				new AlertDialog.Builder( getActivity() )
						.setTitle( R.string.pref_pdf_page_size_dialog_title )
						.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which ) {
								dialog.cancel();
							}
						})
						.setSingleChoiceItems(pdf_page_size_names, sizeId, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								// A size tap takes effect at once; Cancel leaves sizeId unchanged.
								sizeId = which;
								sizeTextView.setText( pdf_page_size_names[ sizeId ] );
								dialog.dismiss();
							}
						})
						.create().show();
				break;
			}
			default: {
				break;
			}
		}
	}


	@Override
	public void onCreateOptionsMenu( final Menu menu, final MenuInflater inflater ) {
		inflater.inflate( R.menu.document_properties_menu, menu );
		super.onCreateOptionsMenu( menu, inflater );
	}


	private void closeKeyboard() {
		if( mEdTitle != null ) {
			// Hides the keyboard for the title field's window; skipped before the view exists.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Activity.INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow( mEdTitle.getWindowToken(), 0 );
		}
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		// Only the Save item is handled here; every item still reaches the superclass afterwards.
		if( item.getItemId() == R.id.ND_Save ) {
			closeKeyboard();
			String title = mEdTitle.getText().toString();
			// Only a zero-length title is rejected; a title of spaces passes.
			if( title.isEmpty() ) {
				mEdTitle.setError( "Title must not be empty!" );
				mEdTitle.requestFocus();
			} else {
				// Converts positions back to stored one-based values, e.g. position 1 becomes 2.
				final int pageOrientation = orientationId + 1;
				final int pageSize = sizeId + 1;
				if( docId == Structures.NO_ID ) {
					final Document document = new Document();
					document.title = title;
					document.pageSize = pageSize;
					document.pageOrientation = pageOrientation;
					// The new document gets the id of the folder at folderPos.
					document.folderId = folderList.get( folderPos )._id;
					docId = DocumentQuery.insert( document );
					final Activity act = getActivity();
					if( act != null ) {
						// Records the created id in the app when the activity is still attached.
						smartSCAN_App.setCreateDocId( act, docId );
						if( mPages != null ) {
							final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
							dialog.setMessage( "Saving"  );
							dialog.show( act );
							// A shallow copy is kept for building the returned file once saving
							// finishes.
							final ArrayList<Page> pages = new ArrayList<>( mPages );
							Utils.savePages( docId, getActivity(), mPages, new Utils.OnSavedListener() {
								@Override
								public void onSaved() {
									dialog.dismissAllowingStateLoss();
									// The "@PickPackage" extra decides whether a file is returned
									// to another app or only a result code.
									final String receivingPackage = act.getIntent().getStringExtra( "@PickPackage" );
									final Context appContext = act.getApplicationContext();
									if( receivingPackage != null ) {
										File file = null;
										String fileName = null;
										// One page is sent as its large picture file with a ".jpg"
										// name; two or more pages are rendered into a PDF named
										// after the title.
										final boolean isSingleFile = pages.size() == 1;
										if( isSingleFile ) {
											final Page page = pages.get( 0 );
											file = new File( page.largePictureFileName );
											fileName = title + ".jpg";
										} else {
											try {
												// The PDF uses the document's stored page size and
												// the orientation chosen here.
												PageSize mediaPageSize = DocumentQuery.getDocumentPageSizeValue( docId );
												final PdfDocument pdfDocument = PdfDocument.createPdf();
												// 15 enables all compression modes
												pdfDocument.setCompressionMode( 15 );
												for( Page page:pages ) {
													PDFCreator.addPageToPdf( pdfDocument, page, mediaPageSize, pageOrientation );
												}
												fileName = title + ".pdf";
												file = Utils.getPDFsFileName( fileName );
												pdfDocument.saveToFile( file.getPath() );
											} catch( Exception e ) {
												e.printStackTrace();
												// Without its file nothing goes to the receiving package.
												act.setResult( Activity.RESULT_CANCELED );
												act.finish();
												return;
											}
										}
										// FileProvider builds a content URI for the file under
										// this authority, and the receiving package is granted
										// read access to it.
										final Uri contentUri = FileProvider.getUriForFile( appContext,
												"com.BRABETOR.smartSCAN.FileProvider", file );
										appContext.grantUriPermission( receivingPackage, contentUri,
												Intent.FLAG_GRANT_READ_URI_PERMISSION );
										Intent resultIntent = new Intent( Intent.ACTION_SEND );
										resultIntent.setDataAndType( contentUri,
												isSingleFile ? "image/*" : "application/pdf" );
										// Passes the file name along with the URI.
										resultIntent.putExtra( "android.intent.extra.shortcut.NAME", fileName );
										resultIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
										act.setResult( Activity.RESULT_OK, resultIntent );
									} else {
										// Without a receiving package the pages are saved and the
										// activity just returns OK.
										act.setResult( Activity.RESULT_OK );
									}
									// Both result paths finish the activity only after saving has
									// completed.
									act.finish();
								}
							} );
						} else {
							// With no pages the result is CANCELED and the activity is not
							// finished here.
							act.setResult( Activity.RESULT_CANCELED );
						}
					}
				} else {
					// An existing document is updated in one call, then this fragment is popped
					// from the back stack.
					DocumentQuery.update( docId, pageOrientation, pageSize, title, folderList.get( folderPos )._id );
					getFragmentManager().popBackStackImmediate();
					smartSCAN_App.setCreateDocId( getActivity(), docId );
				}
			}
		}

		return super.onOptionsItemSelected( item );
	}
}
