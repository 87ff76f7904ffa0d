package com.BRABETOR.smartSCAN.AbbyCloudOcr.Sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Options for processDocument: recognition language and the format of the result.
 */
public class ProcessingSettings {

    public enum OutputFormat {
        pdfSearchable
    }

    private OutputFormat outputFormat = OutputFormat.pdfSearchable;
    private String language = "English";

    public void setOutputFormat(OutputFormat format) {
        outputFormat = format;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** Query string part for processDocument, e.g. "language=English&exportFormat=pdfSearchable". */
    public String asUrlParams() throws UnsupportedEncodingException {
        return "language=" + URLEncoder.encode(language, "UTF-8")
                + "&exportFormat=" + outputFormat.name();
    }
}
