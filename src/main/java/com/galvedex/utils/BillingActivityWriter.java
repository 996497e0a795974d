package com.galvedex.utils;

import org.apache.log4j.Logger;

/**
 * The billing activity log: text written by a thread goes out as one log record at its next writeln.
 */
public final class BillingActivityWriter {

    private static final Logger logger = Logger.getLogger(BillingActivityWriter.class);

    /**
     * Each thread has its own buffer, so text from concurrent threads never mixes into one record.
     */
    private static final ThreadLocal<StringBuilder> pending = new ThreadLocal<StringBuilder>() {

        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }
    };

    private BillingActivityWriter() {
    }

    /** Adds the text to this thread's current record. */
    public static void write(String text) {
        pending.get().append(text);
    }

    /** Adds the text and logs the record. */
    public static void writeln(String text) {
        StringBuilder record = pending.get();
        record.append(text);
        logger.info(record.toString());
        // The buffer is emptied and reused, so text from write() waits in it until this thread's
        // next writeln.
        record.setLength(0);
    }
}
