/*
 * Runs a four-point perspective warp as a background task on one image, or on a list of images,
 * whose page corners have already been found, and turns each result into a page record.
 * doInBackground hands each CornerDetectionResult to warpTransformation. That method loads the
 * pixels if needed, sizes the output with getOriginalSizeFromCorners, warps, saves the bitmap and
 * appends a Structures.Page to the shared results list. The shared warpParams keeps the latest
 * output size and ratio and collects every result path across calls. Helpers also read a focal
 * length and the camera sensor width, and sharpen and binarize a Mat in place.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.SizeF;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.Settings.SettingsPreferencesHelper;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;

import java.io.File;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

public class WarpTransformation extends OpenCvTaskBase {
  final static String TAG = WarpTransformation.class.getCanonicalName();
  /**
   * One list for the whole task instance: every image processed appends to it, and doInBackground
   * returns this same object.
   */
  private WarpTransformationResultList results = new WarpTransformationResultList();
  private ArrayList<CornerDetectionResult> imagesWithCorners;
  private File resultUri;
  private ArrayList<String> resultPaths = new ArrayList<>();
  /**
   * Shared by all images: dstMatSize and ratio are overwritten on each warp, while resultPaths
   * keeps growing.
   */
  private WarpParams warpParams = new WarpParams();
  private Context ctx;

  public WarpTransformation(Context ctx, OpenCvTaskCompleteListener finishedTaskActivity, ProgressDialogFragment progressDialog) {
    super(ctx, finishedTaskActivity, progressDialog);
    this.ctx = ctx;
  }

  /**
   * mFocalLength is an inherited field; warpTransformation copies it into warpParams.focalLength
   * for every image.
   */
  public WarpTransformation(Context ctx, OpenCvTaskCompleteListener finishedTaskActivity, ProgressDialogFragment progressDialog, double mFocalLength) {
    super(ctx, finishedTaskActivity, progressDialog);
    this.ctx = ctx;
    this.mFocalLength = mFocalLength;
  }

  @Override
  protected Object doInBackground(Object... params) {
    // Only params[0] is examined, and the two checks are independent; if it is neither type,
    // nothing is warped and the empty results list is returned.
    if (params[0] instanceof CornerDetectionResult) {
      warpTransformation((CornerDetectionResult) params[0]);
    }
    if (params[0] instanceof CornerDetectionResult.CornerDetectionResultList) {
      imagesWithCorners = (CornerDetectionResult.CornerDetectionResultList) params[0];
      for (CornerDetectionResult image : imagesWithCorners) {
        warpTransformation(image);
      }
    }
    return results;
  }

  @Override
  protected void onPostExecute(Object o) {
    super.onPostExecute(o);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    setDialogTitle("Warp transformation");
  }

  @Override
  protected void onProgressUpdate(Object... values) {
    // values[0] is shown as text, e.g. the message published by convertToBlackAndWhite.
    progress.setProgress(String.valueOf(values[0]));
  }

  private void warpTransformation(CornerDetectionResult image) {
    //implementation of 4-point warp transformation
    Log.i(TAG, "warpTransformation(CornerDetectionResult obj)");

    Mat warpedMat = new Mat();
    // Each point matrix is 4 rows of one two-channel float, one (x, y) pair per row, the layout
    // getPerspectiveTransform takes.
    Mat mXformSrcPoints = new Mat(4, 1, CvType.CV_32FC2);
    Mat mXformDstPoints = new Mat(4, 1, CvType.CV_32FC2);

    //load the image from its file when no mat is attached
    if (image.mat == null) {
      image.mat = new Mat();
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap bmp = BitmapFactory.decodeFile(image.file.getAbsolutePath(), options);
      image.mat = new Mat(bmp.getWidth(), bmp.getHeight(), CvType.CV_8UC1);
      // bitmapToMat fills image.mat from the ARGB_8888 bitmap, and inputImageSize is then read
      // from the filled Mat so it matches the decoded file.
      Utils.bitmapToMat(bmp, image.mat);
      image.inputImageSize = image.mat.size();
    }

    // The corners go in as A, B, D, C, so inside getOriginalSizeFromCorners the parameter C is
    // pointD and D is pointC.
    Size originalSize = getOriginalSizeFromCorners(image.pointA, image.pointB,
            image.pointD, image.pointC, (int) image.inputImageSize.width, (int) image.inputImageSize.height,image.perspectiveCoefficient, image.orientation);

    //predefined dst points for warp transformation
    mXformDstPoints.put(0, 0,
            0, 0,
            originalSize.width - 1, 0,
            originalSize.width - 1, originalSize.height - 1,
            0, originalSize.height - 1);

    // Orientation -1 means the corners were picked on the displayed image and are used as is; 0,
    // 90, 180 and 270 use the original corners in the picture's own frame: the page stays as the
    // camera took it and the viewer turns it by page.angle. Any other value leaves the source
    // points unset.
    switch (image.orientation) {
      case -1:
        // Source points pair in order with the destination corners: D goes to (0,0), C to
        // (width-1,0), B to (width-1,height-1) and A to (0,height-1), so D–C becomes the output's
        // top edge.
        mXformSrcPoints.put(0, 0,
                image.pointD.x, image.pointD.y,
                image.pointC.x, image.pointC.y,
                image.pointB.x, image.pointB.y,
                image.pointA.x, image.pointA.y);
        break;
      case 0:
        mXformSrcPoints.put(0, 0,
                image.originalD.x, image.originalD.y,
                image.originalC.x, image.originalC.y,
                image.originalB.x, image.originalB.y,
                image.originalA.x, image.originalA.y);
        break;
      case 90:
        mXformSrcPoints.put(0, 0,
                image.originalD.x, image.originalD.y,
                image.originalC.x, image.originalC.y,
                image.originalB.x, image.originalB.y,
                image.originalA.x, image.originalA.y);
        break;
      case 180:
        mXformSrcPoints.put(0, 0,
                image.originalD.x, image.originalD.y,
                image.originalC.x, image.originalC.y,
                image.originalB.x, image.originalB.y,
                image.originalA.x, image.originalA.y
        );
        break;
      case 270:
        mXformSrcPoints.put(0, 0,
                image.originalD.x, image.originalD.y,
                image.originalC.x, image.originalC.y,
                image.originalB.x, image.originalB.y,
                image.originalA.x, image.originalA.y
        );
        break;
    }

    // getPerspectiveTransform solves the 3x3 homography from the four point pairs, and
    // warpPerspective samples image.mat through it into an output of exactly originalSize.
    Mat mPerspectiveTransformation = Imgproc.getPerspectiveTransform(mXformSrcPoints, mXformDstPoints); //matrix for transformation
    Imgproc.warpPerspective(image.mat, warpedMat, mPerspectiveTransformation, originalSize); //transformation
    warpParams.dstMatSize = warpedMat.size();

    SettingsPreferencesHelper preferencesHelper = new SettingsPreferencesHelper(ctx);

    // The bitmap takes the warped Mat's own dimensions, since matToBitmap needs the two sizes to
    // match.
    Bitmap bmp = Bitmap.createBitmap(warpedMat.width(), warpedMat.height(), Bitmap.Config.ARGB_8888);
    Utils.matToBitmap(warpedMat, bmp);
    // Native memory is freed page by page; a later warp of the same page loads its file again.
    warpedMat.release();
    mXformSrcPoints.release();
    mXformDstPoints.release();
    mPerspectiveTransformation.release();
    image.mat.release();
    image.mat = null;
    // save writes the bitmap and returns the File, which supplies both the page path and the entry
    // added to warpParams.resultPaths.
    resultUri = com.BRABETOR.smartSCAN.utils.Utils.save(ctx, bmp, false);

    Structures.Page page = com.BRABETOR.smartSCAN.utils.Utils.createPage(ctx, Uri.fromFile(resultUri).toString());
    // A null page is still added to results, so the list keeps one entry per processed image.
    if (page != null) {
      if (image.orientation == -1) {
        page.corners = image.getCorners();
      } else {
        page.corners = image.getOriginalCorners();
      }
      page.angle = image.orientation;
      page.originalPath = image.file.getAbsolutePath();
      page.largePictureFileName = resultUri.getAbsolutePath();
      page.perspectiveCoeff = image.perspectiveCoefficient;
    }

    results.add(page);

    warpParams.resultPaths.add(Uri.fromFile(resultUri).toString());
    warpParams.focalLength = mFocalLength;
  }

  /**
   * Estimates the undistorted page size from the four corners and the perspective coefficient, and
   * stores the side ratio in warpParams.ratio as a side effect.
   */
  public Size getOriginalSizeFromCorners(Point A, Point B, Point C, Point D,
                                               int imageWidth, int imageHeight, float PerspCoeff, int Orientation) {

    Point Vanishing_point_1;  //point of junction of the lines AD and BC
    double Ax;
    double Ay;
    double Cx;
    double Cy;
    double Dx;
    double Dy;
    double Bx;
    double By;
    Ax= A.x;
    Ay= A.y;
    Cx= C.x;
    Cy=C.y;
    Dx= D.x;
    Dy=D.y;
    Bx= B.x;
    By=B.y;
// formula for the intersection point of two straight lines
    double k1 =   -(Ay-Dy)/(Dx-Ax);   //line through A and D
    double k2 =   (By-Cy)/(Bx-Cx);   //line through B and C

    Vanishing_point_1 = new Point();
    // This solves y = k1·x + (Ay − k1·Ax) against y = k2·x + (By − k2·Bx). Example: A(0,0), D(2,4)
    // give k1 = 2, and B(10,0), C(8,4) give k2 = −2, so x = −20/−4 = 5 and y = −40/−4 = 10.
    // Parallel lines make k2 − k1 zero.
    Vanishing_point_1.x = (Ay-Ax*k1-(By-Bx*k2))/(k2-k1);
    Vanishing_point_1.y = ((Ay-Ax*k1)*k2-k1*(By-k2*Bx))/(k2-k1);
    Point Relative_point_of_center = new Point(Vanishing_point_1.x/imageWidth,Vanishing_point_1.y/imageHeight);// vanishing point relative to the image size

    double focal_length = PerspCoeff;
    // imageHeight/2 is integer division before widening, so a height of 1081 gives 540.0.
    double Half_height= imageHeight/2;

//   transformations for the A-D side
    double Left_side_dy = Ay - Dy;
    double Left_rib_length = (Dx - Vanishing_point_1.x)*2;
    double Right_rib_length = (Vanishing_point_1.x - Ax)*2;
    double Left_shift = Ay - Half_height;
    // A blend of the two rib lengths weighted by where Ay lies against the image's middle row.
    // With Left_shift = 0 it equals Right_rib_length, and with Left_shift = Left_side_dy it equals
    // Left_rib_length. A zero Left_side_dy divides by zero.
    double height_trapezoid_left = ((Left_side_dy-Left_shift)*Right_rib_length+Left_shift*Left_rib_length)/Left_side_dy;
    double BF_height_trapezoid_left = sqrt(pow(height_trapezoid_left*Left_side_dy/(Left_rib_length*Right_rib_length),2)+
            pow(focal_length/Left_rib_length-focal_length/Right_rib_length,2)) * height_trapezoid_left;

//   transformations for the B-C side
    double Right_side_dy = By - Cy;
    // The rib variables are reused for the B–C side, so the A–D results above must be computed
    // before these reassignments.
    Left_rib_length = (Vanishing_point_1.x - Cx)*2;
    Right_rib_length = (Bx - Vanishing_point_1.x)*2;
    double Right_shift = By - Half_height;
    double height_trapezoid_right = ((Right_side_dy-Right_shift)*Right_rib_length+Right_shift*Left_rib_length)/Right_side_dy;
    double BF_height_trapezoid_right = sqrt(pow(height_trapezoid_right*Right_side_dy/(Left_rib_length*Right_rib_length),2)+
            pow(focal_length/Left_rib_length-focal_length/Right_rib_length,2)) * height_trapezoid_right;

//   following comparisons of sides of the trapezoids
    double common_trapezoid_height = sqrt(pow((height_trapezoid_left + height_trapezoid_right), 2) + pow((BF_height_trapezoid_left - BF_height_trapezoid_right), 2));
    // The combined corrected length divided by common_trapezoid_height; this ratio turns one
    // output side into the other.
    double relation_BF_to_imageWidth = sqrt(pow((BF_height_trapezoid_left + BF_height_trapezoid_right),2) + pow((height_trapezoid_right - height_trapezoid_left),2))/common_trapezoid_height;
    // mid_trapezoid_width averages the lengths C–D and B–A, and projected_rect_height_2 averages
    // D–B and C–A.
    double mid_trapezoid_width = ((sqrt(pow((C.x - D.x),2)+pow((C.y - D.y),2)) + sqrt(pow((B.x - A.x),2)+pow((B.y - A.y),2)))/2);
    double projected_rect_height_2 = (sqrt(pow((Dx - Bx),2)+pow((Dy - By),2)) +
            sqrt(pow((Cx - Ax),2)+pow((Cy - Ay),2)))/2;

    warpParams.ratio = relation_BF_to_imageWidth;
    double projected_rect_height = relation_BF_to_imageWidth * mid_trapezoid_width;
    // The larger of the two height estimates wins. Example: a width of 100 with ratio 1.4 gives
    // 140; against a height_2 of 130 that returns (100, 140), or (140, 100) for 90 and 270.
    // Against a height_2 of 150 it returns (about 107.1, 150).
    if (projected_rect_height > projected_rect_height_2) {

      // For orientations 90 and 270 the width and height are swapped (the page stays in the
      // picture's frame). Size takes its arguments as (width, height).
      switch (Orientation) {
        case 90:
        case 270:
          return new Size(projected_rect_height, mid_trapezoid_width);
        default:
          return new Size(mid_trapezoid_width, projected_rect_height);
      }
    } else {
      switch (Orientation) {
        case 90:
        case 270:
          return new Size(projected_rect_height_2, projected_rect_height_2/relation_BF_to_imageWidth);
        default:
          return new Size(projected_rect_height_2/relation_BF_to_imageWidth, projected_rect_height_2);
      }
    }
  }

  public static class WarpTransformationResultList extends ArrayList<Structures.Page> {
  }

  //holds parameters of the warp transformation
  public class WarpParams {
    public Size originalSize;
    public Size srcMatSize;
    public Size dstMatSize;
    public ArrayList<String> resultPaths= new ArrayList<>();
    public double ratio;
    public double focalLength = 0;

    public WarpParams() {
    }

    public WarpParams(double focalLength, Size originalSize, Size srcMatSize, Size dstMatSize, double ratio) {
      this.focalLength = focalLength;
      this.originalSize = originalSize;
      this.ratio = ratio;
    }

    /**
     * Puts the focal length, each size field and the ratio on their own CRLF-separated lines;
     * resultPaths is not included.
     */
    @Override
    public String toString() {
      StringBuilder str = new StringBuilder();
      str.append("WarpParams{");
      str.append("\r\n focalLength=").append(focalLength);
      str.append(",\r\n originalSize=").append(originalSize);
      str.append(",\r\n srcMatSize=").append(srcMatSize);
      str.append(",\r\n dstMatSize=").append(dstMatSize);
      str.append(",\r\n ratio=").append(ratio);
      str.append('}');
      return str.toString();
    }
  }

  /**
   * Reads the focal length from the app preferences (default 3.5) into mFocalLength, then scales
   * it by pixels per sensor unit. Example: 3.5 × 4000 / 7.0 = 2000. The cast means ctx must be an
   * Activity.
   */
  private double getPerspectiveCoefficient(int sizeInPixels) {
    SharedPreferences prefs = ((Activity) ctx).getSharedPreferences(ctx.getResources().getString(R.string.APP_PREFS), Context.MODE_PRIVATE);
    mFocalLength = prefs.getFloat("focalLength", 3.5f);
    double sensorWidth = getRealSensorWidth();
    return mFocalLength * sizeInPixels / sensorWidth;
  }

  private double getRealSensorWidth() {
    double sensorWidth;
    // From API 21 on, the width comes from the camera's physical sensor size; older devices get
    // the fixed 2.7.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      sensorWidth = getCameraSensorSize().getWidth();
    } else {
      sensorWidth = 2.7;  //default value for old devices with API < 21
    }
    return sensorWidth;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private SizeF getCameraSensorSize() {
    // Starts at 0×0 and keeps that value if any step throws, for instance when the camera list is
    // empty. The first listed camera id is queried.
    SizeF resultSize = new SizeF(0f, 0f);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      android.util.Size largest = new android.util.Size(0, 0);
      try {
        CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        String cameraId = manager.getCameraIdList()[0];
        CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
        resultSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return resultSize;
  }

  public class SizeFloat {
    float width;
    float height;

    public SizeFloat(float width, float height) {
      this.width = width;
      this.height = height;
    }

    public float getWidth() {
      return width;
    }

    public float getHeight() {
      return height;
    }
  }

  /**
   * Returns the same fixed value on every call, whatever the device.
   */
  public SizeFloat getCameraPixelSize_v4() {
    return new SizeFloat(0.0015f,0.0015f);
  }

  /**
   * Changes im in place and publishes a progress message first. The input must have three channels
   * for the BGR-to-gray step.
   */
  public void convertToBlackAndWhite(Mat im) {
    publishProgress("Convert to black and white");
    //sharpening
    Mat mResult = new Mat(im.rows(), im.cols(), im.type());
    Imgproc.GaussianBlur(im, mResult, new Size(0, 0), 6.8, 6.8);
    // Unsharp mask: im·3.69 − blur·2.69. The weights sum to 1, so flat regions keep their level
    // while edges are amplified.
    Core.addWeighted(im, 3.69, mResult, -2.69, 0, im);
    mResult.release();
    //binarization
    Imgproc.cvtColor(im, im, Imgproc.COLOR_BGR2GRAY);//CHANGE TO GRAY
    // A pixel becomes 255 when it is above the mean of its 51×51 neighbourhood minus 50, otherwise
    // 0. Example: with a local mean of 180 the cut-off is 130, so 140 turns white and 120 black.
    Imgproc.adaptiveThreshold(im, im, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 51, 50);
  }
}
