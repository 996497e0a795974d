package com.galvedex.service.impl;

import com.galvedex.event.DepositReceived;
import com.galvedex.event.EventPayload;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.TenantActivation;
import com.galvedex.event.TenantLock;
import com.galvedex.event.TenantReactivation;
import com.galvedex.event.TenantSuspension;
import com.galvedex.event.TenantTermination;
import com.galvedex.model.DepositRecord;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceTenantConfiguration;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantChange;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.persistence.DepositRecordDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.persistence.ServiceInstanceTenantConfigurationDAO;
import com.galvedex.persistence.TenantChangeDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.persistence.TenantHandleDAO;
import com.galvedex.persistence.UserDAO;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService.Handle;
import com.galvedex.service.exceptions.TenantStateChangeFailedException;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.spi.BaseConnector;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Looks up and changes tenants, their deposits and their handles on service instances.
 */
@Service("tenantService")
public class TenantServiceImpl extends AbstractService implements TenantService {

    private static final Logger logger = Logger.getLogger(TenantServiceImpl.class);

    /** The seeded system tenant. */
    private static final Long SYSTEM_TENANT_ID = 1L;

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private TenantHandleDAO tenantHandleDAO;

    @Autowired
    private TenantChangeDAO tenantChangeDAO;

    @Autowired
    private DepositRecordDAO depositRecordDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ServiceInstanceTenantConfigurationDAO serviceInstanceTenantConfigurationDAO;

    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManager;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    /**
     * The tenant with this uuid (its param), removed or not; null when there is none.
     */
    @Override
    @Transactional(readOnly = true)
    public Tenant get(String tenantParam) {
        return getTenantByParam("uuid", tenantParam, true);
    }

    @Override
    @Transactional(readOnly = true)
    public Tenant getSystemTenant() {
        return tenantDAO.find(SYSTEM_TENANT_ID);
    }

    @Override
    @Transactional(readOnly = true)
    public User getSystemUser(Handle handle) {
        return userDAO.getSystemUser("id", handle.getSystemUerId());
    }

    /**
     * The tenant whose property param equals value (an "id" may be given as a number or its text),
     * or null; removed tenants count only with includeRemoved.
     */
    @Override
    @Transactional(readOnly = true)
    public Tenant getTenantByParam(String param, Object value, boolean includeRemoved) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        // An id is turned into a Long to match the mapped id type. Integer 5 and text " 5 " both
        // become 5L.
        conditions.put(param, "id".equals(param) ? toId(value) : value);
        if (!includeRemoved) {
            conditions.put("removed_isnull", null);
        }
        return tenantDAO.findDistinctByCriteria(conditions);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isInCurrentSession(Tenant tenant) {
        return tenantDAO.contains(tenant);
    }

    @Override
    @Transactional
    public void update(Tenant tenant) {
        tenantDAO.merge(tenant);
    }

    /**
     * Triggers a TenantStateChangeTransaction carrying the memo. When its workflow completes within
     * this call, the cause, if any, is recorded as a TenantChange and the matching tenant event is
     * published; a workflow that waits for a task records and publishes neither. A change to the
     * current state does nothing; an unknown tenant or state fails.
     */
    @Override
    @Transactional
    public void changeState(String tenantUuid, String state, String cause, String memo)
            throws TenantStateChangeFailedException {
        Tenant tenant = get(tenantUuid);
        // A null state is rejected here, before valueOf, which would throw NullPointerException on
        // it.
        if (tenant == null || state == null) {
            logger.error("Cannot change the state of tenant " + tenantUuid + " to " + state);
            throw new TenantStateChangeFailedException();
        }
        Tenant.State targetState;
        try {
            // The state must be the exact constant name, so "ACTIVE" works and "active" fails.
            targetState = Tenant.State.valueOf(state);
        } catch (IllegalArgumentException e) {
            logger.error("Unknown tenant state " + state + " for tenant " + tenantUuid);
            throw new TenantStateChangeFailedException();
        }
        // This is read before the trigger because a completed workflow changes the tenant's state,
        // and the payload depends on the state it started from.
        Tenant.State initialState = tenant.getState();
        if (initialState == targetState) {
            logger.debug("Tenant " + tenantUuid + " is already in state " + targetState);
            return;
        }
        TenantStateChangeTransaction transaction = new TenantStateChangeTransaction(tenant, initialState,
                targetState);
        transaction.setMemo(memo);
        businessTransactionService.trigger(transaction);

        if (tenant.getState() != targetState) {
            logger.debug("State change of tenant " + tenantUuid + " to " + targetState
                    + " waits for its workflow");
            return;
        }
        if (cause != null) {
            // cause must name a StateChangeCause constant. Otherwise valueOf throws
            // IllegalArgumentException after the workflow has run, and this transaction is rolled
            // back.
            tenantChangeDAO.save(new TenantChange(tenant, TenantChange.StateChangeCause.valueOf(cause)));
        }
        // The event is published only once the target state is reached, so a pending change
        // publishes no event.
        context.publishEvent(new PortalEvent(tenant, actorService.getActor(),
                stateChangePayload(initialState, targetState)));
    }

