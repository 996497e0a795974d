package com.galvedex.service;

import com.galvedex.model.Sequence;
import com.galvedex.service.exceptions.MaximumBoundException;
import com.galvedex.service.exceptions.MinimumBoundException;
import com.galvedex.service.external.exception.NoSuchSequenceException;

/**
 * Named sequences that hand out the next (formatted) value.
 */
public interface SequenceService {

    void createSequence(Sequence sequence);

    Sequence findBySequenceName(String name) throws NoSuchSequenceException;

    String nextValue(String sequenceName) throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException;
}
