package com.galvedex.internal.service;

/**
 * Tells whether user-supplied HTML is safe to keep.
 */
public interface HtmlSanitizerService {

    public boolean isValid(String content);

    /**
     * isValid only answers. sanitize returns content to use in place of the input.
     */
    String sanitize(String content);
}
