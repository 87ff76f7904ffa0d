// Stand-in for the libharu Android wrapper's PdfDocument (org.libharu, a PDF writer not served by
// any registry), handed on to Apache PDFBox: a document that pages are added to and that is
// written out, and closed, by saveToFile.
package org.libharu;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.IOException;

public class PdfDocument {

    private final PDDocument mDocument;
    private int mCompressionMode;

    private PdfDocument() {
        mDocument = new PDDocument();
    }

    public static PdfDocument createPdf() {
        return new PdfDocument();
    }

    /**
     * 0 writes the file's objects uncompressed; any other value lets PDFBox compress them. Page
     * content and images are compressed either way.
     */
    public void setCompressionMode(int mode) {
        mCompressionMode = mode;
    }

    /**
     * Adds a page, A4 until its size is set.
     */
    public PdfPage addPage() {
        return new PdfPage(mDocument);
    }

    /**
     * Writes the document to {@code fileName} and closes it.
     */
    public void saveToFile(String fileName) throws IOException {
        try {
            mDocument.save(fileName, mCompressionMode == 0
                    ? CompressParameters.NO_COMPRESSION : CompressParameters.DEFAULT_COMPRESSION);
        } finally {
            mDocument.close();
        }
    }
}
