package com.galvedex.service;

import java.util.List;

import com.galvedex.model.Service;
import com.galvedex.model.ServiceConfiguration;

/**
 * Looks up the configurations a service provides.
 */
public interface ConfigurerService {

    List<ServiceConfiguration> findByConfigurer(Service service);
}
