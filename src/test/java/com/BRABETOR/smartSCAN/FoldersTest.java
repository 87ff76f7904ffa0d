/*
 * Checks the folder list reached from the navigation drawer, using helpers shared with
 * DocumentsTest to open screens, fill the name dialog and create documents. folderRows reads what
 * the list shows and dbFolders reads titles from the database, so each step is checked on screen
 * and in storage. contextMenu long-presses a row and picks a menu entry by position. freshStart
 * reassigns the app before each test.
 */
package com.BRABETOR.smartSCAN;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.ListView;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.BRABETOR.smartSCAN.DocumentsTest.chooseFolder;
import static com.BRABETOR.smartSCAN.DocumentsTest.drawer;
import static com.BRABETOR.smartSCAN.DocumentsTest.editDialog;
import static com.BRABETOR.smartSCAN.DocumentsTest.list;
import static com.BRABETOR.smartSCAN.DocumentsTest.makeDoc;
import static com.BRABETOR.smartSCAN.DocumentsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The folders screen (FrFolders), from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    /**
     * Reassigned by freshStart before every test.
     */
    MainActivity app;

    @Before
    public void freshStart() throws Exception {
        app = DocumentsTest.freshApp();
    }

    /**
     * Row texts in screen order; before any folder exists the list already holds "All folders" and
     * "No folder", so the first folder made appears at index 2.
     */
    static List<String> folderRows(MainActivity a) {
        return Screen.texts(list(a, R.id.folder_list));
    }

    /**
     * Titles come straight from the database in getFolders order, with no "All folders" entry, so
     * it lists one row fewer than folderRows.
     */
    static List<String> dbFolders() {
        List<String> out = new ArrayList<>();
        for (Structures.Folder f : DBHelper.FolderQuery.getFolders())
            out.add(f.title);
        return out;
    }

    /** Long press on a folder row, then an entry of its context menu. */
    static void contextMenu(MainActivity a, int row, int entry) {
        ListView fl = list(a, R.id.folder_list);
        // The row is addressed by its laid-out child view, so row must be a position currently on
        // screen.
        fl.showContextMenuForChild(fl.getChildAt(row));
        Screen.idle();
        // The menu is taken from whichever dialog was shown last, so the context menu must be that
        // dialog; as the test uses it, entry 0 renames and entry 1 deletes.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(entry), entry, menu.getItemIdAtPosition(entry));
        Screen.idle();
    }

    @Test
    public void f1_createRenameChooseAndDeleteAFolder() throws Exception {
        drawer(app, R.id.navigation_item_folders);
        assertEquals(Arrays.asList("All folders", "No folder"), folderRows(app));

        app.findViewById(R.id.fab_folders).performClick();
        Screen.idle();
        // The dialog is first given an empty name to check that Save is refused, then reused with
        // "Work".
        assertFalse("an empty name is refused", editDialog("").getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        editDialog("Work").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(Arrays.asList("All folders", "No folder", "Work"), folderRows(app));

        // Row 2 is the only created folder; entry 0 opens the name dialog, which editDialog fills.
        contextMenu(app, 2, 0);
        editDialog("Office").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(Arrays.asList("All folders", "No folder", "Office"), folderRows(app));
        assertEquals(Arrays.asList("No folder", "Office"), dbFolders());

        // Index 1 is Office because getFolders lists "No folder" first, as the line above asserts.
        int office = DBHelper.FolderQuery.getFolders().get(1)._id;
        // Minutes goes into Office and Holiday into folder 0, so choosing Office must leave
        // exactly one row.
        makeDoc("Minutes", office, 1, Color.GRAY, 60);
        makeDoc("Holiday", 0, 1, Color.GRAY, 60);
        chooseFolder(app, 2);
        assertEquals(Arrays.asList("Minutes"), rows(app));

        drawer(app, R.id.navigation_item_folders);
        // Entry 1 deletes the folder with no further dialog.
        contextMenu(app, 2, 1);
        assertEquals(Arrays.asList("All folders", "No folder"), folderRows(app));
        assertEquals(Arrays.asList("No folder"), dbFolders());
        // The deleted folder's document moves to folder 0 rather than being removed.
        assertEquals("its documents go to the default folder", 0, DBHelper.DocumentQuery.getDocumentFolder(
                DocumentsTest.doc("Minutes")._id));
        drawer(app, R.id.navigation_item_documents);
        // Both documents remain in the full list after the folder is gone.
        assertEquals(2, rows(app).size());
    }
}
