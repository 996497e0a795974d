package com.galvedex.service.impl;

import com.galvedex.model.Service;
import com.galvedex.model.ServiceConfiguration;
import com.galvedex.persistence.ServiceConfigurationDAO;
import com.galvedex.service.ConfigurerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Looks up the service configurations (such as the "EDITOR" entry) that a service set for itself.
 */
@org.springframework.stereotype.Service("configurerService")
public class ConfigurerServiceImpl implements ConfigurerService {

    @Autowired
    private ServiceConfigurationDAO serviceConfigurationDAO;

    /**
     * The rows whose configurer is the service; an empty list when there are none.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ServiceConfiguration> findByConfigurer(Service service) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        // The configurer is an "any" mapping, so equality compares both its type and its id.
        conditions.put("serviceConfigurer", service);
        return serviceConfigurationDAO.findByCriteria(null, conditions);
    }
}
