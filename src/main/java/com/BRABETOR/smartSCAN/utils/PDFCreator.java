/*
 * Converts stored scanned pages into PDF files on a background thread and hands the resulting Uris
 * to a handler. The argument decides the path: a list of document ids gives one PDF per document,
 * and a single Page gives a PDF named after that page's document. Without the searchable flag,
 * libharu draws each page image locally as a JPEG or a 1-bit PNG. With it, the images go to a
 * cloud OCR client, and the returned searchable PDF is downloaded. Progress text goes to a dialog
 * opened in onPreExecute.
 */
package com.BRABETOR.smartSCAN.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.BRABETOR.smartSCAN.AbbyCloudOcr.Sdk.Client;
import com.BRABETOR.smartSCAN.AbbyCloudOcr.Sdk.ProcessingSettings;
import com.BRABETOR.smartSCAN.AbbyCloudOcr.Sdk.Task;
import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures.Page;
import com.BRABETOR.smartSCAN.DataBase.Structures.PageList;
import com.BRABETOR.smartSCAN.DataBase.Structures.PageSize;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.libharu.PdfDocument;
import org.libharu.PdfPage;

/**
 * The result is an ArrayList of Uri for a list of ids and a single Uri for a Page.
 */
public class PDFCreator extends AsyncTask<Object, String, Object> {

    //==============================================================================================
    // Constants & Variables

    public static final String TAG = PDFCreator.class.getName();
    /**
     * Used for string resources and, in onPreExecute, cast to AppCompatActivity to show the
     * dialog.
     */
    Context ctx;
    boolean searchable;
    Languages language;
    ProgressDialogFragment progress = null;
    /**
     * onPostExecute calls this without a null check whenever the result is non-null, so it must be
     * set before execute.
     */
    private OnPdfCreate mHandler = null;

    //==============================================================================================
    // Constructor(s)

    public PDFCreator(Context ctx, boolean searchable, Languages language) {
        this.ctx = ctx;
        this.searchable = searchable;
        this.language = language;
    }

    //==============================================================================================
    // Public classes & interfaces

    public interface OnPdfCreate {
        void OnFinish(Object docs);
    }

    //==============================================================================================
    // Public methods

    public void setHandler(OnPdfCreate onPdfCreateHandler) {
        mHandler = onPdfCreateHandler;
    }

    //==============================================================================================
    // Overriden methods

    @Override
    protected void onPreExecute() {
        progress = ProgressDialogFragment.newInstance();
        progress.setMessage(ctx.getString(R.string.str_converting_documents));
        // This throws ClassCastException unless ctx is an AppCompatActivity.
        progress.show((AppCompatActivity)ctx);
    }

    public void createDocs(ArrayList<Integer> selectedItems) {
        // An AsyncTask can be executed only once, so each instance serves a single createDocs or
        // createDocFromPage call.
        this.execute(selectedItems);
    }

    public void createDocFromPage(Page p){
        this.execute(p);
    }


