package com.galvedex.service;

import java.util.Date;

/**
 * Source of the current date for billing and subscriptions.
 */
public interface DateTimeService {

    /**
     * Read the current date here, not from the system clock, wherever billing or subscription
     * dates are computed.
     */
    Date getCurrentDate();
}
