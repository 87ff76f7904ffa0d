/*
 * Builds a result intent that hands PDF exports of the documents selected in a list back to an app
 * that opened the activity with ACTION_PICK, then finishes the activity. onPreExecute shows a
 * progress dialog on the UI thread. doInBackground reads the list's checked positions and renders
 * each chosen document to a PDF file through getDocUri. It also grants the caller read and write
 * access to each content URI and packs the URIs into an ACTION_SEND intent. onPostExecute
 * dismisses the dialog, sets the intent as the result when one was built, and finishes. Without
 * ACTION_PICK no files are built and the activity simply finishes.
 */
package com.BRABETOR.smartSCAN.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures.Document;
import com.BRABETOR.smartSCAN.DataBase.Structures.DocumentList;
import com.BRABETOR.smartSCAN.DataBase.Structures.Page;
import com.BRABETOR.smartSCAN.DataBase.Structures.PageList;
import com.BRABETOR.smartSCAN.DataBase.Structures.PageSize;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;

import java.io.File;

import org.libharu.PdfDocument;

public class SendFilesTask extends AsyncTask<Object, Object, Intent> {
    private Activity act;
    private ListView mList;
    private DocumentList mDocs;
    private ProgressDialogFragment progressDialog;

    public SendFilesTask(Activity act, ListView mList, DocumentList docs) {
        this.act    = act;
        this.mList  = mList;
        this.mDocs  = docs;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created here on the UI thread, before the background work starts, so that
        // onPostExecute can dismiss it.
        progressDialog = ProgressDialogFragment.newInstance();
        progressDialog.setMessage(act.getString(R.string.str_uploading_documents));
        progressDialog.show(act);
    }

    /**
     * A null result means the activity was not started as a picker, and doInBackground then builds
     * nothing.
     */
    private String pickPackage(){
        String client = null;
        if(act != null){
            Intent i = act.getIntent();
            String action = i.getAction();
            if(Intent.ACTION_PICK.equals(action)){
                client = act.getCallingPackage();
            }
        }

        return client;
    }
    /**
     * Reads the document's pages, page size and orientation by id and draws each page into a new
     * PDF in list order. It saves the PDF to the file chosen by Utils.getDocumentPdfFile and
     * returns a content URI under the FileProvider authority. Any exception while building or
     * saving returns null, and callers skip that document.
     */
    private Uri getDocUri(Document doc, Context applicationContext){
        File pdfFile    = null;
        try {
            PageList pages      = DBHelper.PageQuery.getPageList(doc.getId());
            PageSize size       = DBHelper.DocumentQuery.getDocumentPageSizeValue(doc.getId());
            int orientation     = DBHelper.DocumentQuery.getDocumentPageOrientation(doc.getId());
            PdfDocument pdfDoc  = PdfDocument.createPdf();

            // compress all content types
            pdfDoc.setCompressionMode(15);

            for (Page page : pages) {
                PDFCreator.addPageToPdf(pdfDoc, page, size, orientation);
            }
            pdfFile   = Utils.getDocumentPdfFile(doc.getId(), doc.title);
            pdfDoc.saveToFile(pdfFile.getPath());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // This call sits outside the try, so an exception from getUriForFile, such as a file
        // outside the provider's configured paths, reaches the caller.
        return FileProvider.getUriForFile(applicationContext, "com.BRABETOR.smartSCAN.FileProvider", pdfFile);
    }

    @Override
    protected Intent doInBackground(Object... params) {
        String client = pickPackage();
        Context applicationContext = act.getApplicationContext();
        Intent intent = null;
        if( client != null) {
            // Checked positions are positions in the list as shown (it may be filtered).
            SparseBooleanArray checked = mList.getCheckedItemPositions();
            // getCheckedItemPositions returns null when the list has no choice mode.
            if(checked != null){
                DocumentList selected = new DocumentList();
                // The array can keep entries set to false for rows that were checked and then
                // unchecked. For example, {2: true, 5: false} selects only position 2.
                for (int i = 0; i < checked.size(); i++) {
                    if(checked.valueAt(i)){
                        int key = checked.keyAt(i);

                        // The cast requires the list adapter to hold Document items.
                        Document doc = (Document) mList.getItemAtPosition(key);
                        if(doc != null) {
                            selected.add(doc);
                        }
                    }
                }
                // ClipData on intents needs API 16; several documents go as a clip
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && selected.size()>1){
                    ClipData clip = null;

                    for (Document doc : selected) {
                        Uri uri = getDocUri(doc, applicationContext);
                        if(uri == null){
                            continue;
                        }
                        // Access is granted explicitly to the calling package for each URI, in
                        // addition to the grant flags later set on the intent.
                        applicationContext.grantUriPermission(client, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        applicationContext.grantUriPermission(client, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        ClipData.Item item = new ClipData.Item(uri);

                        // The first URI creates the clip with the uri-list MIME type, and later
                        // ones are appended. If every export fails, clip stays null and no intent
                        // is returned.
                        if(clip == null) clip = new ClipData(null, new String[] { "text/uri-list" }, item);
                        else clip.addItem(item);
                    }
                    if(clip != null) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setClipData(clip);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                else if(selected.size()>=1){
                    Document doc = selected.get(0);
                    Uri uri = getDocUri(doc, applicationContext);
                    if(uri != null) {
                        applicationContext.grantUriPermission(client, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        applicationContext.grantUriPermission(client, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setDataAndType(uri,"application/pdf");
                        // The display name is the document title with a .pdf suffix.
                        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, (doc.title + ".pdf"));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            }
        }
        return intent;
    }

    @Override
    protected void onPostExecute(Intent intent) {
        super.onPostExecute(intent);
        if(progressDialog != null){
            // dismissAllowingStateLoss avoids the exception that a plain dismiss would throw if
            // the activity saved its state while the work ran.
            progressDialog.dismissAllowingStateLoss();
        }
        // With a null intent the activity finishes without setting a result, so the caller
        // receives the default RESULT_CANCELED.
        if(act != null && !act.isFinishing()){
            if(intent != null) {
                act.setResult(Activity.RESULT_OK, intent);
            }
            act.finish();
        }

    }
}
