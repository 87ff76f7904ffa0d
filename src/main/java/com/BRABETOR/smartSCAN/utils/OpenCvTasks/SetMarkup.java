/*
 * Burns drawn markup strokes into a page's large picture file with OpenCV. The caller passes the
 * page, a list of lines in canvas coordinates, and the canvas width and height. drawLines reads
 * the picture, turns it upright by the page angle, applies each line in order to a working copy,
 * turns it back and writes it over the file. The untouched upright picture stays in src, so
 * strokes with zero or partial alpha can restore the original pixels beneath them.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

import android.content.Context;
import android.graphics.Color;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class SetMarkup extends OpenCvTaskBase {

    private int canvasWidth;
    private int canvasHeight;
    private Structures.Page page;
    private List<Structures.Line> lines = new ArrayList<>();
    private Mat src;

    public SetMarkup(Context context, final OpenCvTaskCompleteListener listener, ProgressDialogFragment progress) {
        super(context, listener, progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress.setMessage("Set markup");
    }

    @Override
    protected Object doInBackground(Object... objects) {
        if (objects != null && objects.length > 0 && objects[0] instanceof Structures.Page) {
            page = (Structures.Page) objects[0];
            // The list is taken only if it is an ArrayList. Canvas size is read only with more
            // than two arguments, and drawLine divides by it.
            if (objects[1] instanceof ArrayList) {
                lines = (List<Structures.Line>) objects[1];
            }
            if (objects.length > 2) {
                canvasWidth = (int) objects[2];
                canvasHeight = (int) objects[3];
            }
            drawLines();
        }
        return null;
    }

    private void drawLines() {
        if (page == null || lines.isEmpty()) {
            return;
        }
        String fileName = Utils.getDocumentFileName(page.largePictureFileName).getAbsolutePath();
        src = Imgcodecs.imread(fileName, Imgcodecs.IMREAD_UNCHANGED);
        rotateMat(page.angle, src);
        Mat dst = new Mat(src.rows(), src.cols(), src.type());
        src.copyTo(dst);
        for (Structures.Line line : lines) {
            Mat tmp = new Mat(dst.rows(), dst.cols(), dst.type(), new Scalar(0, 0, 0));
            float alpha = (float) Color.alpha(line.getColor()) / 255;
            // Alpha 255 gives exactly 1, so the blend copies tmp in full. Alpha 0 acts as an
            // eraser back to the original picture.
            if (alpha == 1) {
                dst.copyTo(tmp);
                drawLine(line, tmp);
                Core.addWeighted(tmp, alpha, dst, 1.0f - alpha, 0.0, dst);
            } else if (alpha == 0) {
                eraseLine(line, tmp, dst);
            } else {
                // A translucent stroke first restores the original pixels under its path, so it is
                // blended over the unedited picture rather than over earlier strokes. The real
                // colour is then drawn and mixed in at alpha. The colour is put back afterwards,
                // while the eraser branch leaves the line white.
                int tmpColor = line.getColor();
                line.setColor(Color.WHITE);
                drawLine(line, tmp);
                eraseLine(line, tmp, dst);
                dst.copyTo(tmp);
                line.setColor(tmpColor);
                drawLine(line, tmp);
                Core.addWeighted(tmp, alpha, dst, 1.0f - alpha, 0.0, dst);
            }
            tmp.release();
        }
        rotateMat(360 - page.angle, dst);
        Imgcodecs.imwrite(fileName, dst);
        dst.release();
        src.release();
    }

    /**
     * Angle 90 transposes then mirrors horizontally (a clockwise turn), 270 transposes then
     * mirrors vertically, and 180 flips both axes. Any other value, such as 0 or 360, leaves the
     * Mat as is, so 360 minus the angle undoes each case.
     */
    private void rotateMat(int angle, Mat dst) {
        switch (angle) {
            case 90:
                Core.transpose(dst, dst);
                Core.flip(dst, dst, 1);
                break;
            case 180:
                Core.flip(dst, dst, -1);
                break;
            case 270:
                Core.transpose(dst, dst);
                Core.flip(dst, dst, 0);
                break;
        }
    }

    /**
     * tmp starts black, so the white stroke acts as a mask. src AND mask keeps the original pixels
     * on the stroke, dst AND the inverted mask keeps everything else, and OR joins the two into
     * dst.
     */
    private void eraseLine(Structures.Line line, Mat tmp, Mat dst) {
        line.setColor(Color.WHITE);
        drawLine(line, tmp);
        Mat tmpM = new Mat(tmp.size(), tmp.type());
        Core.bitwise_not(tmp, tmpM);
        Core.bitwise_and(src, tmp, tmp);
        Core.bitwise_and(dst, tmpM, tmpM);
        Core.bitwise_or(tmp, tmpM, dst);
        tmpM.release();
    }

    private void drawLine(Structures.Line line, Mat dst) {
        int color = line.getColor();
        // Maps canvas coordinates to picture pixels: a 2000-pixel-wide picture drawn on a
        // 1000-wide canvas gives scaleW 2.
        float scaleW = (float) dst.width() / canvasWidth;
        float scaleH = (float) dst.height() / canvasHeight;
        Scalar scalar = new Scalar(
                Color.blue(color),
                Color.green(color),
                Color.red(color)
        );
        if (line.getPoints().size() == 1) {
            Point p = new Point(line.getPoints().get(0).x * scaleW, line.getPoints().get(0).y * scaleH);
            // A single point becomes a dot whose radius is a quarter and ring thickness half of
            // the scaled width. For example, width 8 at scale 2 gives radius 4, thickness 8 and a
            // disc 16 wide. Thickness uses scaleW on both axes.
            Imgproc.circle(dst, p, (int) (line.getWidth() * scaleW / 4), scalar, (int) (line.getWidth() * scaleW / 2),
                    Imgproc.LINE_8, 0);
        } else {
            List<MatOfPoint> pts = new ArrayList<>();
            MatOfPoint points = new MatOfPoint();
            List<Point> list = new ArrayList<>();
            for (Point point : line.getPoints()) {
                list.add(new Point((int) (point.x * scaleW), (int) (point.y * scaleH)));
            }
            points.fromList(list);
            pts.add(points);
            // The polyline is left open, with points truncated to whole pixels.
            Imgproc.polylines(dst, pts, false, scalar, (int) (line.getWidth() * scaleW), Imgproc.LINE_8, 0);
        }
    }
}
