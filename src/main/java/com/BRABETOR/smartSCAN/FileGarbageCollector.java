/*
 * Deletes files that the database no longer references. These are document images with no page
 * row, thumbnails with no page thumbnail, and every screenshot regardless of the database. The
 * work runs on the IntentService worker thread. Candidates from all three folders are collected
 * into one list first and deleted afterwards.
 */
package com.BRABETOR.smartSCAN;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileGarbageCollector extends IntentService {

    public static final String TAG = "file_garbage_collector";
    public FileGarbageCollector() {
        super("FileGarbageCollectorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        List<File> files2Delete = new ArrayList<>();

        File documentsFolder = Utils.getDocumentsFolder();
        File[] documents = documentsFolder.listFiles();
        if (documents.length > 0){
            for (File file : documents) {
                // Files are matched by absolute path. Any document file for which hasPageFile
                // returns false is queued.
                boolean hasFile = DBHelper.PageQuery.hasPageFile(file.getAbsolutePath());
                if (!hasFile) {
                    files2Delete.add(file);
                }
            }
        }

        File thumbnailsFolder = Utils.getThumbnailsFolder();
        File[] thumbnails = thumbnailsFolder.listFiles();
        if (thumbnails.length > 0){
            for (File thumb : thumbnails) {
                boolean hasThumb = DBHelper.PageQuery.hasThumbnail(thumb.getAbsolutePath());
                if (!hasThumb) {
                    files2Delete.add(thumb);
                }
            }
        }

        File scrnFolder = Utils.getScreenshotsFolder();
        File[] screenshots = scrnFolder.listFiles();
        if (screenshots.length >0){
            // Screenshots are queued unconditionally, with no database check.
            for(File file: screenshots)
                files2Delete.add(file);
        }

        int len = files2Delete.size();

        // The count is logged before deleting and covers all three folders. A delete that fails is
        // still counted.
        Log.d(TAG, "Deleted " + len + " unused document files");

        for (Iterator<File> iterator = files2Delete.iterator(); iterator.hasNext(); ) {
            File next = iterator.next();
            // The boolean returned by delete is ignored. The iterator removes each entry, so the
            // list ends empty.
            next.delete();
            iterator.remove();
        }
    }
}
