/*
 * Offers the same HTML-to-PDF rendering with two outputs: a named file path, or a returned stream.
 */
package com.galvedex.utils.pdf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Renders an HTML document to PDF.
 */
public interface PdfGenerator {

    public void generatePdfFromHtml(InputStream inputStream, String pdfFilePath) throws FileNotFoundException,
            IOException;

    /**
     * Returns the PDF output instead of writing it to a named file.
     */
    public OutputStream generatePdfFromHtml(InputStream inputStream) throws FileNotFoundException, IOException;

}
