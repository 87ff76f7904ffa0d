/*
 * Camera screen fragment: it shows a live CameraView and takes a picture either by the shutter
 * button or automatically in auto-shot mode. Each shot is written to one fixed temp file and
 * described by a CameraResult holding the path, orientation and perspective coefficient. When the
 * host activity was started with ACTION_PICK, the fragment starts CropActivity itself and passes
 * the calling package along. Otherwise it returns the result to the host's caller as RESULT_OK and
 * finishes the host. Focus callbacks drive the flash button, the auto or manual hint and the focus
 * indicator, and the preview follows the fragment's resume, pause and destroy.
 */
package com.BRABETOR.smartSCAN.Scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.BRABETOR.smartSCAN.CameraUtils.CameraResult;
import com.BRABETOR.smartSCAN.CameraUtils.CameraView;
import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.Settings.SettingsPreferencesHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FrCamera extends Fragment {
    /**
     * These keys are shared with CropActivity, which reads the result and pick package under the
     * same names.
     */
    public static final String PAR_CAMERARESULT = "$CameraResult";
    public static final String PAR_CAMERA_ARGS = "$CameraArguments";
    public static final String PAR_PICK_PACKAGE = "@PickPackage";

    // Storage Permissions variables
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    //persmissions method.
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Package-private so other code in the package can reach the view.
     */
    CameraView mCameraView;
    private ImageView mBtnFlash;
    private View mInfoAuto;
    private View mInfoMan;
    /**
     * Last picture bytes, static so they outlive the fragment instance; onTakePicture clears them
     * before each manual shot.
     */
    public static byte[] sData;
    /**
     * How long, in milliseconds, the mode hint stays visible.
     */
    private static final long SHOW_INFO_DELAY = 2000;
    /**
     * Cached calling package from an ACTION_PICK start; it stays null otherwise.
     */
    private String mPickPackage = null;




    //persmission method.
    @TargetApi(Build.VERSION_CODES.M)
    public static void verifyPermissions(Activity activity) {
        // Check if we have camera permission
        int permission = activity.checkSelfPermission(Manifest.permission.CAMERA);

        // Only the camera permission is checked, but when it is missing all three permissions in
        // PERMISSIONS_STORAGE are requested together.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            activity.requestPermissions(
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    public static FrCamera newInstance() {
        return new FrCamera();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fr_camera, container, false);
        mCameraView = (CameraView) rootView.findViewById(R.id.idCamera);
        mCameraView.setOnTakePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                sData = data;
                Activity activity = getActivity();
                // A null picture returns RESULT_CANCELED with no data.
                if (sData != null) {
                    CameraResult result = new CameraResult();
                    result.setOrientation(mCameraView.getPictureOrientation());
                    result.setImagePath(writeToFile(sData));
                    result.setPerspectiveCoefficient(mCameraView.getPerspectiveCoeff());
                    final String pickPackage = pickPackage();
                    // In the pick flow the fragment opens CropActivity for a result and returns
                    // without finishing, so the camera stays on the back stack.
                    if (pickPackage != null) {
                        final Intent intent = new Intent(activity.getApplicationContext(),
                                CropActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable(PAR_CAMERARESULT, result);
                        // -1 tells CropActivity to create a new document instead of re-cropping an
                        // existing one.
                        bundle.putInt("$DocumentId", -1);
                        bundle.putString(PAR_PICK_PACKAGE, pickPackage);
                        intent.putExtras(bundle);
                        activity.startActivityForResult(intent, ToolbarActivity.REQUEST_PICK_ACTIVITY);
                        return;
                    } else {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(PAR_CAMERARESULT, result);
                        // The result is nested in a bundle under PAR_CAMERA_ARGS; CropActivity
                        // reads it back with getBundleExtra.
                        intent.putExtra(PAR_CAMERA_ARGS, bundle);
                        activity.setResult(Activity.RESULT_OK, intent);
                    }
                } else {
                    activity.setResult(Activity.RESULT_CANCELED, null);
                }
                activity.finish();
            }
        });

        boolean isAuto = new SettingsPreferencesHelper(getActivity()).isAutoShotMode();
        mCameraView.setAutoShot(isAuto);
        final Button btnShutter = (Button) rootView.findViewById(R.id.TakePicture);
        btnShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakePicture(v);
            }
        });
        // In auto-shot mode the shutter is hidden until the camera reports a switch to manual
        // mode.
        btnShutter.setVisibility(isAuto ? View.GONE : View.VISIBLE);
        mBtnFlash = (ImageView) rootView.findViewById(R.id.idFlash);
        mBtnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleFlash returns the new mode, and setFlashMode uses it only to show or hide
                // the flash button.
                int flashMode = mCameraView.toggleFlash();
                setFlashMode(flashMode);
            }
        });

        mInfoAuto = rootView.findViewById(R.id.idInfoAuto);
        mInfoMan = rootView.findViewById(R.id.idInfoManual);

        // кратко показываем подсказку об автоматическом или ручном режиме
        final View info = isAuto ? mInfoAuto : mInfoMan;
        info.setVisibility(View.VISIBLE);
        info.postDelayed(new Runnable() {
            @Override
            public void run() {
                info.setVisibility(View.GONE);
            }
        }, SHOW_INFO_DELAY);


        // настройка специальной функции камеры
        mCameraView.setOnFocus(new CameraView.AutoFocusHandler() {
            @Override
            public void onFocus(int state, Camera camera) {
                // flag 0x100: flash state changed
                if ((state & CameraView.FLASH_FLAG) != 0) {
                    // The whole state, flag included, is passed on; setFlashMode hides the button
                    // only for FLASH_UNDEFINED.
                    setFlashMode(state);
                } else if (state == CameraView.FOCUS_STATE_NO_AUTO) { // switched to manual mode
                    mInfoAuto.setVisibility(View.GONE);
                    mInfoMan.setVisibility(View.VISIBLE);
                    // Switching to manual brings the shutter back and shows the manual hint for
                    // the same delay.
                    btnShutter.setVisibility(View.VISIBLE);
                    // Posting on the info view just uses its handler to hide mInfoMan later.
                    info.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mInfoMan.setVisibility(View.GONE);
                        }
                    }, SHOW_INFO_DELAY);
                } else {
                    // The focus indicator appears on every other state and is marked selected only
                    // when focus succeeded.
                    View focus = rootView.findViewById(R.id.idFocus);
                    // 129: focus succeeded
                    focus.setSelected(state == CameraView.FOCUS_STATE_FOCUSED);
                    focus.setVisibility(View.VISIBLE);
                }
            }
        });
        return rootView;
    }

    // calling package when the activity was started with ACTION_PICK
    private String pickPackage() {
        Activity activity = getActivity();
        if (activity != null && Intent.ACTION_PICK.equals(activity.getIntent().getAction()))
            mPickPackage = activity.getCallingPackage();
        return mPickPackage;
    }

    private void setFlashMode(int flashMode) {
        // The guard covers flash callbacks that arrive before the view is created.
        if (mBtnFlash == null)
            return;
        // 511: flash is not supported
        if (flashMode == CameraView.FLASH_UNDEFINED)
            mBtnFlash.setVisibility(View.GONE);
        else
            mBtnFlash.setVisibility(View.VISIBLE);
    }

    private String writeToFile(byte[] data) {

        // Every shot overwrites the same file, so only the latest picture exists on disk. A write
        // failure is only printed, and the path is still returned.
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/tempPhoto.file");

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
            bos.write(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    @Override
    public void onResume() {
        // The preview starts on every resume and stops on every pause, so the camera runs only
        // while the fragment is visible.
        mCameraView.startPreview();
        super.onResume();
    }

    @Override
    public void onPause() {
        mCameraView.stopPreview();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The camera is released when the fragment is destroyed.
        mCameraView.closeCamera();
        super.onDestroy();
    }

    public void onTakePicture(View v) {
        // Clearing the stored bytes first keeps data from an earlier shot from being reused if
        // this one produces none.
        sData = null;
        mCameraView.takePicture();
    }
}
