package com.galvedex.event;

import com.galvedex.utils.URL;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;

/**
 * Payload of a report to mail, as a link or as an attached file.
 */
@XStreamAlias("SendReport")
public class SendReport implements EventPayload {

    private String username;

    /**
     * When null or empty, the report goes to the user's own address.
     */
    private String[] to;

    private String title;

    private URL url;

    private File file;

    /**
     * Each constructor sets one of url and file and leaves the other null. A file makes the mail
     * carry an attachment; otherwise the link is sent.
     */
    public SendReport(String username, String[] to, String title, URL url) {
        this.username = username;
        this.to = to;
        this.title = title;
        this.url = url;
    }

    public SendReport(String username, String[] to, String title, File file) {
        this.username = username;
        this.to = to;
        this.title = title;
        this.file = file;
    }

    public String getUsername() {
        return username;
    }

    public String[] getTo() {
        return to;
    }

    public String getTitle() {
        return title;
    }

    public URL getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }
}
