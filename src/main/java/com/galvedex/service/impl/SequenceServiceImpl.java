/*
 * Manages named counters stored through SequenceDAO and hands out their next values as formatted
 * strings. nextValue looks the sequence up and steps its value by incrementBy within minValue and
 * maxValue, wrapping or throwing at a bound. It then saves and flushes the sequence and formats
 * the result with the sequence's '#' pattern, and next parses that string to a Long. Lookup,
 * delete and paged listing go straight to the DAO, and lookups by name throw
 * NoSuchSequenceException for a null or unknown name.
 */
package com.galvedex.service.impl;

import com.galvedex.model.Sequence;
import com.galvedex.persistence.SequenceDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.SequenceService;
import com.galvedex.service.exceptions.MaximumBoundException;
import com.galvedex.service.exceptions.MinimumBoundException;
import com.galvedex.service.external.exception.NoSuchSequenceException;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("sequenceService")
public class SequenceServiceImpl implements SequenceService {

    private static Logger logger = Logger.getLogger(SequenceServiceImpl.class);
    
    @Autowired
    private SequenceDAO sequenceDAO;

    @Override
    @Transactional
    public void createSequence(final Sequence sequence) {
        logger.trace("###Entering in createSequence(sequence) method.");
        sequenceDAO.save(sequence);
        logger.trace("###Exiting in createSequence(sequence) method.");
    }
    
    @Override
    @Transactional(readOnly = true)
    public Sequence findBySequenceName(final String name) throws NoSuchSequenceException {
        // A null name skips the DAO call and falls through to the exception.
        if(name != null) {
            Sequence sequence = sequenceDAO.findBySequenceName(name);
            if(sequence != null) {
                return sequence;
            }
        }
        throw new NoSuchSequenceException("No Such Sequence " + name + " does not exists..");
    }
    
    /**
     * Works only when the formatted value is all digits; a pattern such as "INV-####" yields
     * "INV-0042", and Long.parseLong throws NumberFormatException on it.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long next(final String sequenceName) throws NoSuchSequenceException, MaximumBoundException,
            MinimumBoundException {
        return Long.parseLong(nextValue(sequenceName));
    }    

    /**
     * synchronized serializes callers on this bean instance. When called through the Spring proxy,
     * REQUIRES_NEW with the flush writes the stepped value in a transaction of its own, which
     * commits even if the caller's transaction rolls back.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized String nextValue(final String sequenceName) throws NoSuchSequenceException, MaximumBoundException,
            MinimumBoundException {
        logger.debug("###Entering in next(name) method.");
        if (sequenceName != null) {
            Sequence sequence = findBySequenceName(sequenceName);
            if (sequence != null) {
                Long currentValue = sequence.getValue();
                if (sequence.getIncrementBy() > 0) {
                    currentValue = getCurrentValueByStepUp(sequence);
                } else if (sequence.getIncrementBy() < 0) {
                    currentValue = getCurrentValueByStepDown(sequence);
                } else {
                    return getPatternAppliedValue(sequence);
                }
                sequence.setValue(currentValue);
                sequenceDAO.save(sequence);
                sequenceDAO.flush();
                return getPatternAppliedValue(sequence);
            }
        }
        throw new NoSuchSequenceException("No Such Sequence " + sequenceName + " does not exists..");
    }

    /**
     * @param sequence
     * @return apply pattern to currenct value
     */
    private String getPatternAppliedValue(final Sequence sequence) {
        Long returnValue = sequence.getValue();
        if (sequence.getPattern() == null || "".equals(sequence.getPattern())) {
            return returnValue.toString();
        } else {
            String returnStringValue = sequence.getPattern();
            // The span from the first to the last '#' becomes a zero-padded integer field:
            // "INV-####" gives length 4 and "INV-%04d", so value 42 yields "INV-0042". Longer
            // values are not cut, so 12345 yields "INV-12345". A pattern with no '#' gets length
            // 1, nothing is replaced, and it comes back unchanged unless it holds a format
            // specifier.
            int startPoint = returnStringValue.indexOf("#");
            int endPoint = returnStringValue.lastIndexOf("#");
            int length = 0;
            if(endPoint >= startPoint) {
                length = endPoint - startPoint + 1;
                returnStringValue = returnStringValue.replaceAll("#{" + length + "}", "%0" + length + "d");
                return String.format(returnStringValue, sequence.getValue());
            }
            return returnStringValue;
        }
    }
    
    /**
     * @param sequence
     * @return returns next value based on step-up.
     * @throws MaximumBoundException
     */
    private Long getCurrentValueByStepUp(final Sequence sequence) throws MaximumBoundException {
        Long currentValue;
        currentValue = sequence.getValue();
        currentValue += sequence.getIncrementBy();
        // On overflow, a rotating sequence restarts at minValue itself rather than carrying the
        // remainder, e.g. value 8, step 5, max 10 and min 1 give 1.
        if (currentValue > sequence.getMaxValue()) {
            if (sequence.isRotate()) {
                currentValue = sequence.getMinValue();
            } else {
                throw new MaximumBoundException("For Sequence " + sequence.getName() + " max limit "
                        + sequence.getMaxValue() + " exceeded..");
            }
        }
        return currentValue;
    }

    /**
     * @param sequence
     * @return returns next value based on step-down.
     * @throws MinimumBoundException
     * @throws MaximumBoundException
     */
    private Long getCurrentValueByStepDown(final Sequence sequence) throws MaximumBoundException, MinimumBoundException {
        Long currentValue;
        currentValue = sequence.getValue();
        currentValue += sequence.getIncrementBy();
        // Mirror of step-up: falling below minValue restarts at maxValue or throws
        // MinimumBoundException.
        if (currentValue < sequence.getMinValue()) {
            if (sequence.isRotate()) {
                currentValue = sequence.getMaxValue();
            } else {
                throw new MinimumBoundException("For Sequence " + sequence.getName() + " min limit "
                        + sequence.getMinValue() + " exceeded..");
            }
        }
        return currentValue;
    }
    
    @Transactional
    public void deleteSequence(final String name) throws NoSuchSequenceException {
        logger.debug("###Entering in deleteSequence(name) method.");
        // The lookup throws for a null or unknown name before any delete is attempted.
        sequenceDAO.delete(findBySequenceName(name));
        logger.debug("###Exiting in deleteSequence(name) method.");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galvedex.service.SequenceService#findAll()
     */
    @Transactional
    public List<Sequence> findAll() {
        // Passes no search params to the DAO.
        return sequenceDAO.findAll(null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galvedex.service.SequenceService#findAll(java.lang.Integer,
     * java.lang.Integer)
     */
    @Transactional(readOnly = true)
    public List<Sequence> findAll(final Integer page, final Integer perPage) {
        // Same paging as the report listings: start = (page - 1) * page size, e.g. page 2 with 25
        // per page starts at 25.
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }

        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        return sequenceDAO.findAll(params);
    }    
}
