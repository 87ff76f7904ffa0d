/*
 * Writes a page's image Mat to a file in the background, choosing PNG or another encoding from the
 * page's settings. The page comes in params[0], the Mat in params[1] and an optional target path
 * in params[2]. The task always returns null, so the listener learns only that it has finished.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

public class SaveImageFromMem extends OpenCvTaskBase {

    static final String TAG = com.BRABETOR.smartSCAN.utils.OpenCvTasks.SaveImageFromMem.class.getName();

    public SaveImageFromMem(Context ctx, OpenCvTaskCompleteListener callback, ProgressDialogFragment progress) {
        super(ctx, callback, progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress.setMessage("Saving");
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (params != null && params[0] instanceof Structures.Page) {
            Structures.Page p = (Structures.Page) params[0];
            String fileName;
            // Without an explicit path, the file goes to the public DCIM folder. It is named after
            // the last path segment of the black-and-white picture for black-and-white pages, or
            // after largePictureFileName otherwise.
            if (params.length > 2 && params[2] instanceof String) {
                fileName = params[2].toString();
            } else {
                Uri fileUri = Uri.fromFile(new File(p.blackWhitePictureFileName));
                String docName;
                if (p.black_and_white) {
                    docName = fileUri.getLastPathSegment();
                } else {
                    docName = p.largePictureFileName;
                }
                fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + docName;
            }
            // Black-and-white pages are always written as PNG; other pages are written as PNG only
            // when their large picture has a png extension.
            if (p.black_and_white) {
                savePngFromMem((Mat) params[1], fileName, p.angle);
            } else {
                String ext = FilenameUtils.getExtension(p.largePictureFileName);
                if (ext.equals("png")) {
                    savePngFromMem((Mat) params[1], fileName, p.angle);
                } else {
                    saveJpegFromMem((Mat) params[1], fileName, p.angle);
                }
            }
        }


        return null;
    }

    /**
     * imwrite picks the encoder from the file name's extension.
     */
    private void saveJpegFromMem(Mat m, String filePath, int angle) {
        Log.i(TAG, "saveJpegFromMem - path: " + filePath);
        Imgcodecs.imwrite(filePath, m);
    }

    /**
     * Passes imwrite a parameter list that holds the PNG compression flag.
     */
    private void savePngFromMem(Mat m, String filePath, int angle) {
        Log.i(TAG, "savePngFromMem - path: " + filePath);

        MatOfInt moi = new MatOfInt();
        moi.put(0, 0, new double[]{Imgcodecs.IMWRITE_PNG_COMPRESSION});

        Imgcodecs.imwrite(filePath, m, moi);
    }
}
