package com.BRABETOR.smartSCAN.CameraUtils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Capturing image from camera.
 * Using TextureView for drawing image in this class easily to use without layout xml
 */
public class CameraView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Constant TAG.
     */
    private static final String TAG = "CameraView";

    /**
     * Flag: No auto mode flag
     */
    public static final int FOCUS_FLAG     = 0x0080;
    /**
     * Mask: Focus flag mask
     */
    public static final int FOCUS_MASK     = 0x007F;
    /**
     * Value: None auto focusing
     */
    public static final int FOCUS_STATE_NO_AUTO = 0x00FF;
    /**
     * Value: Auto focusing start, Focusing
     */
    public static final int FOCUS_STATE_STARTED = 0x0080;
    /**
     * Value: Focused
     */
    public static final int FOCUS_STATE_FOCUSED = 0x0081;

    /**
     * Flag: flash state flag
     */
    public static final int FLASH_FLAG     = 0x0100;
    /**
     * Mask: flash mask
     */
    public static final int FLASH_MASK     = 0x00FF;
    /**
     * Value: Force disable flash
     */
    public static final int FLASH_OFF      = 0x0000;
    /**
     * Value: Force enable flash
     */
    public static final int FLASH_ON       = 0x0001;
    /**
     * Value: Auto mode flash
     */
    public static final int FLASH_AUTO     = 0x0002;
    /**
     * Value: None flash
     */
    public static final int FLASH_UNDEFINED = 0x01FF;

    /**
     * Interface for auto focusing event
     * You can update state automatically with flash state(off or on) and focus state.
     */
    public interface AutoFocusHandler {
        /**
         * Send view state for libray user
         * @param state integer value of state. value is return of FLASH_* and FOCUS_*.
         * @param camera referring {@link android.hardware.Camera}
         */
        void onFocus(int state, Camera camera);
    }

    /**
     * Property for camera instance
     */
    private Camera mCamera;
    /**
     * Property for camera info
     */
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    /**
     * Property for camera id
     * If you want use front camera, change to {@link Camera.CameraInfo#CAMERA_FACING_FRONT}
     */
    private int mCameraID = 0;
    /**
     * Degrees passed to setDisplayOrientation, always 0, 90, 180 or 270 once initPreview has run.
     */
    private int mOrientation = 0;
    private boolean mAutoFocus = false;
    /**
     * Flag for auto taking picture
     */
    private boolean mAutoShot = false;

    /**
     * True only when the camera reports FOCUS_MODE_CONTINUOUS_PICTURE; it decides whether
     * initFocus schedules continuous focus.
     */
    private boolean mFocusCon = false;
    private boolean mFocusAuto = false;

    /**
     * Current flash choice, one of FLASH_OFF, FLASH_ON, FLASH_AUTO or FLASH_UNDEFINED.
     */
    private int mFlash = FLASH_AUTO;
    /**
     * Bit set of FLASH_ON and FLASH_AUTO for the modes the device supports; 0 means no usable
     * flash.
     */
    private int mFlashFlags = 0;
    private Camera.PictureCallback mOnTakePicture = null;
    private AutoFocusHandler mOnFocus = null;

    /**
     * Delay time to stabilize focus after focusing
     */
    private static final long DELAY_AFTER_FOCUSED = 1000;
    /**
     * If no focus-finished event arrives within this time, listeners are told FOCUS_STATE_NO_AUTO.
     */
    private static final long DELAY_WAIT_FOCUSED = 10000;
    /**
     * Wait after preview start before switching to continuous focus.
     */
    private static final long DELAY_BEFORE_START = 1500;

    /**
     * Runnable object for taking picture (in auto shot mode only; manual mode waits for the shutter)
     */
    private Runnable mTakeHandler = new Runnable() {
        @Override
        public void run() {
            if (mAutoShot) takePicture();
        }
    };

    /**
     * Runnable for camera that is focused but not called callback function
     */
    private Runnable mWaitFocusHandler = new Runnable() {
        @Override
        public void run() {
            // waitFocus reschedules this on every focus event, so it only fires after 10 s without
            // another one.
            if (mOnFocus != null) {
                mOnFocus.onFocus(FOCUS_STATE_NO_AUTO, mCamera);
            }
        }
    };

    /**
     * Constructor
     * @param context application's context
     */
    public CameraView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor
     * @param context application's context
     * @param attrs layout attribute
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor
     * @param context application's context
     * @param attrs layout attribute
     * @param defStyle default style of Android
     */
    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initialize
     */
    private void init() {
        setSurfaceTextureListener(this);
    }

    /**
     * Find Biggest Picture Size.
     * If you have small bitmap memory, you must change the algorithm for finding model's max picture memory size.
     */
    public void setPictureSize() {
        // Requires an open camera. Picks the widest size whose sides are both under 4096. If none
        // qualifies, the first listed size is kept.
        Camera.Parameters p = mCamera.getParameters();
        List<Camera.Size> lst = p.getSupportedPictureSizes();
        Camera.Size big = lst.get(0);
        int msize = 0;
        for(Camera.Size sz: lst) {
            if(sz.width < 4096 && sz.height < 4096 && msize < sz.width) {
                msize = sz.width;
                big = sz;
            }
        }
        p.setPictureSize(big.width, big.height);
        mCamera.setParameters(p);
    }

    /**
     * If camera is front, you must rotate taken camera.
     * @return taken camera's screen orientation. it is same device's orientation.
     */
    public int getPictureOrientation() {
        int result;
        result = mOrientation;
        // A front camera mirrors, so its angle is reversed: 90 becomes 270, while 0 and 180 stay
        // the same.
        if(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            result = (360 - result) % 360;
        return result;
    }

    /**
     * Getting perspective coefficient for just calculating realsize of sheet.
     * @return focal length in pixels, width / (2 * tan(angle / 2)); falls back to a 50 degree angle and 1280 width.
     */
    public float getPerspectiveCoeff() {
        // Fallbacks for when no camera is open: a 50 degree view and 1280 px width give 1280 / (2
        // * tan 25°), about 1372.5.
        float angle = 50.f;
        float width = 1280.f;
        if(mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            Camera.Size sz = param.getPictureSize();
            if(param != null) {
                angle = param.getHorizontalViewAngle();
                width = sz.width;
                // Reported angles outside 20 to 150 degrees are treated as unreliable and replaced
                // by 50.
                if(angle < 20.f || angle > 150.f)
                    angle = 50.f;
            }
        }
        double coef = width / (2.0*Math.tan(Math.toRadians(angle/2.0)));
        return (float)coef;
    }

    /**
     * Open camera. This method is not auto start, you must start preview after this call.
     * @return opend camera instance
     */
    public Camera openCamera() {
        // Opening only when mCamera is null means repeated calls reuse the one instance instead of
        // reopening the device.
        if(mCamera == null) {
            mCamera = Camera.open(mCameraID);
            Camera.getCameraInfo(mCameraID, mCameraInfo);
            setPictureSize();
        }
        return mCamera;
    }

    /**
     * Start camera view
     */
    public void startPreview() {
        if(mCamera == null) {
            return;
        }
        mCamera.startPreview();
    }

    /**
     * Stop camera view
     */
    public void stopPreview() {
        if(mCamera == null)
            return;
        mCamera.stopPreview();
    }

    /**
     * Close Opened camera instance
     */
    public void closeCamera() {
        if(mCamera == null) {
            return;
        }
        // Preview must stop before release. Clearing the field lets openCamera open the camera
        // again later.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * Taking image from camera
     */
    public void takePicture() {
        if(mCamera == null) {
            return;
        }
        try {
            // Only the JPEG callback is passed. Failures, such as calling this while a capture is
            // already running, are logged rather than thrown.
            mCamera.takePicture(null, null, mOnTakePicture);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnTakePicture(Camera.PictureCallback onTakePicture) {
        mOnTakePicture = onTakePicture;
    }

    public void setOnFocus(AutoFocusHandler onFocus) {
        mOnFocus = onFocus;
    }

    /**
     * Notify start focusing
     * @param pt focus point of touched
     */
    private void startFocusing(PointF pt) {
        Log.i(TAG, "startFocusing: " + pt);
        // A new focus cycle cancels any pending delayed shot from the previous one.
        removeCallbacks(mTakeHandler);
        if(mOnFocus != null) {
            mOnFocus.onFocus(FOCUS_STATE_STARTED, mCamera);
        }
    }

    /**
     * Notify finish focusing
     * @param result result of focusing
     */
    private void finishFocusing(boolean result) {
        Log.i(TAG, "finishFocusing: " + result);
        if(result) {
            if(mOnFocus != null) {
                mOnFocus.onFocus(FOCUS_STATE_FOCUSED, mCamera);
            }
        } else {
            if(mOnFocus != null) {
                mOnFocus.onFocus(FOCUS_STATE_NO_AUTO, mCamera);
            }
        }
    }

    /**
     * wait completed focusing after finished callback called of {@link android.hardware.Camera.AutoFocusCallback}
     */
    private void waitFocus() {
        // Removing the callback first keeps only one timeout pending, restarting the 10 s window.
        removeCallbacks(mWaitFocusHandler);
        postDelayed(mWaitFocusHandler, DELAY_WAIT_FOCUSED);
    }

    /**
     * Initialize after surface created.
     *
     * @param cam camera to init
     * @param width width of width
     * @param height height of height
     */
    private void initPreview(Camera cam, int width, int height) {
        if(cam == null)
            return;
        Camera.Parameters param = cam.getParameters();
        Camera.Size size;
        if(param == null) {
            return;
        }

        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        int deg = 0;
        mOrientation = 0;
        // setup mOrientation of preview
        switch(d.getRotation()) {
            case Surface.ROTATION_90:
                deg = 90;
                break;
            case Surface.ROTATION_180:
                deg = 180;
                break;
            case Surface.ROTATION_270:
                deg = 270;
                break;
            default:
                deg = 0;
                break;
        }

        // Front camera: add the display rotation, then negate to undo the mirror. For example,
        // sensor 270 with rotation 0 gives 270, then 90. Back camera: sensor 90 with rotation 90
        // gives (90 - 90 + 360) % 360 = 0.
        if(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mOrientation = (mCameraInfo.orientation + deg) % 360;
            mOrientation = (360 - mOrientation) % 360;  // compensate the mirror
        } else
            mOrientation = (mCameraInfo.orientation - deg + 360) % 360;

        cam.setDisplayOrientation(mOrientation);
        Log.i(TAG, "initPreview: Display Orientation:" + mOrientation);

        size = param.getPreviewSize();
        if(size == null)
            return;
        float previewRatio = size.width / (float)size.height;
        float surfaceRatio = width / (float)height;
        if(previewRatio == surfaceRatio)
            return;
        // When the preview is turned a quarter, its aspect ratio is compared upside down.
        if(mOrientation == 90 || mOrientation == 270)
            previewRatio = 1/previewRatio;
        float sx = 1.f, sy = 1.f;
        float tx = 0.f, ty = 0.f;
        // Stretch one axis so the preview covers the surface, and centre the overflow. Example: a
        // rotated preview of 0.5625 on a 1080x1440 surface (0.75) gives sy = 1.333 and ty = -1440
        // * 0.333 / 2 = -240.
        if(previewRatio > surfaceRatio) {
            sx = previewRatio / surfaceRatio;
            tx = -width * (sx-1) / 2.f;
        } else {
            sy = surfaceRatio / previewRatio;
            ty = -height * (sy-1) / 2;
        }

        Matrix mat = new Matrix();
        mat.setScale(sx, sy);
        mat.postTranslate(tx, ty);
        this.setTransform(mat);
    }

    /**
     * Setup auto flash mode
     */
    private void initFocus(final Camera cam) {
        if(cam == null)
            return;
        try {
            final Camera.Parameters param = cam.getParameters();
            if(param == null)
                return;
            List<String> modes = param.getSupportedFlashModes();
            if(modes != null) {
                // Whenever ON or AUTO is missing, the flash falls back to OFF. The flags still
                // record whichever mode is present, so toggleFlash can offer it.
                mFlashFlags = 0;
                if(modes.contains(Camera.Parameters.FLASH_MODE_AUTO))
                    mFlashFlags |= FLASH_AUTO;
                else
                    mFlash = FLASH_OFF;
                if(modes.contains(Camera.Parameters.FLASH_MODE_ON))
                    mFlashFlags |= FLASH_ON;
                else
                    mFlash = FLASH_OFF;
                setFlashMode(mFlash);
            } else {
                mFlash = FLASH_UNDEFINED;
            }
            if(mFlashFlags == 0)
                mFlash = FLASH_UNDEFINED;
            if(mOnFocus != null) {
                // FLASH_FLAG marks this as a flash state rather than a focus state.
                // FLASH_UNDEFINED already contains the flag, so the value stays 0x01FF.
                mOnFocus.onFocus(mFlash | FLASH_FLAG, cam);
            }
            final List<String> foc = param.getSupportedFocusModes();
            if(foc != null)
                mFocusCon = foc.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if(mFocusCon == false) {
                if(mOnFocus != null) {
                    mOnFocus.onFocus(FOCUS_STATE_NO_AUTO, cam);
                }
                return;
            }
            //
            // Set handler for focus call back
            //
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Continous Focus: " + foc);
                    try {
                        // Read again: the flash may have been changed since param was read.
                        Camera.Parameters now = cam.getParameters();
                        now.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        cam.setParameters(now);
                        // AutoFocusMoveCallback exists only from API 16; on older devices, only
                        // the focus timeout runs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mCamera != null) {
                            mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean b, Camera camera) {
                                    Log.i(TAG, "onAutoFocusMoving: " + b);
                                    if (b)
                                        startFocusing(null);
                                    else {
                                        waitFocus();
                                        // Reaching rest counts as focused, and the shot is
                                        // scheduled 1 s later. startFocusing cancels it if the
                                        // lens moves again.
                                        finishFocusing(true);
                                        postDelayed(mTakeHandler, DELAY_AFTER_FOCUSED);
                                    }
                                }
                            });
                        }
                        waitFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, DELAY_BEFORE_START);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start auto focus between view
     */
    private void autoFocus(PointF pt) {
        if(mCamera == null) {
            return;
        }
        Camera.Parameters param = mCamera.getParameters();
        if(param == null) {
            return;
        }
        List<String> lst = param.getSupportedFocusModes();
        // Tap focus works only where FOCUS_MODE_AUTO exists; otherwise the touch does nothing.
        // Note that a tap replaces continuous mode.
        mFocusAuto = lst.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        if(mFocusAuto == false)
            return;

        // Setup focus mode
        param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(param);

        if(pt != null && param.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> sf = new ArrayList<Camera.Area>();
            // Camera.Area coordinates run from -1000 to 1000 across the view, so this box is the
            // central fifth of each axis with weight 400.
            Rect rc = new Rect(-200, -200, 200, 200);
            sf.add(new Camera.Area(rc, 400));
            param.setFocusAreas(sf);
            mCamera.setParameters(param);
        }
        //
        // Set handler for focus call back
        //
        try {
            startFocusing(pt);
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean b, Camera camera) {
                    finishFocusing(b);
                    if (b) {
                        waitFocus();
                        // Only a successful focus schedules the automatic shot; a failure just
                        // reports FOCUS_STATE_NO_AUTO.
                        postDelayed(mTakeHandler, DELAY_AFTER_FOCUSED);
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Override when you touch the camera view
     * Touching down starts focusing manually
     * @param event motion event of Android
     * @return result of the default touch handling
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            autoFocus(new PointF(event.getX(), event.getY()));
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        Log.i(TAG, "onSurfaceTextureAvailable: [w,h]= " + width + "," + height);
        // The camera work is posted so it runs after this callback returns. The order matters: the
        // texture must be attached before the preview starts, and focus setup needs a running
        // preview.
        post(new Runnable() {
            @Override
            public void run() {
                Camera camera = openCamera();
                if(camera == null)
                    return;
                try {
                    camera.setPreviewTexture(surface);
                    initPreview(camera, width, height);
                    camera.startPreview();
                    initFocus(camera);
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged: [w,h]= " + width + "," + height);
        if(mCamera != null)
            initPreview(mCamera, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureDestroyed: " + surface.getTimestamp());
        closeCamera();
        // Returning true tells TextureView it may release the SurfaceTexture, since the camera no
        // longer uses it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setAutoShot(boolean autoShot) {
        mAutoShot = autoShot;
    }

    /**
     * Cycles AUTO to ON to OFF and back to AUTO, skipping any mode the device lacks. From OFF with
     * no flags set, the value stays unchanged.
     */
    public int toggleFlash() {
        if(mFlash == FLASH_AUTO) {
            if((mFlashFlags & FLASH_ON) != 0)
                mFlash = FLASH_ON;
            else
                mFlash = FLASH_OFF;
        } else if(mFlash == FLASH_ON) {
            mFlash = FLASH_OFF;
        } else {
            if((mFlashFlags & FLASH_AUTO) != 0)
                mFlash = FLASH_AUTO;
            else if((mFlashFlags & FLASH_ON) != 0)
                mFlash = FLASH_ON;
        }
        setFlashMode(mFlash);
        return mFlash;
    }

    public void setFlashMode(int mode) {
        if(mCamera == null)
            return;
        Camera.Parameters param = mCamera.getParameters();
        if(param == null)
            return;
        // Any value other than FLASH_ON or FLASH_AUTO, including FLASH_UNDEFINED, is sent as
        // FLASH_MODE_OFF.
        String name = Camera.Parameters.FLASH_MODE_OFF;
        if(mode == FLASH_ON)
            name = Camera.Parameters.FLASH_MODE_ON;
        else if(mode == FLASH_AUTO)
            name = Camera.Parameters.FLASH_MODE_AUTO;
        param.setFlashMode(name);
        mCamera.setParameters(param);
    }

}// class CameraView