    @Override
    protected Object doInBackground(Object... params) {

        if (params == null || params.length == 0) {
            return null;
        }

        // The branch is chosen by the argument's runtime type; list elements are treated as
        // Integer document ids without checking.
        if (params[0] instanceof ArrayList) {
            ArrayList<Integer> selected = (ArrayList<Integer>)params[0];

            return createPDFDocuments(selected,searchable);
        } else if (params[0] instanceof Page) {
            Page inputPage = (Page)params[0];

            if(searchable){
                return createSearchablePdfDocumentFromPage(inputPage);
            }
            else{
                return createColoredPdfDocumentFromPage(inputPage);
            }
       }

        // Any other argument type yields null, so no handler is called.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (values.length > 0) {
            progress.setMessage(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Object pdfDocuments) {
        if (progress != null) {
            // dismissAllowingStateLoss lets the dialog close even if the activity has already
            // saved its state.
            progress.dismissAllowingStateLoss();
        }

        if (pdfDocuments != null) {
            mHandler.OnFinish(pdfDocuments);
        }
    }

    //==============================================================================================
    // Private & protected methods

    private ArrayList<Uri> createPDFDocuments(ArrayList<Integer> selected, boolean searchable) {
        Log.i(TAG," + createPDFDocuments(ArrayList<Integer> ids)");

        ArrayList<Uri> uris = new ArrayList<>();
        int i = 0;

        // A document that fails is skipped, but the counter still moves on; with three ids where
        // the second fails, the result holds two Uris and the progress shows 1, 2, 3.
        for(int docID : selected) {
            Uri uri = null;
            if (searchable){
                uri = createSearchablePDF(docID);
            } else {
                uri = createColoredPDF(docID);
            }
            if( uri != null) {
                uris.add(uri);
            }
            i++;
            publishProgress(ctx.getString(R.string.str_converting_documents_n, i));
        }

        // Returning null when every document failed means the handler is not called.
        return uris.size() == 0 ? null : uris;
    }

    private Uri createColoredPdfDocumentFromPage(Page inputPage) {
        Log.i(TAG," + createColoredPdfDocumentFromPage(Page inputPage)");
        Uri pdfUri = null;

        try {
            PdfDocument doc = PdfDocument.createPdf();
            Log.i(TAG," + Document Created");

            doc.setCompressionMode(15);
            Log.i(TAG,"+Compression mode set");

            // Page size and orientation are read from the page's owning document, not from the
            // page itself.
            PageSize docSize = DBHelper.DocumentQuery.getDocumentPageSizeValue(inputPage._docID);
            int docOrientation = DBHelper.DocumentQuery.getDocumentPageOrientation(inputPage._docID);
            addPageToPdf(doc, inputPage, docSize, docOrientation);

            String docName = DBHelper.DocumentQuery.getDocumentName(inputPage._docID) + ".pdf";
            // Single-page output is named from the document name in the PDFs folder, unlike the
            // per-document path, which uses getDocumentPdfFile.
            pdfUri = Uri.fromFile(Utils.getPDFsFileName(docName));
            String fileName = pdfUri.getPath();

            doc.saveToFile(fileName);

            return pdfUri;

        }
        catch (Exception ex) {
            ex.printStackTrace();
            pdfUri = null;
        }

        return pdfUri;
    }

    private Uri createSearchablePdfDocumentFromPage(Page inputPage){
        Log.i(TAG," + createSearchablePdfDocumentFromPage(Page inputPage)");

        Uri pdfUri = null;
        try {
            PageSize docSize = DBHelper.DocumentQuery.getDocumentPageSizeValue(inputPage._docID);
            PageList pageList = new PageList();
            // Wrapping the page in a one-item list lets it share the multi-page upload path.
            pageList.add(inputPage);
            String docName = DBHelper.DocumentQuery.getDocumentName(inputPage._docID) + ".pdf";
            pdfUri = Uri.fromFile(Utils.getPDFsFileName(docName));

            pdfUri = loadSearchablePdfToUri(pageList,pdfUri,docSize);

        }
        catch (Exception ex) {
            ex.printStackTrace();
            pdfUri = null;
        }

        return pdfUri;
    }

    private Uri createColoredPDF(int docID) {
        Log.i(TAG," + createColoredPDF(int documentID)");

        Uri pdfUri = null;
        PageList pages = DBHelper.PageQuery.getPageList(docID);
        int docOrientation = DBHelper.DocumentQuery.getDocumentPageOrientation(docID);
        PageSize docSize = DBHelper.DocumentQuery.getDocumentPageSizeValue(docID);

        try {
            PdfDocument doc = PdfDocument.createPdf();
            doc.setCompressionMode(15);
            for(Page page : pages) {
                addPageToPdf(doc, page, docSize, docOrientation);
            }

            // The file is located from both the id and the name, and any error leaves the Uri
            // null.
            pdfUri = Uri.fromFile(Utils.getDocumentPdfFile(docID, DBHelper.DocumentQuery.getDocumentName(docID)));
            String fileName = pdfUri.getPath();

            doc.saveToFile(fileName);

        }
        catch (Exception ex) {
            ex.printStackTrace();
            pdfUri = null;
        }

        return pdfUri;
    }

    private Uri createSearchablePDF(int docID) {
        Log.i(TAG," + createSearchablePDF(int documentID)");

        Uri pdfUri = null;
        PageList pages = DBHelper.PageQuery.getPageList(docID);
        PageSize docSize = DBHelper.DocumentQuery.getDocumentPageSizeValue(docID);

        try{
            pdfUri = Uri.fromFile(Utils.getDocumentPdfFile(docID, DBHelper.DocumentQuery.getDocumentName(docID)));
            pdfUri = loadSearchablePdfToUri(pages,pdfUri,docSize);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            pdfUri = null;
        }

        return pdfUri;
    }

    /**
     * Deletes any existing output, uploads each page as a JPEG carrying a DPI, adds every upload
     * to one task, then starts processing, polls until done, and downloads the PDF over the
     * destination file. Any failure is shown in the dialog for three seconds, and null is
     * returned; success returns the destination Uri unchanged.
     */
    private Uri loadSearchablePdfToUri(PageList pagesList, Uri destinationPdfUri, PageSize size) {
        String fileName = destinationPdfUri.getPath();
        File file = new File(fileName);
        if(file.exists()){
            file.delete();
        }
        try {
            Client restClient = new Client();
            restClient.applicationId = "YOUR_APPLICATION_ID";
            StringXORer stringXOR = new StringXORer();
            restClient.password = stringXOR.decode("flU/Jju4xPpJLb3IXAL0GMBusLDFEff6");

            Task task = null;

            publishProgress(ctx.getString(R.string.str_send_data));
            ProcessingSettings settings = new ProcessingSettings();
            settings.setOutputFormat(ProcessingSettings.OutputFormat.pdfSearchable);
            settings.setLanguage(language.toString());

            for (Page page : pagesList) {

                // The name is resolved in the documents folder, as addPageToPdf does.
                String picturePath = Utils.getDocumentFileName(page.largePictureFileName).getAbsolutePath();
                // The temporary upload file sits beside the picture with a ".scaled" suffix and is
                // deleted after it is submitted.
                String imageFileName = picturePath + ".scaled";
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);

                // DPI is pixels per page unit; a 2550 x 3300 bitmap on an 8.5 x 11 page gives 300
                // on both axes.
                double heightDpi = bitmap.getHeight()/size.height;
                double widthDpi = bitmap.getWidth()/size.width;

                File imageFile = new File(imageFileName);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , bos);
                // The denser axis wins, so the image is never described at less than the
                // resolution of either side.
                int dpi = heightDpi > widthDpi ? (int)heightDpi : (int)widthDpi;
                byte[] jpeg = bos.toByteArray();
                setDpi(jpeg,dpi);
                imageFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(jpeg);
                fos.close();

                // The first upload passes an empty id to open a new task; each later upload passes
                // the previous id, so all pages join one task.
                task = restClient.submitImage(imageFileName, task == null ? "" : task.Id);
                if (imageFile.exists()) imageFile.delete();
            }

            // An empty page list leaves task null and ends here with the no-pages message.
            if (task == null) {
                throw new Exception(ctx.getString(R.string.str_error_no_pages));
            }

            if (task.Status == Task.TaskStatus.NotEnoughCredits) {
                throw new Exception(ctx.getString(R.string.str_error_not_enough_credits));
            }

            // Processing starts only after every page has been submitted.
            restClient.processDocument(task.Id, settings);

            // The status is fetched again every two seconds for as long as the task reports itself
            // active.
            while (task.isTaskActive()) {
                publishProgress(ctx.getString(R.string.str_wait_result));
                Thread.sleep(2000);

                task = restClient.getTaskStatus(task.Id);
            }

            if (task.Status == Task.TaskStatus.Completed) {
                publishProgress(ctx.getString(R.string.str_downloading));

                // The output is opened for overwriting, and the stream is closed in finally even
                // if the download throws.
                FileOutputStream out = new FileOutputStream(new File(fileName), false);

                try {
                    restClient.downloadResult(task, out);
                }
                finally {
                    out.close();
                }

                publishProgress(ctx.getString(R.string.str_complete));

            }else if (task.Status == Task.TaskStatus.NotEnoughCredits) {
                throw new Exception(ctx.getString(R.string.str_error_not_enough_credits));
            }  else {
                throw new Exception(ctx.getString(R.string.str_error_unable_to_generate_pdf));
            }

            return destinationPdfUri;

        }
        catch (Exception ex) {
            String message = ctx.getString(R.string.str_error, ex.getMessage());
            publishProgress(message);

            try {
                // The pause keeps the error message on screen before onPostExecute dismisses the
                // dialog.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Per the JFIF APP0 layout, byte 13 is the density unit (1 = dots per inch), 14-15 the
     * horizontal density and 16-17 the vertical, both big-endian; 300 becomes 0x01, 0x2C. This
     * assumes the compressed data begins with a standard JFIF header.
     */
    private static void setDpi(byte[] bytes, int dpi) {
        bytes[13] = (byte) 1;
        bytes[14] = (byte) (dpi >> 8);
        bytes[15] = (byte) (dpi & 0xff);
        bytes[16] = (byte) (dpi >> 8);
        bytes[17] = (byte) (dpi & 0xff);
    }

    /**
     * Adds one page sized by the document settings and draws the page's image stretched over the
     * whole page. Black-and-white pages are decoded as RGB_565 and packed into a 1-bit PNG raw
     * image; other pages are re-encoded as JPEG at quality 100.
     */
    public static void addPageToPdf(PdfDocument document, Page page, PageSize size, int orientation) {
        Log.i(TAG," + addPageToPdf(PdfDocument doc, Page page, PageSize size, int orient)");
        PdfPage pdfPage = document.addPage();

        // The picture name is resolved in the documents folder, the same way the searchable upload
        // path resolves it.
        File f = Utils.getDocumentFileName(page.largePictureFileName);
        String filePath =  f.getAbsolutePath();

        if (page.black_and_white) {
            BitmapFactory.Options bOps = new BitmapFactory.Options();
            bOps.inPreferredConfig = Bitmap.Config.RGB_565;
            bOps.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, bOps);

            PageSize newSize = pageSizeWithDefaultSize(size, orientation, bitmap.getWidth(), bitmap.getHeight());

            pdfPage.setWidth((float) newSize.width);
            pdfPage.setHeight((float) newSize.height);

            byte[] png1Bit = get1bitImage(bitmap);
            pdfPage.drawRawPngImage(png1Bit, bitmap.getWidth(), bitmap.getHeight(), pdfPage.getWidth(), pdfPage.getHeight());

            bitmap.recycle();
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, new BitmapFactory.Options());

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            PageSize newSize = pageSizeWithDefaultSize(size, orientation, bitmap.getWidth(), bitmap.getHeight());

            pdfPage.setWidth((float) newSize.width);
            pdfPage.setHeight((float) newSize.height);

            byte[] jpeg = bos.toByteArray();
            pdfPage.drawJpegImage(jpeg, bitmap.getWidth(), bitmap.getHeight(), pdfPage.getWidth(), pdfPage.getHeight());

            bitmap.recycle();
        }
    }

