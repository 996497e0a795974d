/*
 * Reads charge recurrence frequencies, looking one up by its name.
 */
package com.galvedex.persistence;

import com.galvedex.model.ChargeRecurrenceFrequency;

public interface ChargeRecurrenceFrequencyDAO extends GenericDAO<ChargeRecurrenceFrequency> {

    ChargeRecurrenceFrequency findByName(String name);
}