    /**
     * The newest deposit record of the tenant, or null.
     */
    @Override
    @Transactional(readOnly = true)
    public DepositRecord getDepositRecordByTenant(Tenant tenant) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tenantId", tenant.getId());
        List<DepositRecord> records = depositRecordDAO.findByQuery(
                "from DepositRecord dr where dr.tenant.id = :tenantId order by dr.id desc", params, null);
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * Saves the record and publishes a DepositReceived event for the tenant.
     */
    @Override
    @Transactional
    public void recordDeposit(Tenant tenant, DepositRecord depositRecord) {
        depositRecordDAO.save(depositRecord);
        // The event is published after the save, within the same transaction.
        context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new DepositReceived()));
    }

    /**
     * Users can be added while the tenant is NEW or ACTIVE.
     */
    @Override
    public boolean isAllowedToAddUser(Tenant tenant) {
        return tenant.getState() == Tenant.State.NEW || tenant.getState() == Tenant.State.ACTIVE;
    }

    /**
     * The CLOUD service instances on which the tenant holds an ACTIVE handle.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ServiceInstance> getEnabledCSInstances(Tenant tenant) {
        List<ServiceInstance> instances = new ArrayList<ServiceInstance>();
        for (String serviceInstanceUuid : getActiveServiceInstanceUuids(tenant)) {
            ServiceInstance instance = serviceInstanceDao.getInstanceByUUID(serviceInstanceUuid);
            // Uuids with no instance, and instances of other service types, are skipped. Each
            // instance must have a service.
            if (instance != null && "CLOUD".equals(instance.getService().getType())) {
                instances.add(instance);
            }
        }
        return instances;
    }

    /**
     * The connectors of the instances on which the tenant holds an ACTIVE handle.
     */
    @Override
    @Transactional(readOnly = true)
    public List<BaseConnector> getEnabledConnectors(Tenant tenant) {
        // The list keeps the handles' id order and holds each uuid only once.
        return connectorConfigurationManager.getEnabledConnectors(
                new ArrayList<String>(getActiveServiceInstanceUuids(tenant)));
    }

    /**
     * Null when the instance or its configuration for the tenant does not exist.
     */
    @Override
    @Transactional(readOnly = true)
    public ServiceInstanceTenantConfiguration getServiceInstanceTenantConfiguration(Tenant tenant,
            String serviceInstanceUuid) {
        ServiceInstance instance = serviceInstanceDao.getInstanceByUUID(serviceInstanceUuid);
        return serviceInstanceTenantConfigurationDAO.find(instance, tenant);
    }

    /**
     * The tenant's newest ACTIVE, not removed handle on the instance, or null.
     */
    @Override
    @Transactional(readOnly = true)
    public TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceUuid) {
        for (TenantHandle handle : findHandles(tenantUuid, serviceInstanceUuid)) {
            // Handles come newest first. An older ACTIVE handle is still returned when a newer
            // handle is not ACTIVE.
            if (handle.getState() == TenantHandle.State.ACTIVE) {
                return handle;
            }
        }
        return null;
    }

    /**
     * The tenant's newest not removed handle on the instance, whatever its state, or null.
     */
    @Override
    @Transactional(readOnly = true)
    public TenantHandle getLatestTenantHandle(String tenantUuid, String serviceInstanceUuid) {
        List<TenantHandle> handles = findHandles(tenantUuid, serviceInstanceUuid);
        return handles.isEmpty() ? null : handles.get(0);
    }

    /**
     * Runs in its own transaction: saves handleToAdd on the tenant and marks handleToDelete
     * removed by the actor.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized Tenant updateTenantHandles(String tenantUuid, TenantHandle handleToAdd,
            TenantHandle handleToDelete) {
        Tenant tenant = get(tenantUuid);
        // A handle without an id was never stored, so nothing is marked removed.
        if (handleToDelete != null && handleToDelete.getId() != null) {
            // The stored handle, looked up by id, is marked rather than the object passed in. The
            // id must exist, and tenantUuid must name a tenant.
            TenantHandle storedHandle = tenantHandleDAO.find(handleToDelete.getId());
            storedHandle.setRemoved(new Date());
            storedHandle.setRemovedBy(actorService.getActor());
            tenant.getTenantHandles().remove(storedHandle);
        }
        // handleToAdd must be non-null; it is saved even when no handle is deleted.
        handleToAdd.setTenant(tenant);
        tenantHandleDAO.save(handleToAdd);
        tenant.getTenantHandles().add(handleToAdd);
        return tenant;
    }

    /**
     * Not removed handles of the tenant on the instance, newest first.
     */
    private List<TenantHandle> findHandles(String tenantUuid, String serviceInstanceUuid) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tenantUuid", tenantUuid);
        params.put("serviceInstanceUuid", serviceInstanceUuid);
        return tenantHandleDAO.findByQuery("from TenantHandle th where th.tenant.uuid = :tenantUuid"
                + " and th.serviceInstanceUuid = :serviceInstanceUuid and th.removed is null order by th.id desc",
                params, null);
    }

    /**
     * Instance uuids of the tenant's ACTIVE, not removed handles.
     */
    private Set<String> getActiveServiceInstanceUuids(Tenant tenant) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tenantId", tenant.getId());
        List<TenantHandle> handles = tenantHandleDAO.findByQuery(
                "from TenantHandle th where th.tenant.id = :tenantId and th.removed is null order by th.id", params,
                null);
        Set<String> serviceInstanceUuids = new LinkedHashSet<String>();
        for (TenantHandle handle : handles) {
            // Handles without an instance uuid are left out.
            if (handle.getState() == TenantHandle.State.ACTIVE && handle.getServiceInstanceUuid() != null) {
                serviceInstanceUuids.add(handle.getServiceInstanceUuid());
            }
        }
        return serviceInstanceUuids;
    }

    /**
     * ACTIVE is an activation when coming from NEW and a reactivation otherwise.
     */
    private EventPayload stateChangePayload(Tenant.State initialState, Tenant.State targetState) {
        switch (targetState) {
        case ACTIVE:
            // NEW to ACTIVE is an activation. SUSPENDED or LOCKED to ACTIVE is a reactivation.
            return initialState == Tenant.State.NEW ? new TenantActivation() : new TenantReactivation();
        case LOCKED:
            return new TenantLock();
        case SUSPENDED:
            return new TenantSuspension();
        // Any target other than ACTIVE, LOCKED and SUSPENDED gets a TenantTermination payload.
        default:
            return new TenantTermination();
        }
    }

    /**
     * Ids come as Long, Integer or text (e.g. "5"); the mapped id is a Long.
     */
    private Long toId(Object value) {
        if (value instanceof Number) {
            // A fractional number is truncated, so Double 5.9 becomes 5.
            return ((Number) value).longValue();
        }
        // Text is trimmed first. Text that is not a whole number, such as "5a" or "5.0", throws
        // NumberFormatException.
        return value == null ? null : Long.valueOf(value.toString().trim());
    }
}
