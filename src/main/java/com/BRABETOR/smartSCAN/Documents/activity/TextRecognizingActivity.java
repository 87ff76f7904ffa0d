/*
 * Runs text recognition on one document page and shows the text in a result fragment. The page, a
 * language code and a crop flag come in through the intent. A page that already has text opens
 * straight on the result, a page with crop turned off is recognized at once, and any other page
 * first gets a zone-selection fragment where the user picks corners. Picked corners go to a
 * background perspective warp, and its completion callback points mPath at the warped file and
 * asks for the language. Recognition copies the bundled language files into the data folder, loads
 * and rotates the bitmap, runs Tesseract in an AsyncTask and replaces the container with the
 * result fragment.
 */
package com.BRABETOR.smartSCAN.Documents.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.widget.Spinner;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;
import com.BRABETOR.smartSCAN.Documents.fragment.FrDocumentBasePage;
import com.BRABETOR.smartSCAN.Documents.fragment.FrOCRResult;
import com.BRABETOR.smartSCAN.Documents.fragment.FrOCRSelectZone;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetectionResult;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.OpenCvTaskCompleteListener;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.WarpTransformation;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Also acts as the warp task's listener, so a finished warp arrives in onTaskComplete.
 */
public class TextRecognizingActivity extends ToolbarActivity implements OpenCvTaskCompleteListener {

    public static final int TEXT_RECOGNIZING_REQUEST_CODE = 11;
    public static final String EXTRA_LANGUAGE = "com.BRABETOR.smartSCAN_Android.Documents.TextRecognizingActivity.language";
    public static final String EXTRA_RESULT_TEXT = "com.BRABETOR.smartSCAN_Android.Documents.TextRecognizingActivity.result_text";
    public static final String EXTRA_NEED_CROP = "com.BRABETOR.smartSCAN_Android.Documents.TextRecognizingActivity.need_crop";
    public static final String LANGUAGE_ENGLISH = "eng";
    public static final String LANGUAGE_SPANISH = "spa";
    /**
     * Resolved once when the class loads. The language-file copy targets it, and the Tesseract
     * init path is taken from it trimmed to its parent.
     */
    private static final String DATA_PATH = Utils.getTessDataFolder().getAbsolutePath();
    private static final String TESSDATA = "tessdata";
    private Structures.Page mPage;
    /**
     * True by default when the extra is absent; startRetry also reads it to decide what to show.
     */
    private boolean needCrop;
    /**
     * Starts as the page's own file name; after a warp it holds the warped file, and recognition
     * loads whatever it names.
     */
    private String mPath;
    /**
     * Stays null when neither the intent extra nor the saved preference supplies a language.
     */
    private String lang;

    /**
     * Replaced each time initProgressDialog runs, so only the most recently made dialog can be
     * dismissed in onPostExecute.
     */
    private ProgressDialogFragment progress;
    private TessBaseAPI tessApi;

    /**
     * Callback handed to the zone-selection fragment. Accept passes the chosen corners and the
     * original ones; cancel closes the activity.
     */
    public interface OnSelectAccept {
        void onSelectAccept(float corners[], float originalCorners[]);

        void onCancel();
    }

