package com.galvedex.service.impl;

import com.galvedex.service.DateTimeService;

import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * The business clock: the system clock, as no setting overrides the current date.
 */
@Service("dateTimeService")
public class DateTimeServiceImpl implements DateTimeService {

    @Override
    public Date getCurrentDate() {
        // Each call reads the clock afresh, so two calls within one operation may differ.
        return new Date();
    }
}
