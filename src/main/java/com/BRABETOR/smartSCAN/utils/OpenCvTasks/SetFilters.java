/*
 * Applies brightness, contrast and saturation settings to page images read from disk and returns
 * the adjusted Mats to the listener. A single page uses its own settings and may read the medium
 * preview file. A page list is processed with the fields as they stand and returns one Mat per
 * page, with null for any page that failed. Each Mat goes through a linear pixel transform, a
 * chroma scaling in YUV and a conversion to four channels, and any source alpha channel is put
 * back.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class SetFilters extends OpenCvTaskBase {
    static final String TAG = com.BRABETOR.smartSCAN.utils.OpenCvTasks.SetFilters.class.getName();

    /**
     * Gain, offset and chroma factor used by adjust; the single-page path overwrites them from the
     * page's settings.
     */
    private float brightness = 0.0f, contrast = 1.0f, saturation = 1.0f;
    private ArrayList<Mat> resultMatList;
    private boolean isPreview;

    public SetFilters(Context ctx, OpenCvTaskCompleteListener callback, ProgressDialogFragment progress) {
        super(ctx, callback, progress);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The list path leaves isPreview false, so full-size pictures are read.
        if (params[0] instanceof Structures.PageList) {
            Structures.PageList lst = (Structures.PageList) params[0];
            resultMatList = new ArrayList<Mat>();
            for (Structures.Page p : lst) {
                Mat m = adjust(p);
                resultMatList.add(m);
            }
            return resultMatList;
        }
        if (params[0] instanceof Structures.Page) {
            Structures.Page inputPage = (Structures.Page) params[0];
            isPreview = (Boolean) params[1];
            // The page values are mapped so that 50 is neutral. Contrast 50 gives offset 100 - 100
            // = 0, and brightness 50 and saturation 50 each give a factor of 1.0; brightness 75
            // gives gain 1.5 and contrast 25 gives offset 50.
            contrast = 100 - (inputPage.contrast * 2.0f);
            brightness = (inputPage.brightness * 2.0f) / 100.0f;
            saturation = (inputPage.saturation * 2.0f) / 100.0f;
            return adjust(inputPage);
        } else {
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress.setMessage("Set filters");
    }

    private Mat adjust(Structures.Page p) {
        Log.i(TAG, " " + "+ adjust(Page page)");

        try {
            String fileName = p.largePictureFileName;
            if (isPreview) {
                fileName = p.mediumPictureFileName;
            }

            File portfolioPage = Utils.getDocumentFileName(fileName);

            Mat m = Imgcodecs.imread(portfolioPage.getAbsolutePath(), Imgcodecs.IMREAD_UNCHANGED);
            List<Mat> rgbaChannelsSrc = new ArrayList<Mat>();
            Core.split(m, rgbaChannelsSrc);
            Mat alpha = null;
            // A fourth channel is set aside as alpha, and the list is cleared so it can be reused
            // for the split near the end.
            if (rgbaChannelsSrc.size() > 3) {
                alpha = rgbaChannelsSrc.get(3);
                rgbaChannelsSrc.clear();
            }

            // convertTo computes pixel * brightness + contrast, so the brightness field is the
            // multiplier and contrast is the added offset; 8-bit results saturate at 0 and 255.
            m.convertTo(m, -1, brightness, contrast);

            List<Mat> yuvChannels = new ArrayList<Mat>();
            Imgproc.cvtColor(m, m, Imgproc.COLOR_BGR2YUV);
            Core.split(m, yuvChannels);

            Mat u = yuvChannels.get(1);
            Mat v = yuvChannels.get(2);
            // U and V are scaled away from their neutral value of 128: 160 with factor 1.5 becomes
            // 128 + 32 * 1.5 = 176. The loop is skipped when the page's saturation is 50, the
            // neutral value.
            if (p.saturation != 50) {
                for (int i = 0; i < m.rows(); i++)
                    for (int j = 0; j < m.cols(); j++) {
                        u.put(i, j, new double[]{((u.get(i, j)[0] - 128.0) * saturation) + 128.0});
                        v.put(i, j, new double[]{((v.get(i, j)[0] - 128.0) * saturation) + 128.0});
                    }
            }
            yuvChannels.set(1, u);
            yuvChannels.set(2, v);
            Core.merge(yuvChannels, m);
            yuvChannels.clear();

            Imgproc.cvtColor(m, m, Imgproc.COLOR_YUV2BGR);
            // The result always has four channels; the alpha added here is replaced below when the
            // source had its own.
            Imgproc.cvtColor(m, m, Imgproc.COLOR_BGR2BGRA);

            Uri fileUri = Uri.parse(p.largePictureFileName);

            if (alpha != null) {
                Core.split(m, rgbaChannelsSrc);
                rgbaChannelsSrc.set(3, alpha);
                Core.merge(rgbaChannelsSrc, m);
                alpha.release();
            }

            return m;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void ConvertGPUImageToOpenCVCoeff(float brightness, float contrast, float saturation) {
    }

    /**
     * Reads the stream to its end in 16 KB chunks, closes it and returns the bytes, or null if
     * reading fails.
     */
    private byte[] readStream(InputStream is) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int bytesRead;
            while ((bytesRead = is.read(b, 0, b.length)) != -1) {
                bo.write(b, 0, bytesRead);
            }
            bo.flush();
            byte[] bytes = bo.toByteArray();
            bo.close();
            is.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
