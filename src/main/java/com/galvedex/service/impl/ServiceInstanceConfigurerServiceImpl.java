package com.galvedex.service.impl;

import com.galvedex.model.AccountType;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.service.ServiceInstanceConfigurerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the account controls of an account type on a service instance: the instance config rows
 * whose configurer is the account type.
 */
@Service("serviceInstanceConfigurerService")
public class ServiceInstanceConfigurerServiceImpl implements ServiceInstanceConfigurerService {

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ServiceInstanceConfigurationDAO serviceInstanceConfigurationDAO;

    /**
     * Control name to value; empty when the instance is unknown or the account type has no
     * controls on it. When names repeat, the last one read wins.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<String, String> getConfiguration(AccountType accountType, String serviceInstanceUuid) {
        Map<String, String> controls = new HashMap<String, String>();
        ServiceInstance serviceInstance = serviceInstanceDao.getInstanceByUUID(serviceInstanceUuid);
        // An unknown uuid gives an empty map, the same result as an instance without controls.
        if (serviceInstance == null) {
            return controls;
        }
        List<ServiceInstanceConfig> configs = serviceInstanceConfigurationDAO.findByTargetTypeId(accountType,
                serviceInstance);
        for (ServiceInstanceConfig config : configs) {
            // Rows a=1 then a=2 give a=2.
            controls.put(config.getName(), config.getValue());
        }
        return controls;
    }
}
