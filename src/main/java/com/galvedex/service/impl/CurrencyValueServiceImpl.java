/*
 * Resolves a currency code to its CurrencyValue with one DAO lookup inside a read-only
 * transaction.
 */
package com.galvedex.service.impl;

import com.galvedex.model.CurrencyValue;
import com.galvedex.persistence.CurrencyValueDAO;
import com.galvedex.service.CurrencyValueService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Looks up currencies by their code.
 */
@Service("currencyValueService")
public class CurrencyValueServiceImpl implements CurrencyValueService {

    @Autowired
    private CurrencyValueDAO currencyValueDAO;

    @Override
    @Transactional(readOnly = true)
    public CurrencyValue locateBYCurrencyCode(String currencyCode) {
        // A one-entry criteria map: the key names the CurrencyValue property to match, and the
        // value is the code exactly as the caller passed it.
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("currencyCode", currencyCode);
        return currencyValueDAO.findDistinctByCriteria(conditions);
    }
}
