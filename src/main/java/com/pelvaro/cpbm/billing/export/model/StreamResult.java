package com.pelvaro.cpbm.billing.export.model;

/**
 * One batch of a stream's data, written to an export file as JAXB XML through the stream's XSL.
 */
public interface StreamResult {

}
