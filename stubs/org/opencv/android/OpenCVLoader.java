// Stand-in for OpenCV's Android loader (org.opencv.android, in no served jar that loads off
// Android): loads the desktop OpenCV native library of org.openpnp:opencv instead.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {

    private static final String TAG = "OpenCVLoader";

    /**
     * Loads the OpenCV native library; false if it could not be loaded.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Unable to load OpenCV", t);
            return false;
        }
    }
}
