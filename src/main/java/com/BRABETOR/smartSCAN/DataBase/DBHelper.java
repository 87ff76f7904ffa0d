/*
 * Stores scanned documents, their pages, folders, page sizes and signatures in one SQLite database
 * and exposes static query groups over it. DBHelper builds the schema on first creation, rebuilds
 * PAGE and DOCUMENT on upgrade, and turns on foreign keys each time a connection opens, which
 * PAGE's cascading delete relies on. The nested DocumentQuery, PageQuery, FolderQuery,
 * PageSizeQuery and SignatureQuery classes all work through the shared smartSCAN_App.DB handle, so
 * it must be open before any of them is called. Two triggers keep DOCUMENT.dateModified current
 * whenever a document or one of its pages is updated, and document lists are sorted by that stamp.
 * Folder id 0 is the seeded "no folder" row that documents fall back to.
 */
package com.BRABETOR.smartSCAN.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.smartSCAN_App;
import com.BRABETOR.smartSCAN.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class for managing the underlying DB stuff.
 *
 */
public class DBHelper extends SQLiteOpenHelper {

  public static final String TAG = "DBHelper_TAG";

  /**
   * Column and table names are shared by the schema builders, the upgrade copy statements and
   * every query below, so renaming one here changes the on-disk schema and must be matched in
   * onUpgrade.
   */
  public static final String DOCUMENT_TABLE = "DOCUMENT";
  public static final String DOCUMENT_ATTR_TITLE = "title";
  public static final String DOCUMENT_ATTR_PAGE_ORIENTATION = "pageOrientation";
  public static final String DOCUMENT_ATTR_DATE_MODIFIED = "dateModified";
  public static final String DOCUMENT_FK_FIRST_PAGE = "firstPageID";
  public static final String DOCUMENT_FK_FOLDER = "folderID";
  public static final String DOCUMENT_FK_PAGE_SIZE = "pageSizeID";
  public static final String DOCUMENT_FK_PAGES = "pageID";

  /**
   * Used with CREATE TRIGGER IF NOT EXISTS, so a trigger already stored under this name is kept as
   * is and never redefined.
   */
  public static final String DOCUMENT_TRIGGER_DATE_MODIFIED = "documentTriggerUpdateDate";

  public static final String PAGE_TABLE = "PAGE";
  public static final String PAGE_ATTR_LARGE_PICTURE_FILENAME = "largePictureFileName";
  /**
   * Links each page to DOCUMENT._id; the ON DELETE CASCADE on this key removes a document's pages,
   * but only while foreign keys are switched on for the connection.
   */
  public static final String PAGE_FOREIGN_KEY_DOCUMENT_ID = "fk_documentID";
  public static final String PAGE_ATTR_BLACK_AND_WHITE = "blackAndWhite";
  public static final String PAGE_ATTR_MEDIUM_PICTURE_FILENAME = "mediumPictureFileName";
  /**
   * One-based position of a page in its document; getFirstPage looks for the row whose number is
   * 1.
   */
  public static final String PAGE_ATTR_NUMBER = "pageNumber";
  public static final String PAGE_ATTR_OCR_TEXT = "ocrText";
  public static final String PAGE_ATTR_ANGLE = "angle";
  public static final String PAGE_TRIGGER_DOCUMENT_DATE_UPDATE = "pageTriggerUpdateDocumentDate";

  public static final String FIRST_PAGE_TABLE = "FIRST_PAGE";
  public static final String FIRST_PAGE_ATTR_SMALL_PIC ="smallPic";

  public static final String FOLDER_TABLE = "FOLDER";
  public static final String FOLDER_ATTR_NAME = "Name";
  public static final String FOLDER_ATTR_PASSWORD = "Password";

  public static final String PAGE_SIZE_TABLE = "PAGE_SIZE";
  /**
   * The name column is UNIQUE, which lets fillPageSizes run again with INSERT OR IGNORE without
   * duplicating sizes.
   */
  public static final String PAGE_SIZE_ATTR_NAME = "name";
  public static final String PAGE_SIZE_ATTR_HEIGHT = "height";
  public static final String PAGE_SIZE_ATTR_WIDTH = "width";

  public static final String SIGNATURE_TABLE = "SIGNATURE";
  /**
   * Holds a Java-serialized Line array written by linesToByteArray and read back by
   * byteArrayToLines.
   */
  public static final String SIGNATURE_ATTR_LINES = "lines";
  public static final String SIGNATURE_ATTR_SIDE = "side";
  public static final String SIGNATURE_ATTR_ZOOM = "zoom";
  public static final String SIGNATURE_ATTR_IMAGE_SCALE = "imageScale";
  public static final String SIGNATURE_ATTR_PADDING_X = "paddingX";
  public static final String SIGNATURE_ATTR_PADDING_Y = "paddingY";

  /**
   * Kept for resource lookups in fillPageSizes and fillFolders, which run during onCreate and
   * removeAll.
   */
  private final Context context;

  public DBHelper(final Context context) {
    // The database name passed to SQLiteOpenHelper is an absolute path from Utils, so the file is
    // opened at that location; the version 4 compared against the stored version decides whether
    // onUpgrade runs.
    super(context, Utils.getDataBaseFileName(context.getResources().getString(R.string.DBName)).getAbsolutePath(), null, 4);
    this.context = context;
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    // SQLite keeps foreign key enforcement off by default and per connection, so it is switched on
    // in every onOpen rather than once at creation.
    super.onOpen(db);
    // enable foreign key constraint. Required for cascade
    db.execSQL("PRAGMA foreign_keys=ON");
  }

  // Called when no database exists in disk and the helper class needs
  // to create a new one.

  @Override
  public void onCreate(final SQLiteDatabase db) {
    Log.i(TAG, " onCreate");
    // Builds the full schema and seed rows on a brand-new file; onUpgrade is not run for a fresh
    // database.
    initDB(db);
  }

  /**
   * SQLite accepts a foreign key naming a table that does not exist yet, so PAGE can be created
   * before DOCUMENT; the seed fills must follow their tables, and both triggers must come after
   * DOCUMENT and PAGE exist.
   */
  private void initDB(SQLiteDatabase db) {
    createFirstPageTable(db);
    createFolderTable(db);
    createPageTable(db);
    createPageSizeTable(db);
    fillPageSizes(db);
    fillFolders(db);
    createSignatureTable(db);
    createDocumentTable(db);
    createDocumentUpdateTrigger(db);
    createPageTriggerUpdateDocument(db);
  }

  /**
   * Drops every table and rebuilds the empty schema with its seed rows, so folders, signatures and
   * page sizes are reset along with documents and pages.
   */
  public void removeAll(SQLiteDatabase db) {
    safeDeleteTable(db, PAGE_TABLE);
    // PAGE2 and DOCUMENT2 are the temporary names onUpgrade builds under; dropping them clears any
    // that remain before initDB runs.
    safeDeleteTable(db, "PAGE2");
    safeDeleteTable(db, SIGNATURE_TABLE);
    // DOCUMENT is dropped before FOLDER, FIRST_PAGE and PAGE_SIZE, the tables it references, so no
    // drop leaves rows pointing at a missing parent while foreign keys are enforced.
    safeDeleteTable(db, DOCUMENT_TABLE);
    safeDeleteTable(db, "DOCUMENT2");
    safeDeleteTable(db, FOLDER_TABLE);
    safeDeleteTable(db, FIRST_PAGE_TABLE);
    safeDeleteTable(db, PAGE_SIZE_TABLE);

    initDB(db);
  }

