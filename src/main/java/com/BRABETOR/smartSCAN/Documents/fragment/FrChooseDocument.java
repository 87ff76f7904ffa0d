/*
 * Lets the user pick an existing document to receive the pages carried in the host activity's
 * intent. The page list is read once in onCreate. update fills the list with documents from the
 * database. Tapping a row hands that document's id to savePageToDoc, which records the id through
 * the app class and saves the pages behind a progress dialog; once they are saved, it ends the
 * activity with RESULT_OK. mList and mDocs are inherited fields, not declared here.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.adapter.DocumentChooserAdapter;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.smartSCAN_App;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.ToolbarHelper;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.util.List;

public class FrChooseDocument extends FrDocuments {
    public final static String TAG = "FR_CHOOSE_DOC";
    private List<Structures.Page> mPages;
    private ProgressDialogFragment progress;

    public static FrChooseDocument newInstance() {
        return new FrChooseDocument();
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareFragmentTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mPages and the dialog field across configuration changes
        // instead of re-reading the intent.
        setRetainInstance(true);
        Intent dataIntent = getActivity().getIntent();
        if(dataIntent != null){
            // mPages stays null when the intent lacks this extra, and savePageToDoc passes it on
            // unchanged.
            mPages = (List<Structures.Page>) dataIntent.getSerializableExtra("com.BRABETOR.smartSCAN_Android.Documents.page_list");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.i(TAG, " onCreateView ");
        View view = inflater.inflate(R.layout.fr_docs, container, false);
        prepareFragmentTitle();
        mList = (ListView) view.findViewById(R.id.DL_List);
        DocumentChooserAdapter adapter = new DocumentChooserAdapter(view.getContext(), this);

        mList.setAdapter(adapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row's item is a Structures.Document, and its _id picks the document the
                // pages are added to.
                DocumentChooserAdapter adapter = (DocumentChooserAdapter) parent.getAdapter();
                savePageToDoc(((Structures.Document) adapter.getItem(position))._id);
            }
        });

        // The ListView shows this view instead of rows whenever the adapter holds no items.
        mList.setEmptyView(view.findViewById(android.R.id.empty));
        TextView empty = (TextView)view.findViewById(android.R.id.text1);
        if (empty != null) {
            empty.setText("Extended fragment");
        }

        // Filling the adapter here matters because an update before onCreateView only refreshes
        // mDocs.
        update();
        return view;
    }

    private void prepareFragmentTitle(){
        ToolbarHelper.setTitle(getActivity(), R.string.fr_choose_document_title);
    }

    @Override
    public void update() {
        mDocs = DBHelper.DocumentQuery.getDocumentList();
        // This guard lets update run before the view exists, in which case only mDocs changes.
        if(mList != null)
            ((DocumentChooserAdapter) mList.getAdapter()).setDocsList(mDocs);
    }

    private void savePageToDoc(final int documentId) {
        // A fresh dialog replaces the field on every tap.
        initProgressDialog();
        final Activity activity = getActivity();
        // A detached fragment has no activity, so nothing is shown or saved then.
        if (activity != null) {
            progress.show(activity);
            // The target id is recorded before saving starts, not after it finishes.
            smartSCAN_App.setCreateDocId(activity, documentId);
            Utils.savePages(documentId, activity, mPages, new Utils.OnSavedListener() {
                @Override
                public void onSaved() {
                    // Saving may finish after the fragment is detached or its state saved, so the
                    // dialog is dismissed allowing state loss and the activity is fetched again.
                    progress.dismissAllowingStateLoss();
                    Activity currentActivity = getActivity();
                    if (currentActivity != null) {
                        currentActivity.setResult(Activity.RESULT_OK);
                        currentActivity.finish();
                    }
                }
            });

        }

    }

    private void initProgressDialog() {
        progress = ProgressDialogFragment.newInstance();
        progress.setMessage(getResources().getString(R.string.saving));
    }
}
