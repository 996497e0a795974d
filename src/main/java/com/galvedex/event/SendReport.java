/*
 * Carries one report mail request. The first constructor fills url for a link mail and leaves text
 * and file null. The second fills text and file for an attachment mail and leaves url null. Every
 * field is set only in a constructor, and the array and file are stored and returned as given.
 */
package com.galvedex.event;

import com.galvedex.utils.URL;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;

/**
 * Payload of a report to mail, as a link or as an attached file under the given title and text.
 */
@XStreamAlias("SendReport")
public class SendReport implements EventPayload {

    private String username;

    /**
     * The recipient addresses. When this is null or empty, PortalEventMailer mails the requesting
     * user instead.
     */
    private String[] to;

    private String title;

    private URL url;

    private String text;

    private File file;

    public SendReport(String username, String[] to, String title, URL url) {
        this.username = username;
        this.to = to;
        this.title = title;
        this.url = url;
    }

    public SendReport(String username, String[] to, String title, String text, File file) {
        this.username = username;
        this.to = to;
        this.title = title;
        this.text = text;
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

    public String getText() {
        return text;
    }

    public File getFile() {
        return file;
    }
}
