/*
 * Stands in for the device camera (android.hardware.Camera) under Robolectric: a back camera whose
 * sensor is turned by the system property smartscan.camera.orientation (default 90, as on most
 * phones), with a view angle, flash and focus modes, whose continuous focus settles once after it
 * is switched on, and whose shot hands the JPEG file named by the system property
 * smartscan.camera.picture to the JPEG callback.
 */
package camerastub;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    public static final String PICTURE = "smartscan.camera.picture";
    public static final String ORIENTATION = "smartscan.camera.orientation";

    @RealObject
    private Camera camera;

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = Integer.getInteger(ORIENTATION, 90);
        info.canDisableShutterSound = true;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("horizontal-view-angle") == null) {
            parameters.set("horizontal-view-angle", "60.0");
            parameters.set("vertical-view-angle", "47.0");
            parameters.set("flash-mode-values", "off,on,auto");
            parameters.set("flash-mode", "auto");
            parameters.set("focus-mode-values", "auto,continuous-picture");
            parameters.set("focus-mode", "auto");
            parameters.set("max-num-focus-areas", "1");
        }
        return parameters;
    }

    @Implementation
    protected void setAutoFocusMoveCallback(final Camera.AutoFocusMoveCallback callback) {
        if (callback == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(() -> callback.onAutoFocusMoving(true, camera), 100);
        main.postDelayed(() -> callback.onAutoFocusMoving(false, camera), 400);
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        String picture = System.getProperty(PICTURE);
        if (picture == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(picture));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, camera);
        if (jpeg != null) jpeg.onPictureTaken(data, camera);
    }
}
