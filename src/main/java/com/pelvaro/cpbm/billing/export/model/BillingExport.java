/*
 * Holds the export-stream children of the billing-export element in document order, and JAXB fills
 * the field directly because access is by field.
 */
package com.pelvaro.cpbm.billing.export.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of billing-export-config.xml: the export streams a bundle configures.
 */
@XmlRootElement(name = "billing-export")
@XmlAccessorType(XmlAccessType.FIELD)
public class BillingExport {

    /**
     * Initialised here, so a document without export-stream elements leaves an empty list rather
     * than null.
     */
    @XmlElement(name = "export-stream")
    private List<ExportStream> exportStream = new ArrayList<ExportStream>();

    public List<ExportStream> getExportStream() {
        return exportStream;
    }

}
