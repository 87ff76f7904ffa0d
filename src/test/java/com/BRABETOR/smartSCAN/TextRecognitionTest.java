/*
 * Robolectric tests of text recognition run on a real rendered page, end to end. makeTextDocument
 * draws lines of text into a JPEG, saves a thumbnail and records a one-page document; openPage
 * starts the launcher, opens that document's grid and shows its first page in the pager. recognize
 * taps the viewer's action and builds the recognition screen. resultText and readZone poll with
 * real sleeps while that screen works, then the tests check the recognized text and the send,
 * print, save and retry actions. The static fields lastDocId and started carry state from the
 * helpers to the test bodies, so recognize must run before started is handed back with
 * receiveResult.
 */
package com.BRABETOR.smartSCAN;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.Documents.activity.DocumentBrowsePagerActivity;
import com.BRABETOR.smartSCAN.Documents.activity.TextRecognizingActivity;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.brilelia.ImageCropRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextRecognitionTest {

    /** A one-page document whose JPEG page shows the lines in a big clear font. */
    static int lastDocId;
    /**
     * The intent of the last recognition screen, kept so its result can be delivered back to the
     * pager with receiveResult.
     */
    static Intent started;

    static int makeTextDocument(String title, String... lines) throws Exception {
        // lastDocId lets a test read the page back after the recognition screen saves its text.
        int docId = lastDocId = (int) DBHelper.DocumentQuery.insert(1, 1, title, 0);
        // Height is 200 plus 160 per line, and baseline i is at 200 + 160·i. Two lines give a
        // 1400×520 bitmap with baselines at 200 and 360, which is where the zone rows in the tests
        // come from.
        Bitmap bitmap = Bitmap.createBitmap(1400, 200 + 160 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(90);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 80, 200 + 160 * i, paint);
        // The file name comes from the title, so each test uses a distinct title.
        File file = Utils.getDocumentFileName(title + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        File thumb = Utils.saveThumbnail(RuntimeEnvironment.getApplication(), file.getPath());
        // The page is stored with angle 0, pointing at the JPEG and its thumbnail.
        DBHelper.PageQuery.insert(false, file.getPath(), thumb.getPath(), null, 0, docId);
        return docId;
    }

    /** From the app's start: the document's grid, then its first page in the viewer. */
    static ActivityController<DocumentBrowsePagerActivity> openPage(String title, String... lines) throws Exception {
        ActivityController<MainActivity> main = Screen.startApp();
        makeTextDocument(title, lines);
        // The document was inserted after the launcher started, so pausing and resuming is what
        // makes the list show it.
        main.pause().resume();
        Screen.idle();
        ListView list = main.get().findViewById(R.id.DL_List);
        // The click on row 0 starts the grid activity; building it from the recorded intent runs
        // it the way the system would.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        ActivityController<ViewDocumentActivity> grid = Robolectric.buildActivity(ViewDocumentActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // The test waits on the grid with a page count of 1 before it clicks the first cell.
        GridPagesTest.waitFor(grid.get(), 1);
        GridPagesTest.recycler(grid.get()).getChildAt(0).performClick();
        ActivityController<DocumentBrowsePagerActivity> pager = Robolectric.buildActivity(DocumentBrowsePagerActivity.class,
                shadowOf(grid.get()).getNextStartedActivity()).setup();
        Screen.idle();
        return pager;
    }

    /** Taps the viewer's text-recognition action and picks the dialog's item; starts the screen it opens. */
    static ActivityController<TextRecognizingActivity> recognize(Activity pager, int item) {
        pager.findViewById(R.id.page_action_text_recognizing).performClick();
        // Item 0 of the dialog picks a zone and item 1 the whole page. A negative item skips the
        // dialog, for a page that already has text.
        if (item >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        started = shadowOf(pager).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TextRecognizingActivity.class, started).setup();
    }

    /** Idles until the result screen shows text. */
    static String resultText(Activity activity) throws InterruptedException {
        // This polls up to 600 times with a 50 ms sleep, about 30 seconds in all. A null return on
        // timeout makes the caller's trim throw.
        for (int i = 0; i < 600; i++) {
            Screen.idle();
            EditText text = activity.findViewById(R.id.text_recognizing_result_text);
            if (text != null && text.getText().length() > 0) return text.getText().toString();
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void wholePageInEnglishIsShownSentPrintedAndSavedIntoThePage() throws Exception {
        ActivityController<DocumentBrowsePagerActivity> pager = openPage("Letter", "THE QUICK BROWN FOX", "JUMPS OVER THE DOG");
        ActivityController<TextRecognizingActivity> ocr = recognize(pager.get(), 1);
        String words = "THE QUICK BROWN FOX\nJUMPS OVER THE DOG";
        // The two drawn lines come back joined by a newline; trim drops whitespace at either end.
        assertEquals(words, resultText(ocr.get()).trim());

        menu(ocr.get(), R.id.text_recognizing_send);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The action wraps the real intent in a chooser, so the sent intent is read from
        // EXTRA_INTENT.
        Intent sent = shadowOf(ocr.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(words, sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        menu(ocr.get(), R.id.text_recognizing_send);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent email = shadowOf(ocr.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Letter, page 1"));

        // The page load is the web engine's event; the host has no print service, so PrintManager
        // logs that the feature is missing when print is called.
        menu(ocr.get(), R.id.text_recognizing_print);
        WebView web = ocr.get().findViewById(R.id.text_recognizing_webview);
        // For printing, the text is loaded into the WebView as HTML with line breaks turned into
        // <br>.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("THE QUICK BROWN FOX<br>JUMPS"));
        // The shadow WebView never finishes a load, so onPageFinished is called by hand; the
        // client then prints, and PrintManager's log shows that it tried.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        boolean printed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrintManager"))
            printed |= item.msg.contains("android.software.print");
        assertTrue(printed);

        menu(ocr.get(), R.id.text_recognizing_save);
        assertTrue(ocr.get().isFinishing());
        // Saving finishes the screen and stores the text on the document's first page.
        assertEquals(words, DBHelper.PageQuery.getPageList(lastDocId).get(0).ocrText.trim());
        // The recognition screen's result is handed back to the pager as the system would deliver
        // it, so the pager knows the page now has text.
        shadowOf(pager.get()).receiveResult(started, shadowOf(ocr.get()).getResultCode(), shadowOf(ocr.get()).getResultIntent());

        // Next time the kept text shows at once, with no choice and no new run.
        ActivityController<TextRecognizingActivity> again = recognize(pager.get(), -1);
        // The text is read right after setup, with no waiting, which shows it came from the saved
        // page and not from a new run.
        assertEquals(words, ((EditText) again.get().findViewById(R.id.text_recognizing_result_text)).getText().toString().trim());
    }

    @Test
    public void selectedZoneInSpanish() throws Exception {
        ActivityController<DocumentBrowsePagerActivity> pager = openPage("Carta", "HOLA MUNDO", "EL NIÑO COME PAN");
        // Item 0 picks a zone. In readZone, language index 1 is used for the Spanish page and 0
        // for the English pages.
        ActivityController<TextRecognizingActivity> ocr = recognize(pager.get(), 0);
        // The user drags the frame over the second line only.
        assertEquals("EL NIÑO COME PAN", readZone(ocr.get(), null, 240, 440, 1).trim());

        // Retry: the zone is chosen on the whole page again, and this time over the first line.
        menu(ocr.get(), R.id.text_recognizing_retry);
        // The language dialog already shown is passed in, so the wait holds out for a new one;
        // rows 60 to 250 frame only the first baseline at 200.
        assertEquals("HOLA MUNDO", readZone(ocr.get(), ShadowAlertDialog.getLatestAlertDialog(), 60, 250, 1).trim());
    }

    /** Picks an item of the screen's real options menu (the toolbar's). */
    static void menu(Activity activity, int id) {
        ((com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity) activity).getToolbar().getMenu().performIdentifierAction(id, 0);
        Screen.idle();
    }

    /** P8: the zone screen, recreated as it turns, still reads the zone it is given. */
    @Test
    public void selectedZoneAfterTheScreenTurns() throws Exception {
        ActivityController<DocumentBrowsePagerActivity> pager = openPage("Turned", "FIRST LINE", "SECOND LINE");
        ActivityController<TextRecognizingActivity> ocr = recognize(pager.get(), 0);
        // recreate destroys the screen and builds it again from its saved state, the way a
        // rotation does.
        ocr.recreate();
        // Rows 80 to 280 hold the first baseline at 200 and stop above the second at 360.
        assertEquals("FIRST LINE", readZone(ocr.get(), null, 80, 280, 0).trim());
    }

    /** In the zone screen, frames rows top..bottom of the page, accepts, takes the language at that index; the text read. */
    static String readZone(Activity ocr, AlertDialog shownBefore, float top, float bottom, int language) throws Exception {
        ImageCropRect crop = ocr.findViewById(R.id.image_select_text);
        Screen.waitFor(() -> crop.getDrawable() != null);
        // The corners run clockwise from top left in image pixels, spanning the whole 1400-pixel
        // width between the two rows.
        crop.setCropInImage(new float[]{0, top, 1400, top, 1400, bottom, 0, bottom});
        menu(ocr, R.id.acceptCorners);
        // The Spinner check skips the earlier recognition choice dialog, and comparing against
        // shownBefore skips a language dialog from a previous round.
        Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shownBefore
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof Spinner);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) shadowOf(languages).getView()).setSelection(language);
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return resultText(ocr);
    }
}
