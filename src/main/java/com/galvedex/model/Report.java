package com.galvedex.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A generated report: title, input parameters (e.g. month, year) and chart attributes.
 */
public class Report {

    private String title;

    private Map<String, Object> params = new HashMap<String, Object>();

    private Map<String, String> attributes = new HashMap<String, String>();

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
}
