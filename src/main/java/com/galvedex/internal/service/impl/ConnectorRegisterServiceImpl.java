/*
 * Registers users and tenants with a service instance through its Connector and records each
 * outcome as a user or tenant handle. Each enable call looks up the connector by service instance
 * UUID and checks the latest handle so that an ACTIVE registration is not repeated. It then calls
 * the connector's lifecycle handler and looks for the ACTIVE handle the connector left on the
 * entity. On success that handle is saved; on failure an ERROR or INVALID handle is saved instead,
 * always passing the latest handle as the one to delete and retrying on optimistic locking
 * conflicts. The setControls methods pass per-account-type configuration to an instance's
 * lifecycle handler.
 */
package com.galvedex.internal.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.galvedex.event.CloudServiceActivation;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.listeners.EventQueue;
import com.galvedex.internal.service.ConnectorRegisterService;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.UserHandle;
import com.galvedex.service.ChannelService;
import com.galvedex.service.ServiceInstanceConfigurerService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.CloudServiceException;
import com.galvedex.service.impl.AbstractService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("connectorRegisterService")
public class ConnectorRegisterServiceImpl extends AbstractService implements
		ConnectorRegisterService {
	private final Logger logger = Logger.getLogger(ConnectorRegisterServiceImpl.class);

	@Autowired
	private UserService userService;
	@Autowired
	private TenantService tenantService;
	@Autowired
	private ConnectorManagementService connectorManagementService;
	@Autowired
	private ServiceInstanceConfigurerService serviceInstanceConfigurerService;
	/**
	 * Flushed right after the tenant activation event is published in enableService(Tenant,
	 * String, Map).
	 */
	@Autowired
	private EventQueue eventClient;
	@Autowired
   private ChannelService channelService;

	/**
	 * Reloads the user by UUID and requires that the user's tenant already holds a handle for this
	 * instance. Returns true only when the connector leaves an ACTIVE handle on the user. Every
	 * other path returns false, and failures after the connector is reached also record an ERROR
	 * or INVALID handle.
	 */
	@Transactional
	public boolean enableService(User user, String serviceInstanceUuid) {
		user = userService.get(user.getUuid());
		TenantHandle th = tenantService.getTenantHandle(user.getTenant()
				.getUuid(), serviceInstanceUuid);
		if (null == th) {
			logger.debug("### User " + user.getUuid() + " cannot be registered as its tenant is not signed up for the service : "
					+ serviceInstanceUuid);
			return false;
		}

		// Only an ACTIVE latest handle blocks a new attempt; an ERROR or INVALID one does not.
		// Whatever it is, it is passed as handleToDelete to each later save.
		UserHandle latestHandle = userService.getLatestUserHandle(user
				.getUuid(), serviceInstanceUuid);
		if (null != latestHandle
				&& latestHandle.getState()
						.equals(UserHandle.State.ACTIVE)) {
			logger.debug("### User " + user.getUuid() + " is already signed up for the instance: "
							+ serviceInstanceUuid);
			return false;
		}

		// call connector
		Connector connector = (Connector) connectorManagementService
				.getServiceInstance(serviceInstanceUuid);
		if (connector == null) {
			logger.error("Cannot get connector for service instance"
					+ serviceInstanceUuid);
			return false;
		}

		// Both the CloudServiceException thrown for a down connector and any exception from the
		// register call end here, and the exception message is stored on an ERROR handle.
		try {
			enableServiceForUser(user, connector);
		} catch (Exception e) {
			logger.error("Error while registering user " + user.getUuid()
					+ " on service " + serviceInstanceUuid, e);
			UserHandle errorHandle = new UserHandle(user, serviceInstanceUuid, null, e.getMessage(),
					UserHandle.State.ERROR);
			user = attemptUserHandleSave(user.getUuid(), errorHandle, latestHandle);
			return false;
		}

		//connector added new handle to user, get that, use that to save user
		UserHandle activeHandleFromConnector = null;
		// Scans the user's handles for ACTIVE ones on this instance; if several match, the last
		// one in iteration order is kept.
		for (UserHandle userHandle : user.getUserHandles()) {
			if (userHandle.getServiceInstanceUuid().equals(serviceInstanceUuid)
					&& userHandle.getState().equals(UserHandle.State.ACTIVE)) {
				// use this one
				activeHandleFromConnector = userHandle;
			}
		}

		// INVALID, not ERROR, marks a register call that returned without throwing but left no
		// ACTIVE handle.
		if (activeHandleFromConnector == null) {
			// connector added no active handle; mark this service as invalid for the user

			UserHandle invalidHandle = new UserHandle(user, serviceInstanceUuid, null, "User Creation failed due to missing role",
					UserHandle.State.INVALID);
			user = attemptUserHandleSave(user.getUuid(), invalidHandle, latestHandle);

			return false;
		}
		user = attemptUserHandleSave(user.getUuid(), activeHandleFromConnector, latestHandle);
		return true;

	}
	



	/**
	 * Looks up the configuration for the tenant's account type and this instance, then passes it
	 * to the connector's user lifecycle handler. A null or empty configuration is not sent and
	 * still counts as success. False comes only from a missing connector or a logged exception.
	 */
	@Transactional
	public boolean setControls(User user, String serviceInstanceUuid){

	
			// call connector
			try
			{
				
			user = userService.get(user.getUuid()); 
			Connector connector = (Connector) connectorManagementService
					.getServiceInstance(serviceInstanceUuid);
			if (connector == null) {
				logger.error("Cannot get connector for service instance"
						+ serviceInstanceUuid);
				return false;
			}
			// Keyed by the instance UUID reported by the connector rather than by the
			// serviceInstanceUuid argument.
			Map<String, String> controls = serviceInstanceConfigurerService
					.getConfiguration(user.getTenant().getAccountType(),
							connector.getServiceInstanceUUID());
	
			if (controls != null && controls.size() > 0 ) {
	
				logger.debug("###Updating Service Controls based on source account type for: "+user.getUsername());
	
				logger.info("###SPI Calling UserLifeCycleHandler().setControls(User, controls)"
						+ " for instance:" 
						+ connector.getServiceInstanceUUID()
						+ " user:"
						+ user.getUsername());
				// The controls map is only passed to the connector when it is non-empty.
				connector.getUserLifeCycleHandler().setControls(user, controls);
				logger.info("###SPI Called UserLifeCycleHandler().setControls(User, controls)"
						+ " for instance:" 
						+ connector.getServiceInstanceUUID());
			}
			
		}
		catch(Exception e )
		{
			logger.error("Error while setting controls for user " + user.getUuid()
					+ " on service " + serviceInstanceUuid, e);
			return false;
		}
		return true;
	}

	
	/**
	 * The synchronized keyword serializes calls to this method on this bean instance. Unlike the
	 * user overload, the tenant is not reloaded, and no precondition beyond the latest-handle
	 * check applies.
	 */
	@Transactional
	public synchronized boolean enableService(Tenant tenant, String serviceInstanceUuid,
			Map<String, String> accountConfig) {
		TenantHandle latestHandle = tenantService.getLatestTenantHandle(tenant.getUuid(),
				serviceInstanceUuid);
		if (null != latestHandle
				&& latestHandle.getState()
						.equals(TenantHandle.State.ACTIVE)) {
			logger.debug("### enableServiceForTenant: Tenant " + tenant.getName()
							+ " is already signed up for the instance: "
							+ serviceInstanceUuid);
			return false;
		}

		Connector connector = (Connector) connectorManagementService
				.getServiceInstance(serviceInstanceUuid);
		if (connector == null) {
			logger.error("enableServiceForTenant: Cannot get connector for service instance"
					+ serviceInstanceUuid + " returning empty list ");
			return false;
		}

		try {
			// Calls the private overload, which throws CloudServiceException when the connector
			// reports a false status.
			enableService(tenant, connector, accountConfig);
		} catch (Exception e) {
			logger.error("Error while registering tenant " + tenant.getUuid() + " on service "
					+ serviceInstanceUuid, e);
			TenantHandle errorHandle = new TenantHandle(tenant, serviceInstanceUuid,
					accountConfig, TenantHandle.State.ERROR, e.getMessage());
			tenant = attemptTenantHandleSave(tenant.getUuid(), errorHandle,
					latestHandle);
			return false;
		}
		
		// Published as soon as the register call returns, before the ACTIVE handle is checked, so
		// it is also sent when an ERROR handle is recorded below. context and actorService come
		// from AbstractService.
		context.publishEvent(new PortalEvent(tenant, actorService.getActor(),
	    		new CloudServiceActivation(serviceInstanceUuid, tenant.getUuid())));
		
		eventClient.flush();

		// connector added new handle to tenant, get that, use that to save
		// tenant
		TenantHandle activeHandleFromConnector = null;
		for (TenantHandle tenantHandle : tenant.getTenantHandles()) {
			if (tenantHandle.getServiceInstanceUuid().equals(serviceInstanceUuid)
					&& tenantHandle.getState().equals(TenantHandle.State.ACTIVE)) {
				activeHandleFromConnector = tenantHandle;
			}
		}

		// Here the no-handle case is recorded as ERROR with a fixed message, whereas the user flow
		// records INVALID.
		if (activeHandleFromConnector == null) {
			logger.error("Connector needs to put active handle in tenant or "
					+ "else it should throw an exception with proper message");
			// put error handle
			TenantHandle errorHandle = new TenantHandle(tenant, serviceInstanceUuid,
					accountConfig, TenantHandle.State.ERROR, "No handle returned from connector while enable service");
			tenant = attemptTenantHandleSave(tenant.getUuid(), errorHandle,
					latestHandle);
			return false;
		}

		// The owner and source channel are saved only on the success path, before the ACTIVE
		// handle replaces the latest one.
		userService.save(tenant.getOwner());
		channelService.update(tenant.getSourceChannel());
		tenant = attemptTenantHandleSave(tenant.getUuid(), activeHandleFromConnector,
				latestHandle);
		return true;

	}
	
	@Transactional
	public boolean setControls(Tenant tenant, String serviceInstanceUuid){
		// This reload runs outside the try block, so an exception from tenantService.get
		// propagates instead of turning into false.
		tenant = tenantService.get(tenant.getUuid());

		boolean setControlsSuccess = true;
		try {
			Connector connector = (Connector) connectorManagementService
					.getServiceInstance(serviceInstanceUuid);
			if (connector == null) {
				logger.error("Cannot get connector for service instance"
						+ serviceInstanceUuid+". Cannot set controls.");
				return false;
			}
			// Unlike the user variant, the configuration is keyed by the serviceInstanceUuid
			// argument.
			Map<String, String> controls = serviceInstanceConfigurerService
					.getConfiguration(tenant.getAccountType(),
							serviceInstanceUuid);
			if (controls != null && controls.size() > 0 ) {
					logger.debug("###Updating Service Controls based on source account type for: "
						+ tenant.getAccontHolderName());
					logger.info("###SPI Calling AccountLifeCycleHandler().setControls(Tenant, accountConfig)"
							+ " for instance:"
							+ connector.getServiceInstanceUUID()
							+ " tenant:"
							+ tenant.getName());
					connector.getAccountLifeCycleHandler().setControls(tenant,
							controls);
					logger.info("###SPI Called AccountLifeCycleHandler().setControls(Tenant, accountConfig)"
										+ " for instance:" + connector
											.getServiceInstanceUUID());
			}
		} catch (Exception e) {
			logger.error("Error while setting controls for tenant "
					+ tenant.getUuid() + " on service "
					+ serviceInstanceUuid, e);
			setControlsSuccess = false;
		}
			return setControlsSuccess;
		
	}
	
	/**
	 * Retries updateUserHandles up to 20 times, sleeping one second after each optimistic locking
	 * failure; other exceptions propagate. The counter is bumped once per attempt inside a log
	 * message. If two attempts fail and the third succeeds, the logs read 1, 2 and 3, after about
	 * two seconds of waiting. After 20 failures the loop ends and null is returned.
	 */
	private User attemptUserHandleSave(String userUuid, UserHandle handleToAdd,
			UserHandle handleToDelete) {
		User user = null;
		int count = 0;
		while (count < 20) {
			try {
				user = userService.updateUserHandles(userUuid, handleToAdd,
						handleToDelete);
				logger.debug("Succeded while trying to save "
						+ handleToAdd.getState().name() + " user handle for user"
						+ userUuid + " on service "
						+ handleToAdd.getServiceInstanceUuid() + " in attemt : "
						+ ++count);
				break;
			} catch (HibernateOptimisticLockingFailureException ex) {
				// An interrupt during the sleep is only logged, and the next attempt follows at
				// once.
				try {
					Thread.sleep(1000);// wait for 1 sec before retrying
				} catch (InterruptedException e) {
					// ignore
					logger.debug("Error in Thread.sleep(). Ignoring and proceeding...");
				}
			}
			logger.debug("Got Hibernate oprimistic locking exception while trying to save "
					+ handleToAdd.getState().name()
					+ " user handle for user"
					+ userUuid
					+ " on service "
					+ handleToAdd.getServiceInstanceUuid()
					+ " in attemt : " + ++count+". Retrying...");
		}
		return user;
	}

	/**
	 * Uses the same retry scheme as attemptUserHandleSave, but for tenant handles through
	 * updateTenantHandles.
	 */
	private Tenant attemptTenantHandleSave(String tenantuuid,
			TenantHandle handleToAdd, TenantHandle handleToDelete) {
		Tenant tenant = null;
		int count = 0;
		while (count < 20) {
			try {
				tenant = tenantService.updateTenantHandles(tenantuuid, handleToAdd,
						handleToDelete);
				logger.debug("Succeded while trying to save "
						+ handleToAdd.getState().name()
						+ " tenant handle for tenant" + tenantuuid + " on service "
						+ handleToAdd.getServiceInstanceUuid() + " in attemt : "
						+ ++count);
				break;
			} catch (HibernateOptimisticLockingFailureException ex) {
				try {
					Thread.sleep(1000);// wait for 1 sec before retrying
				} catch (InterruptedException e) {
					// ignore
					logger.debug("Error in Thread.sleep(). Ignoring and proceeding...");
				}
			}
			logger.debug("Got Hibernate oprimistic locking exception while trying to save "
					+ handleToAdd.getState().name()
					+ " tenant handle for tenant"
					+ tenantuuid
					+ " on service "
					+ handleToAdd.getServiceInstanceUuid()
					+ " in attemt : " + ++count+". Retrying...");
		}
		return tenant;
	}

	/**
	 * Registers through the user lifecycle handler only when getStatus() is true. Otherwise it
	 * throws CloudServiceException, which enableService(User, String) records as an ERROR handle.
	 */
	private void enableServiceForUser(User user, Connector connector) {
		
			if (connector.getStatus()) {
		
				logger.info("###SPI Calling UserLifeCycleHandler().register(User) for instance:"+connector.getServiceInstanceUUID()+" user:"+user.getUsername());
				connector.getUserLifeCycleHandler().register(user);
				 logger.info("###SPI Called UserLifeCycleHandler().register(User) for instance:"+connector.getServiceInstanceUUID());
				return;
						
			} else {
				throw new CloudServiceException("Could not enable service for "+user.getUsername()+"; Connector instance uuid:"+connector.getServiceInstanceUUID()+" is down.");
			}
			
	}

		/**
		 * Applies the same status check for tenants and passes the account configuration to
		 * register. A null connector also reaches the CloudServiceException, but the public caller
		 * has already returned false in that case.
		 */
		private void enableService(Tenant tenant, Connector connector,
				Map<String, String> accountConfig) {
		
		logger.debug("###Signing up tenant: " + tenant.getAccontHolderName());
		if (connector != null) {
			if (connector.getStatus()) {
				logger.info("###SPI Calling AccountLifeCycleHandler().register(Tenant, accountConfig)"
						+ " for instance:"
						+ connector.getServiceInstanceUUID()
						+ " tenant:" + tenant.getName());
				connector.getAccountLifeCycleHandler().register(tenant, accountConfig);
				logger.info("###SPI Called AccountLifeCycleHandler().register(Tenant, accountConfig)"
						+ " for instance:" 	+ connector.getServiceInstanceUUID());
				return;
			}
		}
		throw new CloudServiceException("Could not enable service for "+tenant.getName()+"; Connector might be down.");

		

	}

	

}
