/*
 * Stamps a page's free-text notes into the page's large picture file as a background task. The
 * caller passes the page and a list of free texts. For each non-empty text, the picture is loaded
 * turned upright by the page angle, the text lines are painted with an Android canvas, and the
 * picture is turned back and written over the same file as PNG. The file is reread and rewritten
 * once per text, so later texts land on top of earlier ones.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.FontListParser;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class SetFreeTexts extends OpenCvTaskBase {

    private Structures.Page page;
    private List<Structures.FreeText> freeTexts;

    public SetFreeTexts(Context context, final OpenCvTaskCompleteListener listener, ProgressDialogFragment progress) {
        super(context, listener, progress);
    }

    /**
     * Rotates about the origin and lets createBitmap fit the new bounds, so a 90 or 270 turn swaps
     * width and height. Passing 360 minus the page angle undoes a turn by that angle, e.g. 360 -
     * 90 = 270.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress.setMessage("Save Freetext(s)");
    }

    @Override
    protected Object doInBackground(Object... objects) {
        // Both a page and a list are needed. An argument of the wrong type leaves its field unset,
        // and drawFreeTexts then returns early.
        if (objects != null && objects.length > 1) {
            if (objects[0] instanceof Structures.Page) {
                page = (Structures.Page) objects[0];
            }
            if (objects[1] instanceof List) {
                freeTexts = (List) objects[1];
            }
            drawFreeTexts();
        }
        return null;
    }

    private void drawFreeTexts() {
        if (page == null || freeTexts == null) return;
        for (Structures.FreeText freeText : freeTexts) {
            if (freeText == null || freeText.getText() == null || freeText.getText().isEmpty()) {
                continue;
            }
            saveFreeText(freeText);
        }
    }

    /**
     * The first decode reads only the bounds, and the stream is reopened because that pass
     * consumed it. The pixels are then decoded at full size as RGB_565 and turned by the given
     * angle. Any exception or OutOfMemoryError yields null.
     */
    private Bitmap getBitmap(String file, int angle) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            InputStream in = new FileInputStream(file);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);

            int scale = 1;
            in.close();

            in = new FileInputStream(file);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inDither = true;
            o2.inPurgeable = true;
            o2.inInputShareable = true;
            o2.inTempStorage = new byte[15 * 1024 * 1024];
            o2.inJustDecodeBounds = false;
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

        }
        return null;
    }

    private void saveFreeText(Structures.FreeText freeText) {

        Bitmap bmp = getBitmap(Utils.getDocumentFileName(page.largePictureFileName).getAbsolutePath(), page.angle);
        // A picture that cannot be read gets no text.
        if (bmp == null) return;
        // Decoded bitmaps are immutable and RGB_565, so a mutable ARGB_8888 copy is made for the
        // canvas to draw on.
        bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);

        Typeface typeface = Typeface.DEFAULT;
        Typeface face = Typeface.create(typeface, Typeface.NORMAL);
        // The first system font whose name equals the requested name is used. With no match, the
        // default typeface stays.
        List<FontListParser.SystemFont> systemFonts = FontListParser.safelyGetSystemFonts();
        for (FontListParser.SystemFont sysFont : systemFonts) {
            if (sysFont.name.equals(freeText.fontName)) {
                face = Typeface.createFromFile(sysFont.path);
                break;
            }
        }

        Paint paint = new Paint();
        paint.setTypeface(Typeface.create(face, freeText.style));
        paint.setAntiAlias(true);
        paint.setColor(freeText.color);
        paint.setStyle(Paint.Style.FILL);
        // Size and padding are multiplied by imageScale to reach picture pixels. x is scaled at
        // draw time, y right here.
        paint.setTextSize(freeText.textSize * freeText.imageScale);

        float x = freeText.paddingX;
        float y = freeText.paddingY * freeText.imageScale;

        // getFontMetricsInt(null) returns the font's line spacing, so the first baseline sits one
        // line below the padding: paddingY 10, imageScale 2 and spacing 30 give y = 50.
        y += paint.getFontMetricsInt(null);

        String[] lines = freeText.text.split("\n");
        for (String line : lines) {
            canvas.drawText(line, x * freeText.imageScale, y, paint);
            // Each following baseline moves down by the ascent-to-descent height. split drops
            // trailing empty lines.
            y += -paint.ascent() + paint.descent();
        }

        //save image
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(Utils.getDocumentFileName(page.largePictureFileName).getAbsolutePath());
            // The result is written as PNG at quality 100 over the source file, whatever its
            // extension.
            rotateBitmap(bmp, 360 - page.angle).compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * OpenCV route: the colour is reordered into blue, green, red, and line i is placed at
     * paddingY plus i times height over the line count, all scaled. Font scale 5 and thickness 8
     * are fixed.
     */
    private void drawFreeText(Mat mat, Structures.FreeText freeText) {
        float scale = freeText.imageScale;
        float px = freeText.paddingX;
        float py = freeText.paddingY;
        int color = freeText.getColor();
        Scalar scalar = new Scalar(
                Color.blue(color),
                Color.green(color),
                Color.red(color)
        );

        String[] lines = freeText.text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            Point point = new Point(px * scale, (py + (freeText.height / lines.length * i)) * scale);
            Imgproc.putText(mat, lines[i], point,
                    Imgproc.FONT_HERSHEY_PLAIN,
                    5, scalar, 8, 8, false);
        }
    }
}
