// Stand-in for OpenCV's Android Utils (org.opencv.android, in no served jar that loads off
// Android): copies pixels between an android.graphics.Bitmap and an org.opencv.core.Mat through
// Bitmap.getPixels/setPixels and Mat.get/put, row by row.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Fills {@code mat} (reallocated to the bitmap's size) as CV_8UC4 with R, G, B, A channels.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        mat.create(height, width, CvType.CV_8UC4);
        int[] pixels = new int[width];
        byte[] row = new byte[width * 4];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                row[x * 4] = (byte) (p >> 16);
                row[x * 4 + 1] = (byte) (p >> 8);
                row[x * 4 + 2] = (byte) p;
                row[x * 4 + 3] = (byte) (p >>> 24);
            }
            mat.put(y, 0, row);
        }
    }

    /**
     * Writes an 8-bit {@code mat} of the bitmap's size into the (mutable) bitmap: 1 channel as
     * grey, 3 channels as R, G, B, 4 channels as R, G, B, A.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int channels = mat.channels();
        if (mat.rows() != height || mat.cols() != width) {
            throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows()
                    + " does not match bitmap " + width + "x" + height);
        }
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4: " + mat);
        }
        int[] pixels = new int[width];
        byte[] row = new byte[width * channels];
        for (int y = 0; y < height; y++) {
            mat.get(y, 0, row);
            for (int x = 0; x < width; x++) {
                int i = x * channels;
                int r;
                int g;
                int b;
                int a = 0xff;
                if (channels == 1) {
                    r = g = b = row[i] & 0xff;
                } else {
                    r = row[i] & 0xff;
                    g = row[i + 1] & 0xff;
                    b = row[i + 2] & 0xff;
                    if (channels == 4) {
                        a = row[i + 3] & 0xff;
                    }
                }
                pixels[x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
            bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
        }
    }
}
