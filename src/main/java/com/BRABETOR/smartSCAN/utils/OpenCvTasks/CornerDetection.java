/*
 * Finds the four corners of a document in one or more photos and collects them, each with a
 * full-size copy of its photo, into the results list returned when the task ends. Each image is
 * decoded into a full-size Mat and a copy shrunk until its shorter side is at most 400. That copy
 * is thresholded, and the white regions crossed by its middle row are flood-filled with separate
 * values as blobs, sorted by area, then searched blob by blob for corners. Per-image state lives
 * in fields (newMat, origin, the corner points, minBlobSideLength), so images are handled one
 * after another, and scaling must run before blob filling. A failure inside getMatrix records the
 * exception and cancels the task.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Background task that finds the four corners of the largest bright blob, crossed by the middle row
 * of a downscaled image, that has all four, and reports them together with the full size image.
 */
public class CornerDetection extends OpenCvTaskBase {
    static final String TAG = "com.BRABETOR.smartSCAN.utils.OpenCvTasks.CornerDetection";
    CornerDetectionResult resultObj;
    /**
     * Reused for every image; fillBlobsWithColors clears and refills it.
     */
    ArrayList<SCBlob> blobsArray = new ArrayList<SCBlob>();
    /**
     * The corner fields first hold the chosen blob's own Point objects in scaled pixels, then
     * getRelative rewrites them in place as fractions of the scaled size.
     */
    private Point pointA = new Point();
    private Point pointB = new Point();
    private Point pointD = new Point();
    private Point pointC = new Point();
    /**
     * A quarter of the scaled shorter side; regions whose width or height is at or below it are
     * not kept as blobs.
     */
    int minBlobSideLength;
    org.opencv.core.Size inputImageSize;
    org.opencv.core.Size scaledImageSize;
    /**
     * Gains one entry per image whose corners were found, so it can hold fewer entries than there
     * were inputs.
     */
    CornerDetectionResult.CornerDetectionResultList results = new CornerDetectionResult.CornerDetectionResultList();

    public CornerDetection(Context ctx, OpenCvTaskCompleteListener callback, ProgressDialogFragment progress) {
        super(ctx, callback, progress);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress.setMessage("Corner detection");
    }

    @Override
    protected Object doInBackground(Object... objects) {
        if (objects != null && objects.length > 0) {
            if (objects[0] instanceof ArrayList)
                for (String item : (ArrayList<String>) objects[0]) {
                    if (isCancelled()) break;
                    detectCorners(item);
                }
            // A byte array is one encoded image, decoded directly without reading a file.
            if (objects[0] instanceof byte[]) {
                getMatrix((byte[]) objects[0]);
            }
        }
        return results;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        release();
    }

    /**
     * A failed image cancels the task; the error then reaches the listener on the main thread.
     */
    @Override
    protected void onCancelled(Object o) {
        onPostExecute(error);
    }

