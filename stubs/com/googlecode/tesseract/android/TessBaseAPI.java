// Stand-in for tess-two's TessBaseAPI (com.googlecode.tesseract.android; tess-two's classes need
// Android native libraries), handed on to tess4j, which runs the system's libtesseract through
// JNA. The Bitmap's pixels are copied into a java.awt BufferedImage for it.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.util.Log;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

import java.awt.image.BufferedImage;
import java.io.File;

public class TessBaseAPI {

    private static final String TAG = "TessBaseAPI";

    private Tesseract mTesseract;
    private BufferedImage mImage;

    public TessBaseAPI() {
    }

    /**
     * @param datapath the folder that holds the "tessdata" folder
     * @param language a language code such as "eng", whose traineddata file must be in tessdata
     * @return false if the language's traineddata file is missing
     */
    public boolean init(String datapath, String language) {
        File tessdata = new File(datapath, "tessdata");
        if (language == null || !new File(tessdata, language + ".traineddata").isFile()) {
            Log.e(TAG, "No traineddata for " + language + " in " + tessdata);
            return false;
        }
        mTesseract = new Tesseract();
        mTesseract.setDatapath(tessdata.getAbsolutePath());
        mTesseract.setLanguage(language);
        return true;
    }

    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Transparent parts become white, as on a page.
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            if (a != 0xff) {
                int r = (((p >> 16) & 0xff) * a + 0xff * (0xff - a)) / 0xff;
                int g = (((p >> 8) & 0xff) * a + 0xff * (0xff - a)) / 0xff;
                int b = ((p & 0xff) * a + 0xff * (0xff - a)) / 0xff;
                pixels[i] = (r << 16) | (g << 8) | b;
            }
        }
        mImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        mImage.setRGB(0, 0, width, height, pixels, 0, width);
    }

    /**
     * The recognised text of the image; empty if init failed, no image was set or recognition
     * failed.
     */
    public String getUTF8Text() {
        if (mTesseract == null || mImage == null) {
            Log.e(TAG, "getUTF8Text without a successful init and an image");
            return "";
        }
        try {
            return mTesseract.doOCR(mImage);
        } catch (TesseractException e) {
            Log.e(TAG, "Recognition failed", e);
            return "";
        }
    }

    public void end() {
        mTesseract = null;
        mImage = null;
    }
}
