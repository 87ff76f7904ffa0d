package com.BRABETOR.smartSCAN;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.CameraUtils.CameraView;
import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.DocumentBrowsePagerActivity;
import com.BRABETOR.smartSCAN.Documents.activity.base.PagerActivity;
import com.BRABETOR.smartSCAN.Scanner.CropActivity;
import com.brilelia.ImageCrop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @After
    public void forgetPicture() {
        System.clearProperty("smartscan.camera.picture");
        System.clearProperty("smartscan.camera.orientation");
    }

    /** C1: add button, camera, automatic shot, flash, crop with a dragged corner, accept, viewer. */
    @Test
    public void cameraShotIsCroppedStraightenedAndOpenedAsNewDocument() throws Exception {
        ActivityController<MainActivity> main = Screen.startApp();
        float[] expected = usePicture(90);
        ScanActivity scan = openCamera(main.get());
        assertEquals("automatic mode hides the shutter", View.GONE, scan.findViewById(R.id.TakePicture).getVisibility());

        CameraView cameraView = scan.findViewById(R.id.idCamera);
        Camera camera = ReflectionHelpers.getField(cameraView, "mCamera");
        List<String> flash = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            scan.findViewById(R.id.idFlash).performClick();
            flash.add(camera.getParameters().getFlashMode());
        }
        assertEquals(Arrays.asList("on", "off", "auto"), flash);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // focus settles, the shot follows
        CropActivity crop = cropFrom(main.get(), scan);
        ImageCrop imageCrop = waitForCropImage(crop);
        float[] found = imageCrop.getCropInImage(null, false);
        assertCorners(expected, found);

        float[] before = imageCrop.getCorners();
        drag(imageCrop, before[0], before[1], -25, -25);
        float[] dragged = imageCrop.getCropInImage(null, false);
        assertTrue("the dragged corner moved: " + Arrays.toString(dragged), Math.hypot(dragged[0] - found[0], dragged[1] - found[1]) > 20);
        assertEquals("the others stay", Arrays.toString(Arrays.copyOfRange(found, 2, 8)), Arrays.toString(Arrays.copyOfRange(dragged, 2, 8)));

        crop.getToolbar().getMenu().performIdentifierAction(R.id.acceptCorners, 0);
        Intent viewer = viewerIntent(crop);
        assertEquals("a new document", -1, viewer.getIntExtra(PagerActivity.EXTRA_DOCUMENT_ID, -1));
        ArrayList<Structures.Page> pages = pages(viewer);
        assertEquals(1, pages.size());
        assertEquals(90, pages.get(0).angle);
        assertUpright(pages.get(0), "c1");
        DocumentBrowsePagerActivity shown = Robolectric.buildActivity(DocumentBrowsePagerActivity.class, viewer).setup().get();
        Screen.idle();
        assertEquals("1 of 1", String.valueOf(shown.getTitle()).replaceAll("\\s+", " ").trim());
    }

    /** C1 for each way the camera can be held: the straightened page shows upright, not mirrored. */
    @Test
    public void everyCameraOrientationGivesAnUprightPage() throws Exception {
        ActivityController<MainActivity> main = Screen.startApp();
        for (int orientation : new int[]{0, 180, 270}) {
            float[] expected = usePicture(orientation);
            ScanActivity scan = openCamera(main.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            CropActivity crop = cropFrom(main.get(), scan);
            assertCorners(expected, waitForCropImage(crop).getCropInImage(null, false));
            crop.getToolbar().getMenu().performIdentifierAction(R.id.acceptCorners, 0);
            Structures.Page page = pages(viewerIntent(crop)).get(0);
            assertEquals(orientation, page.angle);
            assertUpright(page, "c1-" + orientation);
        }
    }

    /** C2: Add takes another page into the session, Retake replaces the last, Accept straightens both. */
    @Test
    public void addAndRetakeGatherPagesOfOneSession() throws Exception {
        ActivityController<MainActivity> main = Screen.startApp();
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putBoolean("pref_auto_shot_mode", false).commit();
        usePicture(90);
        ScanActivity scan = openCamera(main.get());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.TakePicture).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("manual mode waits for the shutter", scan.isFinishing());
        scan.findViewById(R.id.TakePicture).performClick();
        CropActivity crop = cropFrom(main.get(), scan);
        ImageCrop imageCrop = waitForCropImage(crop);

        usePicture(0);
        crop.findViewById(R.id.crop_action_add_new).performClick();
        imageCrop = retakeInto(crop, imageCrop);
        usePicture(180);
        crop.findViewById(R.id.crop_action_retake).performClick();
        retakeInto(crop, imageCrop);

        crop.getToolbar().getMenu().performIdentifierAction(R.id.acceptCorners, 0);
        ArrayList<Structures.Page> pages = pages(viewerIntent(crop));
        assertEquals(2, pages.size());
        assertEquals(90, pages.get(0).angle);
        assertEquals("the retaken page replaced the added one", 180, pages.get(1).angle);
        assertUpright(pages.get(0), "c2-1");
        assertUpright(pages.get(1), "c2-2");
    }

    /** C3: two pictures from the gallery become two straightened pages of a new document. */
    @Test
    public void galleryPicturesBecomeANewDocument() throws Exception {
        ActivityController<MainActivity> main = Screen.startApp();
        // the gallery answers with a content URI (served here by the app's FileProvider) and a file URI
        File shared = new File(main.get().getExternalFilesDir("PDFs"), "gallery-a.jpg");
        org.apache.commons.io.FileUtils.moveFile(picture(0, "gallery-a"), shared);
        Uri content = FileProvider.getUriForFile(main.get(), "com.BRABETOR.smartSCAN.FileProvider", shared);
        Intent viewer = pickFromGallery(main.get(), content, Uri.fromFile(picture(0, "gallery-b")));
        assertEquals(-1, viewer.getIntExtra(PagerActivity.EXTRA_DOCUMENT_ID, -1));
        ArrayList<Structures.Page> pages = pages(viewer);
        assertEquals(2, pages.size());
        for (Structures.Page page : pages) assertUpright(page, "c3");
    }

    /** C4: pages taken or picked from a document's grid go into that document. */
    @Test
    public void pagesAddedFromTheGridLandInThatDocument() throws Exception {
        ActivityController<MainActivity> main = Screen.startApp();
        int docId = (int) DBHelper.DocumentQuery.insert(1, 1, "Tax return", 0);
        main.pause().resume();
        Screen.idle();
        ListView list = main.get().findViewById(R.id.DL_List);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent open = nextStarted(main.get(), ViewDocumentActivity.class);
        ViewDocumentActivity grid = Robolectric.buildActivity(ViewDocumentActivity.class, open).setup().get();

        usePicture(90);
        ScanActivity scan = openCamera(grid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        CropActivity crop = cropFrom(grid, scan);
        waitForCropImage(crop);
        crop.getToolbar().getMenu().performIdentifierAction(R.id.acceptCorners, 0);
        Intent viewer = viewerIntent(crop);
        assertEquals(docId, viewer.getIntExtra(PagerActivity.EXTRA_DOCUMENT_ID, -1));
        DocumentBrowsePagerActivity pager = Robolectric.buildActivity(DocumentBrowsePagerActivity.class, viewer).setup().get();
        Screen.idle();
        pager.getToolbar().getMenu().performIdentifierAction(R.id.page_action_save, 0);
        waitFor(() -> DBHelper.PageQuery.getPageList(docId).size() == 1 ? true : null);

        Intent picked = pickFromGallery(grid, Uri.fromFile(picture(0, "grid-gallery")));
        assertEquals(docId, picked.getIntExtra(PagerActivity.EXTRA_DOCUMENT_ID, -1));
        assertEquals(1, pages(picked).size());
    }

    // ---- helpers

    private static Intent cameraRequest;
    private static float[] lastCorners;

    /** Makes the camera hand a picture taken with the phone turned by orientation; returns the page's corners in it. */
    static float[] usePicture(int orientation) throws Exception {
        File file = picture(orientation, "shot" + orientation);
        System.setProperty("smartscan.camera.picture", file.getAbsolutePath());
        System.setProperty("smartscan.camera.orientation", String.valueOf(orientation));
        return lastCorners;
    }

    /** Opens the camera from the add button's menu and plays the preview surface. */
    static ScanActivity openCamera(Activity from) {
        from.findViewById(R.id.fab).performClick();
        clickText(from.getWindow().getDecorView(), from.getString(R.string.doc_list_dialog_take_picture));
        return camera(from);
    }

    private static ScanActivity camera(Activity from) {
        cameraRequest = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), cameraRequest.getComponent().getClassName());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, cameraRequest).setup().get();
        CameraView camera = scan.findViewById(R.id.idCamera);
        camera.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        Screen.idle();
        return scan;
    }

    /** Hands the camera screen's result back to its caller and opens the crop screen it starts. */
    static CropActivity cropFrom(Activity caller, ScanActivity scan) {
        assertTrue("the camera screen closes after the shot", scan.isFinishing());
        shadowOf(caller).receiveResult(cameraRequest, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        Intent cropIntent = nextStarted(caller, CropActivity.class);
        return Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
    }

    /** The crop screen's camera (Add or Retake) shoots; the crop screen shows the new picture. */
    static ImageCrop retakeInto(CropActivity crop, ImageCrop shown) {
        Object before = shown.getDrawable();
        ScanActivity scan = camera(crop);
        scan.findViewById(R.id.TakePicture).performClick();
        assertTrue(scan.isFinishing());
        shadowOf(crop).receiveResult(cameraRequest, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        ImageCrop now = waitFor(() -> {
            ImageCrop view = crop.findViewById(R.id.CropImage);
            return view.getDrawable() != before ? view : null;
        });
        for (Intent started; (started = shadowOf(crop).getNextStartedActivity()) != null; )
            assertFalse("no second crop screen opens", String.valueOf(started.getComponent()).contains("CropActivity"));
        return now;
    }

    /** The add button's gallery entry; the gallery answers with the given pictures; returns the viewer's intent. */
    static Intent pickFromGallery(Activity from, Uri... pictures) {
        from.findViewById(R.id.fab).performClick();
        clickText(from.getWindow().getDecorView(), from.getString(R.string.doc_list_dialog_choose_exists));
        Intent chooser = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent answer = new Intent();   // one picture comes as the data, several as clip data
        if (pictures.length == 1) answer.setData(pictures[0]);
        else {
            ClipData clip = ClipData.newRawUri("", pictures[0]);
            for (int i = 1; i < pictures.length; i++) clip.addItem(new ClipData.Item(pictures[i]));
            answer.setClipData(clip);
        }
        shadowOf(from).receiveResult(chooser, Activity.RESULT_OK, answer);
        return viewerIntent(from);
    }

    static ImageCrop waitForCropImage(CropActivity crop) {
        return waitFor(() -> {
            ImageCrop view = crop.findViewById(R.id.CropImage);
            return view != null && view.getDrawable() != null ? view : null;
        });
    }

    static Intent viewerIntent(Activity from) {
        return nextStarted(from, DocumentBrowsePagerActivity.class);
    }

    /** Waits for the app to start the given activity; what was started before it is passed over. */
    static Intent nextStarted(Activity from, Class<?> activity) {
        return waitFor(() -> {
            for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; )
                if (started.getComponent() != null && activity.getName().equals(started.getComponent().getClassName()))
                    return started;
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static ArrayList<Structures.Page> pages(Intent viewer) {
        return (ArrayList<Structures.Page>) viewer.getSerializableExtra(PagerActivity.EXTRA_PAGE_LIST);
    }

    static <T> T waitFor(Supplier<T> what) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            Screen.idle();
            T value = what.get();
            if (value != null) return value;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    static void clickText(View view, String text) {
        List<View> found = new ArrayList<>();
        find(view, text, found);
        assertFalse("no view shows " + text, found.isEmpty());
        found.get(0).performClick();
    }

    private static void find(View view, String text, List<View> out) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), text, out);
    }

    /** A finger drags from (x, y) by (dx, dy) in a few moves. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Screen.idle();
    }

    /** Each corner found lies within a few pixels of one of the page's corners. */
    static void assertCorners(float[] expected, float[] found) {
        for (int i = 0; i < 8; i += 2) {
            float best = Float.MAX_VALUE;
            for (int j = 0; j < 8; j += 2)
                best = Math.min(best, (float) Math.hypot(found[i] - expected[j], found[i + 1] - expected[j + 1]));
            assertTrue("corner " + found[i] + "," + found[i + 1] + " of " + Arrays.toString(expected), best < 15);
        }
    }

    /**
     * A JPEG of a portrait page lying slightly turned on a dark table, as a camera turned by
     * orientation takes it (turning the picture clockwise by orientation shows the page upright):
     * the page has a large black square at its top left, a small one at its top right and text lines.
     */
    static File picture(int orientation, String name) throws Exception {
        boolean portrait = orientation == 90 || orientation == 270;
        int w = portrait ? 600 : 800, h = portrait ? 800 : 600;
        Bitmap scene = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(scene);
        c.drawColor(Color.rgb(60, 60, 60));
        Matrix tilt = new Matrix();
        tilt.setRotate(6, w / 2f, h / 2f);
        c.setMatrix(tilt);
        float pw = 330, ph = 440, left = (w - pw) / 2, top = (h - ph) / 2;
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        c.drawRect(left, top, left + pw, top + ph, paint);
        paint.setColor(Color.BLACK);
        c.drawRect(left + 20, top + 20, left + 100, top + 100, paint);
        c.drawRect(left + pw - 60, top + 20, left + pw - 20, top + 60, paint);
        for (int i = 0; i < 6; i++)
            c.drawRect(left + 40, top + 150 + i * 40, left + pw - 40, top + 160 + i * 40, paint);
        Matrix turn = new Matrix();
        turn.setRotate(-orientation);
        Bitmap sensor = Bitmap.createBitmap(scene, 0, 0, w, h, turn, true);
        RectF bounds = new RectF(0, 0, w, h);
        turn.mapRect(bounds);
        turn.postTranslate(-bounds.left, -bounds.top);
        tilt.postConcat(turn);
        lastCorners = new float[]{left, top, left + pw, top, left + pw, top + ph, left, top + ph};
        tilt.mapPoints(lastCorners);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            sensor.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The page's picture as the viewer shows it (turned clockwise by its angle, below 90 counting as
     * 0), kept as target/capture-NAME.png, has the large square top left and the small one top right.
     */
    static void assertUpright(Structures.Page page, String name) throws Exception {
        Bitmap bmp = BitmapFactory.decodeFile(Uri.parse(page.largePictureFileName).getPath());
        Matrix turn = new Matrix();
        turn.setRotate(page.angle < 90 ? 0 : page.angle);
        Bitmap shown = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), turn, true);
        try (FileOutputStream out = new FileOutputStream(new File("target/capture-" + name + ".png"))) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int w = shown.getWidth(), h = shown.getHeight();
        float[] dark = {darkness(shown, 0, 0, w / 3, h / 4), darkness(shown, w - w / 3, 0, w, h / 4),
                darkness(shown, w - w / 3, h - h / 4, w, h), darkness(shown, 0, h - h / 4, w / 3, h)};
        String msg = name + " " + w + "x" + h + " corner darkness " + Arrays.toString(dark);
        assertTrue(msg, h > w);
        assertTrue(msg, dark[0] > dark[1] + 0.2f && dark[1] > Math.max(dark[2], dark[3]) + 0.03f);
    }

    private static float darkness(Bitmap b, int x0, int y0, int x1, int y1) {
        long sum = 0, n = 0;
        for (int y = y0; y < y1; y += 2)
            for (int x = x0; x < x1; x += 2) {
                sum += 255 - Color.red(b.getPixel(x, y));
                n++;
            }
        return sum / (255f * n);
    }

    /** C1 and C3: a larger white shape beside the page (a triangle, a sheet cut off by the edge) does not take its place. */
    @Test
    public void aLargerShapeBesideThePageIsPassedOver() throws Exception {
        ActivityController<MainActivity> main = Screen.startApp();
        Path triangle = new Path();
        triangle.moveTo(315, 760);
        triangle.lineTo(585, 760);
        triangle.lineTo(585, 40);
        triangle.close();
        Path sheet = new Path();
        sheet.addRect(320, 60, 600, 740, Path.Direction.CW);
        for (Path shape : new Path[]{triangle, sheet}) {
            File file = pageBeside(shape);
            float[] expected = lastCorners;
            System.setProperty("smartscan.camera.picture", file.getAbsolutePath());
            System.setProperty("smartscan.camera.orientation", "0");
            ScanActivity scan = openCamera(main.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertCorners(expected, waitForCropImage(cropFrom(main.get(), scan)).getCropInImage(null, false));
            assertUpright(pages(pickFromGallery(main.get(), Uri.fromFile(file))).get(0), "beside");
        }
    }

    /** C1 on a dense screen: a small picture keeps its corners found and they can be dragged; after a turn of the screen Accept still works. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void smallPictureOnADenseScreenThenATurn() throws Exception {
        ActivityController<MainActivity> main = Screen.startApp();
        float[] expected = usePicture(90);
        File file = new File(System.getProperty("smartscan.camera.picture"));
        Bitmap half = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.getPath()), 400, 300, true);
        try (FileOutputStream out = new FileOutputStream(file)) {
            half.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        for (int i = 0; i < 8; i++) expected[i] /= 2;
        ScanActivity scan = openCamera(main.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(scan.isFinishing());
        shadowOf(main.get()).receiveResult(cameraRequest, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        ActivityController<CropActivity> crop = Robolectric.buildActivity(CropActivity.class, nextStarted(main.get(), CropActivity.class)).setup();
        ImageCrop imageCrop = waitForCropImage(crop.get());
        float[] found = imageCrop.getCropInImage(null, false);
        assertCorners(expected, found);
        float[] c = imageCrop.getCorners();
        drag(imageCrop, c[0], c[1], 40, 40);
        assertTrue("the dragged corner moved", imageCrop.getCropInImage(null, false)[0] != found[0]);

        crop.recreate();
        waitFor(() -> ReflectionHelpers.getField(crop.get(), "currentCornerDetectionResult"));
        crop.get().getToolbar().getMenu().performIdentifierAction(R.id.acceptCorners, 0);
        assertUpright(pages(viewerIntent(crop.get())).get(0), "c1-turned");
    }

    /** An upright portrait JPEG: picture(0)'s page at 3/4 of its size on the left, a white shape beside it; lastCorners are the page's. */
    static File pageBeside(Path shape) throws Exception {
        Bitmap page = BitmapFactory.decodeFile(picture(0, "beside").getPath());
        Bitmap scene = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(scene);
        c.drawColor(Color.rgb(60, 60, 60));
        Matrix place = new Matrix();
        place.setScale(0.75f, 0.75f);
        place.postTranslate(-145, 175);
        c.drawBitmap(page, place, null);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        c.drawPath(shape, white);
        place.mapPoints(lastCorners);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beside.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
