/*
 * Carries one export stream's settings from the parsed XML to the code that runs the stream. Every
 * field is final and set once by the constructor, which checks nothing, so any value may be null.
 */
package com.pelvaro.cpbm.billing.export.model;

import java.util.List;

/**
 * The settings of one export stream as read from the billing export XML.
 */
public class StreamConfiguration {

    private final String streamName;
    private final String fileNamePattern;
    private final String transformxsl;
    /**
     * Boxed, so it is null rather than zero when no batch size was given.
     */
    private final Integer batchSize;
    /**
     * Sequence ids, kept in the order they were given.
     */
    private final List<String> sequenceList;
    private final String exportURL;

    public StreamConfiguration(String streamName, String fileNamePattern, String transformxsl,
            Integer batchSize, List<String> sequenceList, String exportURL) {
        this.streamName = streamName;
        this.fileNamePattern = fileNamePattern;
        this.transformxsl = transformxsl;
        this.batchSize = batchSize;
        this.sequenceList = sequenceList;
        this.exportURL = exportURL;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getFileNamePattern() {
        return fileNamePattern;
    }

    public String getTransformxsl() {
        return transformxsl;
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public List<String> getSequenceList() {
        return sequenceList;
    }

    public String getExportURL() {
        return exportURL;
    }

}
