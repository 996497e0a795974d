/*
 * Declares named sequences that can be created, found, deleted and listed, and that hand out
 * values. nextValue returns a String and next returns a Long. Both value methods declare
 * NoSuchSequenceException, MaximumBoundException and MinimumBoundException.
 */
package com.galvedex.service;

import com.galvedex.model.Sequence;
import com.galvedex.service.exceptions.MaximumBoundException;
import com.galvedex.service.exceptions.MinimumBoundException;
import com.galvedex.service.external.exception.NoSuchSequenceException;

import java.util.List;

/**
 * Named sequences that hand out the next (formatted) value.
 */
public interface SequenceService {

    void createSequence(Sequence sequence);

    /**
     * Declares NoSuchSequenceException, as deleteSequence and both value methods do.
     */
    Sequence findBySequenceName(String name) throws NoSuchSequenceException;

    String nextValue(String sequenceName) throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException;

    Long next(String sequenceName) throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException;

    void deleteSequence(String name) throws NoSuchSequenceException;

    List<Sequence> findAll();

    List<Sequence> findAll(Integer page, Integer perPage);
}
