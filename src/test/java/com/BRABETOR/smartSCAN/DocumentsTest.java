/*
 * UI tests for the documents list and the navigation drawer, driven through Robolectric on a fresh
 * app for each test. Each test seeds rows and real picture files through DBHelper and Utils, then
 * moves between screens with the drawer. It acts as a user would: long presses, check box taps,
 * action-mode and options menu items, the sort dialog's pickers, the search field and the folder
 * list. Before any row is read, the window is measured and laid out so the ListView has child
 * views. Assertions compare the rows shown with what DocumentQuery and PageQuery return.
 */
package com.BRABETOR.smartSCAN;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.fragment.FrDocuments;
import com.BRABETOR.smartSCAN.Documents.fragment.FrFolders;
import com.BRABETOR.smartSCAN.Settings.FrSettings;
import com.BRABETOR.smartSCAN.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The documents list (FrDocuments) and the drawer, run from the launcher on documents made here. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * The activity built by freshStart; each test gets a new one and drives everything through it.
     */
    MainActivity app;

    /** A fresh process: no database, cached folders or Picasso from an earlier test in this JVM. */
    @Before
    public void freshStart() throws Exception {
        app = freshApp();
    }

    static MainActivity freshApp() {
        return Screen.startApp().get();
    }

    // ---------------------------------------------------------------- helpers

    /** A document with pages: real JPEGs saved by the app (Utils.save, saveThumbnail), rows by PageQuery. */
    static int makeDoc(String title, int folderId, int pages, int color, int side) throws Exception {
        // Arguments are orientation, page size, title and folder; 1 and 1 are the values
        // ExportTest's constants call picture orientation and LETTER.
        int id = (int) DBHelper.DocumentQuery.insert(1, 1, title, folderId);
        // Seeding with side makes the noise the same on every run for a given side, so file sizes,
        // and with them size sorting, are repeatable.
        Random noise = new Random(side);
        for (int i = 0; i < pages; i++) {
            // Pages are 3:4 with integer division, e.g. side 60 gives 60×80 and side 120 gives
            // 120×160.
            Bitmap b = Bitmap.createBitmap(side, side * 4 / 3, Bitmap.Config.ARGB_8888);
            int[] px = new int[b.getWidth() * b.getHeight()];
            for (int k = 0; k < px.length; k++)
                px[k] = color != 0 ? color : 0xff000000 | noise.nextInt(0xffffff);
            b.setPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            File picture = Utils.save(smartSCAN_App.App, b, false);
            File thumb = Utils.saveThumbnail(smartSCAN_App.App, picture.getAbsolutePath());
            Structures.Page page = new Structures.Page();
            page._docID = id;
            page.largePictureFileName = picture.getAbsolutePath();
            page.mediumPictureFileName = thumb.getAbsolutePath();
            DBHelper.PageQuery.insert(page);
            Thread.sleep(2); // Utils.save names files by the millisecond
        }
        return id;
    }

    /** A document row with a given SQL timestamp (UTC, as current_timestamp writes it). */
    static void makeDocAt(String title, String utc) {
        // Inserts straight into the table, bypassing DocumentQuery, so the modified date can be
        // set; the document has no pages and sits in folder 0.
        ContentValues v = new ContentValues();
        v.put(DBHelper.DOCUMENT_ATTR_TITLE, title);
        v.put(DBHelper.DOCUMENT_FK_FOLDER, 0);
        v.put(DBHelper.DOCUMENT_ATTR_DATE_MODIFIED, utc);
        smartSCAN_App.DB.insert(DBHelper.DOCUMENT_TABLE, null, v);
    }

    static void drawer(MainActivity a, int itemId) {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        Screen.idle();
    }

    static void later(long ms) {
        // Advances the main looper's clock, running delayed tasks such as drawer animations and
        // the long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ListView list(MainActivity a, int id) {
        Screen.idle();
        View root = a.getWindow().getDecorView();
        // A ListView makes no child views until laid out, so the decor view is measured and laid
        // out at exactly 480×1600. Only rows that fit in that height become children.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return (ListView) a.findViewById(id);
    }

    /** The titles of the rows the documents list shows. */
    static List<String> rows(MainActivity a) {
        ListView lv = list(a, R.id.DL_List);
        List<String> out = new ArrayList<>();
        // Reads child views, so only the rows laid out on screen are listed, in screen order.
        for (int i = 0; i < lv.getChildCount(); i++)
            out.add(((TextView) lv.getChildAt(i).findViewById(R.id.DL_DocumentName)).getText().toString());
        return out;
    }

    static List<String> dbTitles() {
        List<String> out = new ArrayList<>();
        // Titles in the order getDocumentList returns, which need not match the list's sort.
        for (Structures.Document d : DBHelper.DocumentQuery.getDocumentList())
            out.add(d.title);
        return out;
    }

    static Structures.Document doc(String title) {
        // Returns the first document with that exact title, or null; with duplicate titles only
        // the first is found.
        for (Structures.Document d : DBHelper.DocumentQuery.getDocumentList())
            if (d.title.equals(title))
                return d;
        return null;
    }

    /** A finger held on a row until the long press fires. */
    static void longPress(MainActivity a, int row) {
        ListView lv = list(a, R.id.DL_List);
        View child = lv.getChildAt(row);
        // Touches the middle of the row so the hit lands on the row itself.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1000 ms of looper time, well past the platform's long-press timeout, lets
        // the long press fire before the finger lifts.
        later(1000);
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        Screen.idle();
    }

    /** The row's check box. */
    static void tick(MainActivity a, int row) {
        // Clicks the row's own check box view (android.R.id.checkbox) rather than the row, so the
        // selection changes without opening the document.
        list(a, R.id.DL_List).getChildAt(row).findViewById(android.R.id.checkbox).performClick();
        Screen.idle();
    }

    static ActionMode selection(MainActivity a) throws Exception {
        // mActionMode is private to FrDocuments, so it is read by reflection. It is null when no
        // selection is active, and the lookup fails if another fragment fills the container.
        Field f = FrDocuments.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(a.getFragmentManager().findFragmentById(R.id.fragment_container));
    }

    static void selectionAction(MainActivity a, int itemId) throws Exception {
        // Needs an active selection: with none, selection returns null and this call throws.
        selection(a).getMenu().performIdentifierAction(itemId, 0);
        Screen.idle();
    }

    /**
     * Type and direction are picker values; in these tests type 0 is name, 1 is size and 2 is
     * date, and direction 0 is ascending and 1 descending. For example, sort(a, 0, 1, false) turns
     * Alpha, Beta, Gamma into Gamma, Beta, Alpha.
     */
    static void sort(MainActivity a, int type, int direction, boolean inSelection) throws Exception {
        if (inSelection)
            selectionAction(a, R.id.SortBy);
        else
            shadowOf(a).clickMenuItem(R.id.SortBy);
        Screen.idle();
        // Takes the newest dialog as the sort dialog just opened.
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.dialog_sortType)).setValue(type);
        ((NumberPicker) d.findViewById(R.id.dialog_sortDirection)).setValue(direction);
        d.findViewById(R.id.sort_ok).performClick();
        Screen.idle();
    }

    static void search(MainActivity a, String text) {
        ((EditText) a.findViewById(R.id.idFilter)).setText(text);
        Screen.idle();
    }

    /** Folders screen: tap the row, then back to the documents through the drawer. */
    static void chooseFolder(MainActivity a, int row) {
        drawer(a, R.id.navigation_item_folders);
        // Row numbers count from the top of the folder list as laid out; the tests pick row 2 for
        // the Work folder they create.
        ListView fl = list(a, R.id.folder_list);
        // Goes through the list's item click path, as a tap on that row would.
        fl.performItemClick(fl.getChildAt(row), row, fl.getItemIdAtPosition(row));
        drawer(a, R.id.navigation_item_documents);
    }

    static AlertDialog editDialog(String text) {
        // Fills the latest dialog's text field and idles, so any listener watching the text has
        // updated the buttons before the caller checks them.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(text);
        Screen.idle();
        return d;
    }

    static void assertDistinctCopies(int docId, List<String> originals) throws Exception {
        // getPages returns file paths in page order, so the i-th copy is compared with the i-th
        // original.
        List<String> files = DBHelper.PageQuery.getPages(docId);
        assertEquals(originals.size(), files.size());
        // Copies must not share a file among themselves, none may reuse an original's path, and
        // each must hold the same bytes as its original.
        assertEquals("each page has its own file", files.size(), new HashSet<>(files).size());
        for (int i = 0; i < files.size(); i++) {
            assertFalse(originals.contains(files.get(i)));
            assertTrue(Arrays.equals(Files.readAllBytes(new File(originals.get(i)).toPath()),
                    Files.readAllBytes(new File(files.get(i)).toPath())));
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void s2_drawerReplacesTheScreenAndShowsTheVersion() {
        app.getDrawer().openDrawer(GravityCompat.START);
        // One second of looper time lets the drawer finish opening before its header text is read.
        later(1000);
        assertEquals("Version 2.0.1", ((TextView) app.findViewById(R.id.idVersion)).getText().toString());

        // Each drawer item swaps the fragment in fragment_container; the type check after each
        // step shows which screen is showing.
        drawer(app, R.id.navigation_item_folders);
        assertTrue(app.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FrFolders);
        assertTrue(Screen.texts(app.findViewById(R.id.fragment_container)).contains("All folders"));
        drawer(app, R.id.navigation_item_settings);
        assertTrue(app.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FrSettings);
        drawer(app, R.id.navigation_item_documents);
        later(1000);
        assertTrue(app.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FrDocuments);
        // Picking an item also closes the drawer.
        assertFalse(app.getDrawer().isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void d1_listShowsTitleDateSizeThumbnailAndPageCount() throws Exception {
        // With no documents the container shows nothing but the empty-list message.
        assertEquals(Arrays.asList(app.getString(R.string.DL_NoDocuments)), Screen.texts(app.findViewById(R.id.fragment_container)));

        // Two solid red 120×160 pages, so the thumbnail's centre pixel can be checked for colour.
        int red = makeDoc("Receipt", 0, 2, Color.RED, 120);
        drawer(app, R.id.navigation_item_documents);
        final View row = list(app, R.id.DL_List).getChildAt(0);
        final ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
        Screen.waitFor(() -> row.findViewById(android.R.id.hint).getVisibility() == View.VISIBLE
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 96); // Picasso's resize, not the placeholder

        assertEquals("Receipt", ((TextView) row.findViewById(R.id.DL_DocumentName)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(android.R.id.hint)).getText().toString());
        // current_timestamp stores UTC as "yyyy-MM-dd HH:mm:ss". Turning the space into T and
        // adding Z makes an ISO instant that dateFormat shows in the default time zone, as the row
        // does.
        android.database.Cursor c = smartSCAN_App.DB.rawQuery("select dateModified from DOCUMENT where _id=?", new String[]{"" + red});
        c.moveToFirst();
        assertEquals(Structures.dateFormat.format(Date.from(Instant.parse(c.getString(0).replace(' ', 'T') + "Z"))),
                ((TextView) row.findViewById(R.id.DL_DocumentDateModified)).getText().toString());
        long bytes = 0;
        for (String f : DBHelper.PageQuery.getPages(red))
            bytes += new File(f).length();
        // The size is the sum of the files getPages lists, rounded up to hundredths of a megabyte:
        // 25,000 bytes is 0.0238 MB, ×100 is 2.38, ceil gives 3, so the row reads "0.03Mb".
        assertEquals(Math.ceil(bytes / 1024.0 / 1024 * 100) / 100 + "Mb", ((TextView) row.findViewById(R.id.DL_DocumentSize)).getText().toString());
        Bitmap thumb = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        int px = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
        // JPEG compression shifts colours, so the test checks that the centre is clearly red
        // rather than exactly 0xffff0000.
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) < 60);
    }

    @Test
    public void d2_searchFindsTitlesWithinTheChosenFolder() throws Exception {
        int work = (int) DBHelper.FolderQuery.insert("Work", null);
        makeDoc("Tax 2024", work, 1, Color.GRAY, 60);
        makeDoc("tax old", 0, 1, Color.GRAY, 60);
        makeDoc("Holiday", work, 1, Color.GRAY, 60);
        drawer(app, R.id.navigation_item_documents);
        // "TAX" matches "Tax 2024" and "tax old", so search ignores case and, before a folder is
        // chosen, covers all folders.
        search(app, "TAX");
        assertEquals(new HashSet<>(Arrays.asList("Tax 2024", "tax old")), new HashSet<>(rows(app)));

        // Once the Work folder is chosen, "tax old" in folder 0 drops out and only "Tax 2024"
        // remains.
        chooseFolder(app, 2);
        search(app, "tax");
        assertEquals(Arrays.asList("Tax 2024"), rows(app));
    }

    @Test
    public void d3_sortByNameSizeAndDateIsKept() throws Exception {
        // Noise pages of side 60, 300 and 150 give Beta the smallest file and Alpha the largest.
        makeDoc("Beta", 0, 1, 0, 60);
        makeDoc("Alpha", 0, 1, 0, 300);
        makeDoc("Gamma", 0, 1, 0, 150);
        drawer(app, R.id.navigation_item_documents);
        sort(app, 0, 1, false);
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), rows(app));
        // Size ascending: Beta (60) before Gamma (150) before Alpha (300), an order that differs
        // from both name orders.
        sort(app, 1, 0, false);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), rows(app));

        // Leaving for the folders screen and coming back must keep the last sort choice.
        drawer(app, R.id.navigation_item_folders);
        drawer(app, R.id.navigation_item_documents);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), rows(app));
    }

    @Test
    public void d3_afternoonDatesReadInTwentyFourHourTime() throws Exception {
        // Written as UTC; the 12:30 row must show its afternoon hour in dateFormat, not a 12-hour
        // form.
        makeDocAt("Noon", "2024-03-07 12:30:00");
        makeDocAt("Nine", "2024-03-07 09:00:00");
        drawer(app, R.id.navigation_item_documents);
        // Date ascending puts 09:00 before 12:30, so the afternoon document is child 1.
        sort(app, 2, 0, false);
        assertEquals(Arrays.asList("Nine", "Noon"), rows(app));
        TextView date = (TextView) list(app, R.id.DL_List).getChildAt(1).findViewById(R.id.DL_DocumentDateModified);
        assertEquals(Structures.dateFormat.format(Date.from(Instant.parse("2024-03-07T12:30:00Z"))), date.getText().toString());
    }

    @Test
    public void d5_selectSeveralAndDeleteAfterTheQuestion() throws Exception {
        int a = makeDoc("A", 0, 1, Color.GRAY, 60);
        makeDoc("B", 0, 1, Color.GRAY, 60);
        int c = makeDoc("C", 0, 2, Color.GRAY, 60);
        drawer(app, R.id.navigation_item_documents);
        // Name ascending shows A, B, C. The long press on row 0 starts the selection with A, and
        // ticking row 2 adds C.
        sort(app, 0, 0, false);
        longPress(app, 0);
        tick(app, 2);
        assertEquals("2 selected", selection(app).getTitle().toString());

        selectionAction(app, R.id.action_delete_docs);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.fr_documents_delete_dialog), shadowOf(question).getTitle().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion is awaited in the database first, then in the list, which may refresh later.
        Screen.waitFor(() -> dbTitles().size() == 1);
        Screen.waitFor(() -> rows(app).equals(Arrays.asList("B")));
        // Both deleted documents must also lose their page rows, so the counts sum to zero.
        assertEquals(0, DBHelper.DocumentQuery.getPageCount(a) + DBHelper.DocumentQuery.getPageCount(c));
    }

    @Test
    public void d6_saveAsCopiesPagesAndFilesUnderANewName() throws Exception {
        int orig = makeDoc("Contract", 0, 3, 0, 80);
        drawer(app, R.id.navigation_item_documents);
        // A tick with no selection active starts one, so Save As is on offer with just this
        // document.
        tick(app, 0);
        selectionAction(app, R.id.action_saveas);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Contract", ((EditText) d.findViewById(android.R.id.edit)).getText().toString());
        // The field starts with the document's title, and clearing it disables OK.
        assertFalse("an empty name is refused", editDialog("").getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        editDialog("Contract copy").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();

        assertEquals(new HashSet<>(Arrays.asList("Contract", "Contract copy")), new HashSet<>(rows(app)));
        assertDistinctCopies(doc("Contract copy")._id, DBHelper.PageQuery.getPages(orig));
    }

    @Test
    public void d7_mergeKeepingThenDeletingTheOriginals() throws Exception {
        // Expected page order for the merge: A's two pages, then B's one.
        int a = makeDoc("A", 0, 2, 0, 80);
        int b = makeDoc("B", 0, 1, 0, 90);
        List<String> pages = new ArrayList<>(DBHelper.PageQuery.getPages(a));
        pages.addAll(DBHelper.PageQuery.getPages(b));
        drawer(app, R.id.navigation_item_documents);
        // Name ascending makes rows 0 and 1 A and B for both merges.
        sort(app, 0, 0, false);
        tick(app, 0);
        tick(app, 1);
        selectionAction(app, R.id.idMergeCopy);
        String merged = app.getString(R.string.doc_name_default);
        // Merge-copy keeps A and B and adds a document with the default name, expected third in
        // the rows.
        assertEquals(Arrays.asList("A", "B", merged), rows(app));
        int first = doc(merged)._id;
        assertDistinctCopies(first, pages);

        // After the copy, rows 0 and 1 are again A and B. Merge-delete replaces them with a second
        // default-named document, so two rows with that name remain.
        tick(app, 0);
        tick(app, 1);
        selectionAction(app, R.id.idMergeDelete);
        assertEquals(Arrays.asList(merged, merged), rows(app));
        // Unlike the copy, the second merge holds the originals' own files, in the same order.
        for (Structures.Document d : DBHelper.DocumentQuery.getDocumentList())
            if (d._id != first)
                assertEquals("the originals' pages, moved", pages, DBHelper.PageQuery.getPages(d._id));
    }

    /** Checked positions are positions in the rows shown: with a folder or a search they are not mDocs'. */
    @Test
    public void inAFolderTheCheckedRowIsTheDocumentActedOn() throws Exception {
        int work = (int) DBHelper.FolderQuery.insert("Work", null);
        // Holiday is in folder 0, and the other two are in Work; sorting by name first lets the
        // folder view show Tax 2024 above Work notes.
        makeDoc("Holiday", 0, 1, Color.GRAY, 60);
        makeDoc("Work notes", work, 1, Color.GRAY, 60);
        makeDoc("Tax 2024", work, 2, Color.GRAY, 60);
        drawer(app, R.id.navigation_item_documents);
        sort(app, 0, 0, false);
        chooseFolder(app, 2);
        assertEquals(Arrays.asList("Tax 2024", "Work notes"), rows(app));

        tick(app, 0);
        // Sorting descending from inside the selection swaps the two rows; the one check must move
        // with Tax 2024 from row 0 to row 1.
        sort(app, 0, 1, true);
        assertEquals(Arrays.asList("Work notes", "Tax 2024"), rows(app));
        ListView lv = list(app, R.id.DL_List);
        assertTrue("the check follows the document", lv.isItemChecked(1) && lv.getCheckedItemCount() == 1);

        selectionAction(app, R.id.action_saveas);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Save As prefilled with "Tax 2024" shows the checked row resolved to the shown document,
        // not to row 0 of the full list; Cancel leaves things unchanged.
        assertEquals("Tax 2024", ((EditText) d.findViewById(android.R.id.edit)).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Delete must remove only Tax 2024, and the list must stay filtered to the Work folder.
        selectionAction(app, R.id.action_delete_docs);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> dbTitles().size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("Holiday", "Work notes")), new HashSet<>(dbTitles()));
        assertEquals("still within the folder", Arrays.asList("Work notes"), rows(app));
    }
}
