package com.pelvaro.cpbm.billing.export.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One export-stream element: batch size, export target, file naming and ordering sequences.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExportStream {

    @XmlAttribute(name = "name", required = true)
    private String name;

    /**
     * Batch, export and file stay null when their element is absent; check before reading their
     * attributes.
     */
    @XmlElement(name = "batch")
    private Batch batch;

    @XmlElement(name = "export")
    private Export export;

    @XmlElement(name = "file")
    private File file;

    /**
     * Repeated sequence elements, in document order; empty, not null, when there are none.
     */
    @XmlElement(name = "sequence")
    private List<Sequence> sequence = new ArrayList<Sequence>();

    public String getName() {
        return name;
    }

    public Batch getBatch() {
        return batch;
    }

    public Export getExport() {
        return export;
    }

    public File getFile() {
        return file;
    }

    public List<Sequence> getSequence() {
        return sequence;
    }

    /**
     * The batch element: how many records one export file takes.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Batch {

        /**
         * Integer, so a missing size attribute reads as null rather than 0.
         */
        @XmlAttribute(name = "size")
        private Integer size;

        public Integer getSize() {
            return size;
        }
    }

    /**
     * The export element: the path under the configured export URL that files are sent to.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Export {

        @XmlAttribute(name = "url")
        private String url;

        public String getUrl() {
            return url;
        }
    }

    /**
     * The file element: the name pattern (%d date, %s sequence) and the XSL that writes the file.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class File {

        @XmlAttribute(name = "pattern")
        private String pattern;

        @XmlAttribute(name = "transformxsl")
        private String transformxsl;

        public String getPattern() {
            return pattern;
        }

        public String getTransformxsl() {
            return transformxsl;
        }
    }

}