    private void detectCorners(String filePath) {
        try {
            byte[] input = FileUtils.readFileToByteArray(new File(filePath));
            if (input != null && input.length > 0) {
                getMatrix(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getMatrixNew(byte[] data) {
        try {
            int w;
            int h;
            org.opencv.core.Size s;
            // These bytes are not decoded: they must be raw 8-bit pixels, one byte each, for a
            // fixed frame 4160 wide and 3120 high, copied row by row into the Mat.
            w = 4160;
            h = 3120;
            s = new org.opencv.core.Size(w, h);
            inputImageSize = s;
            Mat originMat = new Mat(s, CvType.CV_8UC1, new Scalar(4));
            originMat.put(0, 0, data);

            Mat mat = scaleMat(originMat);
            Mat matOut = mat.clone();
            toBlackAndWhite(mat, matOut);
            blobsArray = fillBlobsWithColors(matOut);
            SCBlob blob = DetectCornersInAllBlobs(blobsArray, matOut);
            if (blob != null) {
                getRelative(blob);
                returnData();
            }
            matOut.release();
            clearData();
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
            cancel(true);
        }
    }

    private Mat scaleMat(Mat input) {
        float scale = 1F;
        float minSide = Math.min(input.rows(), input.cols());
        float side = minSide * scale;
        // halve the scale until the shorter side is at most 400
        while (side > 400) {
            side = minSide * (scale /= 2);
        }
        // Example: a shorter side of 3120 halves to 1560, 780 and 390, so scale ends at 0.125 and
        // minBlobSideLength is 97.
        minBlobSideLength = (int) (side / 4);
        scaledImageSize = new org.opencv.core.Size((int) (input.rows() * scale), (int) (input.cols() * scale));
        Mat scaled = new Mat(scaledImageSize, CvType.CV_8UC1, new Scalar(4));
        Imgproc.resize(input, scaled, scaledImageSize);

        return scaled;
    }

    private void getMatrix(byte[] data) {
        Log.i(TAG, " getMatrix(byte[] data");
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            // If decoding threw or returned null, bitmap is null here and this line throws, so the
            // failure still ends in the catch that cancels the task.
            inputImageSize = new org.opencv.core.Size(bitmap.getWidth(), bitmap.getHeight());
            // bitmapToMat replaces this with a four-channel RGBA copy of the full image, kept for
            // the result and released by clearData.
            origin = new Mat(inputImageSize, CvType.CV_8UC1, new Scalar(4));
            Utils.bitmapToMat(bitmap, origin);
            // From here on detection runs only on the downscaled copy; the full image is used just
            // for the saved result.
            Bitmap inputBitmap = scaleBitmap(bitmap);
            newMat = new Mat(inputBitmap.getWidth(), inputBitmap.getHeight(), CvType.CV_8UC1, new Scalar(4));
            Utils.bitmapToMat(inputBitmap, newMat);

            // toBlackAndWhite overwrites its input with gray, so the clone keeps the colour version
            // separate from the one that becomes the thresholded output.
            Mat matOut = newMat.clone();
            toBlackAndWhite(newMat, matOut);
            blobsArray = fillBlobsWithColors(matOut);
            SCBlob blob = DetectCornersInAllBlobs(blobsArray, matOut);
            // Corners become fractions before returnData so they can be applied to the full-size
            // image.
            if (blob != null) {
                getRelative(blob);
                returnData();
            }
            matOut.release();
            // Runs after returnData has cloned origin, so the result keeps its own copy.
            clearData();
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
            cancel(true);
        }

    }

    /**
     * detectCornersInBlob sets D top-left, C top-right, B bottom-right and A bottom-left, so the
     * four lines trace the top, left, bottom and right edges; without all four corners the Mat is
     * converted unchanged.
     */
    private void DrawContours(Mat matOut, SCBlob m) {
        Bitmap bitmap_out = null;
        bitmap_out = Bitmap.createBitmap(matOut.width(), matOut.height(), Bitmap.Config.ARGB_8888);
        if (!m.hasFourAngles()) {
            Utils.matToBitmap(matOut, bitmap_out);
        } else {
            Imgproc.line(matOut, pointD, pointC, new Scalar(0, 255, 0), 10);
            Imgproc.line(matOut, pointD, pointA, new Scalar(0, 255, 0), 10);
            Imgproc.line(matOut, pointA, pointB, new Scalar(0, 255, 0), 10);
            Imgproc.line(matOut, pointB, pointC, new Scalar(0, 255, 0), 10);
            Utils.matToBitmap(matOut, bitmap_out);
        }
    }

    private void toBlackAndWhite(Mat input, Mat output) {

        Imgproc.cvtColor(input, input, Imgproc.COLOR_BGR2GRAY);
        // Example: a 520 by 390 image gives 390 / 23 = 16, raised to the odd value 17.
        int blockSize = Math.min(input.width(), input.height()) / 23;
        // OpenCV needs an odd block size above 1; a shorter side under 46 yields 1 here, which
        // adaptiveThreshold rejects with an exception caught in getMatrix.
        if (blockSize % 2 == 0) blockSize += 1;
        // With an offset of 0, a pixel becomes white when it is brighter than its local mean and
        // black otherwise.
        Imgproc.adaptiveThreshold(input, output, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockSize, 0);
    }

    public ArrayList<SCBlob> fillBlobsWithColors(Mat image) {
        blobsArray.clear();
        // Only regions that cross the middle row can become blobs.
        int row = image.rows() / 2;

        int color = 10;
        Rect ocvRect;
        Mat mask = new Mat();

        //PS: Reminder: When calling Mat.Get(), the parameters are Get(y, x).

        for (int x = 0; x < image.cols(); x++) {
            double[] pixelval = image.get(row, x);
            // Filled pixels carry their blob value instead of 255, so each region is filled once,
            // starting from its leftmost pixel on this row.
            if (pixelval[0] == 255.0) {
                ocvRect = new Rect();
                // Zero tolerances and flags 0 fill only 4-connected pixels of exactly 255; ocvRect
                // receives the bounding box of the filled region.
                Imgproc.floodFill(image, mask, new Point(x, row), new Scalar(color), ocvRect, new Scalar(0), new Scalar(0), 0);
                if (ocvRect.width > minBlobSideLength && ocvRect.height > minBlobSideLength) {
                    // The Android rect stores inclusive right and bottom edges, so its width() and
                    // height() are one less than the OpenCV size.
                    android.graphics.Rect rect = new android.graphics.Rect(ocvRect.x, ocvRect.y, ocvRect.x + ocvRect.width - 1, ocvRect.y + ocvRect.height - 1);
                    SCBlob b = new SCBlob(color, rect);
                    // Regions that touch the image border are not kept.
                    if (b.leftX() > 0 && b.rightX() < image.width() - 1 && b.topY() > 0 && b.bottomY() < image.height() - 1) {
                        if (blobsArray == null) blobsArray = new ArrayList<SCBlob>();
                        blobsArray.add(b);
                    }
                }
                // The value advances after every fill, kept or not, and detectCornersInBlob later
                // matches pixels against it.
                color++;
            }
        }
        if (blobsArray != null && blobsArray.size() > 0) {
            Collections.sort(blobsArray, new SquareComparator());
            return blobsArray;
        } else {
            blobsArray = new ArrayList<>();
            // With no usable blob, the whole image becomes one candidate whose value is 255, the
            // untouched white level.
            blobsArray.add(new SCBlob(255, new android.graphics.Rect(0, 0, image.width() - 1, image.height() - 1)));
            return blobsArray;
        }
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        float scale = 1F;
        float minSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float side = minSide * scale;
        // halve the scale until the shorter side is at most 400
        while (side > 400) {
            side = minSide * (scale /= 2);
        }
        minBlobSideLength = (int) (side / 4);
        scaledImageSize = new org.opencv.core.Size(
                (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale));

        Mat m = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8UC1, new Scalar(4));

        Mat mResized = new Mat((int) scaledImageSize.width, (int) scaledImageSize.height, CvType.CV_8UC1, new Scalar(4));
        Imgproc.resize(m, mResized, scaledImageSize);
        Bitmap bitmap_out = Bitmap.createBitmap(mResized.width(), mResized.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mResized, bitmap_out);
        // With filter false the scaling samples nearest pixels instead of blending them.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) scaledImageSize.width, (int) scaledImageSize.height, false);
        return bitmap;
    }

    /**
     * Only the first blob, in size order, with all four corners and a short side above the minimum
     * sets the corner points, and is returned; null when no blob has them. Corners are still
     * searched in every blob up to that one.
     */
    private SCBlob DetectCornersInAllBlobs(ArrayList<SCBlob> blobs, Mat matOut) {
        if (blobs == null) return null;
        for (SCBlob item : blobs) {
            detectCornersInBlob(item, matOut);
            if (item.hasFourAngles()) {
                if (Math.min(item.rect.width(), item.rect.height()) > minBlobSideLength) {
                    pointA = item.a;
                    pointB = item.b;
                    pointC = item.c;
                    pointD = item.d;
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * At step i each corner probes the i + 1 pixels whose horizontal plus vertical distance from
     * its bounding-box corner is i and keeps the first one holding the blob's value; for i = 2 and
     * j = left + 1 the probes are (left+1, top+1) for D, (right-1, top+1) for C, (right-1,
     * bottom-1) for B and (left+1, bottom-1) for A.
     */
    private void detectCornersInBlob(SCBlob item, Mat matOut) {
        int left = item.leftX();
        int right = item.rightX();
        int top = item.topY();
        int bottom = item.bottomY();
        int minSide = Math.min(item.rect.width(), item.rect.height());
        // Holds the step and the column last tried, for the log printed on failure.
        int[] l = {0, 0};
        // scan diagonals inward from each corner of the bounding rect until all four corners hit the blob color
        for (int i = 0; i < minSide; i++) {
            try{
            l[0] = i;
            // Stops once all four corners are set; a corner, once set, is never replaced.
            if (item.hasFourAngles()) break;
            for (int j = left; j <= left + i; j++) {
                l[1] = j;
                int posX = j - left;
                int posY_inverted = top + i - posX;
                int posX_inverted = right - posX;
                int posY = bottom - (posY_inverted - top);

                if (item.d == null) {
                    double[] val = matOut.get(posY_inverted, j);
                    if (item.color == val[0]) {
                        item.setD(j, posY_inverted);
                    }
                }

                if (item.c == null) {
                    double[] val = matOut.get(posY_inverted, posX_inverted);
                    if (item.color == val[0]) {
                        item.setC(posX_inverted, posY_inverted);
                    }
                }

                if (item.b == null) {
                    double[] val = matOut.get(posY, posX_inverted);
                    if (item.color == val[0]) {
                        item.setB(posX_inverted, posY);
                    }
                }
                if (item.a == null) {
                    double[] val = matOut.get(posY, j);
                    if (item.color == val[0]) {
                        item.setA(j, posY);
                    }
                }
            }}catch (Exception e){
                e.printStackTrace();
                System.out.println(l[0]);
                System.out.println(l[1]);
                System.out.println(item.toString());
                break;
            }
        }
    }

    /**
     * Holds a region's fill value, its inclusive bounding box and its corners, which stay null
     * until found.
     */
    public class SCBlob {
        int color;
        android.graphics.Rect rect;
        Point a, b, c, d;

        public SCBlob(int color, android.graphics.Rect rect) {
            this.color = color;
            this.rect = rect;
        }

        public int leftX() {
            return rect.left;
        }

        public int rightX() {
            return rect.right;
        }

        public int topY() {
            return rect.top;
        }

        public int bottomY() {
            return rect.bottom;
        }

        public void setA(int x, int y) {
            a = new Point(x, y);
        }

        public void setB(int x, int y) {
            b = new Point(x, y);
        }

        public void setC(int x, int y) {
            c = new Point(x, y);
        }

        public void setD(int x, int y) {
            d = new Point(x, y);
        }

        public boolean hasFourAngles() {
            return a != null && b != null && c != null && d != null;
        }
    }

    private class SquareComparator implements Comparator<SCBlob> {
        @Override
        public int compare(SCBlob o1, SCBlob o2) {
            long l1 = o1.rect.width() * o1.rect.height();
            long l2 = o2.rect.width() * o2.rect.height();
            // Arguments are swapped so the larger bounding area sorts first.
            return Long.compare(l2, l1);
        }
    }

    /**
     * Divides scaled-pixel coordinates by the scaled size: x = 260 on a 520-wide Mat gives 0.5.
     * These points are the blob's own objects, so the blob is rewritten too.
     */
    private void getRelative(CornerDetection.SCBlob blob) {
        pointA.x = blob.a.x / newMat.width();
        pointA.y = blob.a.y / newMat.height();
        pointB.x = blob.b.x / newMat.width();
        pointB.y = blob.b.y / newMat.height();
        pointC.x = blob.c.x / newMat.width();
        pointC.y = blob.c.y / newMat.height();
        pointD.x = blob.d.x / newMat.width();
        pointD.y = blob.d.y / newMat.height();
    }

    private void getAbsolute(CornerDetection.SCBlob blob) {
        // Maps scaled pixels to full-size pixels as x * W / w: 260 on a 520-wide copy of a
        // 4160-wide image gives 2080.
        pointA.x = ((double)blob.a.x * 100 / newMat.width()) * origin.width() / 100;
        pointA.y = ((double)blob.a.y * 100 / newMat.height()) * origin.height() / 100;
        pointB.x = ((double)blob.b.x * 100 / newMat.width()) * origin.width() / 100;
        pointB.y = ((double)blob.b.y * 100 / newMat.height()) * origin.height() / 100;
        pointC.x = ((double)blob.c.x * 100 / newMat.width()) * origin.width() / 100;
        pointC.y = ((double)blob.c.y * 100 / newMat.height()) * origin.height() / 100;
        pointD.x = ((double)blob.d.x * 100 / newMat.width()) * origin.width() / 100;
        pointD.y = ((double)blob.d.y * 100 / newMat.height()) * origin.height() / 100;
    }

    private void returnData() {
        CornerDetectionResult r = new CornerDetectionResult();
        r.pointA = pointA;
        r.pointB = pointB;
        r.pointC = pointC;
        r.pointD = pointD;
        // Cloned because clearData releases origin right after this method returns.
        r.mat = origin.clone();
        r.inputImageSize = inputImageSize;
        Bitmap bitmapOut  = Bitmap.createBitmap(r.mat.width(), r.mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(r.mat, bitmapOut);
        r.file = com.BRABETOR.smartSCAN.utils.Utils.save(ctx, bitmapOut,false);
        // Recycled after saving; the result keeps the saved file and its own Mat.
        bitmapOut.recycle();
        // Holds only the latest result; every result is also added to results.
        resultObj = r;
        r.convertPointsFromRelativeToAbsolute();
        results.add(r);
    }

    private void clearData() {
        newMat.release();
        origin.release();
    }

    /**
     * Scaled copy of the current image; its size is the divisor used in getRelative.
     */
    Mat newMat;
    /**
     * Full-size RGBA copy of the current image, cloned into each result.
     */
    Mat origin;
    /**
     * Last failure, handed to onPostExecute through onCancelled.
     */
    Exception error;
    /**
     * Frees newMat and origin, also when an image failed before clearData ran.
     */
    public void release() {
        if (newMat != null) newMat.release();
        if (origin != null) origin.release();
    }
}
