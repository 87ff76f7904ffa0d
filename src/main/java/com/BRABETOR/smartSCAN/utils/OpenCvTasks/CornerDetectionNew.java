/*
 * Turns each input image into a CornerDetectionResult whose corners are in full-image pixels, and
 * collects these in one list that doInBackground returns to the listener. getMatrix handles each
 * image in turn: it decodes and shrinks it, thresholds it and labels its regions. It then picks
 * the first region with four corners, stores those corners as fractions of the small image and
 * scales them by the full image's size. The point fields and minBlobSideLength are shared state
 * set by earlier steps and read by later ones, so these steps must keep their order. A failure on
 * any image records the exception and cancels the task.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

import android.content.Context;
import android.graphics.Bitmap;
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
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Background task that finds the four corners of a page in an image by thresholding a downscaled
 * copy, flood-filling the white regions on its middle row and scanning the regions' diagonals,
 * largest first.
 */
public class CornerDetectionNew extends OpenCvTaskBase {
    /**
     * Regions found on the current image, rebuilt by fillBlobsWithColors for each image.
     */
    ArrayList<SCBlob> blobsArray = new ArrayList<>();
    Mat newMat;
    /**
     * Smallest bounding-box side, in scaled pixels, that a region needs in order to be kept;
     * scaleMat sets it before regions are labelled.
     */
    int minBlobSideLength;
    Size inputImageSize;
    Size scaledImageSize;
    /**
     * One entry per image whose corners were found; an image with no suitable region adds nothing.
     */
    CornerDetectionResult.CornerDetectionResultList results;
    CornerDetectionResult resultObj;
    /**
     * Decoded full-size image of the current item; it is cloned into the result and then released.
     */
    Mat origin;
    /**
     * Exception from the last failed image, passed to the listener from onCancelled.
     */
    Exception error;

    /**
     * Corners of the chosen region. DetectCornersInAllBlobs points these at the region's own Point
     * objects, and getRelative then rewrites them in place as fractions.
     */
    private Point pointA = new Point();
    private Point pointB = new Point();
    private Point pointD = new Point();
    private Point pointC = new Point();


    static final String TAG = CornerDetection.class.getName();

