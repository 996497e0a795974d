package com.pelvaro.cpbm.api.model;

import com.galvedex.model.Event;

import java.util.List;

/**
 * One page of events for the API. The response generators read its fields by name, and call the
 * getter of a field that is null.
 */
public class EventWrapper {

    /**
     * The events of this page only; null until set, while count covers the whole listing.
     */
    private List<Event> events;

    /** Every event the listing matches, not only this page. */
    private int count;

    /** Events newer than the start marker. */
    private int newEvents;

    /** uuid of the newest event of the listing. */
    private String startMarker;

    /** uuid of the last event of this page. */
    private String marker;

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    /**
     * The int fields default to 0, so an unset count or newEvents reads as 0, not as missing.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getNewEvents() {
        return newEvents;
    }

    public void setNewEvents(int newEvents) {
        this.newEvents = newEvents;
    }

    public String getStartMarker() {
        return startMarker;
    }

    public void setStartMarker(String startMarker) {
        this.startMarker = startMarker;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }
}
