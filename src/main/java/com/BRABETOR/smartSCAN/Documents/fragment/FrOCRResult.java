/*
 * Shows recognised text in an editable field and acts on it: save it to the page record and return
 * it, ask the activity to retry recognition, share it by email or a send intent, or print it. The
 * page and the text arrive through the arguments in onCreate. Printing takes two steps: print()
 * loads the escaped text into the WebView, and the WebViewClient's onPageFinished then starts the
 * system print job, so a job only begins once the page has loaded.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.TextRecognizingActivity;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.Dialogs.MenuDialog;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.text.SimpleDateFormat;

public class FrOCRResult extends Fragment {

    /**
     * Used only as the surface that renders the text for printing.
     */
    private WebView mWebView;
    private EditText editText;
    private Structures.Page mPage;
    private String resultText;

    public static FrOCRResult newInstance(Bundle args) {

        FrOCRResult frOCRResult = new FrOCRResult();
        frOCRResult.setArguments(args);
        return frOCRResult;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            // These keys must match the ones used when the arguments bundle is built; a missing
            // key leaves the field null.
            mPage = (Structures.Page) bundle.getSerializable("com.BRABETOR.smartSCAN_Android.Documents.page");
            resultText = bundle.getString("com.BRABETOR.smartSCAN_Android.Documents.TextRecognizingActivity.result_text");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_text_recognizing, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fr_text_recognizing, container, false);

        editText = (EditText) view.findViewById(R.id.text_recognizing_result_text);

        // A null or empty result leaves the field as the layout defines it.
        if (resultText != null && !resultText.isEmpty()) {
            editText.setText(resultText);
        }

        mWebView = (WebView) view.findViewById(R.id.text_recognizing_webview);
        mWebView.setWebViewClient(new WebViewClient() {

            // The print APIs used here exist from API 19, and this only runs after print(), which
            // returns early below 19.
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onPageFinished(WebView view, String url) {

                PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

                String documentName = DBHelper.DocumentQuery.getDocumentName(mPage._docID);
                PrintDocumentAdapter printAdapter;

                // From API 21 the document name from the database names the print document; older
                // versions use the no-argument adapter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    printAdapter = mWebView.createPrintDocumentAdapter(documentName);
                } else {
                    printAdapter = mWebView.createPrintDocumentAdapter();
                }


                printManager.print(getString(R.string.app_name) + " Document", printAdapter,
                        new PrintAttributes.Builder().build());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView handle any navigation itself.
                return false;
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.text_recognizing_save:

                // return back the text to detail page
                Intent resultIntent = new Intent();
                String content = editText.getText().toString();

                mPage.ocrText = content;
                mPage.newNumber = mPage.number;
                // The edited text, not the original result, is written to the page before it is
                // returned through the activity result.
                DBHelper.PageQuery.updatePage(mPage, mPage._docID);

                resultIntent.putExtra("ocr_text", content);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
                break;

            case R.id.text_recognizing_retry:
                ((TextRecognizingActivity) getActivity()).startRetry();
                break;

            case R.id.text_recognizing_send:
                showSendOptions();
                break;

            case R.id.text_recognizing_print:
                print();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The switch compares which with item ids from the share menu, so it expects the dialog to
     * pass the chosen item's id.
     */
    private void showSendOptions() {

        MenuDialog.build()
                .menu(R.menu.menu_text_recognizing_share_options)
                .title(R.string.menu_page_send_title)
                .icon(android.R.drawable.ic_menu_upload)
                .action(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case R.id.email_as_text:

                                emailAsText();
                                break;

                            case R.id.send_as_text:

                                sendAsText();
                                break;
                        }
                    }
                })
                .show(getFragmentManager());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Hides printing on the same API levels where print() does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            menu.findItem(R.id.text_recognizing_print).setVisible(false);
        }
    }


    private void print() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // Escape the text so it is printed literally, then keep line breaks
        String formattedContent = String.format("<html><body><p>%s</p></body></html>",
                TextUtils.htmlEncode(editText.getText().toString()).replace("\n", "<br>"));

        // Loading this page triggers onPageFinished, which starts the print job; text a<b, a line
        // break, then c becomes a&lt;b<br>c inside the paragraph.
        mWebView.loadDataWithBaseURL(null, formattedContent, "text/HTML", "UTF-8", null);
    }

    private void sendAsText() {

        Intent sendIntent = new Intent();
        sendIntent.setAction(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Passes the field's Editable CharSequence itself rather than a String copy.
        sendIntent.putExtra(Intent.EXTRA_TEXT, editText.getText());

        Utils.enableLockScreen(false);
        getActivity().startActivity(Intent.createChooser(sendIntent, "Share text to..."));
    }

    private void emailAsText() {

        String documentName = DBHelper.DocumentQuery.getDocumentName(mPage._docID);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // An empty recipient array leaves the address for the user to fill in.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        // SimpleDateFormat.getInstance() uses the default locale's short date and time style, so
        // the subject is the document name, the page number and the current moment.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, documentName + ", page " + mPage.number + " - "
                + SimpleDateFormat.getInstance().format(System.currentTimeMillis()));
        emailIntent.putExtra(Intent.EXTRA_TEXT, editText.getText());

        Utils.enableLockScreen(false);
        getActivity().startActivity(Intent.createChooser(emailIntent, "Email text via..."));
    }

}