    public CornerDetectionNew(Context ctx, OpenCvTaskCompleteListener callback, ProgressDialogFragment progress) {
        super(ctx, callback, progress);
        results = new CornerDetectionResult.CornerDetectionResultList();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress.setMessage("Corner detection");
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


    @Override
    protected Object doInBackground(Object... params) {
        // Accepts a list of file paths, an encoded image as bytes, or a single file path; any
        // other input yields an empty list.
        if (params != null && params.length > 0) {
            if (params[0] instanceof ArrayList) {
                ArrayList<String> lst = (ArrayList<String>) params[0];
                for (String s : lst) {
                    // A failed image cancels the task, so the remaining paths are skipped.
                    if (isCancelled()) break;
                    detectCorners(s);
                }
            }

            if (params[0] instanceof byte[]) {
                getMatrix((byte[]) params[0], "");
            }

            if (params[0] instanceof String) {
                detectCorners((String) params[0]);
            }
        }


        return results;
    }

    /**
     * Reads the whole file into memory. Read errors are printed and the path is skipped, and an
     * empty file is ignored.
     */
    private void detectCorners(String path) {
        try {
            byte[] data = FileUtils.readFileToByteArray(new File(path));
            if (data != null && data.length > 0) {
                getMatrix(data, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getMatrix(byte[] data, String path) {
        Log.i(TAG, " " + "getMatrix(byte[] data");

        try {
            MatOfByte mb = new MatOfByte(data);
            origin = Imgcodecs.imdecode(mb, Imgcodecs.IMREAD_UNCHANGED);
            // Converted to RGB so the channel order suits Utils.matToBitmap when returnData saves
            // the image.
            Imgproc.cvtColor(origin, origin, Imgproc.COLOR_BGR2RGB);

            inputImageSize = new Size(origin.width(), origin.height());
            Mat scaled = scaleMat(origin);

            // The scaled copy is thresholded and recoloured in place, which leaves origin
            // untouched.
            toBlackAndWhite(scaled, scaled);
            blobsArray = fillBlobsWithColors(scaled);

            SCBlob found = DetectCornersInAllBlobs(blobsArray, scaled);

            // Relative corners come from the region the search above stopped on; an image with
            // none gives no result.
            if (found != null) {
                getRelative(found, scaled);
                returnData();
            }

            scaled.release();
            // Releases origin; a stored result holds its own clone.
            clearData();
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
            cancel(true);
        }

    }


    /**
     * Halves the scale until the short side is at most 400 pixels. For example, a 4000x3000 image
     * gives 3000, 1500, 750 and then 375, so scaleX is 0.125, the copy is 500x375 and
     * minBlobSideLength is 375 / 4 = 93. An image whose short side is already 400 or less keeps
     * its size.
     */
    private Mat scaleMat(Mat original) {
        float scaleX = 1.0f;
        float resolution = Math.min(original.rows(), original.cols());
        float value = scaleX * resolution;

        while (value > 400.0f) {
            scaleX = scaleX / 2f;
            value = scaleX * resolution;
        }

        minBlobSideLength = (int) (value / 4.0f);
        // Size takes width first, so the columns come first.
        scaledImageSize = new Size((int) (original.cols() * scaleX), (int) (original.rows() * scaleX));
        Mat m = new Mat(scaledImageSize, CvType.CV_8UC1, new Scalar(4));
        Imgproc.resize(original, m, scaledImageSize);

        return m;
    }

    /**
     * Converts the image to gray in place, then marks each pixel white when it is brighter than
     * the mean of its square neighbourhood (offset 0) and black otherwise.
     */
    private void toBlackAndWhite(Mat originMat, Mat monochromeMat) {
        Imgproc.cvtColor(originMat, originMat, Imgproc.COLOR_BGR2GRAY);
        // The neighbourhood side is about 1/23 of the short side and is forced to be odd: 375 / 23
        // = 16, which becomes 17.
        int blockSize = Math.min(originMat.width(), originMat.height()) / 23;
        blockSize = (blockSize % 2 == 0) ? blockSize + 1 : blockSize;
        Imgproc.adaptiveThreshold(originMat,
                monochromeMat,
                255,
                Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY,
                blockSize,
                0);
    }

    /**
     * Walks the middle row from left to right. Each pixel still at 255 seeds a flood fill that
     * paints its connected white area with the next gray level, starting at 10, so an area already
     * painted is never seeded again. Areas that are too small or touch the border are not kept but
     * still use up a level. Kept areas are sorted largest first. If none are kept, one area
     * covering the whole image with level 255 is returned, so the corner scan then looks for white
     * pixels that were never painted.
     */
    public ArrayList<SCBlob> fillBlobsWithColors(Mat src) {
        blobsArray.clear();
        int x, y, color = 10;
        x = 0;
        y = src.rows() / 2;
        double[] p;
        Mat mask = new Mat();
        Scalar zero = new Scalar(0.0);

        // Flood-fill every white region crossed by the middle row with its own color
        for (x = 0; x < src.cols(); x++) {
            p = src.get(y, x);
            if (p[0] == 255) {
                Rect rect = new Rect();
                // Zero low and high differences fill only pixels exactly equal to the seed's 255,
                // and flags 0 give 4-connected filling; rect receives the filled area's bounding
                // box.
                Imgproc.floodFill(src, mask, new Point(x, y), new Scalar(color), rect, zero, zero, 0);
                if (rect.width > minBlobSideLength && rect.height > minBlobSideLength) {
                    // Right and bottom are set to the last covered pixel, so a 50-pixel-wide area
                    // starting at x 10 spans 10 to 59.
                    android.graphics.Rect r = new android.graphics.Rect(rect.x, rect.y, rect.width - 1 + rect.x, rect.height - 1 + rect.y);
                    SCBlob blob = new SCBlob(color, r);
                    // Regions touching any edge of the image are dropped.
                    if (blob.leftX() > 0 && blob.rightX() < src.width() - 1 &&
                            blob.topY() > 0 && blob.bottomY() < src.height() - 1) {
                        if (blobsArray == null) {
                            blobsArray = new ArrayList<>();
                        }

                        blobsArray.add(blob);
                    }
                }
                color++;

            }
        }
        if (blobsArray != null && blobsArray.size() > 0) {
            Collections.sort(blobsArray, new SquareComparator());
        } else {
            blobsArray = new ArrayList<>();
            blobsArray.add(new SCBlob(255, new android.graphics.Rect(0, 0, src.width() - 1, src.height() - 1)));
        }
        return blobsArray;
    }

    /**
     * Runs the corner scan on each region in sorted order. It stops at the first region that gets
     * all four corners and whose shorter side still exceeds minBlobSideLength, and copies that
     * region's corners into the point fields. Returns null when no region qualifies, including
     * when the list is null.
     */
    private SCBlob DetectCornersInAllBlobs(ArrayList<SCBlob> blobs, Mat src) {
        if (blobs == null) {
            return null;
        }
        for (SCBlob blob : blobs) {
            detectCornersInBlob(blob, src);
            if (blob.hasFourAngles()) {
                if ( Math.min(blob.rect.width(), blob.rect.height()) > minBlobSideLength ) {
                    pointA = blob.a;
                    pointB = blob.b;
                    pointC = blob.c;
                    pointD = blob.d;
                    return blob;
                }
            }
        }
        return null;
    }

    // Scans diagonals inward from each bounding-box corner until the blob's color is hit
    private void detectCornersInBlob(SCBlob blob, Mat src) {
        int left = blob.leftX();
        int right = blob.rightX();
        int top = blob.topY();
        int bottom = blob.bottomY();
        int i, j, k;
        int upperY, limitX;

        // Step i tests, for each corner, the i+1 pixels whose x-plus-y distance from that corner
        // is i, so nearer pixels are found first. With k = j - left, D is tested at (left+k,
        // top+i-k), C at (right-k, top+i-k), B at (right-k, bottom-i+k) and A at (left+k,
        // bottom-i+k). Since y grows downward, D is top-left, C top-right, B bottom-right and A
        // bottom-left.
        int distance = Math.min(blob.rect.width(), blob.rect.height());
        int[] coord = new int[2];

        try {
            // The scan ends at the start of a step once all four corners are set, or after
            // min(width, height) steps; each corner keeps the first matching pixel.
            for (i = 0; i < distance; i++) {
                coord[0] = i;

                if (blob.hasFourAngles()) {
                    return;
                }

                for (j = left; j <= left + i; j++) {
                    coord[1] = j;
                    k = j - left;
                    upperY = top + i - k;
                    limitX = right - k;
                    int newY = bottom - (upperY - top);
                    double[] v;

                    if (blob.d == null) {
                        v = src.get(upperY, j);
                        // A pixel matches only when its gray level equals the region's fill level,
                        // so pixels belonging to other regions are ignored.
                        if (blob.color == v[0]) {
                            blob.setD(j, upperY);
                        }
                    }
                    if (blob.c == null) {
                        v = src.get(upperY, limitX);
                        if (blob.color == v[0]) {
                            blob.setC(limitX, upperY);
                        }
                    }
                    if (blob.b == null) {
                        v = src.get(newY, limitX);
                        if (blob.color == v[0]) {
                            blob.setB(limitX, newY);
                        }
                    }
                    if (blob.a == null) {
                        v = src.get(newY, j);
                        if (blob.color == v[0]) {
                            blob.setA(j, newY);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception ends the scan for this region, keeping whatever corners were set so
            // far; the step and the column are printed.
            e.printStackTrace();
            System.out.println(coord[0]);
            System.out.println(coord[1]);
            System.out.println(blob.toString());
        }
    }

    /**
     * Divides each corner by the scaled image's size to give fractions: a corner at x 125 in a
     * 500-wide copy becomes 0.25. The fields share objects with the region, so this also rewrites
     * the region's corners.
     */
    private void getRelative(SCBlob blob, Mat m) {
        pointA.x = blob.a.x / m.width();
        pointA.y = blob.a.y / m.height();

        pointB.x = blob.b.x / m.width();
        pointB.y = blob.b.y / m.height();

        pointC.x = blob.c.x / m.width();
        pointC.y = blob.c.y / m.height();

        pointD.x = blob.d.x / m.width();
        pointD.y = blob.d.y / m.height();
    }

    /**
     * Builds the result from the fractional corners and a clone of the full image, then saves that
     * image as a bitmap through Utils.save. Only after that does it scale the corners by the
     * clone's size: 0.25 of a 4000-wide image gives x 1000. The clone is needed because clearData
     * releases origin afterwards, and resultObj keeps the latest result.
     */
    private void returnData() {
        CornerDetectionResult result = new CornerDetectionResult();
        result.pointA = this.pointA;
        result.pointB = this.pointB;
        result.pointC = this.pointC;
        result.pointD = this.pointD;
        result.mat = origin.clone();
        result.inputImageSize = inputImageSize;

        Bitmap bm = Bitmap.createBitmap(result.mat.width(), result.mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(result.mat, bm);

        result.file = com.BRABETOR.smartSCAN.utils.Utils.save(ctx, bm, false);
        bm.recycle();
        this.resultObj = result;
        result.convertPointsFromRelativeToAbsolute();
        results.add(result);
    }

    private void clearData() {
        origin.release();
    }

    /**
     * Releases only newMat, and only when it has been set.
     */
    public void release() {
        if (newMat != null) {
            newMat.release();
        }
    }


    /**
     * Orders regions by bounding-box area, largest first, by comparing the right area with the
     * left one.
     */
    private class SquareComparator implements Comparator<SCBlob> {
        @Override
        public int compare(SCBlob left, SCBlob right) {
            long lArea = left.rect.width() * left.rect.height();
            long rArea = right.rect.width() * right.rect.height();
            return Long.valueOf(rArea).compareTo(lArea);
        }
    }

    /**
     * One labelled region: its fill level, its bounding box with inclusive edges, and the four
     * corners the scan finds, each null until it is set.
     */
    public class SCBlob {
        Point a, b, c, d;
        android.graphics.Rect rect;
        int color;

        public SCBlob(int c, android.graphics.Rect r) {
            color = c;
            rect = r;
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

}
