package com.BRABETOR.smartSCAN;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GridPagesTest {

    /** A document of three coloured JPEG pages, inserted through the app's DB code. */
    static int makeDocument(String title) throws Exception {
        int docId = (int) DBHelper.DocumentQuery.insert(1, 1, title, 0);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(colors[i]);
            File file = Utils.getDocumentFileName(title + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            File thumb = Utils.saveThumbnail(RuntimeEnvironment.getApplication(), file.getPath());
            DBHelper.PageQuery.insert(false, file.getPath(), thumb.getPath(), null, 0, docId);
        }
        return docId;
    }

    /** Starts the app, taps the document in the list and opens the grid screen it starts. */
    static ActivityController<ViewDocumentActivity> openGrid(String title) throws Exception {
        ActivityController<MainActivity> main = Screen.startApp();
        makeDocument(title);
        main.pause().resume();
        Screen.idle();
        ListView list = main.get().findViewById(R.id.DL_List);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ViewDocumentActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ViewDocumentActivity> grid = Robolectric.buildActivity(ViewDocumentActivity.class, intent).setup();
        waitFor(grid.get(), 3);
        return grid;
    }

    static RecyclerView recycler(Activity activity) {
        return ((DragListView) activity.findViewById(R.id.drag_list_view)).getRecyclerView();
    }

    /** Idles until the grid shows n tiles with their thumbnails loaded. */
    static void waitFor(Activity activity, int n) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Screen.idle();
            RecyclerView rv = recycler(activity);
            boolean ready = rv.getChildCount() == n;
            for (int c = 0; ready && c < n; c++)
                ready = ((ImageView) rv.getChildAt(c).findViewById(R.id.image)).getDrawable() != null;
            if (ready) return;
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
            assertEquals(String.valueOf(c + 1), Screen.texts(rv.getChildAt(c)).get(0));
            assertNotNull(((ImageView) rv.getChildAt(c).findViewById(R.id.image)).getDrawable());
        }
        rv.getChildAt(1).performClick();
        Intent intent = shadowOf(grid.get()).getNextStartedActivity();
        assertEquals(DocumentBrowsePagerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DocumentBrowsePagerActivity> pager = Robolectric.buildActivity(DocumentBrowsePagerActivity.class, intent).setup();
        Screen.idle();
        assertTrue(Screen.texts(pager.get().getWindow().getDecorView()).toString(),
                Screen.texts(pager.get().getWindow().getDecorView()).contains("2 of 3"));
    }
}
