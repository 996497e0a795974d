package com.galvedex.persistence;

import com.galvedex.model.Sequence;

/**
 * DAO interface definition for {@link Sequence}.
 */
public interface SequenceDAO extends GenericDAO<Sequence> {

    /**
     * Null when no sequence has the name. Unless the transaction is read-only, the row is read for
     * update and stays locked until the transaction ends, so two transactions handing out the next
     * value run one after the other.
     */
    Sequence findBySequenceName(String name);
}
