package com.galvedex.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A generated report: title, input parameters (e.g. month, year), chart attributes and chart data.
 */
public class Report {

    private String title;

    /**
     * Keys are parameter names such as month and year. The values are untyped, so readers cast
     * them.
     */
    private Map<String, Object> params = new HashMap<String, Object>();

    /**
     * Chart attributes by name, all as strings.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    /** The chart data as JSON text, escaped for a JavaScript string. */
    private String data;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        // Stored as given. The escaping described on the field is up to the caller.
        this.data = data;
    }
}
