package com.galvedex.persistence.hibernate;

import com.galvedex.model.Sequence;
import com.galvedex.persistence.SequenceDAO;

import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Repository("sequenceDAO")
public class SequenceDAOImpl extends GenericHibernateDAO<Sequence> implements SequenceDAO {

    /**
     * SequenceServiceImpl.nextValue reads the value, steps it and saves it in its own transaction,
     * which commits only after its synchronized block is left, and other nodes run the same code.
     * A plain read could see a value another transaction is about to replace and hand it out twice,
     * so the row is read with select ... for update. A read-only transaction (the service's own
     * findBySequenceName) reads without the lock, since MariaDB refuses locking reads there.
     */
    @Override
    public Sequence findBySequenceName(String name) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("name", name);
        Criteria criteria = buildCriteria(conditions, null);
        // This is false outside a Spring transaction as well, so such calls still take the lock.
        if (!TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            // The row lock is held until the surrounding transaction ends, so keep that
            // transaction short.
            criteria.setLockMode(LockMode.UPGRADE);
        }
        // Returns null when no sequence has this name, and throws if more than one row matches.
        return (Sequence) criteria.uniqueResult();
    }
}
