/*
 * Reads the custom field prefixes for tenants, users and subscriptions from the customization
 * properties and registers them with CustomProxy. It also hands CustomProxy the services it uses.
 * The prefix fields also have setters, but initialize() overwrites all three from the loaded
 * properties.
 */
package com.galvedex.internal.service.impl;

import com.pelvaro.cpbm.access.proxy.CustomProxy;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.CustomPropertyInitializerService;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("customPropertyInitializerService")
public class CustomPropertyInitializerServiceImpl implements
		CustomPropertyInitializerService, CustomizationInitializerService {
	private static final Logger LOGGER = Logger.getLogger(CustomPropertyInitializerServiceImpl.class);

	private String tenantCustomFieldPrefix;
	private String userCustomFieldPrefix;
	private String subscriptionCustomFieldPrefix;
	
	@Autowired
	private TenantService tenantService;
	@Autowired
	private UserService userService;
	@Autowired
	private SubscriptionService subscriptionService;
	@Autowired
	private CustomFieldService customFieldService;
	@Autowired
	private CustomizationResourceService customizationResourceService;

	public String getTenantCustomFieldPrefix() {
		return tenantCustomFieldPrefix;
	}

	public void setTenantCustomFieldPrefix(String tenantCustomFieldPrefix) {
		this.tenantCustomFieldPrefix = tenantCustomFieldPrefix;
	}

	public String getUserCustomFieldPrefix() {
		return userCustomFieldPrefix;
	}

	public void setUserCustomFieldPrefix(String userCustomFieldPrefix) {
		this.userCustomFieldPrefix = userCustomFieldPrefix;
	}

	
	public String getSubscriptionCustomFieldPrefix() {
		return subscriptionCustomFieldPrefix;
	}

	public void setSubscriptionCustomFieldPrefix(
			String subscriptionCustomFieldPrefix) {
		this.subscriptionCustomFieldPrefix = subscriptionCustomFieldPrefix;
	}

	@Override
	public void initialize() {
		LOGGER.debug("####Initializing Custom Properties start");
		Properties properties = new Properties();
		try {
			// If loading throws IOException, the exception is only logged at debug level, and none
			// of the mappings or services below are registered with CustomProxy.
			properties.load(customizationResourceService.getCustomProperties());
			
			// A missing key makes getProperty return null, and that null prefix is passed to
			// CustomProxy unchanged.
			tenantCustomFieldPrefix = properties
					.getProperty("tenant.custom.field.prefix");
			userCustomFieldPrefix = properties
					.getProperty("user.custom.field.prefix");
			subscriptionCustomFieldPrefix = properties
					.getProperty("subscription.custom.field.prefix");
			
			// The mappings and service setters are static calls on CustomProxy, not calls on an
			// instance held by this bean.
			CustomProxy.addCustomFieldMapping(Tenant.class,
					tenantCustomFieldPrefix);
			CustomProxy.addCustomFieldMapping(User.class,
					userCustomFieldPrefix);
			CustomProxy.addCustomFieldMapping(Subscription.class,
					subscriptionCustomFieldPrefix);
			
			CustomProxy.setCustomFieldService(customFieldService);
			CustomProxy.setSubsriptionService(subscriptionService);
			CustomProxy.setTenantService(tenantService);
			CustomProxy.setUserService(userService);
			
		} catch (IOException e) {
			LOGGER.debug(e);
		}
		LOGGER.debug("####Initializing Custom Properties ends");
	}

	

}
