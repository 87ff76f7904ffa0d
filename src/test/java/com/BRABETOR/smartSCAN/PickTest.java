/*
 * Tests that a pick request from another app returns the tapped documents as PDFs under content
 * URIs. startPick opens MainActivity the way a calling app would, and the tests create documents,
 * select some in the list, and call send. They then read the result intent and load each returned
 * file with PDFBox to count its pages.
 */
package com.BRABETOR.smartSCAN;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;


import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** D9: another app picks documents; they come back to it as PDFs. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {

    /** Another app starts MainActivity to pick documents; the permissions are granted. */
    static ActivityController<MainActivity> startPick() {
        Screen.freshProcess();
        Screen.declarePlatformPermissions();
        Intent pick = new Intent(Intent.ACTION_PICK).putExtra("start_mode", "start_from_smartportal_to_get_document");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, pick);
        MainActivity activity = controller.get();
        // The calling package is set before setup so the activity already sees its caller when it
        // is created.
        shadowOf(activity).setCallingPackage("org.example.portal");
        controller.setup();
        Screen.grantAsked(controller);
        Screen.idle();
        return controller;
    }

    /** Send, then the screen works until it finishes. */
    static void send(MainActivity activity) throws Exception {
        ExportTest.findByText(activity.getWindow().getDecorView(), "Send").performClick();
        // The loop polls at most 300 times with 100 ms sleeps, about 30 seconds, and stops once
        // the activity finishes. If it never finishes, the loop just ends and the assertions below
        // fail.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Screen.idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void tappedDocumentsOfTheFilteredListReturnAsPdfsToTheCaller() throws Exception {
        ActivityController<MainActivity> controller = startPick();
        MainActivity activity = controller.get();
        ExportTest.makeDoc("Bill one", ExportTest.A4, 1, false, 600, 800);
        ExportTest.makeDoc("Note", ExportTest.A4, 1, false, 600, 800);
        // This document alone gets a second page, which the page count below checks.
        ExportTest.makeDoc("Bill two", ExportTest.A4, 1, false, 600, 800, true, 600, 800);
        ListView list = ExportTest.showList(controller);
        ((android.widget.EditText) activity.findViewById(R.id.idFilter)).setText("bill");
        Screen.idle();
        assertEquals(2, list.getCount());

        // a tap toggles: "Bill one" on, "Bill two" on, "Bill one" off
        for (String title : new String[]{"Bill one", "Bill two", "Bill one"}) {
            // Positions are looked up on every tap because the list is filtered.
            int pos = ExportTest.position(list, title);
            list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
            Screen.idle();
        }
        send(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("application/pdf", result.getType());
        assertEquals("content", result.getData().getScheme());
        // After the toggles only "Bill two" stays selected, so a single URI comes back in the
        // intent's data.
        assertEquals("Bill two.pdf", result.getData().getLastPathSegment());
        try (InputStream in = activity.getContentResolver().openInputStream(result.getData());
             PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    public void documentsThatShareATitleReturnAsAPdfEach() throws Exception {
        ActivityController<MainActivity> controller = startPick();
        MainActivity activity = controller.get();
        ExportTest.makeDoc("Bill", ExportTest.A4, 1, false, 600, 800);
        ExportTest.makeDoc("Bill", ExportTest.A4, 1, false, 600, 800, true, 600, 800);
        ListView list = ExportTest.showList(controller);
        // The two same-titled documents fill positions 0 and 1, and both get tapped.
        for (int pos = 0; pos < 2; pos++) {
            list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
            Screen.idle();
        }
        send(activity);

        // With two documents selected the URIs come back in the ClipData.
        android.content.ClipData clip = shadowOf(activity).getResultIntent().getClipData();
        int pages = 0;
        for (int i = 0; i < clip.getItemCount(); i++)
            try (InputStream in = activity.getContentResolver().openInputStream(clip.getItemAt(i).getUri());
                 PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
                // Both files carry the same name, so the returned URIs share their last segment.
                assertEquals("Bill.pdf", clip.getItemAt(i).getUri().getLastPathSegment());
                pages += pdf.getNumberOfPages();
            }
        // One page plus two pages makes 3, so each document came back with its own pages.
        assertEquals("one page and two pages", 3, pages);
    }
}
