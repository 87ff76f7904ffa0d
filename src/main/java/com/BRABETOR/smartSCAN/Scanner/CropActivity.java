/*
 * Drives the crop step of scanning. The image comes either from a fresh camera shot, whose corners
 * are detected in the background, or from an existing page being re-cropped, whose stored corners
 * are used directly. An FrCropImage fragment lets the user adjust the corners and reports back
 * through cropListener. Accepted results collect in cropImages: "add" and "retake" reopen the
 * camera with request code 1, and each new shot runs through detection again. On accept, a warp
 * transformation runs over the whole list. Every background task reports to onTaskComplete, which
 * branches on the result type to show the crop screen, open DocumentBrowsePagerActivity or return
 * pages to the caller. currentCornerDetectionResult, the page being cropped now, is shared by the
 * listener, onTaskComplete and removeLastAddedCorners.
 */
package com.BRABETOR.smartSCAN.Scanner;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.BRABETOR.smartSCAN.CameraUtils.CameraResult;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.DocumentBrowsePagerActivity;
import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;
import com.BRABETOR.smartSCAN.FrCropImage;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.ScanActivity;
import com.BRABETOR.smartSCAN.utils.DialogHelper;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetection;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetectionNew;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetectionResult;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.OpenCvTaskCompleteListener;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.WarpTransformation;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class CropActivity extends ToolbarActivity implements OpenCvTaskCompleteListener {

    // кроме активити есть еще фрагмент, который будет отображаться
    // на этой активити

    public static int REQUEST_ADD_PICTURE;
    public static int REQUEST_RETAKE_PICTURE;
    /**
     * REQUEST_ADD_PICTURE and REQUEST_RETAKE_PICTURE stay 0 unless assigned elsewhere; the camera
     * is actually started with request code 1.
     */
    public static final int REQUEST_RECROP = 15;
    /**
     * Corner results accepted so far, one per page, in capture order; the whole list is passed to
     * the warp on accept.
     */
    public CornerDetectionResult.CornerDetectionResultList cropImages = new
            CornerDetectionResult.CornerDetectionResultList();
    /**
     * Holds the most recently created progress dialog; each background task gets a new one.
     */
    private ProgressDialogFragment progress;
    /**
     * Receives the crop fragment's decisions. Accept and add both store the current corners first;
     * cancel and retake store nothing.
     */
    public CropListener cropListener = new CropListener() {
        @Override
        public void onCornersAccept(float[] corners, float[] originalCorners) {
            addCornersToList(corners, originalCorners);
            showPreviewPager(cropImages);

        }

        @Override
        public void onCancel() {
            // Cancel discards every collected page and closes the activity.
            cropImages.clear();
            finish();

        }

        @Override
        public void onAdd(float[] corners, float[] originalCorners) {
            addCornersToList(corners, originalCorners);
            showCamera();
        }

        @Override
        public void onRetake() {
            // Retake reopens the camera without storing the current corners; the next shot then
            // replaces currentCornerDetectionResult.
            showCamera();
        }
    };
    /**
     * Path of the image being cropped: the camera's temp file, or the page's original or large
     * picture when re-cropping.
     */
    private String tempPath;
    private CornerDetectionResult currentCornerDetectionResult;
    /**
     * Orientation and perspective coefficient of the latest shot are kept here because detection
     * receives only the image bytes; onTaskComplete copies them onto the detected result.
     */
    private int currentImageOrientation;
    private float currentPerspectiveCoeff;
    private boolean isRecrop;

    /**
     * Skips storing when the last entry has the same file as the current result, so two accept or
     * add callbacks for one image do not create two pages. In that case the new corners are not
     * written to any entry.
     */
    private void addCornersToList(float[] corners, float[] originalCorners) {

        // если список не пустой и последний элемент - тот же файл, не добавляем
        if (cropImages.size() > 0 && cropImages.get(cropImages.size() - 1).file.equals(currentCornerDetectionResult.file))
            return;

        currentCornerDetectionResult.setOriginalCorners(originalCorners);
        currentCornerDetectionResult.setCorners(corners);
        cropImages.add(currentCornerDetectionResult);
    }

    /**
     * Called when the camera is cancelled after "add". Example: the list holds [p1, p2] with p2
     * current; cancelling removes p2 and leaves [p1]. If the current result was never stored,
     * indexOf returns -1 and nothing changes.
     */
    private void removeLastAddedCorners() {
        if (cropImages.size() == 0)
            return;
        int index = cropImages.indexOf(currentCornerDetectionResult);
        if (index >= 0)
            cropImages.remove(index);
    }

     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHamburgerHomeButtonEnable(false);

        // In re-crop mode no detection runs: the page's saved corners, angle and perspective
        // coefficient go straight to the crop screen.
        isRecrop = getIntent().getBooleanExtra("reCrop", false);
        if (isRecrop) {
            Structures.Page page = (Structures.Page) getIntent().getSerializableExtra("page");
            // The original image is preferred; the large picture is used only when originalPath is
            // empty.
            tempPath = page.originalPath.isEmpty() ? page.largePictureFileName : page.originalPath;
            currentCornerDetectionResult = new CornerDetectionResult();
            currentCornerDetectionResult.file = Utils.getDocumentFileName(tempPath);
            currentCornerDetectionResult.setCorners(page.corners);
            currentCornerDetectionResult.orientation = page.angle;
            currentCornerDetectionResult.perspectiveCoefficient = page.perspectiveCoeff;

            showCropScreen(currentCornerDetectionResult, cropListener);
        }
        else {
            // A fresh shot is read fully into memory and passed to detection. A read failure is
            // only printed, so no crop screen appears.
            CameraResult result = (CameraResult) getIntent().getSerializableExtra(FrCamera.PAR_CAMERARESULT);
            tempPath = result.getImagePath();
            currentImageOrientation = result.getOrientation();
            currentPerspectiveCoeff = result.getPerspectiveCoefficient();
            if (tempPath != null && !tempPath.isEmpty() )
                try {
                    detectCornersNew(FileUtils.readFileToByteArray(new File(tempPath)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }

    }

    @Override
    public int getLayoutRes() {
        // Provides the container that showCropScreen fills with the crop fragment.
        return R.layout.activity_fragment;
    }

    @Nullable
    @Override
    public Fragment createFragment() {
        // No fragment is supplied here; showCropScreen adds the crop fragment once corners exist.
        return null;
    }

    @Override
    public void onTaskComplete(Object taskResult) {

        // A failed task only sets a cancelled result carrying the exception message under
        // "result"; the activity is not finished here.
        if (taskResult instanceof Exception) {
            Intent result = new Intent();
            result.putExtra("result", ((Exception) taskResult).getMessage());
            setResult(Activity.RESULT_CANCELED, result);
        } else if (taskResult instanceof CornerDetectionResult.CornerDetectionResultList) {

            final CornerDetectionResult.CornerDetectionResultList corners = (CornerDetectionResult.CornerDetectionResultList) taskResult;

            // Only the last detected result is used, and an empty list shows nothing.
            if (corners.size() > 0) {
                currentCornerDetectionResult = corners.get(corners.size() - 1);
                currentCornerDetectionResult.orientation = currentImageOrientation;
                currentCornerDetectionResult.perspectiveCoefficient = currentPerspectiveCoeff;

                showCropScreen(currentCornerDetectionResult, cropListener);
            }

        } else if (taskResult instanceof WarpTransformation.WarpTransformationResultList) {

            WarpTransformation.WarpTransformationResultList paths = (WarpTransformation.WarpTransformationResultList) taskResult;

            // перекадрирование существующего документа
            int docId = getIntent().getIntExtra("$DocumentId", -1);
            if (docId != -1 ) {
                FrCropImage cropper = (FrCropImage) getFragmentManager().findFragmentByTag(FrCropImage.TAG);
                if (cropper != null) {
                    Activity activity = cropper.getActivity();
                    DocumentBrowsePagerActivity.startActivityDocResult(activity, paths, docId);
                }
                finish();
            }
            else {
                // создание нового документа
                if (getIntent().getBooleanExtra("reCrop", false)) {
                    Intent intent = new Intent();
                    intent.putExtra("pages", paths);
                    setResult(RESULT_OK, intent);
                } else {
                    String pickPackage = getIntent().getStringExtra(FrCamera.PAR_PICK_PACKAGE);
                    // For an ACTION_PICK flow the calling package is handed on, and the method
                    // returns without calling finish.
                    if (pickPackage != null) {
                        DocumentBrowsePagerActivity.startActivityNewDoc(this, paths, pickPackage);
                        return;
                    }
                    DocumentBrowsePagerActivity.startActivityNewDoc(this, paths);
                }
                finish();

            }
        }
        else if (taskResult instanceof WarpTransformation.WarpParams ){
            // A WarpParams result is shown as text in an alert. Pressing OK opens the page view on
            // the first result path, so at least one path is expected.
            DialogHelper.createOkAlertDialog(R.string.alert_warp_params, taskResult.toString(), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ArrayList<String> paths = ((WarpTransformation.WarpParams) taskResult).resultPaths;
                    DocumentBrowsePagerActivity.startActivityPage(CropActivity.this, paths, paths.get(0));
                    finish();
                }
            }).show();
        }
    }

    private void detectCorners(byte[] data) {
        CornerDetection cornerDetection = new CornerDetection(this, this, initProgressDialog());
        cornerDetection.execute(data);
    }
    /**
     * Each call starts a new detection task with its own progress dialog; the result arrives in
     * onTaskComplete.
     */
    private void detectCornersNew(byte[] data) {
        CornerDetectionNew cornerDetectionNew = new CornerDetectionNew(this, this, initProgressDialog());
        cornerDetectionNew.execute(data);
    }

    private void showCamera() {
        Intent intent = new Intent(this, ScanActivity.class);
        // Request code 1 is the one onActivityResult treats as a camera result.
        startActivityForResult(intent, 1);
    }

    private void showCamera(int requestCode){
        Intent intent = new Intent(this, ScanActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful shot is read back from the bundle nested under PAR_CAMERA_ARGS, matching
        // how FrCamera packs it. The shot's orientation and perspective coefficient are saved
        // before detection, because onTaskComplete reads them when detection finishes.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                CameraResult result;
                result = (CameraResult) data.getBundleExtra(FrCamera.PAR_CAMERA_ARGS).
                        getSerializable(FrCamera.PAR_CAMERARESULT);
                try {
                    byte[] cameraData = FileUtils.readFileToByteArray(new File(result.getImagePath()));
                    currentImageOrientation = result.getOrientation();
                    currentPerspectiveCoeff = result.getPerspectiveCoefficient();
                    detectCornersNew(cameraData);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // A cancelled camera undoes the page just stored by "add".
            if (resultCode == RESULT_CANCELED) {
                removeLastAddedCorners();
            }
        } else if (requestCode == 2) {
            // Request 2 passes its result code straight up to this activity's caller and closes.
            setResult(resultCode);
            finish();
        }
        // Request 1 is handled here in full: the base class would open a second crop screen.
        if (requestCode != 1) super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The contract between this activity and FrCropImage, implemented by cropListener.
     */
    public interface CropListener {
        void onCornersAccept(float[] corners, float[] originalCorners);

        void onCancel();

        void onAdd(float[] corners, float[] originalCorners);

        void onRetake();
    }

    /**
     * The first call creates the crop fragment and puts it in the container. Later calls reuse the
     * fragment under FrCropImage.TAG and pass it the new path, corners and orientation through
     * update; the re-crop flag is given only at creation.
     */
    private void showCropScreen(CornerDetectionResult cornerDetectionResult, CropListener cropListener) {
        FragmentManager manager = getFragmentManager();
        Bundle data = new Bundle();
        data.putString("path", cornerDetectionResult.file.getAbsolutePath());
        data.putFloatArray("corners", cornerDetectionResult.getCorners());
        data.putInt("Orientation", cornerDetectionResult.orientation);
        Fragment currentFragment = manager.findFragmentByTag(FrCropImage.TAG);
        if (currentFragment == null) {
            FrCropImage cropImage = FrCropImage.newInstance(
                    cornerDetectionResult.file.getAbsolutePath(),
                    cornerDetectionResult.getCorners(),
                    cornerDetectionResult.orientation,
                    cropListener,
                    isRecrop);
            FragmentTransaction t = manager.beginTransaction();
            t.replace(R.id.fragment_container, cropImage, FrCropImage.TAG);
            // commitAllowingStateLoss lets the fragment be added even when a task finishes after
            // the activity's state was saved, where a plain commit would throw.
            t.commitAllowingStateLoss();
        } else {
            ( (FrCropImage) currentFragment).update(data);

        }
    }

    private void showPreviewPager(CornerDetectionResult.CornerDetectionResultList corners) {

        final ArrayList<String> paths = new ArrayList<>();
        // The perspective coefficient comes from the "focalLength" float in APP_PREFS, defaulting
        // to 0, rather than from the individual shots.
        double perspectiveCoef = getSharedPreferences(
                getResources().getString(R.string.APP_PREFS),
                MODE_PRIVATE).getFloat(
                "focalLength", 0);

        WarpTransformation warp = new WarpTransformation(this, this, initProgressDialog(), perspectiveCoef);
        warp.execute(corners);
    }

    private ProgressDialogFragment initProgressDialog() {
        // Replaces the stored dialog on every call, so the field refers only to the latest task's
        // dialog.
        progress = ProgressDialogFragment.newInstance();
        return progress;
    }
    public interface OnPictureTakenCallback {
        void setData(byte[] data);
    }


}
