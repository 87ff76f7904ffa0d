/*
 * Drives the page viewer and the editors it opens. openViewer and openSavedPage write JPEG pages
 * to disk, either as new pages from Utils.createPage or as page rows of a stored document, and
 * build the viewer from the intent the main activity records; page finds the fragment of the
 * current pager item. Child screens follow one sequence: an action starts one for a result, child
 * builds it from the recorded request, the test works in it and finishes it, and answer delivers
 * its result back. touch, tap and drag synthesise finger input through the window, while file and
 * marked read the saved picture back to prove edits were burned in.
 */
package com.BRABETOR.smartSCAN;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.DocumentBrowsePagerActivity;
import com.BRABETOR.smartSCAN.Documents.fragment.FrDocumentBrowsePage;
import com.BRABETOR.smartSCAN.utils.Utils;

import android.view.Window;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.SeekBar;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.Documents.activity.DocumentChooserActivity;
import com.BRABETOR.smartSCAN.Documents.activity.FreeTextActivity;
import com.BRABETOR.smartSCAN.Documents.activity.MarkupActivity;
import com.BRABETOR.smartSCAN.Documents.activity.SignatureActivity;
import com.BRABETOR.smartSCAN.Documents.view.DraggableView;
import com.BRABETOR.smartSCAN.Scanner.CropActivity;
import com.brilelia.ImageCrop;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageViewerTest {

    /** Starts the app and opens the viewer on n new pages, as the capture path does. */
    static DocumentBrowsePagerActivity openViewer(int n) throws Exception {
        MainActivity main = Screen.startApp().get();
        ArrayList<Structures.Page> pages = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File file = Utils.getDocumentFileName("page" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            // Page 0 gets rgb(200, 150, 100), the colour marked measures against; later pages get
            // rgb(100, 150, 200) so a swipe shows a different picture.
            bitmap.eraseColor(i == 0 ? Color.rgb(200, 150, 100) : Color.rgb(100, 150, 200));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            // These pages are built from the file paths only; nothing is written to the database
            // here.
            pages.add(Utils.createPage(main, file.getAbsolutePath()));
        }
        DocumentBrowsePagerActivity.startActivityNewDoc(main, pages);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DocumentBrowsePagerActivity viewer = Robolectric.buildActivity(DocumentBrowsePagerActivity.class, intent).setup().get();
        // The viewer is returned only once the first page's picture is on screen, so tests can
        // touch it at once.
        Screen.waitFor(() -> page(viewer).getImageView().getDrawable() != null);
        return viewer;
    }

    static FrDocumentBrowsePage page(DocumentBrowsePagerActivity viewer) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // fragments, so this yields the fragment of the page on screen.
        return (FrDocumentBrowsePage) viewer.getFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.documents_view_pager + ":"
                        + ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.documents_view_pager)).getCurrentItem());
    }

    /** A touch on view at (x, y), dispatched from the window as a finger's would be. */
    static void touch(View view, int action, long down, long at, float x, float y) {
        int[] origin = new int[2];
        // Coordinates are local to view and offset by its window position before dispatch from the
        // root, e.g. a view at (0, 56) tapped at (100, 200) gets the event at (100, 256).
        view.getLocationInWindow(origin);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, at, action, x + origin[0], y + origin[1], 0));
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one down time and are 50 ms apart, short enough to count as a tap.
        touch(view, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(view, MotionEvent.ACTION_UP, t, t + 50, x, y);
    }

    static Bitmap file(Structures.Page page) {
        // The picture is decoded from disk, so it shows what was saved, not what the view draws.
        return BitmapFactory.decodeFile(Utils.getDocumentFileName(page.largePictureFileName).getAbsolutePath());
    }

    /** The screen the viewer started for a result, built and shown. */
    static <T extends Activity> T child(Activity from, Class<T> cls) {
        // peek leaves the request recorded, so answer can still take it once the child finishes.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished child's result back to the activity that started it. */
    static void answer(Activity from, Activity child) {
        // get consumes the recorded request, and receiveResult passes the child's result code and
        // data back against that request's intent.
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(asked.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Screen.idle();
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t, x0, y0);
        for (int i = 1; i <= 10; i++)
            touch(view, MotionEvent.ACTION_MOVE, t, t + 10 * i, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        touch(view, MotionEvent.ACTION_UP, t, t + 120, x1, y1);
    }

    /** How many pixels of the file's rows y0..y1 differ clearly from the page's own colour. */
    static int marked(Structures.Page page, int y0, int y1) {
        // Samples every second row and column of rows y0 inclusive to y1 exclusive.
        Bitmap b = file(page);
        int n = 0;
        for (int y = y0; y < y1; y += 2)
            for (int x = 0; x < b.getWidth(); x += 2) {
                int c = b.getPixel(x, y);
                // The summed channel distance from page 0's colour must exceed 120: JPEG noise of
                // a few units per channel stays far below, while rgb(100, 150, 200) scores 100 + 0
                // + 100 = 200 and counts.
                if (Math.abs(Color.red(c) - 200) + Math.abs(Color.green(c) - 150) + Math.abs(Color.blue(c) - 100) > 120) n++;
            }
        return n;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Screen.idle();
    }

    static void menu(Activity activity, int id) {
        // Menu actions are sent straight to onMenuItemSelected with a fake item, without opening
        // any menu.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        Screen.idle();
    }

    @Test
    public void p1SwipeZoomTapAndTitle() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(2);
        assertEquals("1 of 2", viewer.getTitle().toString());
        // A 280-pixel leftward swipe across the first page moves towards the second.
        drag(page(viewer).getImageView(), 300, 200, 20, 200);
        for (int i = 0; i < 50; i++) { // frames: the pager settles while it draws
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            viewer.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        }
        assertEquals("2 of 2", viewer.getTitle().toString());
        DraggableView view = page(viewer).getImageView();
        assertEquals(Utils.getDocumentFileName("page1.jpg").getAbsolutePath(), page(viewer).getCurrentPage().largePictureFileName);
        // A single tap hides the actions panel and a second one shows it again.
        tap(view, 100, 200);
        Screen.waitFor(() -> viewer.findViewById(R.id.actions_panel).getVisibility() == View.GONE);
        tap(view, 100, 200);
        Screen.waitFor(() -> viewer.findViewById(R.id.actions_panel).getVisibility() == View.VISIBLE);
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart at the same point make a double tap, which must zoom the page
        // beyond 1.5.
        for (long at : new long[]{t, t + 150}) {
            touch(view, MotionEvent.ACTION_DOWN, at, at, 100, 200);
            touch(view, MotionEvent.ACTION_UP, at, at + 50, 100, 200);
        }
        Screen.waitFor(() -> page(viewer).mAttacher.getScale() > 1.5f); // a double tap zooms in
    }

    @Test
    public void p2Rotate() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(1);
        click(viewer, R.id.page_action_rotate);
        // The 600 x 800 page is taller than wide, so after a 90 degree turn the drawable must be
        // wider than tall.
        Screen.waitFor(() -> page(viewer).getImageView().getDrawable() != null
                && page(viewer).getImageView().getDrawable().getIntrinsicWidth() > page(viewer).getImageView().getDrawable().getIntrinsicHeight());
        // The page keeps the rotation as its angle value, not only as a rotated picture.
        assertEquals("the angle the saves read", 90, page(viewer).getCurrentPage().angle);
    }

    @Test
    public void p3BlackAndWhiteOnAndOff() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(1);
        click(viewer, R.id.page_action_black_white);
        // The page colour has unequal channels, so isGray becomes true only after black-and-white
        // is applied.
        Screen.waitFor(() -> isGray(page(viewer)));
        assertTrue(page(viewer).getCurrentPage().black_and_white);
        click(viewer, R.id.page_action_black_white);
        Screen.waitFor(() -> page(viewer).getImageView().getDrawable() != null && !isGray(page(viewer)));
        assertTrue(!page(viewer).getCurrentPage().black_and_white);
    }

    static boolean isGray(FrDocumentBrowsePage fr) {
        // Returns false while no picture is set, so waits keep polling during a reload.
        if (fr.getImageView().getDrawable() == null) return false;
        Bitmap b = ((android.graphics.drawable.BitmapDrawable) fr.getImageView().getDrawable()).getBitmap();
        // Only the centre pixel is tested; a solid page is the same everywhere, so that pixel
        // stands for the whole picture.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
    }

    /** A grey page kept in the database (by its full path, or by its file name alone), opened in the viewer from the start. */
    static DocumentBrowsePagerActivity openSavedPage(String title, boolean fullPath) throws Exception {
        MainActivity main = Screen.startApp().get();
        // The file is named after the lower-cased title, e.g. "Saved" gives saved.jpg.
        File file = Utils.getDocumentFileName(title.toLowerCase() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // fullPath picks whether the row stores the absolute path or the bare file name, so tests
        // can check that the viewer finds the file either way.
        String name = fullPath ? file.getAbsolutePath() : file.getName();
        int docId = (int) DBHelper.DocumentQuery.insert(1, 1, title, 0);
        // The same name is stored for both the large picture and the thumbnail.
        DBHelper.PageQuery.insert(false, name, name, "", 0, docId);
        DocumentBrowsePagerActivity.startActivityPage(main, DBHelper.PageQuery.getPageList(docId), 0);
        DocumentBrowsePagerActivity viewer = Robolectric.buildActivity(DocumentBrowsePagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Screen.waitFor(() -> page(viewer).getImageView().getDrawable() != null);
        return viewer;
    }

    @Test
    public void p4FiltersPreviewKeepResetOnASavedPage() throws Exception {
        DocumentBrowsePagerActivity viewer = openSavedPage("Saved", true);

        click(viewer, R.id.page_action_filters);
        SeekBar brightness = viewer.findViewById(R.id.page_filter_brightness);
        SeekBar contrast = viewer.findViewById(R.id.page_filter_contrast);
        // Both sliders open at 50, the neutral setting.
        assertEquals("neutral", 50, brightness.getProgress());
        assertEquals("neutral", 50, contrast.getProgress());
        contrast.setProgress(80);
        // A contrast change is previewed as a colour filter on the view.
        Screen.waitFor(() -> page(viewer).getImageView().getColorFilter() != null);
        // Keep stores the previewed value on the page: contrast 80.
        click(viewer, R.id.page_filter_keep);
        assertEquals(80f, page(viewer).getCurrentPage().contrast, 0);
        click(viewer, R.id.page_action_filters);
        brightness.setProgress(10);
        // Reset returns brightness to 50 but leaves contrast at its kept 80, so it undoes only
        // changes made since the last Keep.
        click(viewer, R.id.page_filter_reset);
        assertEquals(50, brightness.getProgress());
        assertEquals(80, contrast.getProgress());
    }

    @Test
    public void p5MarkupIsBurnedIn() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(1);
        Structures.Page page = page(viewer).getCurrentPage();
        click(viewer, R.id.page_action_markup);
        MarkupActivity markup = child(viewer, MarkupActivity.class);
        // Window focus is signalled directly, and only then does the test wait for the canvas
        // background it needs before drawing.
        markup.onWindowFocusChanged(true);
        ImageView canvas = markup.findViewById(R.id.image_view);
        Screen.waitFor(() -> canvas.getBackground() != null);
        click(markup, R.id.page_action_marker);
        click(markup, R.id.page_action_pen);
        // A horizontal stroke at half height, near row 400 of the 800-pixel file, which the first
        // assertion checks.
        drag(canvas, canvas.getWidth() * 0.1f, canvas.getHeight() * 0.5f, canvas.getWidth() * 0.9f, canvas.getHeight() * 0.5f);
        // A second stroke near the top is drawn and then undone, so rows 0 to 100 must stay clean.
        drag(canvas, canvas.getWidth() * 0.1f, canvas.getHeight() * 0.1f, canvas.getWidth() * 0.9f, canvas.getHeight() * 0.1f);
        menu(markup, R.id.action_undo); // the undone stroke is left out
        click(markup, R.id.page_action_eraser);
        // The eraser runs vertically through the centre, over the first stroke at x = 300, y =
        // 400.
        drag(canvas, canvas.getWidth() * 0.5f, canvas.getHeight() * 0.4f, canvas.getWidth() * 0.5f, canvas.getHeight() * 0.6f);
        menu(markup, R.id.action_done);
        // The result is handed back only once markup has finished, so a result exists to deliver.
        Screen.waitFor(markup::isFinishing);
        answer(viewer, markup);
        assertTrue("a stroke across the middle", marked(page, 380, 420) > 50);
        assertEquals("nothing at the top", 0, marked(page, 0, 100));
        // The page's own blue is 100 at (300, 400), so blue above 70 there shows the stroke was
        // erased at that point.
        assertTrue("erased in the middle", Color.blue(file(page).getPixel(300, 400)) > 70);
    }

    @Test
    public void p6FreeTextPlacedMovedAndBurnedIn() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(1);
        Structures.Page page = page(viewer).getCurrentPage();
        click(viewer, R.id.page_action_free_text);
        FreeTextActivity editor = child(viewer, FreeTextActivity.class);
        ((EditText) editor.findViewById(R.id.edit_text_view)).setText("WWWWWW");
        click(editor, R.id.page_action_font_bold);
        menu(editor, R.id.action_done);
        answer(viewer, editor);
        DraggableView view = page(viewer).getImageView();
        // One free text is placed on the page after the editor returns.
        assertEquals(1, view.getAllFreeTexts().size());
        // The text is dragged from the centre to three-quarters down, near row 600 of the file,
        // inside rows 540 to 700 checked later.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() * 0.75f);
        Screen.screenshot(viewer, new File("target/p6.png")); // drawing places the edit and delete buttons
        float[] edit = find(view, false);
        tap(view, edit[0], edit[1]);
        editor = child(viewer, FreeTextActivity.class);
        // Tapping the edit button reopens the editor holding the existing text.
        assertEquals("WWWWWW", ((EditText) editor.findViewById(R.id.edit_text_view)).getText().toString());
        ((EditText) editor.findViewById(R.id.edit_text_view)).setText("MMMMMMMMMMMM");
        menu(editor, R.id.action_done);
        answer(viewer, editor);
        assertEquals("MMMMMMMMMMMM", view.getAllFreeTexts().get(0).getFreeText().text);
        // Apply burns the overlays into the file, and they leave the view once drawn in.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.page_action_apply));
        Screen.waitFor(() -> view.getAllFreeTexts().isEmpty() && marked(page, 540, 700) > 0);
        assertTrue("text where it was moved to", marked(page, 540, 700) > 20);
        // Rows 360 to 440, where the text was first placed, must be clean, so the burned text
        // follows the move.
        assertEquals("nothing where it was placed", 0, marked(page, 360, 440));

        click(viewer, R.id.page_action_free_text);
        editor = child(viewer, FreeTextActivity.class);
        ((EditText) editor.findViewById(R.id.edit_text_view)).setText("deleted");
        menu(editor, R.id.action_done);
        answer(viewer, editor);
        Screen.screenshot(viewer, new File("target/p6.png")); // drawing places the edit and delete buttons
        // The delete button removes the overlay without burning anything in.
        float[] delete = find(view, true);
        tap(view, delete[0], delete[1]);
        assertTrue(view.getAllFreeTexts().isEmpty());
    }

    /** A point on the drawn delete (or edit) button of the selected item. */
    static float[] find(DraggableView view, boolean delete) {
        // Scans row by row and returns the first match; for edit, it also requires that the point
        // is not on the delete icon.
        for (int y = 0; y < view.getHeight(); y++)
            for (int x = 0; x < view.getWidth(); x++)
                if (view.checkDeleteIconTouched(x, y) == delete && (delete || view.checkEditIconTouched(x, y)))
                    return new float[]{x, y};
        throw new AssertionError("no button");
    }

    @Test
    public void p7NewSignatureKeptPlacedAndBurnedIn() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(1);
        Structures.Page page = page(viewer).getCurrentPage();
        click(viewer, R.id.page_action_signature);
        SignatureActivity signing = child(viewer, SignatureActivity.class);
        ImageView pad = signing.findViewById(R.id.image_view);
        Screen.waitFor(() -> pad.getDrawable() != null);
        // Both coordinates scale with the pad's width, drawing one horizontal line at half the
        // width down, so one line is kept.
        drag(pad, pad.getWidth() * 0.2f, pad.getWidth() * 0.5f, pad.getWidth() * 0.8f, pad.getWidth() * 0.5f);
        menu(signing, R.id.action_done);
        answer(viewer, signing);
        assertEquals("kept", 1, DBHelper.SignatureQuery.getSignatures().size());
        assertTrue("kept with its lines", DBHelper.SignatureQuery.getSignatures().get(0).lines.length == 1);

        DraggableView view = page(viewer).getImageView();
        // The signature is moved from the centre to a quarter down, near row 200 of the file,
        // inside rows 100 to 260 checked later.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 4f);
        Screen.screenshot(viewer, new File("target/p7.png")); // drawing places the resize handles
        float zoom = view.getAllSignatures().get(0).getZoom();
        float[] handle = null;
        // Walks in from the right edge along the signature's row to the first point on the zoom
        // handle.
        for (int x = view.getWidth() - 1; handle == null && x > view.getWidth() / 2; x--)
            if (view.checkZoomIconTouched(x, view.getHeight() / 4f)) handle = new float[]{x, view.getHeight() / 4f};
        // Dragging the handle 20 pixels outward must raise the zoom above its previous value.
        drag(view, handle[0], handle[1], handle[0] + 20, handle[1]);
        assertTrue("resized", view.getAllSignatures().get(0).getZoom() > zoom);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.page_action_apply));
        Screen.waitFor(() -> view.getAllSignatures().isEmpty() && marked(page, 100, 260) > 0);
        assertTrue("signature where it was moved to", marked(page, 100, 260) > 20);
        assertEquals("nothing where it was placed", 0, marked(page, 360, 440));

        click(viewer, R.id.page_action_signature);
        SignatureActivity kept = child(viewer, SignatureActivity.class);
        android.support.v7.widget.RecyclerView list = ((com.woxthebox.draglistview.DragListView) kept.findViewById(R.id.drag_list_view)).getRecyclerView();
        // Picking the kept signature from the list places it again without drawing.
        Screen.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        answer(viewer, kept);
        assertEquals("the kept one is placed", 1, view.getAllSignatures().size());

        click(viewer, R.id.page_action_signature); // a long press offers to delete kept ones
        SignatureActivity editing = child(viewer, SignatureActivity.class);
        android.support.v7.widget.RecyclerView items = ((com.woxthebox.draglistview.DragListView) editing.findViewById(R.id.drag_list_view)).getRecyclerView();
        Screen.waitFor(() -> items.getChildCount() > 0);
        // The long press reveals each item's delete box, and Apply then removes the chosen
        // signature from the database.
        items.getChildAt(0).performLongClick();
        Screen.idle();
        items.getChildAt(0).findViewById(android.R.id.hint).performClick();
        CaptureTest.clickText(editing.getWindow().getDecorView(), "Apply");
        Screen.waitFor(() -> DBHelper.SignatureQuery.getSignatures().isEmpty());
    }

    @Test
    public void recropACapturedPage() throws Exception {
        MainActivity main = Screen.startApp().get();
        CaptureTest.usePicture(90);
        ScanActivity scan = CaptureTest.openCamera(main);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        CropActivity crop = CaptureTest.cropFrom(main, scan);
        CaptureTest.waitForCropImage(crop);
        // Accepting the corners produces the page that the viewer is built with below.
        crop.getToolbar().getMenu().performIdentifierAction(R.id.acceptCorners, 0);
        DocumentBrowsePagerActivity viewer = Robolectric.buildActivity(DocumentBrowsePagerActivity.class,
                CaptureTest.viewerIntent(crop)).setup().get();
        Screen.waitFor(() -> page(viewer).getImageView().getDrawable() != null);
        Bitmap before = file(page(viewer).getCurrentPage());

        click(viewer, R.id.page_action_recrop);
        CropActivity recrop = child(viewer, CropActivity.class);
        ImageCrop imageCrop = CaptureTest.waitForCropImage(recrop);
        float[] corners = imageCrop.getCorners();
        // The first corner is moved to (40, 40), so the new crop must have a different size.
        CaptureTest.drag(imageCrop, corners[0], corners[1], 40, 40);
        recrop.getToolbar().getMenu().performIdentifierAction(R.id.acceptCorners, 0);
        Screen.waitFor(recrop::isFinishing);
        answer(viewer, recrop);
        Bitmap after = file(page(viewer).getCurrentPage());
        // Sizes are compared as width x height strings, so any change in either dimension passes.
        assertNotEquals("a picture cut by the moved corner", before.getWidth() + "x" + before.getHeight(),
                after.getWidth() + "x" + after.getHeight());
        // shown upright: the page's angle is 90
        Screen.waitFor(() -> page(viewer).getImageView().getDrawable() != null
                && page(viewer).getImageView().getDrawable().getIntrinsicWidth() == after.getHeight());
    }

    @Test
    public void p9SaveAsNewDocument() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(2);
        // Only page 0 is rotated; the saved document must keep its angle of 90.
        click(viewer, R.id.page_action_rotate);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.page_action_save));
        // Item 0 of the save dialog makes a new document.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        DocumentChooserActivity chooser = child(viewer, DocumentChooserActivity.class);
        ((EditText) chooser.findViewById(R.id.fr_document_properties_title)).setText("Receipt");
        click(chooser, R.id.fr_document_properties_pdf_size);
        // Size and orientation item 1 are stored as 2, position plus one, as asserted below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(chooser, R.id.fr_document_properties_pdf_orientation);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        menu(chooser, R.id.ND_Save);
        Screen.waitFor(chooser::isFinishing);
        answer(viewer, chooser);
        // The viewer finishes once its pages are saved.
        assertTrue(viewer.isFinishing());
        Structures.Document doc = DBHelper.DocumentQuery.getDocumentList().get(0);
        assertEquals("Receipt", doc.title);
        assertEquals(2, DBHelper.DocumentQuery.getDocumentPageSize(doc._id));
        assertEquals(2, DBHelper.DocumentQuery.getDocumentPageOrientation(doc._id));
        Structures.PageList pages = DBHelper.PageQuery.getPageList(doc._id);
        assertEquals(2, pages.size());
        assertEquals(90, pages.get(0).angle);
    }

    @Test
    public void p9SaveIntoExistingDocument() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(1);
        int docId = (int) DBHelper.DocumentQuery.insert(1, 1, "Old", 0);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.page_action_save));
        // Item 1 saves into an existing document chosen from a list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        DocumentChooserActivity chooser = child(viewer, DocumentChooserActivity.class);
        android.widget.ListView list = chooser.findViewById(R.id.DL_List);
        // The row view comes from the adapter directly, so the click works even if no row is laid
        // out yet.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Screen.waitFor(chooser::isFinishing);
        answer(viewer, chooser);
        assertTrue(viewer.isFinishing());
        assertEquals(1, DBHelper.PageQuery.getPageList(docId).size());
        // No file in the documents folder may still be held open after saving.
        assertEquals("page files left open", new ArrayList<String>(), openFilesIn(Utils.getDocumentsFolder()));
    }

    /** The files in the folder that this process holds open (Linux: /proc/self/fd). */
    static ArrayList<String> openFilesIn(File folder) throws Exception {
        ArrayList<String> open = new ArrayList<>();
        // Each entry of /proc/self/fd is a symbolic link to a file this process holds open, so
        // this works only on Linux.
        try (java.nio.file.DirectoryStream<java.nio.file.Path> fds = java.nio.file.Files.newDirectoryStream(java.nio.file.Paths.get("/proc/self/fd"))) {
            for (java.nio.file.Path fd : fds)
                try {
                    java.nio.file.Path file = java.nio.file.Files.readSymbolicLink(fd);
                    // Descriptors that close during the listing fail to resolve and are skipped.
                    if (file.startsWith(folder.toPath())) open.add(file.toString());
                } catch (java.io.IOException closed) {
                }
        }
        return open;
    }

    /** P7: a tap on the signature pad, with no move, shows its dot at once. */
    @Test
    public void p7ATapOnTheSignaturePadShowsItsDot() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(1);
        click(viewer, R.id.page_action_signature);
        SignatureActivity signing = child(viewer, SignatureActivity.class);
        ImageView pad = signing.findViewById(R.id.image_view);
        Screen.waitFor(() -> pad.getDrawable() != null);
        // The invalidation flag is cleared first, so only a redraw caused by the tap can set it.
        shadowOf(pad).clearWasInvalidated();
        tap(pad, pad.getWidth() / 2f, pad.getWidth() / 2f);
        assertTrue("the pad is drawn again", shadowOf(pad).wasInvalidated());
    }

    /** P4: brightness slid down to 0 shows the page with no filter at all. */
    @Test
    public void p4BrightnessZeroShowsThePageUnfiltered() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(1);
        click(viewer, R.id.page_action_filters);
        SeekBar brightness = viewer.findViewById(R.id.page_filter_brightness);
        brightness.setProgress(80);
        Screen.waitFor(() -> page(viewer).getImageView().getColorFilter() != null);
        Object before = page(viewer).getImageView().getDrawable();
        // Dropping brightness to 0 must set a new drawable and remove the filter entirely.
        brightness.setProgress(0);
        Screen.waitFor(() -> page(viewer).getImageView().getDrawable() != null && page(viewer).getImageView().getDrawable() != before);
        assertEquals(null, page(viewer).getImageView().getColorFilter());
    }

    /** P6: white was the last text colour, so the next text's field opens black and its white text shows. */
    @Test
    public void p6WhiteTextOpensOnABlackField() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(1);
        click(viewer, R.id.page_action_free_text);
        FreeTextActivity editor = child(viewer, FreeTextActivity.class);
        click(editor, R.id.page_action_color);
        View picker = editor.findViewById(R.id.color_picker_view);
        Screen.waitFor(() -> picker.getWidth() > 0);
        // (1, 1) lies in the picker's first swatch, white.
        tap(picker, 1, 1); // the first swatch, white
        ((EditText) editor.findViewById(R.id.edit_text_view)).setText("white");
        menu(editor, R.id.action_done);
        answer(viewer, editor);
        click(viewer, R.id.page_action_free_text);
        FreeTextActivity next = child(viewer, FreeTextActivity.class);
        assertEquals(Color.WHITE, ((EditText) next.findViewById(R.id.edit_text_view)).getCurrentTextColor());
        // The field's background becomes black so that white text stays visible on it.
        assertEquals(Color.BLACK, ((android.graphics.drawable.ColorDrawable) next.findViewById(R.id.edit_text_view).getBackground()).getColor());
    }

    @Test
    public void p5MarkupOnAPageKeptByItsFileName() throws Exception {
        // The page row stores only the file name; the test passes once markup loads that picture
        // as its background.
        DocumentBrowsePagerActivity viewer = openSavedPage("Named", false);
        click(viewer, R.id.page_action_markup);
        MarkupActivity markup = child(viewer, MarkupActivity.class);
        markup.onWindowFocusChanged(true);
        ImageView canvas = markup.findViewById(R.id.image_view);
        Screen.waitFor(() -> canvas.getBackground() != null);
    }

    @Test
    public void p6DeleteButtonBelowATextAtTheTop() throws Exception {
        DocumentBrowsePagerActivity viewer = openViewer(1);
        click(viewer, R.id.page_action_free_text);
        FreeTextActivity editor = child(viewer, FreeTextActivity.class);
        ((EditText) editor.findViewById(R.id.edit_text_view)).setText("WWWWWW\nWWWWWW");
        menu(editor, R.id.action_done);
        answer(viewer, editor);
        DraggableView view = page(viewer).getImageView();
        android.graphics.RectF box = view.getAllFreeTexts().get(0).getMappedBound();
        // Near the top, with no room above it for the buttons: they go below it, clear of the toolbar.
        drag(view, box.centerX(), box.centerY(), box.centerX(), box.centerY() - box.top + 25);
        Screen.screenshot(viewer, new File("target/p6.png")); // drawing places the buttons
        box = view.getAllFreeTexts().get(0).getMappedBound();
        // The delete button is drawn one icon radius below the box and is 20 dp tall: its lower half.
        float button = 20 * viewer.getResources().getDisplayMetrics().density;
        // With density 2 the button is 40 px tall, so this taps 24 px below the button's top edge.
        tap(view, box.centerX(), box.bottom + view.getIconRadius() + button * 0.6f);
        assertTrue("deleted", view.getAllFreeTexts().isEmpty());
    }
}
