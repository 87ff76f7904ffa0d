/*
 * Draws every signature stored on a page into the page's large picture file with OpenCV.
 * doInBackground takes the page, and drawSignatures reads the picture and turns it upright by the
 * page angle. It draws each stroke of each signature straight onto that Mat, then turns it back
 * and writes the file once. Nothing is written when no signature has lines.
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

public class SetSignatures extends OpenCvTaskBase {

    private Structures.Page page;

    public SetSignatures(Context context, final OpenCvTaskCompleteListener listener, ProgressDialogFragment progress) {
        super(context, listener, progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress.setMessage("Save signature(s)");
    }

    @Override
    protected Object doInBackground(Object... objects) {
        if (objects != null && objects.length > 0) {
            if (objects[0] instanceof Structures.Page) {
                page = (Structures.Page) objects[0];
            }
            drawSignatures();
        }
        return null;
    }

    private void drawSignatures() {
        if (page == null) return;
        String fileName = Utils.getDocumentFileName(page.largePictureFileName).getAbsolutePath();
        Mat src = Imgcodecs.imread(fileName, Imgcodecs.IMREAD_UNCHANGED);
        rotateMat(page.angle, src);
        boolean drawn = false;
        // Signatures that are null or have no lines are skipped and do not set drawn.
        for (Structures.Signature signature : page.signatures) {
            if (signature != null && signature.getLines() != null && signature.getLines().length > 0) {
                Structures.Line[] lines = signature.getLines();
                for (Structures.Line line : lines) {
                    drawLine(src, signature, line);
                }
                drawn = true;
            }
        }
        // rotate back and save once, after all signatures are drawn
        if (drawn) {
            rotateMat(360 - page.angle, src);
            Imgcodecs.imwrite(fileName, src);
        }
    }

    /**
     * 90 turns clockwise, 270 counter-clockwise, and 180 flips both axes. Other angles leave the
     * Mat unchanged, so 360 minus the angle undoes each turn.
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
     * Signature points are zoomed, shifted by the padding, then scaled to picture pixels. For x
     * 10, zoom 2, paddingX 50 and imageScale 1.5, the pixel x is (50 + 20) × 1.5 = 105.
     */
    private void drawLine(Mat mat, Structures.Signature signature, Structures.Line line) {
        float scale = signature.imageScale;
        float px = signature.paddingX;
        float py = signature.paddingY;
        float zoom = signature.zoom;
        int color = line.getColor();
        Scalar scalar = new Scalar(
                Color.blue(color),
                Color.green(color),
                Color.red(color)
        );
        if (line.getPoints().size() == 1) {
            Point p = new Point(
                    ((px + line.getPoints().get(0).x * zoom) * scale),
                    ((py + line.getPoints().get(0).y * zoom) * scale));
            // The dot's radius is a quarter and its ring thickness half of the zoomed, scaled
            // width, giving a disc as wide as the stroke.
            Imgproc.circle(mat, p, (int) (line.getWidth() * scale * zoom / 4), scalar, (int) (line.getWidth() * scale * zoom / 2),
                    Imgproc.LINE_8, 0);
        } else {
            List<MatOfPoint> pts = new ArrayList<>();
            MatOfPoint points = new MatOfPoint();
            List<Point> list = new ArrayList<>();
            for (Point point : line.getPoints()) {
                list.add(new Point((int) ((point.x * zoom + px) * scale), (int) ((point.y * zoom + py) * scale)));
            }
            points.fromList(list);
            pts.add(points);
            // The open polyline's thickness is the stroke width times scale and zoom, truncated to
            // int.
            Imgproc.polylines(mat, pts, false, scalar, (int) (line.getWidth() * scale * zoom), Imgproc.LINE_8, 0);
        }
    }
}