    /**
     * Fits an image's aspect ratio inside a screen rectangle and centres it. An image at 2:1 on a
     * 100 x 100 screen gives scale 2 and height 50, so (0, 25, 100, 50); an image at 1:2 gives
     * width 50, so (25, 0, 50, 100).
     */
    private RectForDrawing getDrawingSize(float pdfImageWidth, float pdfImageHeight, float currentScreenWidth, float currentScreenHeight) {
        float pdfImageAspectRatio = pdfImageWidth / pdfImageHeight;
        float currentScreenAspectRatio = currentScreenWidth / currentScreenHeight;

        if (pdfImageAspectRatio > currentScreenAspectRatio) {
            float scaleFactor = pdfImageAspectRatio / currentScreenAspectRatio;
            float newHeight = currentScreenHeight / scaleFactor;

            return new RectForDrawing(0, (currentScreenHeight - newHeight) / 2, currentScreenWidth, newHeight);
        } else {
            float scaleFactor = pdfImageAspectRatio / currentScreenAspectRatio;
            float newWidth = currentScreenWidth * scaleFactor;

            return new RectForDrawing((currentScreenWidth - newWidth) / 2, 0, newWidth, currentScreenHeight);
        }
    }

    // Converts the page size to points (72 per unit) oriented by the document orientation setting
    private static PageSize pageSizeWithDefaultSize(PageSize pageSize, int pageOrientation, int bmpWidth, int bmpHeight) {
        float pageWidth = (float) pageSize.width;
        float pageHeight = (float) pageSize.height;

        // Case 2 forces the short side to be the width (portrait), and case 3 forces it to be the
        // height (landscape); for example, 8.27 x 11.69 with case 3 gives 841.68 x 595.44 points.
        // Any other value gives a 0 x 0 page.
        switch (pageOrientation) {
            // A square bitmap fails the width-less-than-height test and so gets the landscape
            // layout.
            case 1:
                // follow the bitmap's orientation
                if(bmpWidth < bmpHeight) {
                    if (pageWidth < pageHeight) {
                        return new PageSize(pageWidth * 72, pageHeight * 72);
                    }

                    return new PageSize(pageHeight * 72, pageWidth * 72);
                }

                if (pageWidth > pageHeight) {
                    return new PageSize(pageWidth * 72, pageHeight * 72);
                }

                return new PageSize(pageHeight * 72, pageWidth * 72);

            case 2:
                if (pageWidth < pageHeight) {
                    return new PageSize(pageWidth * 72, pageHeight * 72);
                }

                return new PageSize(pageHeight * 72, pageWidth * 72);

            case 3:
                if (pageWidth < pageHeight) {
                    return new PageSize(pageHeight * 72, pageWidth * 72);
                }

                return new PageSize(pageWidth * 72, pageHeight * 72);
        }

        return new PageSize(0.0, 0.0);
    }

