/*
 * Produces a two-tone scan from a photo by sharpening it against a Gaussian blur of itself,
 * reducing it to gray, and splitting it into black and white with an adaptive mean threshold.
 * doInBackground chooses a path from its first argument: a Mat is processed in place and returned,
 * a String is read as a file path and the saved File is returned, and anything else gives null.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;

import java.io.File;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ConvertToBlackAndWhite extends OpenCvTaskBase {
static final String TAG = "com.BRABETOR.smartSCAN.utils.OpenCvTasks.ConvertToBlackAndWhite";
    File resultFile;
    public ConvertToBlackAndWhite(Context ctx,OpenCvTaskCompleteListener callback, ProgressDialogFragment dialog) {
        super(ctx,callback,dialog);
        progress = dialog;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress.setMessage("Convert to black & white");
    }
    @Override
    protected Object doInBackground(Object... objects) {
        if(objects!=null&&objects.length>0){
            if(objects[0] instanceof Mat){
                return convertToBlackAndWhite((Mat) objects[0]);
            }
            if(objects[0] instanceof String){
                return convertToBlackAndWhite(objects[0].toString());
            }
        }
        return null;
    }

    public File convertToBlackAndWhite(String file){
        Log.i(TAG,"convertToBlackAndWhite(String path)");
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        org.opencv.core.Size s = new org.opencv.core.Size(bitmap.getHeight(), bitmap.getWidth());
        Mat mat = new Mat(s, CvType.CV_8UC1, new Scalar(4));
        Utils.bitmapToMat(bitmap, mat);
        Mat temp = new Mat(mat.rows(), mat.cols(), mat.type());
        Imgproc.GaussianBlur(mat, temp, new Size(0, 0), 6.8, 6.8);
        // The weights sum to 1, so flat areas keep their level while edges grow by 2.69 times
        // their distance from the blur: a pixel of 100 beside a blur of 90 becomes 369 - 242.1 =
        // 126.9, stored as 127.
        Core.addWeighted(mat, 3.69, temp, -2.69, 0, mat);
        temp.release();
        // Thresholding needs a single channel, so the sharpened image is reduced to gray after
        // sharpening. bitmapToMat gives R, G, B, A.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);
        // A pixel turns black only when it is more than 50 below the mean of its 51 by 51
        // neighbourhood: with a mean of 200, 160 stays white and 140 turns black.
        Imgproc.adaptiveThreshold(mat, mat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 51, 50);
        Bitmap result = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, result);
        mat.release();
        bitmap.recycle();
        resultFile = com.BRABETOR.smartSCAN.utils.Utils.save(ctx, result, true);
        return resultFile;
    }

    /**
     * The caller's Mat is overwritten and returned, so the original pixels are gone afterwards and
     * the caller still owns and releases it.
     */
    public  Mat convertToBlackAndWhite(Mat mat){
        Log.i(TAG,"convertToBlackAndWhite(Mat mat)");
        Mat temp = new Mat(mat.rows(), mat.cols(), mat.type());
        Imgproc.GaussianBlur(mat, temp, new Size(0, 0), 6.8, 6.8);
        Core.addWeighted(mat, 3.69, temp, -2.69, 0, mat);
        temp.release();
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
        Imgproc.adaptiveThreshold(mat, mat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 51, 50);
        return mat;
    }

}
