// Stand-in for the libharu Android wrapper's PdfPage (org.libharu, a PDF writer not served by any
// registry), handed on to Apache PDFBox: a page sized in points that images are drawn on, with
// (0,0) at its bottom-left corner.
package org.libharu;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.DeflaterOutputStream;

public class PdfPage {

    private final PDDocument mDocument;
    private final PDPage mPage;

    PdfPage(PDDocument document) {
        mDocument = document;
        mPage = new PDPage(PDRectangle.A4);
        document.addPage(mPage);
    }

    public void setWidth(float width) {
        mPage.setMediaBox(new PDRectangle(width, getHeight()));
    }

    public void setHeight(float height) {
        mPage.setMediaBox(new PDRectangle(getWidth(), height));
    }

    public float getWidth() {
        return mPage.getMediaBox().getWidth();
    }

    public float getHeight() {
        return mPage.getMediaBox().getHeight();
    }

    /**
     * Draws a JPEG file's bytes at (0,0) scaled to {@code width} x {@code height} points.
     */
    public void drawJpegImage(byte[] jpeg, int pixelWidth, int pixelHeight, float width, float height) {
        try {
            draw(JPEGFactory.createFromByteArray(mDocument, jpeg), width, height);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Draws a raw 1-bit grey image (rows padded to a whole byte, a set bit is white) of
     * {@code pixelWidth} x {@code pixelHeight} at (0,0) scaled to {@code width} x {@code height}
     * points.
     */
    public void drawRawPngImage(byte[] raw, int pixelWidth, int pixelHeight, float width, float height) {
        try {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            DeflaterOutputStream out = new DeflaterOutputStream(deflated);
            out.write(raw, 0, (pixelWidth + 7) / 8 * pixelHeight);
            out.close();
            PDImageXObject image = new PDImageXObject(mDocument,
                    new ByteArrayInputStream(deflated.toByteArray()), COSName.FLATE_DECODE,
                    pixelWidth, pixelHeight, 1, PDDeviceGray.INSTANCE);
            draw(image, width, height);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void draw(PDImageXObject image, float width, float height) throws IOException {
        PDPageContentStream content =
                new PDPageContentStream(mDocument, mPage, PDPageContentStream.AppendMode.APPEND, true);
        try {
            content.drawImage(image, 0, 0, width, height);
        } finally {
            content.close();
        }
    }
}
