/*
 * Manages the app's on-disk storage of scanned page images and the files derived from them, plus a
 * few helpers for intents, dialogs and the app lock. Each folder getter resolves its directory
 * once and caches it. It prefers the application's external files directory and falls back to a
 * folder under external storage when no application object exists. File-name helpers turn bare or
 * absolute names into files inside those folders. Pages are saved through a chain of
 * callback-driven image tasks that ends in a thumbnail, deletion of the page's old files and a
 * database insert, and savePages runs that chain over a queue one page at a time.
 */
package com.BRABETOR.smartSCAN.utils;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.Settings.SettingsPreferencesHelper;
import com.BRABETOR.smartSCAN.smartSCAN_App;
import com.BRABETOR.smartSCAN.utils.Dialogs.MenuDialog;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.ConvertToBlackAndWhite;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.OpenCvTaskCompleteListener;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.SaveImageFromMem;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.SetFilters;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.SetSignatures;
import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class Utils {
	public final static String DIRECTORY_DOCUMENTS = "Documents";
	public final static String DIRECTORY_THUMBNAILS = "Thumbnails";
	public final static String DIRECTORY_DATABASE = "DataBase";
	public final static String DIRECTORY_PDFS = "PDFs";
    /**
     * Used by copyFileInFolder when the source name has no extension, so every copy still gets a
     * suffix.
     */
    public final static String DEFAULT_EXTENSION = ".doc";
	private static final String TAG = "Utils";
	private static final String JPEG = ".jpg";
	private static final String PNG = ".png";
	/**
	 * Chunk size used by copyData for each read and write.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Folders are cached after the first call, so the choice between the application directory and
	 * the external-storage fallback is made once per process and kept from then on.
	 */
	private static File sDocumentsPath;
	private static File sThumbnailsPath;
	private static File sScreenshotsPath;
	private static File sTessdataPath;
	private static File sDataBasePath;
	private static File sPDFsPath;

	/**
	 * Returns null until the application object has been set, which sends every folder getter into
	 * its fallback branch.
	 */
	public static Context getApplicationContext() {
		return smartSCAN_App.App != null
				? smartSCAN_App.App.getApplicationContext()
				: null;
	}

	/**
	 * The dot must come after the last slash and must not be the first character. "photo.jpg"
	 * gives ".jpg"; ".hidden" gives "" because the dot is at index 0; "/a/b.c/file" gives ""
	 * because the dot sits in a directory name.
	 */
	public static String getExtension(String path) {
		String extension = "";
		if (!TextUtils.isEmpty(path)) {
			int lastDot = path.lastIndexOf('.');
			if (lastDot > 0 && path.lastIndexOf('/') < lastDot)
				extension = path.substring(lastDot);
		}
		return extension;
	}

	/**
	 * Names are millisecond timestamps, so two calls in the same millisecond with the same
	 * extension produce the same name.
	 */
	public static String createFileName(String extension) {
		return String.valueOf(System.currentTimeMillis()) + extension;
	}

	/**
	 * The same lazy pattern is repeated for each folder below; only the subfolder name differs.
	 */
	public static File getDocumentsFolder() {
		if (sDocumentsPath == null) {
			Context context = getApplicationContext();
			if (context != null)
				sDocumentsPath = context.getExternalFilesDir(DIRECTORY_DOCUMENTS);
			else {
				sDocumentsPath = new File(Environment.getExternalStorageDirectory()
						, Utils.class.getPackage() + File.separator + DIRECTORY_DOCUMENTS);

			}
		}
		return sDocumentsPath;
	}

	public static File getThumbnailsFolder() {
		if (sThumbnailsPath == null) {
			Context context = getApplicationContext();
			if (context != null)
				sThumbnailsPath = context.getExternalFilesDir(DIRECTORY_THUMBNAILS);
			else {
				sThumbnailsPath = new File(Environment.getExternalStorageDirectory()
						, Utils.class.getPackage() + File.separator + DIRECTORY_THUMBNAILS);

			}
		}
		return sThumbnailsPath;
	}

	public static File getScreenshotsFolder() {
		if (sScreenshotsPath == null) {
			Context context = getApplicationContext();
			if (context != null)
				sScreenshotsPath = context.getExternalFilesDir("Screenshots");
			else {
				sScreenshotsPath = new File(Environment.getExternalStorageDirectory()
						, Utils.class.getPackage() + File.separator + "Screenshots");

			}
		}
		return sScreenshotsPath;
	}

	public static File getTessDataFolder() {
		if(sTessdataPath == null) {
			Context context = getApplicationContext();
			if (context != null)
				sTessdataPath = context.getExternalFilesDir("tessdata");
			else {
				sTessdataPath = new File(Environment.getExternalStorageDirectory()
						, Utils.class.getPackage() + File.separator + "tessdata");

			}
		}
		return sTessdataPath;
	}

	public static File getDataBaseFolder() {
		if(sDataBasePath == null) {
			Context context = getApplicationContext();
			if (context != null)
				sDataBasePath = context.getExternalFilesDir(DIRECTORY_DATABASE);
			else {
				sDataBasePath = new File(Environment.getExternalStorageDirectory()
						, Utils.class.getPackage() + File.separator + DIRECTORY_DATABASE);

			}
		}
		return sDataBasePath;
	}

	public static File getPDFsFolder() {
		if(sPDFsPath == null) {
			Context context = getApplicationContext();
			if (context != null)
				sPDFsPath = context.getExternalFilesDir(DIRECTORY_PDFS);
			else {
				sPDFsPath = new File(Environment.getExternalStorageDirectory()
						, Utils.class.getPackage() + File.separator + DIRECTORY_PDFS);

			}
		}
		return sPDFsPath;
	}

	/**
	 * Accepts either a bare name or an absolute path already inside the documents folder. The
	 * prefix and its separator are stripped so the file is not nested twice, for example
	 * "<docs>/123.jpg" becomes "123.jpg". fileName must be non-null.
	 */
	public static File getDocumentFileName(String fileName) {
		File folder = getDocumentsFolder();
		String path = folder.getAbsolutePath();
		if (fileName.startsWith(path))
			fileName = fileName.substring(path.length() + 1);
		return new File(folder, fileName);
	}

	public static File getThumbnailFileName(String fileName) {
		File folder = getThumbnailsFolder();
		String path = folder.getAbsolutePath();
		if (fileName.startsWith(path))
			fileName = fileName.substring(path.length() + 1);
		return new File(folder, fileName);
	}

	/**
	 * Unlike its siblings, this one does not strip an absolute prefix, so it expects a bare name.
	 */
	public static File getDataBaseFileName(String fileName) {
		File folder = getDataBaseFolder();
		return new File(folder, fileName);
	}

	public static File getPDFsFileName(String fileName) {
		File folder = getPDFsFolder();
		String path = folder.getAbsolutePath();
		if (fileName.startsWith(path))
			fileName = fileName.substring(path.length() + 1);
		return new File(folder, fileName);
	}

	/**
	 * A document's PDF keeps its title as the file name, in a folder named by the document's id,
	 * so documents that share a title keep a file each. The folder is made here.
	 */
	public static File getDocumentPdfFile(int docId, String title) {
		// A title containing a separator would add further subfolders, and mkdirs creates them all
		// the same.
		File file = getPDFsFileName(docId + File.separator + title + ".pdf");
		file.getParentFile().mkdirs();
		return file;
	}

	public static OutputStream getDocumentOutputStream(String fileName) throws FileNotFoundException {
		return new EncryptedOutputStream(getDocumentFileName(fileName));
	}

	/**
	 * Reads until end of stream and returns the byte count. It flushes the target but closes
	 * neither stream, so the caller still owns both.
	 */
	public static long copyData(InputStream source, OutputStream target) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];

		long totalBytes = 0;

		while (true) {
			int readBytes = source.read(buffer);
			if (readBytes == -1)
				break;

			target.write(buffer, 0, readBytes);
			totalBytes += readBytes;
		}

		target.flush();
		return totalBytes;
	}

	/**
	 * The source name is resolved inside destFolder, so callers pass a name relative to that
	 * folder. The copy gets a fresh timestamp name: if "1000.jpg" already exists, the stamp steps
	 * to 1001, and so on until a free name is found. Returns the copy's absolute path, or null for
	 * a null source.
	 */
	public static String copyFileInFolder(String sourceFileName, File destFolder) throws IOException {
		if (sourceFileName == null)
			return null;

		String extension = getExtension(sourceFileName);
		if (TextUtils.isEmpty(extension))
			extension = DEFAULT_EXTENSION;

		long stamp = System.currentTimeMillis();
		File destFile;
		while ((destFile = new File(destFolder, stamp + extension)).exists()) stamp++;

		InputStream in = new EncryptedInputStream(new File(destFolder, sourceFileName));
		OutputStream out = new EncryptedOutputStream(destFile);

		copyData(in, out);
		out.close();
		in.close();
		return destFile.getAbsolutePath();
	}

	/**
	 * The prefix is stripped because copyFileInFolder resolves names relative to the folder.
	 */
	public static String copyDocument(String fileName) throws IOException {
		File documentsFolder = getDocumentsFolder();
		String path = documentsFolder.getAbsolutePath();
		if (fileName.startsWith(path))
			fileName = fileName.substring(path.length() + 1);
		return copyFileInFolder(fileName, documentsFolder);
	}

	public static String copyThumbnail(String fileName) throws IOException {
		File thumbnailsFolder = getThumbnailsFolder();
		String path = thumbnailsFolder.getAbsolutePath();
		if (fileName.startsWith(path))
			fileName = fileName.substring(path.length() + 1);
		return copyFileInFolder(fileName, thumbnailsFolder);
	}

	@SuppressWarnings("UnusedReturnValue")
	public static boolean deleteDocument(String fileName) {
		if (TextUtils.isEmpty(fileName))
			return false;

		return getDocumentFileName(fileName).delete();
	}

	@SuppressWarnings("UnusedReturnValue")
	public static boolean deleteThumbnail(String fileName) {
		if (TextUtils.isEmpty(fileName))
			return false;

		return getThumbnailFileName(fileName).delete();
	}

    /**
     * The output path is fixed before any task runs: PNG for black-and-white pages, JPEG
     * otherwise. Signatures are applied first, then filters, then optionally black-and-white
     * conversion, then the image is saved. If a filter or conversion step yields something other
     * than a Mat, the chain ends there and handler is never called.
     */
    private static void saveSinglePage(final Context context, final Structures.Page page, final OnSavedListener handler) {
        final String path;
        if(page.black_and_white)
            path = getDocumentFileName(System.currentTimeMillis() + PNG).getPath();
        else
            path = getDocumentFileName(System.currentTimeMillis() + JPEG).getPath();
        new SetSignatures(context, new OpenCvTaskCompleteListener() {
            @Override
            public void onTaskComplete(Object result) {
                new SetFilters(context, new OpenCvTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(Object result) {
                        if(result instanceof Mat) {
                            if (page.black_and_white) {
                                new ConvertToBlackAndWhite(context, new OpenCvTaskCompleteListener(){
                                    @Override
                                    public void onTaskComplete(Object result) {
                                        if(result instanceof Mat)
                                            new SaveImageFromMem(context, new OpenCvTaskCompleteListener() {
                                                @Override
                                                public void onTaskComplete(Object result) {
                                                    // The old file names are read for deletion before
                                                    // the fields are overwritten. Swapping these steps
                                                    // would delete the new image instead of the old
                                                    // ones.
                                                    File thumbnail = saveThumbnail(context, path);
									                deleteDocument(page.largePictureFileName);
									                deleteDocument(page.blackWhitePictureFileName);
									                deleteDocument(page.mediumPictureFileName);
									                page.largePictureFileName = path;
									                page.mediumPictureFileName = thumbnail.getAbsolutePath();
									                // The page is inserted only after its new files
									                // exist. handler then lets savePages move to the
									                // next page.
									                DBHelper.PageQuery.insert(page);
									                handler.onSaved();
                                                }
                                            }, ProgressDialogFragment.newInstance()).execute(page, result, path);
                                    }
                                }, ProgressDialogFragment.newInstance()).execute(result);
                            }
                            else{
                                new SaveImageFromMem(context, new OpenCvTaskCompleteListener() {
                                    @Override
                                    public void onTaskComplete(Object result) {
                                        File thumbnail = saveThumbnail(context, path);
								        deleteDocument(page.largePictureFileName);
								        deleteDocument(page.blackWhitePictureFileName);
								        deleteDocument(page.mediumPictureFileName);
								        page.largePictureFileName = path;
								        page.mediumPictureFileName = thumbnail.getAbsolutePath();
								        DBHelper.PageQuery.insert(page);
                                        handler.onSaved();
                                    }
                                }, ProgressDialogFragment.newInstance()).execute(page, result, path);
                            }
                        }
                    }
                }, ProgressDialogFragment.newInstance()).execute(page, false);
            }
        }, ProgressDialogFragment.newInstance()).execute(page);
    }

    /**
     * Processes the list as a queue: the head page gets docID and is saved, and when its save
     * completes it is removed and the method recurses on what remains. The caller's list is
     * therefore emptied and must be mutable. handler fires once, when the list is empty, including
     * immediately for an empty list.
     */
    public static void savePages(final int docID, final Context context, final List<Structures.Page> pages, final OnSavedListener handler) {
        OnSavedListener saveNext = new OnSavedListener() {
            @Override
            public void onSaved() {
                pages.remove(0);     // remove from queue
                savePages(docID, context, pages, handler);
            }
        };
        if (pages.size() > 0) {
            Structures.Page p = pages.get(0);
            p._docID = docID;
            saveSinglePage(context, p, saveNext);
        }
        if (pages.size() <= 0)
            handler.onSaved();
    }

    /**
     * Quality comes from settings; Android's PNG encoder is lossless and ignores it. The bitmap is
     * always recycled, so the caller must not use it afterwards. The file is returned even if
     * writing failed.
     */
    public static File save(Context context, Bitmap bitmap, boolean blackAndWhite) {
        SettingsPreferencesHelper settings = new SettingsPreferencesHelper(context);
        File pictureFile;
        if(blackAndWhite)
            pictureFile = Utils.getDocumentFileName(System.currentTimeMillis() + PNG);
        else
            pictureFile = Utils.getDocumentFileName(System.currentTimeMillis() + JPEG);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);
            int compressSize = settings.getFileCompressSize();
            if(blackAndWhite)
                bitmap.compress(Bitmap.CompressFormat.PNG, compressSize, fos);
            else
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressSize, fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
                bitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return pictureFile;
    }

    /**
     * Copies the content URI's bytes unchanged into a new timestamped .jpg in the documents
     * folder, whatever the source format. Errors are only printed, and the target file is returned
     * regardless.
     */
    public static File save(Context context, String fileUrl) {
        File pictureFile = Utils.getDocumentFileName(String.valueOf(System.currentTimeMillis()) + JPEG);

        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(fileUrl));

            OutputStream out = new FileOutputStream(pictureFile.getAbsolutePath());
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictureFile;
    }

    /**
     * The thumbnail is named after the source's base name. "/x/1700.jpg" gives "1700_thumb.jpg". A
     * name without a separator keeps its extension, giving "1700.jpg_thumb.jpg".
     */
    public static File saveThumbnail(Context context, String largePicture) {
        int lastIndex = largePicture.lastIndexOf(File.separator);
        String baseName = largePicture;
        if(lastIndex >= 0)
            baseName = baseName.substring(lastIndex + 1, baseName.lastIndexOf("."));
        File pictureFile = Utils.getThumbnailFileName(baseName + "_thumb" + JPEG);
        try {
            // An older thumbnail with the same name is removed before writing.
            if (pictureFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                pictureFile.delete();
            }
            Log.i("SC_Utils", "Create Thumbnail: " + pictureFile.getAbsolutePath());
            Uri uri = Uri.fromFile(new File(largePicture));
            InputStream is = context.getContentResolver().openInputStream(uri);

            Bitmap myBitmap = BitmapFactory.decodeStream(is);
            is.close();
            // If the image cannot be decoded, the thumbnail path is returned but nothing is
            // written to it.
            if(myBitmap == null)
                return pictureFile;
            float heightWidthRatio = (float)myBitmap.getHeight() / (float)myBitmap.getWidth();

            int standardHeight = 150;
            int standardWidth = 150;
            Bitmap scaledBitmap;
            // The longer side becomes 150 and the other keeps the aspect ratio. A 3000x4000
            // portrait has ratio 1.333 and scales to 112x150; a 4000x3000 landscape has ratio 0.75
            // and scales to 150x112; a square image takes the else branch and becomes 150x150.
            if(myBitmap.getHeight() > myBitmap.getWidth())
                scaledBitmap = Bitmap.createScaledBitmap(
                        myBitmap,
                        (int)(standardWidth / heightWidthRatio),
                        standardHeight,
                        false
                );
            else
                scaledBitmap = Bitmap.createScaledBitmap(
                        myBitmap,
                        standardWidth,
                        (int)(standardHeight * heightWidthRatio),
                        false
                );
            OutputStream outputStream = new FileOutputStream(pictureFile);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG,  100, outputStream);
            outputStream.flush();
            outputStream.close();
            // The source's dimensions are logged from the bitmap already decoded.
            Log.i("SC_Utils", "File: " + pictureFile.getAbsolutePath() + ", w: " + myBitmap.getWidth() + ", h: " + myBitmap.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictureFile;
    }

    /**
     * largePicture is resolved inside the documents folder, so createPage passes only the file
     * name. The name must contain a dot, or the substring call throws before the try block.
     */
    public static File savePreview(Context context, String largePicture) {
        File pictureFile = Utils.getDocumentFileName(largePicture.substring(largePicture.lastIndexOf(File.separator) + 1, largePicture.lastIndexOf(".")) + "_preview" + JPEG);

        try {
            Log.i("SC_Utils", "Create Thumbnail: " + largePicture);
            Uri uri = Uri.fromFile(Utils.getDocumentFileName(largePicture));
            InputStream is = context.getContentResolver().openInputStream(uri);

            Bitmap myBitmap = BitmapFactory.decodeStream(is);
            is.close();
            if(myBitmap == null)
                return pictureFile;

            int maxDim = Math.max(myBitmap.getWidth(), myBitmap.getHeight());
            float scale = 1;
            // The scale halves until the longer side fits in 2048. A 5000x3000 image goes through
            // 2500 and then 1250, giving a scale of 0.25 and an output of 1250x750; images already
            // within the limit keep scale 1.
            while(maxDim * scale > 2048)
                scale /= 2;
            Bitmap scaledBitmap;
            scaledBitmap = Bitmap.createScaledBitmap(
                    myBitmap,
                    (int)(myBitmap.getWidth() * scale),
                    (int)(myBitmap.getHeight() * scale),
                    false
            );
            OutputStream outputStream = new FileOutputStream(pictureFile);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG,  100, outputStream);
            outputStream.flush();
            outputStream.close();
            Log.i("SC_Utils", "File: " + largePicture + ", w: " + myBitmap.getWidth() + ", h: " + myBitmap.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictureFile;
    }

    /**
     * Inserts the black-and-white or large picture path depending on the page's flag. A failure on
     * one page is printed and the loop continues with the next.
     */
    public static void saveToAlbum(Context context, ArrayList<Structures.Page> pictures) {
        for (Structures.Page page : pictures){
            try {
                MediaStore.Images.Media.insertImage(context.getContentResolver(),
                        page.black_and_white ? page.blackWhitePictureFileName : page.largePictureFileName, "", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts an independent task chain for each page without waiting for the previous one.
     * callback therefore fires once per page saved, in completion order, and not once for the
     * whole batch. Pages whose filter or conversion result is not a Mat never trigger it.
     */
    public static void saveToAlbum(final Context context, ArrayList<Structures.Page> pictures, final OnSavedListener callback) {
        for (final Structures.Page page : pictures){
            new SetFilters(context, new OpenCvTaskCompleteListener() {
                @Override
                public void onTaskComplete(Object result) {
                    if(result instanceof Mat) {
                        if (page.black_and_white) {
                            new ConvertToBlackAndWhite(context, new OpenCvTaskCompleteListener() {
                                @Override
                                public void onTaskComplete(Object result) {
                                    if(result instanceof Mat)
                                        new SaveImageFromMem(context, new OpenCvTaskCompleteListener() {
                                            @Override
                                            public void onTaskComplete(Object result) {
                                                callback.onSaved();
                                            }
                                        }, ProgressDialogFragment.newInstance()).execute(page, result);
                                }
                            }, ProgressDialogFragment.newInstance()).execute(result);
                        }
                        else{
                            new SaveImageFromMem(context, new OpenCvTaskCompleteListener() {
                                @Override
                                public void onTaskComplete(Object result) {
                                    callback.onSaved();
                                }
                            }, ProgressDialogFragment.newInstance()).execute(page, result);
                        }
                    }
                }
            }, ProgressDialogFragment.newInstance()).execute(page, false);
        }
    }

    /**
     * path is parsed as a URI and overwritten with a quality-100 JPEG. Returns true once compress
     * has run; a failure while closing is only logged. Returns false if opening or compressing
     * throws.
     */
    public static boolean updateBitmap(String path, Bitmap bitmap, ContentResolver contentResolver){
        OutputStream out = null;
        try {
            out = contentResolver.openOutputStream(Uri.parse(path));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return true;
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        return false;
    }

    /**
     * largePicture is resolved in the thumbnails folder. The bitmap is forced to 96x96 whatever
     * its aspect ratio.
     */
    public static boolean updateThumbnail(String largePicture, Bitmap bitmap, ContentResolver contentResolver){
        OutputStream out = null;
        try {
            out = contentResolver.openOutputStream(Uri.fromFile(getThumbnailFileName(largePicture)));

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    96,
                    96,
                    false
            );

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG,  100, out);
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        return false;
    }

    /**
     * Returns null for an empty name. The picture must sit in the documents folder, because only
     * its bare name is passed to savePreview. Brightness, contrast, saturation and the
     * black-and-white flag start from the current settings.
     */
    public static Structures.Page createPage(Context context, String largePicture) {
        if(TextUtils.isEmpty(largePicture))
            return null;
        Structures.Page page = new Structures.Page();
        page.largePictureFileName = largePicture;
        String file = largePicture;
        int lastIndex = file.lastIndexOf(File.separator);
        if(lastIndex >= 0)
            file = file.substring(lastIndex + 1);
        page.mediumPictureFileName = savePreview(context, file).getAbsolutePath();

        SettingsPreferencesHelper settings = new SettingsPreferencesHelper(context);
        page.brightness = settings.getBrightness();
        page.contrast = settings.getContrast();
        page.saturation = settings.getSaturation();
        page.black_and_white = settings.isBlackAndWhite();
        return page;
    }

	public static boolean isJellyBeanOrNewer() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static List<String> retrieveDataFromIntent(Intent data) {
		List<String> chosenImageList = new ArrayList<>();
		if (data != null) {
			if (isJellyBeanOrNewer() && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
				ClipData clipData = data.getClipData();
				for (int i = 0; i < clipData.getItemCount(); ++i) {
					ClipData.Item item = clipData.getItemAt(i);
					chosenImageList.add(item.getUri().toString());
				}
			}
			else if (data.getData() != null)
				chosenImageList.add(data.getData().toString());
		}
		return chosenImageList;
	}

    /**
     * The menu item id arrives as which. Ids other than the two language items are ignored, so
     * listener is not called for them.
     */
    public static void showChooseLanguage(FragmentManager fragmentManager, final ChooseLanguageInterface listener){
        MenuDialog.build()
                .menu(R.menu.menu_choose_language)
                .title(R.string.str_choose_language_header)
                .icon(android.R.drawable.ic_menu_upload)
                .action(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.language_spanish: {
                                listener.onChoose(Languages.SPANISH);
                                break;
                            }
                            case R.id.language_english: {
                                listener.onChoose(Languages.ENGLISH);
                                break;
                            }
                        }
                    }
                }).show(fragmentManager);
    }

	/**
	 * Does nothing when the lock manager has no AppLock set.
	 */
	public static void enableLockScreen(boolean enabled) {
		AppLock appLock = LockManager.getInstance().getAppLock();
		if (appLock != null)
			appLock.enableLocking(enabled);
	}

	/**
	 * Single completion callback shared by the page and album save methods.
	 */
	public interface OnSavedListener {
        void onSaved();
    }

	@SuppressWarnings("WeakerAccess")
	public static class EncryptedInputStream extends FileInputStream {
		public EncryptedInputStream(File file) throws FileNotFoundException {
			super(file);
		}

		public EncryptedInputStream(String path) throws FileNotFoundException {
			super(path);
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static class EncryptedOutputStream extends FileOutputStream {
		public EncryptedOutputStream(File file) throws FileNotFoundException {
			super(file);
		}

		public EncryptedOutputStream(String path) throws FileNotFoundException {
			super(path);
		}
	}

	// Passes all data through from the wrapped stream unchanged.
	public static class EncryptedStream extends InputStream {
		protected InputStream mIS = null;

		/**
		 * Rejects a null stream at construction, so every delegating method below can assume mIS
		 * is set.
		 */
		public EncryptedStream(InputStream instream) throws IOException {
			super();

			if (instream == null) {
				throw new IOException("Null input stream");
			}

			mIS = instream;
		}

		@Override
		public int available() throws IOException {
			return mIS.available();
		}

		/**
		 * Closing this stream also closes the wrapped stream.
		 */
		public void close() throws IOException {
			mIS.close();
		}

		@Override
		public void mark(int readlimit) {
			mIS.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return mIS.markSupported();
		}

		@Override
		public void reset() throws IOException {
			mIS.reset();
		}

		@Override
		public long skip(long n) throws IOException {
			return mIS.skip(n);
		}

		@Override
		public int read() throws IOException {
			return mIS.read();
		}

		@Override
		public int read (@NonNull byte[] buffer) throws IOException {
			return mIS.read(buffer);
		}

		@Override
		public int read (@NonNull byte[] buffer, int offset, int length) throws IOException {
			return mIS.read(buffer, offset, length);
		}

	}
}
