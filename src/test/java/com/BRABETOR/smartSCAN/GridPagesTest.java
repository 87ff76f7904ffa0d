/*
 * Exercises the page grid of a document. makeDocument writes three solid-colour JPEG pages with
 * thumbnails and records them through the app's database code. openGrid taps that document in the
 * main list and builds the grid activity from the intent it starts, and waitFor polls until the
 * tiles show thumbnails. drag, drop, delete and click drive edit mode with synthetic touches and
 * clicks, while labels and pagesInDb read the grid order and the stored order, so each test
 * compares screen and database before and after Apply or after leaving without it.
 */
package com.BRABETOR.smartSCAN;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.DocumentBrowsePagerActivity;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GridPagesTest {

    /** A document of three coloured JPEG pages, inserted through the app's DB code. */
    static int makeDocument(String title) throws Exception {
        int docId = (int) DBHelper.DocumentQuery.insert(1, 1, title, 0);
        // The pages get three distinct colours, and their files are named title plus index, so
        // "Trip" yields Trip0.jpg, Trip1.jpg and Trip2.jpg, the names pagesInDb is later compared
        // with.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(colors[i]);
            File file = Utils.getDocumentFileName(title + i + ".jpg");
            // try-with-resources closes the stream before saveThumbnail reads the file back by
            // path, so the thumbnail is made from the complete JPEG.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            File thumb = Utils.saveThumbnail(RuntimeEnvironment.getApplication(), file.getPath());
            // Pages are inserted in loop order, so page order is red, green, blue.
            DBHelper.PageQuery.insert(false, file.getPath(), thumb.getPath(), null, 0, docId);
        }
        return docId;
    }

    /** Starts the app, taps the document in the list and opens the grid screen it starts. */
    static ActivityController<ViewDocumentActivity> openGrid(String title) throws Exception {
        ActivityController<MainActivity> main = Screen.startApp();
        makeDocument(title);
        // The document is inserted after startup, and the pause/resume cycle follows so the list
        // shows it before row 0 is tapped.
        main.pause().resume();
        Screen.idle();
        ListView list = main.get().findViewById(R.id.DL_List);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The started activity is only recorded, so the grid activity is built here from that
        // recorded intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ViewDocumentActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ViewDocumentActivity> grid = Robolectric.buildActivity(ViewDocumentActivity.class, intent).setup();
        waitFor(grid.get(), 3);
        return grid;
    }

    static RecyclerView recycler(Activity activity) {
        // The tiles are the children of the RecyclerView inside the DragListView, and every helper
        // below indexes them by that child position.
        return ((DragListView) activity.findViewById(R.id.drag_list_view)).getRecyclerView();
    }

    /** Idles until the grid shows n tiles with their thumbnails loaded. */
    static void waitFor(Activity activity, int n) throws InterruptedException {
        // Tries at most 200 rounds with 50 ms sleeps, about 10 seconds, and returns without
        // failing on timeout, leaving the caller's assertions to report it.
        for (int i = 0; i < 200; i++) {
            Screen.idle();
            RecyclerView rv = recycler(activity);
            // Ready needs exactly n tiles and a drawable on every tile's image; the inner loop
            // stops at the first tile still missing one.
            boolean ready = rv.getChildCount() == n;
            for (int c = 0; ready && c < n; c++)
                ready = ((ImageView) rv.getChildAt(c).findViewById(R.id.image)).getDrawable() != null;
            if (ready) return;
            // Sleeping in real time between idles gives work outside the main looper a chance to
            // finish.
            Thread.sleep(50);
        }
    }

    @Test
    public void tapOnDocumentOpensGridAndTapOnPageOpensViewerThere() throws Exception {
        ActivityController<ViewDocumentActivity> grid = openGrid("Trip");
        RecyclerView rv = recycler(grid.get());
        assertEquals(3, rv.getChildCount());
        Screen.screenshot(grid.get(), new File("target/screen-grid.png"));
        for (int c = 0; c < 3; c++) {
            // Tile labels are 1-based page numbers: child 0 shows "1", child 2 shows "3".
            assertEquals(String.valueOf(c + 1), Screen.texts(rv.getChildAt(c)).get(0));
            assertNotNull(((ImageView) rv.getChildAt(c).findViewById(R.id.image)).getDrawable());
        }
        // Tapping the second tile opens the viewer on page 2 of 3, which the title text checked
        // below must show.
        rv.getChildAt(1).performClick();
        Intent intent = shadowOf(grid.get()).getNextStartedActivity();
        assertEquals(DocumentBrowsePagerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DocumentBrowsePagerActivity> pager = Robolectric.buildActivity(DocumentBrowsePagerActivity.class, intent).setup();
        Screen.idle();
        assertTrue(Screen.texts(pager.get().getWindow().getDecorView()).toString(),
                Screen.texts(pager.get().getWindow().getDecorView()).contains("2 of 3"));
    }

    /** The page labels the grid shows, in grid order. */
    static List<String> labels(Activity activity) {
        RecyclerView rv = recycler(activity);
        List<String> out = new ArrayList<>();
        for (int c = 0; c < rv.getChildCount(); c++)
            out.add(((TextView) rv.getChildAt(c).findViewById(R.id.text)).getText().toString());
        return out;
    }

    /** The large picture files of the document's pages in page-number order, as the database holds them. */
    static List<String> pagesInDb(int docId) {
        List<String> out = new ArrayList<>();
        // Only the file name is kept, so comparisons against names like "Trip0.jpg" do not depend
        // on the documents folder path.
        for (String file : DBHelper.PageQuery.getPages(docId)) out.add(new File(file).getName());
        return out;
    }

    static void touch(View view, int action, float x, float y) {
        // Each event is dispatched and recycled, then the main looper is advanced 50 ms, so
        // successive events reach the list at spaced times as a moving finger's would.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Long-presses the tile at from and drags it over the tile at to: the grid enters edit mode. */
    static void drag(Activity activity, int from, int to) {
        drop(activity, from, to);
        // The extra second lets the dropped tile finish settling; drop alone stops before that.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** As drag, but it ends as the finger lifts, while the dropped tile still settles into place. */
    static void drop(Activity activity, int from, int to) {
        DragListView list = activity.findViewById(R.id.drag_list_view);
        // Both positions index children currently laid out, so both tiles must be on screen.
        View a = recycler(activity).getChildAt(from), b = recycler(activity).getChildAt(to);
        // The touch starts at the tile's centre, e.g. left 0 and width 100 give x = 50.
        float x = a.getLeft() + a.getWidth() / 2f, y = a.getTop() + a.getHeight() / 2f;
        // ACTION_DOWN comes before the long click so the list knows the pointer position when the
        // drag starts.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        a.performLongClick();
        float bx = b.getLeft() + b.getWidth() / 2f, by = b.getTop() + b.getHeight() / 2f;
        // Ten equal steps from source to target centre; at i = 5 the finger is halfway.
        for (int i = 1; i <= 10; i++) touch(list, MotionEvent.ACTION_MOVE, x + (bx - x) * i / 10, y + (by - y) * i / 10);
        MotionEvent up = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, bx, by, 0);
        // The lift is dispatched at the target with no idle after it, which is what leaves the
        // tile still settling.
        list.dispatchTouchEvent(up);
        up.recycle();
    }

    /** Clicks the visible view that shows text (an action bar item). */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is by contained text, ignoring case, and the first match is clicked, so the
        // text must pick out the intended item.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(text, found.isEmpty());
        found.get(0).performClick();
        Screen.idle();
    }

    /** Clicks the delete box of the tile showing the page label. */
    static void delete(Activity activity, String label) {
        // The tile is found by label, not position, because drags reorder the tiles.
        int c = labels(activity).indexOf(label);
        // The delete box has the id android.R.id.hint and is visible only in edit mode, as the
        // test below checks.
        recycler(activity).getChildAt(c).findViewById(android.R.id.hint).performClick();
        Screen.idle();
    }

    @Test
    public void editModeReordersAndDeletesPagesOnApply() throws Exception {
        ActivityController<ViewDocumentActivity> grid = openGrid("Trip");
        int docId = grid.get().mDocID;
        assertEquals(Arrays.asList("Trip0.jpg", "Trip1.jpg", "Trip2.jpg"), pagesInDb(docId));
        // Dragging tile 0 onto tile 2 moves page 1 to the end; labels keep the old numbers until
        // Apply, so they read 2, 3, 1.
        drag(grid.get(), 0, 2);
        assertEquals(Arrays.asList("2", "3", "1"), labels(grid.get()));
        // The delete boxes appear once the drag has put the grid into edit mode.
        assertEquals(View.VISIBLE, recycler(grid.get()).getChildAt(0).findViewById(android.R.id.hint).getVisibility());
        delete(grid.get(), "3");
        assertEquals(Arrays.asList("2", "1"), labels(grid.get()));
        Screen.screenshot(grid.get(), new File("target/screen-grid-edit.png"));
        click(grid.get(), "Apply");
        // Apply completes asynchronously, so the database is polled up to 100 times at 50 ms until
        // it holds two pages.
        for (int i = 0; i < 100 && pagesInDb(docId).size() != 2; i++) Thread.sleep(50);
        waitFor(grid.get(), 2);
        // The stored order follows the edited grid: label "2" (Trip1) then label "1" (Trip0), with
        // Trip2 gone.
        assertEquals(Arrays.asList("Trip1.jpg", "Trip0.jpg"), pagesInDb(docId));
        assertEquals(2, DBHelper.DocumentQuery.getPageCount(docId));
        // After Apply, the labels are renumbered from 1 in the new order.
        assertEquals(Arrays.asList("1", "2"), labels(grid.get()));
    }

    @Test
    public void lastPageCannotBeDeletedAndLeavingWithoutApplyKeepsTheDocument() throws Exception {
        ActivityController<ViewDocumentActivity> grid = openGrid("Trip");
        int docId = grid.get().mDocID;
        // Dragging 0 onto 1 gives 2, 1, 3; deleting "1" and "2" leaves only "3", and deleting that
        // last page is refused with an alert.
        drag(grid.get(), 0, 1);
        delete(grid.get(), "1");
        delete(grid.get(), "2");
        delete(grid.get(), "3");
        assertEquals(Arrays.asList("3"), labels(grid.get()));
        assertEquals(grid.get().getString(R.string.alert_delete_last_page),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Back is sent as a down and an up event, leaving edit mode without Apply.
        grid.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        grid.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The grid returns to all three tiles in their old order, and the database is untouched.
        waitFor(grid.get(), 3);
        assertEquals(Arrays.asList("1", "2", "3"), labels(grid.get()));
        assertEquals(Arrays.asList("Trip0.jpg", "Trip1.jpg", "Trip2.jpg"), pagesInDb(docId));
    }

    @Test
    public void documentPropertiesAreSavedAndShownAgain() throws Exception {
        ActivityController<ViewDocumentActivity> grid = openGrid("Trip");
        Activity activity = grid.get();
        int docId = grid.get().mDocID;
        // The folder is created while the grid is open but before the properties screen is opened,
        // so the folder picker lists it.
        int work = (int) DBHelper.FolderQuery.insert("Work", null);
        click(activity, "Properties");
        ((EditText) activity.findViewById(R.id.fr_document_properties_title)).setText("Trip 2024");
        activity.findViewById(R.id.fr_document_properties_folder).performClick();
        // Item 1 of the folder list is Work here; the assertion below checks that Work's id is
        // stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.fr_document_properties_pdf_size).performClick();
        // Stored values are list position plus one: size item 3 is saved as 4 and orientation item
        // 2 as 3, as asserted below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        activity.findViewById(R.id.fr_document_properties_pdf_orientation).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Screen.idle();
        // Save writes all fields at once; the title must then show on the grid screen as well.
        click(activity, "Save");
        assertEquals("Trip 2024", DBHelper.DocumentQuery.getDocumentName(docId));
        assertEquals(work, DBHelper.DocumentQuery.getDocumentFolder(docId));
        assertEquals(4, DBHelper.DocumentQuery.getDocumentPageSize(docId));
        assertEquals(3, DBHelper.DocumentQuery.getDocumentPageOrientation(docId));
        assertTrue(Screen.texts(activity.getWindow().getDecorView()).contains("Trip 2024"));

        click(activity, "Properties");
        List<String> shown = Screen.texts(activity.findViewById(R.id.fragment_container));
        // Reopening the properties must show the saved values as texts, including the size label
        // and "Landscape".
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Trip 2024", "Work", "A4 (11.69\" x 8.27\")", "Landscape")));
    }

    static String dateModified(int docId) {
        // The column is read with raw SQL, bypassing DBHelper, and the id is bound as a selection
        // argument; the row is expected to exist.
        android.database.Cursor c = smartSCAN_App.DB.rawQuery("select dateModified from DOCUMENT where _id=?", new String[]{"" + docId});
        c.moveToFirst();
        String date = c.getString(0);
        c.close();
        return date;
    }

    @Test
    public void applyStampsTheDocumentOfThePagesOnly() throws Exception {
        ActivityController<ViewDocumentActivity> grid = openGrid("Trip");
        int docId = grid.get().mDocID;
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(DBHelper.DOCUMENT_ATTR_TITLE, "Other");
        v.put(DBHelper.DOCUMENT_ATTR_DATE_MODIFIED, "2001-01-01 00:00:00");
        // A second document with a fixed old date is inserted directly, so any stamping of
        // unrelated rows would change it.
        int other = (int) smartSCAN_App.DB.insert(DBHelper.DOCUMENT_TABLE, null, v);
        String before = dateModified(docId);
        Thread.sleep(1100); // the column keeps whole seconds
        drag(grid.get(), 0, 2);
        click(grid.get(), "Apply");
        List<String> applied = Arrays.asList("Trip1.jpg", "Trip2.jpg", "Trip0.jpg");
        // Polls until the stored order matches the applied one, not just the count, since the
        // count never changes here.
        for (int i = 0; i < 100 && !pagesInDb(docId).equals(applied); i++) Thread.sleep(50);
        assertEquals(applied, pagesInDb(docId));
        assertFalse("the pages' document is stamped", dateModified(docId).equals(before));
        assertEquals("another document is not", "2001-01-01 00:00:00", dateModified(other));
    }

    /** G2: the delete box of a tile that a drag has just moved, tapped as it settles, takes out that tile's page. */
    @Test
    public void deleteRightAfterADragRemovesThatTilesPage() throws Exception {
        ActivityController<ViewDocumentActivity> grid = openGrid("Trip");
        int docId = grid.get().mDocID;
        // drop ends at the lift, so the delete box is tapped while the moved tile is still
        // settling.
        drop(grid.get(), 0, 2);
        delete(grid.get(), "3");
        // The looper is advanced only after the delete, letting the settle finish before labels
        // are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // From labels 2, 3, 1, deleting "3" must remove page 3, not whichever tile sat at that
        // position before the drag.
        assertEquals(Arrays.asList("2", "1"), labels(grid.get()));
        click(grid.get(), "Apply");
        for (int i = 0; i < 100 && pagesInDb(docId).size() != 2; i++) Thread.sleep(50);
        assertEquals(Arrays.asList("Trip1.jpg", "Trip0.jpg"), pagesInDb(docId));
    }
}
