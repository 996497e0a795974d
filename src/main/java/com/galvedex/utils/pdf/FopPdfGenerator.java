/*
 * Converts an HTML input stream to PDF. The input is parsed against a bundled catalog, passed
 * through a CSS-to-XSL-FO filter, and the resulting FO events go to an FOP renderer that writes
 * into an output stream. Both public methods delegate to htmlGenerator: one writes to a file path,
 * the other collects the PDF in memory. The injected Configuration supplies the public host, port,
 * context path, image path and secure flag, which together form the base URL for relative
 * references.
 */
package com.galvedex.utils.pdf;

import be.re.css.CSSToFOPNew;
import be.re.css.CSSToXSLFOFilter;
import be.re.xml.sax.ProtectEventHandlerFilter;
import be.re.xml.sax.Util;

import com.galvedex.portal.config.Configuration;
import com.galvedex.utils.URL;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

public class FopPdfGenerator implements PdfGenerator {

    @Autowired
    private Configuration config;

    @Override
    public void generatePdfFromHtml(InputStream inputStream, String pdfFilePath)
            throws FileNotFoundException, IOException {
        // The file is created or truncated before conversion starts. The finally block closes it
        // even when conversion fails, so a failed run can leave a partial file at the path.
        FileOutputStream fileOutputStream = new FileOutputStream(pdfFilePath);
        try {
            htmlGenerator(inputStream, fileOutputStream);
        } finally {
            fileOutputStream.close();
        }
    }

    @Override
    public OutputStream generatePdfFromHtml(InputStream inputStream) throws FileNotFoundException, IOException {
        // The caller gets a ByteArrayOutputStream typed as OutputStream and must cast it to read
        // the PDF bytes. Neither method closes the input stream.
        OutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        htmlGenerator(inputStream, byteArrayOutputStream);
        return byteArrayOutputStream;
    }

    private void htmlGenerator(InputStream is, OutputStream os) throws IOException {

        // The base URL is built from configured public host, port, context path, image path and
        // secure flag.
        URL imagesUrl = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(),
                config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path),
                config.isSecure());
        // This line sits outside the try block, so a malformed URL surfaces directly as
        // MalformedURLException, a subtype of IOException, rather than being wrapped.
        java.net.URL baseUrl = new java.net.URL(imagesUrl.toString());
        java.net.URL catalog = CSSToFOPNew.class.getResource("/catalog");
        String format = "application/pdf";
        boolean validate = true;
        try {
            XMLReader parser = Util.getParser(catalog, validate);
            // The filter chain runs parser, then ProtectEventHandlerFilter, then CSSToXSLOFilter,
            // then the FOP handler set below. Each filter wraps the one before it.
            XMLFilter filter = new ProtectEventHandlerFilter(true, true, parser);
            boolean debug = false;
            filter = new CSSToXSLFOFilter(baseUrl, null, new HashMap<String, String>(), filter, debug);

            InputSource inputSource = new InputSource(is);
            FopFactory fopFactory = FopFactory.newInstance();
            
            // fop.xml is read from the classpath and applied to the factory before the user agent
            // and Fop are created from it.
            InputStream cfg = getClass().getClassLoader().getResourceAsStream("fop.xml");
            DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
            org.apache.avalon.framework.configuration.Configuration userConfig = cfgBuilder.build(cfg); 
            fopFactory.setUserConfig(userConfig);
            cfg.close();
            
            FOUserAgent userAgent = fopFactory.newFOUserAgent();
            Fop fop;

            // Fop writes straight into os, so output appears in the caller's stream while parse
            // runs.
            fop = fopFactory.newFop(format, userAgent, os);
            ContentHandler handler = fop.getDefaultHandler();
            filter.setContentHandler(handler);
            // This single call drives the whole pipeline of parsing, CSS-to-FO conversion and PDF
            // rendering.
            filter.parse(inputSource);
        } catch (Exception e) {
            // Any parser, filter, configuration or FOP failure is rethrown as an IOException that
            // carries the cause.
            throw new IOException(e);
        }
    }

}