  /**
   * Swallows SQLiteException so one failing drop does not stop removeAll from dropping the
   * remaining tables and rebuilding.
   */
  private void safeDeleteTable(SQLiteDatabase db, String table) {
     try {
      db.execSQL("DROP TABLE IF EXISTS " + table);
     } catch (SQLiteException e) {
       // ignored, the table could not be dropped
     }
  }

  private void createFirstPageTable(SQLiteDatabase db) {
    // Single BLOB column keyed by an autoincrement id; DOCUMENT.firstPageID refers to this table's
    // _id.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS " + FIRST_PAGE_TABLE + "(" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        FIRST_PAGE_ATTR_SMALL_PIC+" BLOB);"
    );
  }

  private void createFolderTable(SQLiteDatabase db) {
    // Folder rows carry a name and a password text; _id 0 is seeded by fillFolders rather than
    // assigned by AUTOINCREMENT.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS " + FOLDER_TABLE + "(" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            FOLDER_ATTR_NAME + " TEXT, " +
            FOLDER_ATTR_PASSWORD + " TEXT);"
    );
  }

  private void createPageTable(SQLiteDatabase db) {
    // The cascade clause means a deleted document takes its page rows with it; the image files
    // named in those rows are separate and are not removed by the database.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS " + PAGE_TABLE  + "(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            PAGE_ATTR_BLACK_AND_WHITE + " INTEGER, " +
            PAGE_ATTR_LARGE_PICTURE_FILENAME + " TEXT, " +
            PAGE_ATTR_MEDIUM_PICTURE_FILENAME + " TEXT, " +
            PAGE_ATTR_NUMBER + " INTEGER, " +
            PAGE_ATTR_OCR_TEXT + " TEXT, " +
            PAGE_ATTR_ANGLE + " INTEGER, " +
            PAGE_FOREIGN_KEY_DOCUMENT_ID + " INTEGER, " +
            " FOREIGN KEY(" + PAGE_FOREIGN_KEY_DOCUMENT_ID + ") REFERENCES " + DOCUMENT_TABLE + "(_id) ON DELETE CASCADE);"
    );
  }

  private void createPageSizeTable(SQLiteDatabase db) {
    // Height and width are REAL so fractional sizes survive, and the UNIQUE name keeps reseeding
    // from duplicating rows.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS " + PAGE_SIZE_TABLE+ "(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            PAGE_SIZE_ATTR_NAME + " TEXT DEFAULT 'Untitled' UNIQUE, " +
            PAGE_SIZE_ATTR_HEIGHT + " REAL, " +
            PAGE_SIZE_ATTR_WIDTH + " REAL);"
    );
  }

  private void createSignatureTable(SQLiteDatabase db) {
    // Only lines and side are stored for a signature; the lines blob is produced by
    // linesToByteArray.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS " + SIGNATURE_TABLE + "(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            SIGNATURE_ATTR_LINES + " BLOB, " +
            SIGNATURE_ATTR_SIDE + " INTEGER);"
    );
  }

  private void createDocumentTable(SQLiteDatabase db) {
    // dateModified defaults to current_timestamp, a UTC text of the form yyyy-MM-dd HH:mm:ss,
    // which DocumentQuery.dateSQL parses; the folder, first page and page size keys have no ON
    // DELETE action, so a referenced parent cannot be deleted while foreign keys are on.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS " + DOCUMENT_TABLE + "(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DOCUMENT_ATTR_DATE_MODIFIED + " DATETIME NOT NULL DEFAULT current_timestamp, " +
            DOCUMENT_ATTR_PAGE_ORIENTATION + " INTEGER, " +
            DOCUMENT_ATTR_TITLE + " TEXT DEFAULT 'Untitled', " +
            DOCUMENT_FK_FIRST_PAGE + " INTEGER, " +
            DOCUMENT_FK_FOLDER + " INTEGER, " +
            DOCUMENT_FK_PAGES + " INTEGER, " +
            DOCUMENT_FK_PAGE_SIZE + " INTEGER, " +
            " FOREIGN KEY(" + DOCUMENT_FK_FIRST_PAGE + ") REFERENCES "+FIRST_PAGE_TABLE+"(_id), " +
            " FOREIGN KEY(" + DOCUMENT_FK_FOLDER + ") REFERENCES "+FOLDER_TABLE+"(_id), " +
            " FOREIGN KEY(" + DOCUMENT_FK_PAGE_SIZE + ") REFERENCES "+PAGE_SIZE_TABLE+"(_id));"
    );
  }

  private void createDocumentUpdateTrigger(SQLiteDatabase db) {
    // The trigger's own UPDATE of the same row does not refire it, because SQLite leaves recursive
    // triggers off by default; any update of any column therefore stamps the row once more.
    String trigger = "CREATE TRIGGER IF NOT EXISTS " + DOCUMENT_TRIGGER_DATE_MODIFIED + " " +
        "AFTER UPDATE ON " + DOCUMENT_TABLE + " " +
        "BEGIN " +
        "UPDATE " + DOCUMENT_TABLE + " SET " + DOCUMENT_ATTR_DATE_MODIFIED + " = current_timestamp WHERE _id = new._id;" +
        "END;";

    db.execSQL(trigger);
  }

  /**
   * This trigger runs after every update of a PAGE row and stamps the document the page left and
   * the one it belongs to now.
   */
  private void createPageTriggerUpdateDocument(SQLiteDatabase db) {
    // When a page keeps its document, old and new name the same row and both statements stamp it;
    // a page whose document id is null matches no DOCUMENT row and stamps nothing.
    String pageTriggerUpdateDocumentDate = "CREATE TRIGGER IF NOT EXISTS " + PAGE_TRIGGER_DOCUMENT_DATE_UPDATE + " " +
                        "AFTER UPDATE ON " + PAGE_TABLE + " " +
                        "BEGIN " +
                        "UPDATE " + DOCUMENT_TABLE + " SET " + DOCUMENT_ATTR_DATE_MODIFIED + " = current_timestamp WHERE _id = old." + PAGE_FOREIGN_KEY_DOCUMENT_ID + ";" +
                        "UPDATE " + DOCUMENT_TABLE + " SET " + DOCUMENT_ATTR_DATE_MODIFIED + " = current_timestamp WHERE _id = new." + PAGE_FOREIGN_KEY_DOCUMENT_ID + "; " +
                        "END; ";

    db.execSQL(pageTriggerUpdateDocumentDate);
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    // Rebuild the page table and copy its rows over
    db.execSQL("CREATE TABLE IF NOT EXISTS " + PAGE_TABLE.concat("2") + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PAGE_ATTR_BLACK_AND_WHITE + " INTEGER, " +
                PAGE_ATTR_LARGE_PICTURE_FILENAME + " TEXT, " +
                PAGE_ATTR_MEDIUM_PICTURE_FILENAME + " TEXT, " +
                PAGE_ATTR_NUMBER + " INTEGER, " +
                PAGE_ATTR_OCR_TEXT + " TEXT, " +
                PAGE_ATTR_ANGLE + " INTEGER, " +
                PAGE_FOREIGN_KEY_DOCUMENT_ID + " INTEGER, " +
                " FOREIGN KEY(" + PAGE_FOREIGN_KEY_DOCUMENT_ID + ") REFERENCES " + DOCUMENT_TABLE + "(_id) ON DELETE CASCADE);"
    );

    // The page _id is left out of the copy, so every page receives a fresh autoincrement id in
    // PAGE2 while its document key and number are kept.
    db.execSQL("INSERT INTO " + PAGE_TABLE.concat("2") + " (" +
                PAGE_ATTR_BLACK_AND_WHITE + "," +
                PAGE_ATTR_LARGE_PICTURE_FILENAME + "," +
                PAGE_ATTR_MEDIUM_PICTURE_FILENAME + "," +
                PAGE_ATTR_NUMBER + "," +
                PAGE_ATTR_OCR_TEXT + "," +
                PAGE_ATTR_ANGLE + "," +
                PAGE_FOREIGN_KEY_DOCUMENT_ID + ") SELECT " +
                PAGE_ATTR_BLACK_AND_WHITE + "," +
                PAGE_ATTR_LARGE_PICTURE_FILENAME + "," +
                PAGE_ATTR_MEDIUM_PICTURE_FILENAME + "," +
                PAGE_ATTR_NUMBER + "," +
                PAGE_ATTR_OCR_TEXT + "," +
                PAGE_ATTR_ANGLE + "," +
                PAGE_FOREIGN_KEY_DOCUMENT_ID + " FROM " + PAGE_TABLE  + ";");

    db.execSQL("DROP TABLE " + PAGE_TABLE + ";");

    // The rename must follow the drop, since the original name is still taken until PAGE is gone.
    db.execSQL("ALTER TABLE " + PAGE_TABLE + "2 RENAME TO " + PAGE_TABLE + ";");

    db.execSQL(
      "CREATE TABLE IF NOT EXISTS " + DOCUMENT_TABLE.concat("2") + "(" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
              DOCUMENT_ATTR_DATE_MODIFIED + " DATETIME NOT NULL DEFAULT current_timestamp, " +
              DOCUMENT_ATTR_PAGE_ORIENTATION + " INTEGER, " +
              DOCUMENT_ATTR_TITLE + " TEXT DEFAULT 'Untitled', " +
              DOCUMENT_FK_FIRST_PAGE + " INTEGER, " +
              DOCUMENT_FK_FOLDER + " INTEGER, " +
              DOCUMENT_FK_PAGES + " INTEGER, " +
              DOCUMENT_FK_PAGE_SIZE + " INTEGER, " +
            " FOREIGN KEY(" + DOCUMENT_FK_FIRST_PAGE + ") REFERENCES "+ FIRST_PAGE_TABLE + "(_id), " +
            " FOREIGN KEY(" + DOCUMENT_FK_FOLDER + ") REFERENCES " + FOLDER_TABLE + "(_id), " +
            " FOREIGN KEY(" + DOCUMENT_FK_PAGE_SIZE + ") REFERENCES " + PAGE_SIZE_TABLE + "(_id));"
    );

    // Unlike the page copy, document _id values are copied, so the fk_documentID values already in
    // PAGE still point at the same documents.
    db.execSQL("INSERT INTO " + DOCUMENT_TABLE.concat("2") + " (" +
            "_id," +
            DOCUMENT_ATTR_DATE_MODIFIED + "," +
            DOCUMENT_ATTR_PAGE_ORIENTATION + "," +
            DOCUMENT_ATTR_TITLE + "," +
            DOCUMENT_FK_FIRST_PAGE + "," +
            DOCUMENT_FK_FOLDER + "," +
            DOCUMENT_FK_PAGES + "," +
            DOCUMENT_FK_PAGE_SIZE + ") SELECT " +
            "_id," +
            DOCUMENT_ATTR_DATE_MODIFIED + "," +
            DOCUMENT_ATTR_PAGE_ORIENTATION + "," +
            DOCUMENT_ATTR_TITLE + "," +
            DOCUMENT_FK_FIRST_PAGE + "," +
            DOCUMENT_FK_FOLDER + "," +
            DOCUMENT_FK_PAGES + "," +
            DOCUMENT_FK_PAGE_SIZE + " FROM " + DOCUMENT_TABLE + ";");

    // DOCUMENT2 already holds every row, so the old table can go before the rename takes its name.
    db.execSQL("DROP TABLE " + DOCUMENT_TABLE + ";");

    db.execSQL("ALTER TABLE " + DOCUMENT_TABLE + "2 RENAME TO " + DOCUMENT_TABLE + ";");

    // The drops took the tables' triggers with them.
    createDocumentUpdateTrigger(db);
    createPageTriggerUpdateDocument(db);
  }

  /**
   * Each resource title is stored as the size name and also parsed for its numbers: the text
   * between "(" and the first inch mark followed by a space becomes the height, and the text
   * between "x " and the closing inch mark and parenthesis becomes the width.
   */
  private void fillPageSizes(SQLiteDatabase db) {
    String[] psTitles = context.getResources().getStringArray(R.array.pdf_page_size_titles_values);
    for(String title:psTitles) {
      // For a title shaped like Custom (11" x 8.5") this inserts height 11.0 and width 8.5; a
      // title lacking those markers makes indexOf return -1 and substring or Double.valueOf throw,
      // aborting the initialisation.
      db.execSQL(
          "INSERT OR IGNORE INTO " + PAGE_SIZE_TABLE + "(" +
              PAGE_SIZE_ATTR_NAME + "," +
              PAGE_SIZE_ATTR_HEIGHT + "," +
              PAGE_SIZE_ATTR_WIDTH + ") " +
              "VALUES ('" + title + "'," + Double.valueOf(title.substring(title.indexOf("(") + 1, title.indexOf("\" ")))
              + "," + Double.valueOf(title.substring(title.indexOf("x ") + "x ".length(),title.indexOf("\")")))
              + ");"
      );
    }
  }

  /**
   * Seeds the folder with _id 0, named from resources; documents pointing at folder 0 are the ones
   * shown as having no folder, and INSERT OR IGNORE leaves an existing row 0 untouched.
   */
  private void fillFolders(SQLiteDatabase db) {
    db.execSQL(
        "INSERT OR IGNORE INTO " + FOLDER_TABLE + "("
            + "_id" + ", "
            + FOLDER_ATTR_NAME + ")VALUES ("
            + 0 + "," + "'" + context.getResources().getString(R.string.no_folder) + "');"
    );
  }

  /**
   * Static document operations over smartSCAN_App.DB; ids are passed as plain ints and built into
   * the selection text.
   */
  public static class DocumentQuery {
     /**
      * The pattern matches SQLite's current_timestamp text, so values written by the column
      * default and the triggers parse back into Date objects.
      */
     public static DateFormat dateSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    static {
      // current_timestamp is in UTC, so parsing in the device zone would shift every modification
      // time.
      dateSQL.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * SQLiteDatabase.insert returns the new row id or -1 on failure, and the cast keeps -1 as -1
     * for callers to test.
     */
    public static int insert(Structures.Document doc) {
      return (int) smartSCAN_App.DB.insert(DOCUMENT_TABLE, null, prepareContentValues(doc));
    }

    /**
     * Only the document row is copied, with a new id and a fresh default timestamp; its pages must
     * be copied separately, for example through PageQuery.copyPages with the returned id.
     */
    public static Structures.Document copyDocument(Structures.Document docToCopy, String newName) {
      Structures.Document copyDoc = new Structures.Document(docToCopy);
      // An empty or null newName keeps the source title.
      if (!TextUtils.isEmpty(newName)) {
        copyDoc.title = newName;
      }
      copyDoc._id = DBHelper.DocumentQuery.insert(copyDoc);
      if (copyDoc._id == -1) {
        return null;
      } else {
        return copyDoc;
      }
    }

    public static long insert(int pageOrientation, int pageSize, String title, int folderID) {
      return smartSCAN_App.DB.insert(DOCUMENT_TABLE, null, prepareContentValues(pageOrientation, pageSize, title, folderID));
    }

    /**
     * Neither _id nor dateModified is put, so an insert gets a new autoincrement id and the column
     * default timestamp.
     */
    private static ContentValues prepareContentValues(Structures.Document doc) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.DOCUMENT_ATTR_TITLE, doc.title);
        values.put(DBHelper.DOCUMENT_FK_PAGE_SIZE, doc.pageSize);
        values.put(DBHelper.DOCUMENT_ATTR_PAGE_ORIENTATION, doc.pageOrientation);
        values.put(DOCUMENT_FK_FOLDER, doc.folderId);
        return values;
    }

    /**
     * Any update, even one that leaves every value the same, fires the document trigger and moves
     * the document to the top of getDocumentList.
     */
    public static void update(Structures.Document doc) {
      smartSCAN_App.DB.update(DBHelper.DOCUMENT_TABLE, prepareContentValues(doc.pageOrientation, doc.pageSize, doc.title, doc.folderId), BaseColumns._ID + "=" + doc._id, null);
    }

    public static void update(int documentID, int pageOrientation, int pageSize, String documentTitle, int folderID) {
      smartSCAN_App.DB.update(DBHelper.DOCUMENT_TABLE, prepareContentValues(pageOrientation, pageSize, documentTitle, folderID), BaseColumns._ID + "=" + documentID, null);
    }

    /**
     * Delete Document from DB. Its pages are removed by the cascading foreign key.
     * @param docID ID of document
     */
    public static void deleteDocument(int docID) {
      // Only the row is deleted here; the page image files named by the cascaded page rows stay on
      // disk unless removed elsewhere.
      smartSCAN_App.DB.delete(DBHelper.DOCUMENT_TABLE, BaseColumns._ID + " = " + docID, null);
    }

    /**
     * Each id is deleted with its own statement, so a failure part way leaves the earlier
     * deletions in place.
     */
    public static void deleteDocuments(ArrayList<Integer> documentToDeleteIds) {
      for (Integer docID : documentToDeleteIds) {
        deleteDocument(docID);
      }
    }

    /**
     * Counts the document's page rows; page inserts use this count plus one as the next page
     * number, so a document with 3 pages gets page 4.
     */
    public static int getPageCount(int documentID) {
      Cursor docCursor = smartSCAN_App.DB.query(DBHelper.PAGE_TABLE, new String[]{BaseColumns._ID}, DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID + "=" + String.valueOf(documentID), null, null, null, null);
      if (docCursor != null) {
        return docCursor.getCount();
      }
      return 0;
    }

    /**
     * Returns 0 when no document has this id, the same value as the seeded "no folder" id.
     */
    public static int getDocumentFolder(int documentID) {
      Cursor cursor = smartSCAN_App.DB.query(DBHelper.DOCUMENT_TABLE, new String[]{DBHelper.DOCUMENT_FK_FOLDER}, BaseColumns._ID + "=" + documentID, null, null, null, null);
      if (cursor.moveToFirst()) {
        return cursor.getInt(cursor.getColumnIndex(DBHelper.DOCUMENT_FK_FOLDER));
      } else
        return 0;
    }

    /**
     * Returns 0 when the document does not exist, which is also what an unset page size column
     * reads as.
     */
    public static int getDocumentPageSize(int documentID) {
      Cursor cursor = smartSCAN_App.DB.query(DBHelper.DOCUMENT_TABLE, new String[]{DBHelper.DOCUMENT_FK_PAGE_SIZE}, BaseColumns._ID + "=" + String.valueOf(documentID), null, null, null, null);
      if (cursor.moveToFirst()) {
        return cursor.getInt(cursor.getColumnIndex(DBHelper.DOCUMENT_FK_PAGE_SIZE));
      } else
        return 0;
    }

    /**
     * Looks up the document's page size id, then reads that row's width and height; if either
     * lookup finds nothing the PageSize is returned as constructed.
     */
    public static Structures.PageSize getDocumentPageSizeValue(int documentID) {
      int pageSizeID = getDocumentPageSize(documentID);

      Structures.PageSize pageSize = new Structures.PageSize();
      Cursor pageSizeCursor = smartSCAN_App.DB.query(DBHelper.PAGE_SIZE_TABLE, new String[]{DBHelper.PAGE_SIZE_ATTR_WIDTH, DBHelper.PAGE_SIZE_ATTR_HEIGHT}, BaseColumns._ID + "=" + String.valueOf(pageSizeID), null, null, null, null);
      if (pageSizeCursor.moveToFirst()) {
        pageSize.width = pageSizeCursor.getDouble(pageSizeCursor.getColumnIndex(DBHelper.PAGE_SIZE_ATTR_WIDTH));
        pageSize.height = pageSizeCursor.getDouble(pageSizeCursor.getColumnIndex(DBHelper.PAGE_SIZE_ATTR_HEIGHT));
      }

      return pageSize;
    }

    /**
     * Returns 0 both for a missing document and for a stored orientation of 0.
     */
    public static int getDocumentPageOrientation(int documentID) {
      Cursor cursor = smartSCAN_App.DB.query(DBHelper.DOCUMENT_TABLE, new String[]{DBHelper.DOCUMENT_ATTR_PAGE_ORIENTATION}, BaseColumns._ID + "=" + documentID, null, null, null, null);
      if (cursor.moveToFirst()) {
        return cursor.getInt(cursor.getColumnIndex(DBHelper.DOCUMENT_ATTR_PAGE_ORIENTATION));
      } else
        return 0;
    }

    /**
     * Falls back to "Untitled", the same text as the title column default, when no document has
     * this id.
     */
    public static String getDocumentName(int docId) {
      Cursor cursor = smartSCAN_App.DB.query(DBHelper.DOCUMENT_TABLE, new String[]{DBHelper.DOCUMENT_ATTR_TITLE}, BaseColumns._ID + "=" + docId, null, null, null, null);
      if (cursor.moveToFirst()) {
        return cursor.getString(cursor.getColumnIndex(DBHelper.DOCUMENT_ATTR_TITLE));
      } else
        return "Untitled";
    }

    /**
     * Builds one Document per row, newest first; each row also runs two page queries, one for the
     * total file size and one for the first page's file name.
     */
    public static Structures.DocumentList getDocumentList() {
      // Sorting the timestamp as text works because the yyyy-MM-dd HH:mm:ss form orders the same
      // way as the times it encodes.
      Cursor cursor = smartSCAN_App.DB.query(DBHelper.DOCUMENT_TABLE, null, null, null, null, null, DBHelper.DOCUMENT_ATTR_DATE_MODIFIED + " DESC");
      Structures.DocumentList docs = new Structures.DocumentList();
      if (cursor != null) {
        int idInd = cursor.getColumnIndex(BaseColumns._ID);
        int dtInd = cursor.getColumnIndex(DBHelper.DOCUMENT_ATTR_TITLE);
        int psInd = cursor.getColumnIndex(DBHelper.DOCUMENT_FK_PAGE_SIZE);
        int poInd = cursor.getColumnIndex(DBHelper.DOCUMENT_ATTR_PAGE_ORIENTATION);
        int dmInd = cursor.getColumnIndex(DBHelper.DOCUMENT_ATTR_DATE_MODIFIED);
        int dfInd = cursor.getColumnIndex(DBHelper.DOCUMENT_FK_FOLDER);
        while (cursor.moveToNext()) {
          Structures.Document row = new Structures.Document();
          row._id = cursor.getInt(idInd);
          row.title = cursor.getString(dtInd);
          row.pageSize = cursor.getInt(psInd);
          row.pageOrientation = cursor.getInt(poInd);
          row.size = getDocumentSize(row._id);
          row.firstPageLink = getFirstPage(row._id);
          row.folderId = cursor.getInt(dfInd);
          // A timestamp that fails to parse leaves dateModified unset, and the document is still
          // added to the list.
          try {
            String date = cursor.getString(dmInd);
            row.dateModified = dateSQL.parse(date);
          } catch (ParseException e) {
            e.printStackTrace();
          }
          docs.add(row);
        }
        cursor.close();
      }
      return docs;
    }

    /**
     * Returns the large picture file name of the page numbered 1, or an empty string when the
     * document has no such page.
     */
    private static String getFirstPage(int docId) {
      Cursor cursor = smartSCAN_App.DB.query(DBHelper.PAGE_TABLE, new String[]{DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME},
          DBHelper.PAGE_ATTR_NUMBER + "=1 AND " + DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID + "=" + String.valueOf(docId), null, null, null, null);
      String firstPage = "";
      if (cursor.moveToFirst()) {
        firstPage = cursor.getString(cursor.getColumnIndex(DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME));
      }
      cursor.close();
      return firstPage;
    }

    /**
     * Adds up length() of each page's large picture resolved through Utils.getDocumentFileName,
     * converts to megabytes and rounds up to two decimals; a document with no pages gives 0.0.
     */
    private static double getDocumentSize(int docId) {
      Cursor cursor = smartSCAN_App.DB.query(DBHelper.PAGE_TABLE, new String[]{DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME},
          DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID + "=" + String.valueOf(docId), null, null, null, null);
      double totalSize = 0;
      if (cursor.moveToFirst()) {
        int columnIndex = cursor.getColumnIndex(DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME);
        do {
          double docSize = Utils.getDocumentFileName(cursor.getString(columnIndex)).length();
          totalSize += docSize;
        } while (cursor.moveToNext());
      }
      cursor.close();
      // A total of 1,000,000 gives 0.95367431640625, which RoundingMode.UP turns into 0.96, while
      // 1,572,864 gives exactly 1.5 and stays 1.50.
      BigDecimal b = new BigDecimal(totalSize / 1024 / 1024);
      b = b.setScale(2, RoundingMode.UP);
      return b.doubleValue();
    }

    /**
     * Applies each page's pending change through updatePage: pages flagged isDeleted are removed,
     * all others are rewritten and reassigned to docId.
     */
    public static void updateDocument(int docId, Structures.PageList pageList) {
      for (Structures.Page page : pageList) {
        DBHelper.PageQuery.updatePage(page, docId);
      }
    }

    /**
     * Counts every row of DOCUMENT by reading them all into a cursor.
     */
    public static int getDocumentsCount() {
      return smartSCAN_App.DB.rawQuery("SELECT * FROM " + DBHelper.DOCUMENT_TABLE, null).getCount();
    }

    private static ContentValues prepareContentValues(int pageOrientation, int pageSize, String documentTitle, int folderID) {
      ContentValues values = new ContentValues();
      values.put(DOCUMENT_ATTR_PAGE_ORIENTATION, pageOrientation);
      values.put(DOCUMENT_FK_PAGE_SIZE, pageSize);
      values.put(DOCUMENT_ATTR_TITLE, documentTitle);
      values.put(DOCUMENT_FK_FOLDER, folderID);
      return values;
    }

    /**
     * Goes through removeAll, so folders, signatures and page sizes are rebuilt to their seeded
     * state as well.
     */
    public static void deleteAllDocuments() {
      smartSCAN_App.DBHelper.removeAll(smartSCAN_App.DB);
    }
  }

  /**
   * Static page operations; page numbers are derived from the current page count whenever a caller
   * does not supply one.
   */
  public static class PageQuery {
    public static long insert(Structures.Page page) {
      return smartSCAN_App.DB.insert(DBHelper.PAGE_TABLE, null, prepareContentValues(page));
    }

    /**
     * The page number is always the document's current page count plus one, so the new page goes
     * last.
     */
    public static long insert(boolean isBlackAndWhite, String fileName, String thumbnailName, String ocrText, int angle, int docId) {
      ContentValues values = prepareContentValues(isBlackAndWhite, fileName, thumbnailName, ocrText, angle, docId);
      return smartSCAN_App.DB.insert(DBHelper.PAGE_TABLE, null, values);
    }

    /**
     * Writes newNumber, not number, into the pageNumber column, and fills newNumber back into the
     * passed page when it is -1.
     */
    private static ContentValues prepareContentValues(Structures.Page page) {
      ContentValues values = new ContentValues();
      // On an update, the count includes the page being written, so a page in a 3-page document
      // with newNumber -1 is given number 4.
      if(page.newNumber==-1){
          page.newNumber=DocumentQuery.getPageCount(page._docID)+1;
      }
      values.put(DBHelper.PAGE_ATTR_BLACK_AND_WHITE, page.black_and_white ? 1 : 0);
      values.put(DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME, page.largePictureFileName);
      values.put(DBHelper.PAGE_ATTR_MEDIUM_PICTURE_FILENAME, page.mediumPictureFileName);
      values.put(DBHelper.PAGE_ATTR_NUMBER, page.newNumber);
      values.put(DBHelper.PAGE_ATTR_OCR_TEXT, page.ocrText);
      values.put(DBHelper.PAGE_ATTR_ANGLE, page.angle);
      values.put(DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID, page._docID);
      return values;
    }

    private static ContentValues prepareContentValues(boolean isBlackAndWhite, String fileName, String thumbnailName, String ocrText, int angle, int docId) {
      ContentValues values = new ContentValues();
      values.put(DBHelper.PAGE_ATTR_BLACK_AND_WHITE, isBlackAndWhite ? 1 : 0);
      values.put(DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME, fileName);
      values.put(DBHelper.PAGE_ATTR_MEDIUM_PICTURE_FILENAME, thumbnailName);
      values.put(DBHelper.PAGE_ATTR_NUMBER, DocumentQuery.getPageCount(docId) + 1);
      values.put(DBHelper.PAGE_ATTR_OCR_TEXT, ocrText);
      values.put(DBHelper.PAGE_ATTR_ANGLE, angle);
      values.put(DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID, docId);
      return values;
    }

    /**
     * Returns 0 when no page has this id.
     */
    public static int getPageDocument(int pageID) {
      Cursor pageCursor = smartSCAN_App.DB.query(DBHelper.PAGE_TABLE, new String[]{DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID}, BaseColumns._ID + " = " + String.valueOf(pageID), null, null, null, null);
      if (pageCursor.moveToFirst()) {
        return pageCursor.getInt(pageCursor.getColumnIndex(DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID));
      } else
        return 0;
    }

    /**
     * Returns the large picture file names in page number order.
     */
    public static ArrayList<String> getPages(int docID) {
      Cursor pageCursor = smartSCAN_App.DB.query(DBHelper.PAGE_TABLE, new String[]{DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME}, DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID + "=" + String.valueOf(docID), null, null, null, DBHelper.PAGE_ATTR_NUMBER +" ASC");
      ArrayList<String> pages = new ArrayList<>();
      if (pageCursor.moveToFirst()) {
        int columnIndex = pageCursor.getColumnIndex(DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME);
        do {
          pages.add(pageCursor.getString(columnIndex));
        } while (pageCursor.moveToNext());
      }
      return pages;
    }

    /**
     * Returns medium picture file names with no ordering clause, unlike getPages.
     */
    public static ArrayList<String> getPageThumbs(int docId) {
      Cursor pageCursor = smartSCAN_App.DB.query(DBHelper.PAGE_TABLE, new String[]{DBHelper.PAGE_ATTR_MEDIUM_PICTURE_FILENAME}, DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID + "=" + String.valueOf(docId), null, null, null, null);
      ArrayList<String> thumbs = new ArrayList<>();
      if (pageCursor.moveToFirst()) {
        int columnIndex = pageCursor.getColumnIndex(DBHelper.PAGE_ATTR_MEDIUM_PICTURE_FILENAME);
        do {
          thumbs.add(pageCursor.getString(columnIndex));
        } while (pageCursor.moveToNext());
      }
      return thumbs;
    }

    /**
     * Reads every column of the document's pages sorted by page number; _docID is taken from the
     * argument rather than the row.
     */
    public static Structures.PageList getPageList(int docId) {
      Cursor cursor = smartSCAN_App.DB.rawQuery("select * from " + DBHelper.PAGE_TABLE + " where " + DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID + " = " + docId + " order by " + DBHelper.PAGE_ATTR_NUMBER, null);
      Structures.PageList pages = new Structures.PageList();
      if (cursor != null) {
        int idInd = cursor.getColumnIndex(BaseColumns._ID);
        int bwInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_BLACK_AND_WHITE);
        int picInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME);
        int thumbInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_MEDIUM_PICTURE_FILENAME);
        int numInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_NUMBER);
        int angleInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_ANGLE);
        int ocrInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_OCR_TEXT);
        while (cursor.moveToNext()) {
          Structures.Page row = new Structures.Page();
          row._id = cursor.getInt(idInd);
          row._docID = docId;
          row.black_and_white = cursor.getInt(bwInd) != 0;
          row.largePictureFileName = cursor.getString(picInd);
          row.mediumPictureFileName = cursor.getString(thumbInd);
          row.angle = cursor.getInt(angleInd);
          row.number = cursor.getInt(numInd);
          row.ocrText = cursor.getString(ocrInd);
          pages.add(row);
        }
        cursor.close();
      }
      return pages;
    }

    /**
     * Pages of all documents come back in one list sorted only by page number, so pages from
     * different documents interleave.
     */
    public static Structures.PageList getAllPages() {
      Cursor cursor = smartSCAN_App.DB.rawQuery("select * from " + DBHelper.PAGE_TABLE + " order by " + DBHelper.PAGE_ATTR_NUMBER, null);
      Structures.PageList pages = new Structures.PageList();
      if (cursor != null) {
        int idInd = cursor.getColumnIndex(BaseColumns._ID);
        int docIdInd = cursor.getColumnIndex(DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID);
        int bwInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_BLACK_AND_WHITE);
        int picInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME);
        int thumbInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_MEDIUM_PICTURE_FILENAME);
        int angleInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_ANGLE);
        int numInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_NUMBER);
        int ocrInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_OCR_TEXT);
        while (cursor.moveToNext()) {
          Structures.Page row = new Structures.Page();
          row._id = cursor.getInt(idInd);
          row._docID = cursor.getInt(docIdInd);
          row.black_and_white = cursor.getInt(bwInd) != 0;
          row.largePictureFileName = cursor.getString(picInd);
          row.mediumPictureFileName = cursor.getString(thumbInd);
          row.angle = cursor.getInt(angleInd);
          row.number = cursor.getInt(numInd);
          row.ocrText = cursor.getString(ocrInd);
          pages.add(row);
        }
        cursor.close();
      }
      return pages;
    }

    /**
     * Collects the large picture file name of every page across all documents.
     */
    public static List<String> getAllPageFiles() {
      Cursor cursor = smartSCAN_App.DB.rawQuery("select " + DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME +
          " from " + DBHelper.PAGE_TABLE + " order by " + DBHelper.PAGE_ATTR_NUMBER, null);
      List<String> files = new ArrayList<>();
      if (cursor != null) {
        int docInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME);
        while (cursor.moveToNext()) {
          String fileName = cursor.getString(docInd);
          files.add(fileName);
        }
        cursor.close();
      }
      return files;
    }

    /**
     * Collects the medium picture file name of every page across all documents.
     */
    public static List<String> getAllPageThumbnails() {
      Cursor cursor = smartSCAN_App.DB.rawQuery("select " + DBHelper.PAGE_ATTR_MEDIUM_PICTURE_FILENAME +
          " from " + DBHelper.PAGE_TABLE + " order by " + DBHelper.PAGE_ATTR_NUMBER, null);
      List<String> thumbnails = new ArrayList<>();
      if (cursor != null) {
        int thumbInd = cursor.getColumnIndex(DBHelper.PAGE_ATTR_MEDIUM_PICTURE_FILENAME);
        while (cursor.moveToNext()) {
          String thumbName = cursor.getString(thumbInd);
          thumbnails.add(thumbName);
        }
        cursor.close();
      }
      return thumbnails;
    }

    /**
     * The name is bound as a parameter; String.valueOf turns a null name into the text "null", so
     * it never matches a SQL NULL column.
     */
    public static boolean hasPageFile(String fileName) {
      Cursor cursor = smartSCAN_App.DB.rawQuery("select * from " + DBHelper.PAGE_TABLE + " where " + DBHelper.PAGE_ATTR_LARGE_PICTURE_FILENAME + " = ?", new String[]{String.valueOf(fileName)});
      if (cursor != null) {
        boolean hasFile = cursor.getCount() > 0;
        cursor.close();
        return hasFile;
      }
      return false;
    }

    /**
     * Same check as hasPageFile, against the medium picture column.
     */
    public static boolean hasThumbnail(String fileName) {
      Cursor cursor = smartSCAN_App.DB.rawQuery("select * from " + DBHelper.PAGE_TABLE + " where " + DBHelper.PAGE_ATTR_MEDIUM_PICTURE_FILENAME + " = ?", new String[]{String.valueOf(fileName)});
      if (cursor != null) {
        boolean hasFile = cursor.getCount() > 0;
        cursor.close();
        return hasFile;
      }
      return false;
    }

    /**
     * Removes only the row; the files it names are left on disk.
     */
    public static void deletePage(int pageID) {
      smartSCAN_App.DB.delete(DBHelper.PAGE_TABLE, BaseColumns._ID + "=" + pageID, null);
    }

    /**
     * The update fires the page trigger, stamping both the document the page left and the one it
     * now belongs to.
     */
    public static void updatePage(Structures.Page page, int docId) {
      if(page.isDeleted){
        PageQuery.deletePage(page._id);
      }else {
        page._docID=docId;
        smartSCAN_App.DB.update(DBHelper.PAGE_TABLE, prepareContentValues(page), BaseColumns._ID + "=" + page._id, null);
      }
    }

    /**
     * Copies the page's two image files, then inserts a row for the copy under newDocID; any
     * failure is logged, the new files are removed and null is returned.
     */
    public static Structures.Page copyPage(Structures.Page pageToCopy, int newDocID) {
        Structures.Page copyPage = null;
      try {
          copyPage = pageToCopy.makeCopy(newDocID);
          copyPage.largePictureFileName = Utils.copyDocument(pageToCopy.largePictureFileName);
          copyPage.mediumPictureFileName = Utils.copyThumbnail(pageToCopy.mediumPictureFileName);
          long id = DBHelper.PageQuery.insert(copyPage);
          // Raising an exception here sends a failed insert through the same cleanup path as a
          // failed file copy.
          if (id == -1) {
              throw new SQLException("Unable to insert page");
          }
          copyPage._id = (int) id;
          return copyPage;
      } catch (Exception e) {
          Log.e(TAG, "copyPage: Unable to copy document", e);
          // The name comparison keeps the source's own files from being deleted when the copy
          // still carries the source's names at the point of failure.
          if (copyPage != null) {
              if (!TextUtils.equals(copyPage.largePictureFileName, pageToCopy.largePictureFileName)) {
                  Utils.deleteDocument(copyPage.largePictureFileName);
              }
              if (!TextUtils.equals(copyPage.mediumPictureFileName, pageToCopy.mediumPictureFileName)) {
                  Utils.deleteThumbnail(copyPage.mediumPictureFileName);
              }
          }
          return null;
      }
    }

    /**
     * Returns null for a null or empty list; pages whose copy fails are skipped, so the result can
     * be shorter than the input.
     */
    public static Structures.PageList copyPages(Structures.PageList pagesToCopy, int newDocID) {
        if(pagesToCopy == null || pagesToCopy.size() <= 0){
            return null;
        }
        Structures.PageList copies = new Structures.PageList();
        for(Structures.Page page : pagesToCopy){
            Structures.Page copy = copyPage(page, newDocID);
            if(copy != null) {
                copies.add(copy);
            }
        }
        return copies;
    }

    /**
     * Moves every page of oldDocID to newDocID in one statement; the page trigger stamps both
     * documents for each moved row.
     */
    public static void changeDocumentID(int oldDocID, int newDocID){
      ContentValues values = new ContentValues();
      values.put(PAGE_FOREIGN_KEY_DOCUMENT_ID, newDocID);
      // Which rows to update, based on the document ID
      String selection = PAGE_FOREIGN_KEY_DOCUMENT_ID + "=?";
      String[] selectionArgs = new String[]{String.valueOf(oldDocID)};
      smartSCAN_App.DB.update(PAGE_TABLE, values, selection, selectionArgs);
    }

    /**
     * Assigns 1, 2, 3 and so on in the order the query returns the rows, which has no ordering
     * clause; one ContentValues is reused and its number is replaced on each pass.
     */
    public static void renumberPages(int docID) {
        Cursor cursor = smartSCAN_App.DB.query(DBHelper.PAGE_TABLE, new String[]{BaseColumns._ID}, DBHelper.PAGE_FOREIGN_KEY_DOCUMENT_ID + " = " + docID, null, null, null, null);
        int idColumn = cursor.getColumnIndex(BaseColumns._ID);
        ContentValues values = new ContentValues();
        // Which row to update, based on the ID
        String selection = BaseColumns._ID + "=?";
        int i = 0;
        while (cursor.moveToNext()){
            int id = cursor.getInt(idColumn);
            i++;
            values.put(DBHelper.PAGE_ATTR_NUMBER, i);
            String[] selectionArgs = new String[]{String.valueOf(id)};
            smartSCAN_App.DB.update(PAGE_TABLE, values, selection, selectionArgs);
        }
    }
  }

  /**
   * Static folder operations; folder 0 is the seeded "no folder" entry.
   */
  public static class FolderQuery {
      public static Structures.FolderList getFolders() {
          // Ordered by _id, so the seeded folder 0 comes before any folder added later, whose
          // autoincrement ids start above it.
          Cursor cursor = smartSCAN_App.DB.query(DBHelper.FOLDER_TABLE, new String[]{BaseColumns._ID, DBHelper.FOLDER_ATTR_NAME, FOLDER_ATTR_PASSWORD}, null, null, null, null, BaseColumns._ID);
          Structures.FolderList folders = new Structures.FolderList();
          if (cursor != null) {
              int fID = cursor.getColumnIndex(BaseColumns._ID);
              int fNAME = cursor.getColumnIndex(DBHelper.FOLDER_ATTR_NAME);
              int fPASS = cursor.getColumnIndex(DBHelper.FOLDER_ATTR_PASSWORD);
              while (cursor.moveToNext()) {
                  Structures.Folder folder = new Structures.Folder(cursor.getInt(fID),cursor.getString(fNAME),cursor.getString(fPASS));
                  folders.add(folder);
              }
          }
          return folders;
      }

      /**
       * Returns the new folder id, or -1 if the insert fails.
       */
      public static long insert(String name, String pass) {
        return smartSCAN_App.DB.insert(FOLDER_TABLE, null, prepareContentValues(name, pass));
      }

      private static ContentValues prepareContentValues(String name, String pass) {
        ContentValues values = new ContentValues();
        values.put(FOLDER_ATTR_NAME, name);
        values.put(FOLDER_ATTR_PASSWORD, pass);
        return values;
      }

      /**
       * Rewrites both name and password of the folder with the given id.
       */
      public static void update(Structures.Folder folder) {
        smartSCAN_App.DB.update(FOLDER_TABLE, prepareContentValues(folder.title, folder.password), BaseColumns._ID + "=" + folder._id, null);
      }

      /**
       * Documents are moved to folder 0 first because DOCUMENT.folderID has no ON DELETE action,
       * so deleting a still-referenced folder would fail under foreign key enforcement.
       */
      public static void delete(int id) {
          /*remove folder ref from doc before deleting*/
          Structures.DocumentList docs = DBHelper.DocumentQuery.getDocumentList();
          for(Structures.Document d:docs){
            if(d.folderId==id){
                // Each moved document goes through DocumentQuery.update, so the trigger also
                // refreshes its dateModified.
                d.folderId=0;
                DBHelper.DocumentQuery.update(d);
            }
          }
          smartSCAN_App.DB.delete(FOLDER_TABLE, BaseColumns._ID + " = " + id, null);
      }
  }

  public static class PageSizeQuery {
      /**
       * Because name is UNIQUE, inserting an existing name fails and returns -1; the int sides are
       * stored in REAL columns.
       */
      public static long insert(String name, int height, int width) {
          return smartSCAN_App.DB.insert(PAGE_SIZE_TABLE, null, prepareContentValues(name, height, width));
      }

      private static ContentValues prepareContentValues(String name, int height, int width) {
          ContentValues values = new ContentValues();
          values.put(PAGE_SIZE_ATTR_NAME, name);
          values.put(PAGE_SIZE_ATTR_HEIGHT, height);
          values.put(PAGE_SIZE_ATTR_WIDTH, width);
          return values;
      }

      /**
       * Lists size names in _id order, which for seeded rows is the order of the resource array
       * used by fillPageSizes.
       */
      public static ArrayList<String> getPageSizes() {
          Cursor pageSizeCursor = smartSCAN_App.DB.query(PAGE_SIZE_TABLE, new String[]{PAGE_SIZE_ATTR_NAME}, null, null, null, null, BaseColumns._ID);
          ArrayList<String> pageSizes = new ArrayList<>();
          if (pageSizeCursor.moveToFirst()) {
              while (true) {
                  pageSizes.add(pageSizeCursor.getString(pageSizeCursor.getColumnIndex(PAGE_SIZE_ATTR_NAME)));
                  if (pageSizeCursor.moveToNext()) {
                      continue;
                  }
                  break;
              }
          }
          return pageSizes;
      }

      /**
       * Returns null when no size has this id.
       */
      public static String getPageSizeName(int pageSizeID) {
          Cursor cursor = smartSCAN_App.DB.query(PAGE_SIZE_TABLE, new String[]{PAGE_SIZE_ATTR_NAME}, BaseColumns._ID + "=" + pageSizeID, null, null, null, null);
          if (cursor.moveToFirst()) {
              return cursor.getString(cursor.getColumnIndex(PAGE_SIZE_ATTR_NAME));
          } else
              return null;
      }

      /**
       * Returns the pair as height first, then width, and (0, 0) when the id is not found.
       */
      public static Pair<Integer, Integer> getPageSizeSides(int pageSizeID) {
          Cursor cursor = smartSCAN_App.DB.query(PAGE_SIZE_TABLE, new String[]{PAGE_SIZE_ATTR_HEIGHT, PAGE_SIZE_ATTR_WIDTH}, BaseColumns._ID + "=" + pageSizeID, null, null, null, null);
          int height = 0,
                  width = 0;
          if (cursor.moveToFirst()) {
              // getInt truncates the stored REAL, so a side of 8.5 is returned as 8.
              height = cursor.getInt(cursor.getColumnIndex(PAGE_SIZE_ATTR_HEIGHT));
              width = cursor.getInt(cursor.getColumnIndex(PAGE_SIZE_ATTR_WIDTH));
          }
          return new Pair<>(height, width);
      }
  }
    // SIGNATURE Table
    public static class SignatureQuery {
        /**
         * Rebuilds each signature from its id, deserialized lines and side, in _id order; a blob
         * that fails to deserialize yields null lines for that signature.
         */
        public static List<Structures.Signature> getSignatures() {
            Cursor cursor = smartSCAN_App.DB.query(SIGNATURE_TABLE, new String[]{BaseColumns._ID,
                    SIGNATURE_ATTR_LINES,SIGNATURE_ATTR_SIDE}, null, null, null,
                    null, BaseColumns._ID);
            List<Structures.Signature> signatures = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (true) {
                    Structures.Line[] lines = byteArrayToLines(cursor.getBlob(cursor.getColumnIndex(SIGNATURE_ATTR_LINES)));
                    Structures.Signature signature = new Structures.Signature(
                            cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)),
                            lines,
                            cursor.getInt(cursor.getColumnIndex(SIGNATURE_ATTR_SIDE))
                            );
                    signatures.add(signature);
                    if (cursor.moveToNext()) {
                        continue;
                    }
                    break;
                }
                cursor.close();
            }
            return signatures;
        }

        /**
         * Reads back the array written by linesToByteArray with Java serialization; any failure
         * while reading is printed and null is returned.
         */
        static Structures.Line[] byteArrayToLines(byte[] bytes) {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            Structures.Line[] lines = null;
            try {
                ObjectInput in = new ObjectInputStream(bis);
                lines = (Structures.Line[]) in.readObject();
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return lines;
        }

        /**
         * Serializes the whole Line array into one byte array; an IOException is printed and null
         * is returned, which the SIGNATURE lines column then receives.
         */
        static byte[] linesToByteArray(Structures.Line[] lines) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = null;
            byte[] bytes = null;
            try {
                out = new ObjectOutputStream(bos);
                out.writeObject(lines);
                out.flush();
                bytes = bos.toByteArray();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bytes;
        }

        /**
         * Returns the new signature id, or -1 if the insert fails.
         */
        public static long insert(Structures.Signature signature) {
            ContentValues values = prepareContentValues(signature);
            return smartSCAN_App.DB.insert(SIGNATURE_TABLE, null, values);
        }

        /**
         * This helper will form db column values according to db table structure
         */
        private static ContentValues prepareContentValues(Structures.Signature signature) {
            ContentValues values = new ContentValues();
            values.put(SIGNATURE_ATTR_LINES, linesToByteArray(signature.lines));
            values.put(SIGNATURE_ATTR_SIDE, signature.side);
            return values;
        }

        /**
         * Replaces both the lines blob and side of the signature with the given id.
         */
        public static void update(Structures.Signature signature) {
            smartSCAN_App.DB.update(SIGNATURE_TABLE,
                    prepareContentValues(signature),
                    BaseColumns._ID + "=" + signature._id, null);
        }

        public static void delete(int id){
            smartSCAN_App.DB.delete(SIGNATURE_TABLE, BaseColumns._ID + " = " + id, null);
        }

        /**
         * Only signatures flagged isDeleted are acted on here; the others in the list are left as
         * stored.
         */
        public static void updateSignatures(List<Structures.Signature> signatures) {
            for (Structures.Signature signature : signatures) {
                if (signature.isDeleted) {
                    delete(signature._id);
                }
            }
        }
    }
}
