/*
 * Checks exporting from the documents list and from the page grid. Each test builds documents
 * whose JPEG pages have the title drawn on them, shows the list, and checks rows. It then picks an
 * option from the Share menu and reads the chooser intent the activity starts. The PDFs named in
 * the intent are opened with PDFBox to check page count, page size, image bit depth and text. The
 * searchable-PDF test points the app at a local OCR stub through a system property and checks the
 * request's Basic authorization. The stub is stopped after every test.
 */
package com.BRABETOR.smartSCAN;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures.Document;
import com.BRABETOR.smartSCAN.utils.Utils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import ocrstub.OcrServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** E1, E2, D8, G3: PDFs, searchable PDFs and the share intents, from the list and the grid. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    // Page sizes by _id (pdf_page_size_titles_values order); orientations 1 picture, 2 portrait, 3 landscape.
    static final int LETTER = 1, A4 = 4;
    /**
     * A4 in points at 72 per inch: 11.69 × 72 = 841.68 and 8.27 × 72 = 595.44.
     */
    static final float A4_LONG = 11.69f * 72, A4_SHORT = 8.27f * 72;

    @After
    public void stopOcr() {
        OcrServer.stop();
    }

    @Test
    public void listSendsEachSelectedDocumentAsAPdfWithAPagePerPicture() throws Exception {
        ActivityController<MainActivity> controller = Screen.startApp();
        MainActivity activity = controller.get();
        // Orientation 1 lets each page follow its picture: the wide 800×600 colour page becomes a
        // landscape A4 page at 8 bits, and the tall 600×800 black-and-white page a portrait one at
        // 1 bit.
        makeDoc("Follow", A4, 1, false, 800, 600, true, 600, 800);
        // Orientations 2 and 3 override the picture's shape: a wide picture still gets a portrait
        // page, and a tall one a landscape page.
        makeDoc("Portrait", A4, 2, false, 800, 600);
        makeDoc("Landscape", A4, 3, false, 600, 800);
        ListView list = showList(controller);
        check(list, "Follow", "Portrait", "Landscape");

        Intent chooser = share(activity, "Send as PDF");
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/pdf", send.getType());
        ArrayList<Uri> pdfs = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One PDF per checked document, each named after its title.
        assertEquals(3, pdfs.size());
        for (Uri uri : pdfs) {
            // The stream Uris are file Uris, so their path opens the PDF directly.
            try (PDDocument pdf = Loader.loadPDF(new File(uri.getPath()))) {
                String name = new File(uri.getPath()).getName();
                if (name.equals("Follow.pdf")) {
                    assertEquals(2, pdf.getNumberOfPages());
                    assertPage(pdf.getPage(0), A4_LONG, A4_SHORT, 8);
                    assertPage(pdf.getPage(1), A4_SHORT, A4_LONG, 1);
                } else if (name.equals("Portrait.pdf")) {
                    assertPage(pdf.getPage(0), A4_SHORT, A4_LONG, 8);
                } else {
                    assertEquals("Landscape.pdf", name);
                    assertPage(pdf.getPage(0), A4_LONG, A4_SHORT, 8);
                }
            }
        }
    }

    @Test
    public void listEmailsTheSelectedDocumentsPagesAsJpeg() throws Exception {
        ActivityController<MainActivity> controller = Screen.startApp();
        List<File> files = makeDoc("Receipt", A4, 1, false, 600, 800, true, 600, 800);
        ListView list = showList(controller);
        check(list, "Receipt");

        Intent send = share(controller.get(), "Email as JPEG").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The streams are the page JPEGs themselves, in page order, not copies.
        assertEquals(Uri.fromFile(files.get(0)), streams.get(0));
        assertEquals(Uri.fromFile(files.get(1)), streams.get(1));
    }

    @Test
    public void gridSendsTheDocumentAsASearchablePdfInTheAskedLanguage() throws Exception {
        // The server address must be set before the app starts; OcrServer.start returns the port
        // placed in the URL.
        System.setProperty("smartscan.ocr.server", "http://localhost:" + OcrServer.start(0));
        ActivityController<MainActivity> controller = Screen.startApp();
        MainActivity activity = controller.get();
        // One LETTER page, orientation 2, 1000×700, with "INVOICE" drawn on it, which the text
        // layer must contain.
        makeDoc("Invoice", LETTER, 2, false, 1000, 700);
        ListView list = showList(controller);
        int pos = position(list, "Invoice");
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the test builds the grid activity from
        // it.
        ViewDocumentActivity grid = Robolectric.buildActivity(ViewDocumentActivity.class, open).setup().get();
        Screen.idle();

        findByText(grid.getWindow().getDecorView(), "Share").performClick();
        Screen.idle();
        clickItem("Send as searchable PDF");
        clickItem("English");
        // The OCR round trip runs in the background, so the send intent is awaited rather than
        // read at once.
        Intent send = waitForStarted(grid).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        ArrayList<Uri> pdfs = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        try (PDDocument pdf = Loader.loadPDF(new File(pdfs.get(0).getPath()))) {
            assertEquals(1, pdf.getNumberOfPages());
            assertTrue(new PDFTextStripper().getText(pdf).contains("INVOICE"));
        }
        // The requests carry PDFCreator's application id as their HTTP Basic user name.
        String basic = OcrServer.lastAuthorization;
        assertNotNull("no Authorization header", basic);
        assertTrue(basic, basic.startsWith("Basic "));
        // Skips the six characters of "Basic " and decodes the Base64 "user:password" pair; only
        // the user name part before the colon is checked.
        assertTrue(new String(Base64.getDecoder().decode(basic.substring(6)), "UTF-8").startsWith("YOUR_APPLICATION_ID:"));
    }

    //==============================================================================================
    // Helpers

    /** The page's size in points and the bits per component of the one image that fills it. */
    static void assertPage(PDPage page, float width, float height, int bits) throws Exception {
        // Sizes are compared to within half a point.
        assertEquals(width, page.getMediaBox().getWidth(), 0.5);
        assertEquals(height, page.getMediaBox().getHeight(), 0.5);
        // Takes the first image resource, so the page must carry exactly the one image that fills
        // it.
        COSName name = page.getResources().getXObjectNames().iterator().next();
        assertEquals(bits, ((PDImageXObject) page.getResources().getXObject(name)).getBitsPerComponent());
    }

    /** Picks the action mode's Share, then the given share option; returns the chooser started. */
    static Intent share(Activity activity, String option) throws Exception {
        // The first shown view whose text is "Share" is the action mode's item, which exists only
        // while rows are checked.
        findByText(activity.getWindow().getDecorView(), "Share").performClick();
        Screen.idle();
        clickItem(option);
        return waitForStarted(activity);
    }

    /** The documents list, reloaded, with the activities started so far (permission asks) dropped. */
    static ListView showList(ActivityController<MainActivity> controller) {
        // Pausing and resuming makes the list reload and show documents made after the app
        // started.
        controller.pause().resume();
        Screen.idle();
        while (shadowOf(controller.get()).getNextStartedActivity() != null) ;
        return controller.get().findViewById(R.id.DL_List);
    }

    /** Checks the rows as a long press does: the first starts the action mode. */
    static void check(ListView list, String... titles) {
        for (String title : titles) {
            // Checking the first row starts the action mode, and the idle lets it appear before
            // the next row is checked.
            list.setItemChecked(position(list, title), true);
            Screen.idle();
        }
    }

    static int position(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++)
            if (((Document) list.getItemAtPosition(i)).title.equals(title)) return i;
        throw new AssertionError("no row " + title);
    }

    static Intent waitForStarted(Activity activity) throws InterruptedException {
        // Polls up to 1200 times, 100 ms apart (about 2 minutes), and idles the main looper each
        // round so posted work can start the activity.
        for (int i = 0; i < 1200; i++) {
            Screen.idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        throw new AssertionError("nothing started");
    }

    /** Clicks a row of the menu dialog on screen. */
    static void clickItem(String title) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getCount(); i++) {
            // The dialog's rows are MenuItems, matched by their title.
            if (((MenuItem) lv.getItemAtPosition(i)).getTitle().toString().equals(title)) {
                // A null view suffices: the click goes to the list's item click listener by
                // position and id.
                lv.performItemClick(null, i, lv.getItemIdAtPosition(i));
                Screen.idle();
                return;
            }
        }
        fail("no item " + title);
    }

    static View findByText(View v, String text) {
        // Depth-first, and only shown views count, so a hidden view with the same text is skipped;
        // contentEquals compares styled text as plain characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findByText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * A document made the app's way: its row, and pages (black-and-white flag, width, height)
     * whose JPEGs, with the title written on them, lie in the documents folder.
     */
    static List<File> makeDoc(String title, int pageSize, int orientation, Object... pages) throws Exception {
        // Arguments are orientation, page size, title and folder 0.
        int id = (int) DBHelper.DocumentQuery.insert(orientation, pageSize, title, 0);
        List<File> files = new ArrayList<>();
        // Pages come as triples (black-and-white flag, width, height); i steps by 3, so six
        // arguments make files named title0.jpg and title3.jpg.
        for (int i = 0; i < pages.length; i += 3) {
            File f = Utils.getDocumentFileName(title + i + ".jpg");
            // The documents folder may not exist yet in a fresh app.
            f.getParentFile().mkdirs();
            Bitmap bm = Bitmap.createBitmap((Integer) pages[i + 1], (Integer) pages[i + 2], Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            c.drawColor(Color.WHITE);
            Paint p = new Paint();
            p.setTextSize(70);
            // Upper-case title in black (the default paint colour), size 70, baseline at (40,
            // 200): the text the OCR test looks for.
            c.drawText(title.toUpperCase(), 40, 200, p);
            try (FileOutputStream out = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            String thumb = Utils.saveThumbnail(RuntimeEnvironment.getApplication(), f.getAbsolutePath()).getAbsolutePath();
            // The page row stores the flag, both absolute paths, an empty string and 0.
            DBHelper.PageQuery.insert((Boolean) pages[i], f.getAbsolutePath(), thumb, "", 0, id);
            files.add(f);
        }
        return files;
    }

    @Test
    public void listSendsDocumentsThatShareATitleAsAPdfEach() throws Exception {
        ActivityController<MainActivity> controller = Screen.startApp();
        makeDoc("Receipt", A4, 1, false, 600, 800);
        // Two documents titled Receipt, with one and two pages, so checking by title would find
        // only the first.
        makeDoc("Receipt", A4, 1, false, 600, 800, false, 600, 800);
        ListView list = showList(controller);
        for (int i = 0; i < 2; i++) {
            list.setItemChecked(i, true);
            Screen.idle();
        }
        Intent send = share(controller.get(), "Send as PDF").getParcelableExtra(Intent.EXTRA_INTENT);
        int pages = 0;
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
            try (PDDocument pdf = Loader.loadPDF(new File(uri.getPath()))) {
                assertEquals("Receipt.pdf", new File(uri.getPath()).getName());
                pages += pdf.getNumberOfPages();
            }
        // Every PDF is named Receipt.pdf, yet the pages total 3, which only happens if both
        // documents were exported.
        assertEquals("one page and two pages", 3, pages);
    }
}