    // Packs the bitmap into 1 bit per pixel rows, each row padded to a whole byte
    static byte[] get1bitImage(Bitmap image) {
        int destByteCount = 0;
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rowPixels = new int[w * h];
        // Each row takes (w + 7) / 8 bytes; a width of 10 uses 2 bytes per row, so a 10 x 3 image
        // needs 6 bytes.
        byte[] buffer = new byte[(w + 7) / 8 * h];

        for (int row = 0; row < h; row++) {
            image.getPixels(rowPixels, 0, w + row, 0, row, w, 1);

            int bit = 8;
            byte pixValue = 0;

            for (int col = 0; col < w; col++) {
                bit--;
                // A pixel becomes 1 when any of red, green or blue is at least 128, so bright
                // pixels set bits and dark ones clear them.
                if ((rowPixels[col] & 0x808080) != 0) {
                    pixValue |= (byte) (1 << bit);
                }

                // Pixels fill each byte from the most significant bit down, and a full byte is
                // written as soon as its lowest bit is used.
                if (bit == 0) {
                    buffer[destByteCount++] = pixValue;
                    bit = 8;
                    pixValue = 0;
                }
            }

            // A part-filled byte is flushed at the end of each row with its pixels in the high
            // bits; a 10-pixel row ends with one byte holding 2 pixels.
            if (bit != 8) {
                buffer[destByteCount++] = pixValue;
            }
        }

        return buffer;
    }

    //==============================================================================================
    // Private classes

    class RectForDrawing {
        /**
         * x and y are the offset of the fitted image, and width and height are its size in the
         * same units as the screen.
         */
        float x, y, width, height;

        public RectForDrawing(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
        }
    }
}
