package com.galvedex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Writes a JAXB-annotated object into a file through an XSL stylesheet.
 */
public final class Transformer {

    private Transformer() {
    }

    /**
     * Marshals source (whose class must be a JAXB root element) and transforms that XML with xsl
     * into target, which is overwritten. The xsl stream is not closed here.
     */
    public static void transform(Object source, File target, InputStream xsl)
            throws JAXBException, TransformerException, IOException {
        // Checked first, so a missing stylesheet fails before any marshalling or file is touched.
        if (xsl == null) {
            throw new TransformerException("No XSL stylesheet to transform " + source.getClass().getName());
        }
        JAXBSource xml = new JAXBSource(JAXBContext.newInstance(source.getClass()), source);
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer(
                new StreamSource(xsl));
        // The target is opened only after the stylesheet compiles, so a bad stylesheet leaves the
        // old file in place.
        OutputStream out = new FileOutputStream(target);
        try {
            transformer.transform(xml, new StreamResult(out));
        } finally {
            // Closed even when the transform fails, which can leave a partly written target.
            out.close();
        }
    }

}