    public OnSelectAccept onSelectCallback = new OnSelectAccept() {
        @Override
        public void onSelectAccept(float[] corners, float[] originalCorners) {
            CornerDetectionResult cornerResult = new CornerDetectionResult();
            // The warp is given the page's full document file, the one the zone was chosen on,
            // plus the page's stored angle and perspective coefficient, so the user's corners are
            // applied to that image.
            cornerResult.file = Utils.getDocumentFileName(mPage.largePictureFileName);
            cornerResult.orientation = mPage.angle;
            cornerResult.perspectiveCoefficient = mPage.perspectiveCoeff;
            cornerResult.setOriginalCorners(originalCorners);
            cornerResult.setCorners(corners);
            SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.APP_PREFS), MODE_PRIVATE);
            // Read as a float and widened to double; it is 0 if the preference was never saved.
            double focalLength = preferences.getFloat("focalLength", 0);
            // A fresh progress dialog is made for the warp, and the activity is passed as the
            // listener so the result comes back through onTaskComplete.
            new WarpTransformation(TextRecognizingActivity.this, TextRecognizingActivity.this, initProgressDialog(), focalLength).execute(cornerResult);
        }

        @Override
        public void onCancel() {
            finish();
        }
    };

    /**
     * Each call makes a new dialog and keeps it in progress so the recognition task can dismiss it
     * later; nothing is shown here.
     */
    private ProgressDialogFragment initProgressDialog() {
        progress = ProgressDialogFragment.newInstance();
        return progress;
    }

    /**
     * Launch helper; the caller's onActivityResult sees TEXT_RECOGNIZING_REQUEST_CODE.
     */
    public static void startActivityForResult(Activity context, Structures.Page page, String lang, boolean needCrop) {
        Intent intent = new Intent(context, TextRecognizingActivity.class);
        intent.putExtra(FrDocumentBasePage.EXTRA_PAGE, page);
        intent.putExtra(EXTRA_LANGUAGE, lang);
        intent.putExtra(EXTRA_NEED_CROP, needCrop);
        context.startActivityForResult(intent, TEXT_RECOGNIZING_REQUEST_CODE);
    }

    @Override
    @Nullable
    public Fragment createFragment() {
        // The intent's language takes priority. The saved preference is read only when the extra
        // is missing and the key exists, so lang can end up null.
        lang = getIntent().getStringExtra(EXTRA_LANGUAGE);
        if (lang == null) {
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.APP_PREFS), MODE_PRIVATE);
            if (prefs.contains(getString(R.string.prefs_tesseract_language_key))) {
                lang = prefs.getString(getString(R.string.prefs_tesseract_language_key), LANGUAGE_ENGLISH);
            }
        }

        mPage = (Structures.Page) getIntent().getSerializableExtra(FrDocumentBasePage.EXTRA_PAGE);
        if (mPage != null) {
            mPath = mPage.largePictureFileName;
            // A missing extra means cropping is on.
            needCrop = getIntent().getBooleanExtra(EXTRA_NEED_CROP, true);

            Bundle bundle = new Bundle();
            bundle.putSerializable(FrDocumentBasePage.EXTRA_PAGE, mPage);

            // Text that was already recognized is shown without running OCR again, and the
            // language is passed along to the result fragment.
            if (mPage.ocrText != null && !mPage.ocrText.isEmpty()) {
                bundle.putString(EXTRA_RESULT_TEXT, mPage.ocrText);
                bundle.putString(EXTRA_LANGUAGE, lang);
                return FrOCRResult.newInstance(bundle);
            } else if (!needCrop) {
                // No fragment is returned on this path; the task's onPostExecute puts the result
                // fragment into the container once recognition ends.
                startRecognizing();
            } else {
                return FrOCRSelectZone.newInstance(bundle, onSelectCallback);
            }
        }
        // Also reached when the intent carries no page, which leaves the container empty.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHamburgerHomeButtonEnable(false);
        // After a restore the old fragment comes back and createFragment is not called, so the
        // page and its file are read from the intent here.
        if (mPage == null) {
            mPage = (Structures.Page) getIntent().getSerializableExtra(FrDocumentBasePage.EXTRA_PAGE);
            if (mPage != null) mPath = mPage.largePictureFileName;
        }
    }

    public void showLanguageDialog() {
        final Spinner spinner = (Spinner) LayoutInflater.from(this).inflate(R.layout.tr_language_dialog, null);

        // Spinner position 1 means Spanish and every other position means English, which matches
        // how the OK handler maps the choice back.
        if (lang != null && lang.equals(LANGUAGE_SPANISH)) {
            spinner.setSelection(1);
        } else {
            spinner.setSelection(0);
        }

        new AlertDialog.Builder(this)
                .setView(spinner)
                .setTitle(getString(R.string.text_recognizing_language_title))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (spinner.getSelectedItemPosition() != 1) {
                            lang = LANGUAGE_ENGLISH;
                        } else lang = LANGUAGE_SPANISH;
                        // Saved so that createFragment can fall back to this language on a later
                        // launch that has no language extra.
                        getSharedPreferences(getResources().getString(R.string.APP_PREFS), MODE_PRIVATE)
                                .edit()
                                .putString(getString(R.string.prefs_tesseract_language_key), lang)
                                .apply();
                        // Recognition starts only on OK; Cancel just closes the dialog and leaves
                        // the current fragment in place.
                        startRecognizing();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void startRecognizing() {
        new AsyncTask<Structures.Page, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                initProgressDialog();
                progress.setMessage("Recognizing");
                // Allowing state loss lets the dialog appear even after the activity's state has
                // been saved.
                progress.showAllowingStateLoss(getSupportFragmentManager(), "dialog");
            }

            @Override
            protected String doInBackground(Structures.Page... args) {
                // This empty string is returned when no page is passed or loading throws
                // IOException, and the result fragment then shows empty text.
                String recognizedText = "";

                if (args.length > 0) {
                    try {
                        Structures.Page page = args[0];
                        // Runs on the background thread before init so the language files are
                        // already on disk when Tesseract looks for them.
                        prepareTesseract();
                        // Picasso's get() loads synchronously, which is allowed here because this
                        // runs off the main thread. The image is rotated by the page's stored
                        // angle.
                        Bitmap bitmap = Picasso.with(TextRecognizingActivity.this)
                                .load(Utils.getDocumentFileName(mPath))
                                .rotate(page.angle).get();

                        tessApi = new TessBaseAPI();
                        // Tesseract gets the parent of the data folder, so a path such as
                        // /a/b/tessdata is cut at its last slash to /a/b.
                        tessApi.init(DATA_PATH.substring(0, DATA_PATH.lastIndexOf('/')), lang);
                        tessApi.setImage(bitmap);
                        recognizedText = tessApi.getUTF8Text();
                        // end() releases the engine after every run, and the next run builds a new
                        // instance.
                        tessApi.end();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return recognizedText;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (progress != null) {
                    progress.dismissAllowingStateLoss();
                }
                Bundle bundle = new Bundle();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                bundle.putString(EXTRA_RESULT_TEXT, s);
                bundle.putSerializable(FrDocumentBasePage.EXTRA_PAGE, mPage);
                // Replace rather than add, so the zone-selection or previous result fragment is
                // swapped out.
                ft.replace(R.id.fragment_container, FrOCRResult.newInstance(bundle));
                ft.commitAllowingStateLoss();
            }
        }.execute(mPage);
    }

    /**
     * Prepares the tessdata directory and copies the language files into it.
     */
    private void prepareTesseract() {
        try {
            // A failure to create the folder is only logged, and the copy below still runs.
            prepareDirectory(Utils.getTessDataFolder().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        copyTessDataFiles(TESSDATA);
    }

    /**
     * Copy language files from the given assets folder to the tessdata directory
     *
     * @param path Source path
     */
    private void copyTessDataFiles(String path) {
        try {
            // Lists the entries directly under the given asset folder; each one is copied by name
            // into DATA_PATH.
            String fileList[] = getAssets().list(path);

            for (String fileName : fileList) {
                String pathToDataFile = DATA_PATH + "/" + fileName;
                // Files already on disk are kept, so each language file is copied only on the
                // first run.
                if (!(new File(pathToDataFile)).exists()) {
                    InputStream in = getAssets().open(path + "/" + fileName);
                    // The copy takes the file's name only once complete, so a copy broken off
                    // midway is not taken for the language file and is made again next time.
                    OutputStream out = new FileOutputStream(pathToDataFile + ".part");
                    byte[] buff = new byte[1024];
                    int len;

                    // read returns -1 at end of stream, and the > 0 check stops the loop there.
                    while ((len = in.read(buff)) > 0) {
                        out.write(buff, 0, len);
                    }

                    in.close();
                    out.close();
                    new File(pathToDataFile + ".part").renameTo(new File(pathToDataFile));
                }
            }
        } catch (IOException e) {

        }
    }

    /**
     * Creates the directory if it does not exist yet
     *
     * @param path Directory path
     */
    private void prepareDirectory(String path) {

        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders.
            dir.mkdirs();
        }
    }

    @Override
    public void onTaskComplete(Object result) {
        // A failed warp reports its exception as the result, and the exception's message is set as
        // the canceled result for the caller.
        if (result instanceof Exception) {
            Intent intent = new Intent();
            Exception exception = (Exception) result;
            intent.putExtra("result", exception.getMessage());
            setResult(Activity.RESULT_CANCELED, intent);
        } else if (result instanceof WarpTransformation.WarpTransformationResultList) {
            WarpTransformation.WarpTransformationResultList results = (WarpTransformation.WarpTransformationResultList) result;
            // Only the first warped page is used. Its file becomes the recognition source, and the
            // language dialog then starts recognition.
            if (results.size() > 0) {
                mPath = results.get(0).largePictureFileName;
                showLanguageDialog();
            } else {
                // An empty result list closes the activity.
                finish();
            }
        }
    }

    public void startRetry() {
        // The condition reduces to needCrop or mPath still naming the page's own file. Zone
        // selection shows again in that case. For example, with crop off and mPath set to a warped
        // file, only the language dialog appears.
        if (!(!needCrop && !mPath.equals(mPage.largePictureFileName))) {
            Bundle bundle = new Bundle();
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            bundle.putSerializable(FrDocumentBasePage.EXTRA_PAGE, mPage);
            // The same onSelectCallback is reused, so a new selection goes through the warp again.
            ft.replace(R.id.fragment_container, FrOCRSelectZone.newInstance(bundle, onSelectCallback));
            ft.commitAllowingStateLoss();
        } else {
            showLanguageDialog();
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_fragment;
    }

}
