/*
 * Holds one page's detected corners, a second set of corners, the image they belong to and related
 * values, and converts both sets to and from an eight-float array. The array order is D, C, B, A,
 * with x before y; given the corner search in CornerDetectionNew, this means top-left, top-right,
 * bottom-right and bottom-left. The constructor creates every Point, so the setters and the
 * conversion write into existing objects.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

public class CornerDetectionResult {
    public static class CornerDetectionResultList extends ArrayList<CornerDetectionResult> {

    }

    public Point pointA;
    public Point pointB;
    public Point pointC;
    public Point pointD;

    public Point originalA;
    public Point originalB;
    public Point originalC;
    public Point originalD;

    // "pointA, pointB, pointC, pointD" has absolut or relative(relative to matWidth and matHeight) coordinate value depending on a method

    public Uri resultUri;
    /**
     * Returns the corners as D.x, D.y, C.x, C.y, B.x, B.y, A.x, A.y.
     */
    public float[] getCorners(){
        return new float[] {(float)pointD.x, (float)pointD.y,
                (float)pointC.x, (float)pointC.y,
                (float)pointB.x, (float)pointB.y,
                (float)pointA.x, (float)pointA.y};
    }

    public float[] getOriginalCorners(){
        return new float[] {(float)originalD.x, (float)originalD.y,
                (float)originalC.x, (float)originalC.y,
                (float)originalB.x, (float)originalB.y,
                (float)originalA.x, (float)originalA.y};
    }

    /**
     * Fills the original corners from the same eight-value layout that getOriginalCorners
     * produces; null leaves them unchanged.
     */
    public void setOriginalCorners(float[] corners){
        if ( corners == null ) return;
        originalD.x = corners[0];
        originalD.y = corners[1];

        originalC.x = corners[2];
        originalC.y = corners[3];

        originalB.x = corners[4];
        originalB.y = corners[5];

        originalA.x = corners[6];
        originalA.y = corners[7];
    }

    /**
     * Needs at least eight values and, unlike setOriginalCorners, has no null check.
     */
    public void setCorners(float[] corners) {
        pointD.x = corners[0];
        pointD.y = corners[1];

        pointC.x = corners[2];
        pointC.y = corners[3];

        pointB.x = corners[4];
        pointB.y = corners[5];

        pointA.x = corners[6];
        pointA.y = corners[7];
    }

    /**
     * Multiplies each relative corner by the size of mat, so mat must be set first. Call this only
     * once, because a second call scales the corners again; for example, 0.5 on a 1200-wide mat
     * becomes 600.
     */
    public void convertPointsFromRelativeToAbsolute() {
        pointD.x = pointD.x * mat.width();
        pointD.y = pointD.y * mat.height();

        pointC.x = pointC.x * mat.width();
        pointC.y = pointC.y * mat.height();

        pointB.x = pointB.x * mat.width();
        pointB.y = pointB.y * mat.height();

        pointA.x = pointA.x * mat.width();
        pointA.y = pointA.y * mat.height();
    }

    public int orientation = -1;

    public double areaWidth;
    public double areaHeight;
    public float perspectiveCoefficient;

    public File file;
    public Mat mat;

    public Size inputImageSize;

    public CornerDetectionResult() {
        pointA = new Point();
        pointB = new Point();
        pointC = new Point();
        pointD = new Point();

        originalA = new Point();
        originalB = new Point();
        originalC = new Point();
        originalD = new Point();
    }
}
