/*
 * Base activity that sets the subclass's layout, installs its Toolbar as the action bar, makes
 * Home finish the activity, and runs the import flow for pictures returned by other activities.
 * Gallery picks are copied with Utils.save and passed to CornerDetection. Its results come back
 * through onTaskComplete, which hands them to WarpTransformation, whose results then open
 * DocumentBrowsePagerActivity, either as a new document or added to mDocID. Camera results go
 * straight to CropActivity instead. Both tasks share one lazily created progress dialog, and
 * originalFiles is cleared at the start of each import.
 */
package com.BRABETOR.smartSCAN.Documents.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.BRABETOR.smartSCAN.CameraUtils.CameraResult;
import com.BRABETOR.smartSCAN.Documents.activity.DocumentBrowsePagerActivity;
import com.BRABETOR.smartSCAN.Documents.fragment.FrDocuments;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.Scanner.CropActivity;
import com.BRABETOR.smartSCAN.Scanner.FrCamera;
import com.BRABETOR.smartSCAN.utils.DialogHelper;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetection;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetectionResult;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.OpenCvTaskCompleteListener;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.WarpTransformation;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class ToolbarActivity extends BaseActivity implements OpenCvTaskCompleteListener {

    /**
     * Set in onCreate, so subclasses must call getToolbar only after super.onCreate has run.
     */
    protected Toolbar mToolbar;

    /**
     * PagerActivity declares its own EXTRA_DOCUMENT_ID with a different string, so the key used
     * depends on which class the reference resolves to.
     */
    public static final String EXTRA_DOCUMENTS_ID = "$DocumentIds";
    public static final String EXTRA_DOCUMENT_ID = "$DocumentId";

    public static final int REQUEST_CHOOSER_ACTIVITY = 2;
    public static final int REQUEST_PICK_ACTIVITY = 4;

    /**
     * -1 means no existing document; onTaskComplete uses this to choose between creating a new
     * document and adding pages to this id.
     */
    public int mDocID=-1;
    /**
     * Returns activity toolbar object
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before findViewById, and the layout must contain
        // R.id.toolbar.
        setContentView(getLayoutRes());
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
    }

    /**
     * Sets up Up|Hamburger button into toolbar
     *
     * @param enable TRUE if Hamburger button should be shown and FALSE for home Up button
     */
    public void setHamburgerHomeButtonEnable(boolean enable) {
        // This depends on setSupportActionBar in onCreate; calling it earlier would leave
        // supportActionBar null.
        final ActionBar supportActionBar = getSupportActionBar();

        // update button
        if (enable) supportActionBar.setHomeAsUpIndicator(R.mipmap.ic_menu_white_24dp);

        // show the button
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity whether it shows the hamburger or the Up icon.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Absolute paths of the pictures in the current import, reset for each gallery or camera
     * result.
     */
    private List<String> originalFiles = new ArrayList<String>();

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel the caller receives the same result code and data, and the activity finishes.
        // finish() only schedules closing, so the error dialog below still runs, and only for a
        // camera request with non-null data, showing its "result" string.
        if (resultCode == RESULT_CANCELED) {
            this.setResult(resultCode, data);
            this.finish();
            if (data == null) return;
            if (requestCode == FrDocuments.REQUEST_TAKE_PICTURE) {
                DialogHelper.showErrorAlertDialog(R.string.Error, data.getExtras().getString("result"), this);
            }
        }

        // Each RESULT_OK request code is checked by its own if, and a given code matches at most
        // one of them.
        if (resultCode == RESULT_OK) {
            if (requestCode == FrDocuments.REQUEST_CHOOSE_EXISTING) {
                final List<String> paths = Utils.retrieveDataFromIntent(data);
                originalFiles.clear();
                for (String path : paths) {
                    // Each picked file is copied first, and only non-empty absolute paths reach
                    // corner detection.
                    String originalPicturePath = Utils.save(this, path).getAbsolutePath();
                    if (!originalPicturePath.isEmpty()) {

                        originalFiles.add(originalPicturePath);
                    }
                }
                // This activity is the task's listener, so the detected corners arrive in
                // onTaskComplete.
                final CornerDetection detection = new CornerDetection(this, this, initProgressDialog());
                detection.execute(originalFiles);
            }
            // Camera pictures skip corner detection here: CropActivity receives the CameraResult
            // and the target document id.
            if (requestCode == FrDocuments.REQUEST_TAKE_PICTURE) {
                if (data != null) {
                    final Bundle extras = data.getBundleExtra(FrCamera.PAR_CAMERA_ARGS);
                    final CameraResult result = (CameraResult) extras.getSerializable(FrCamera.PAR_CAMERARESULT);
                    originalFiles.clear();
                    originalFiles.add(result.getImagePath());
                    Intent intent = new Intent(this, CropActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(FrCamera.PAR_CAMERARESULT, result);
                    // This uses ToolbarActivity's "$DocumentId" key, not PagerActivity's.
                    bundle.putInt(EXTRA_DOCUMENT_ID, mDocID);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }

            // This is ToolbarActivity's value 2.
            if (requestCode == REQUEST_CHOOSER_ACTIVITY) {
                finish();
            }

            if (requestCode == REQUEST_PICK_ACTIVITY) {
                // Passes the picker's result unchanged to whoever started this activity.
                setResult(resultCode,data);
                finish();
            }


        }


    }

    private ProgressDialogFragment progress;
    private CornerDetectionResult cornerDetectionResult;

    /**
     * One dialog instance is reused by both tasks and by every later import.
     */
    private ProgressDialogFragment initProgressDialog() {
        if (progress != null) return progress;

        progress = ProgressDialogFragment.newInstance();
        return progress;
    }

    @Override
    public void onTaskComplete(Object results) {
        // The two stages run in order: a corner list starts the warp, and a warp list opens the
        // browser. An empty list at either stage ends the flow without opening anything.
        if (results instanceof CornerDetectionResult.CornerDetectionResultList) {
            CornerDetectionResult.CornerDetectionResultList cornerResultList = (CornerDetectionResult.CornerDetectionResultList) results;
            if (cornerResultList.size() > 0) {
                final WarpTransformation wTransform = new WarpTransformation(this, this, initProgressDialog());
                wTransform.execute(cornerResultList);
            }
        }
        if (results instanceof WarpTransformation.WarpTransformationResultList) {
            WarpTransformation.WarpTransformationResultList warpResultList = (WarpTransformation.WarpTransformationResultList) results;
            if (warpResultList.size() > 0) {
                // -1 opens the warped pages as a new document; any other id adds them to that
                // document.
                if (mDocID == -1)
                DocumentBrowsePagerActivity.startActivityNewDoc(this, warpResultList);
                else DocumentBrowsePagerActivity.startActivityDocResult(this, warpResultList, mDocID);
            }
        }
    }
}
