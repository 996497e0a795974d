/*
 * Records a tenant-scoped request to bring one service instance from PROVISIONING to ACTIVE. It is
 * stored as the "cloudServiceActivation" subtype of BusinessTransaction. The constructor fixes the
 * scope and both states, so only the instance, tenant, property string and all-users flag differ
 * between transactions. complete() has no body, so finishing the workflow changes no linked entity
 * through this class. Equality and hashing use the inherited state plus the instance and the two
 * states.
 */
package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/*
 * Cloud service activation transaction class
 * 					
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DiscriminatorValue("cloudServiceActivation")
public class CloudServiceActivationTransaction extends BusinessTransaction {

	private static final long serialVersionUID = 1L;

	/**
	 * Eagerly loaded and required. The join column is neither nullable nor updatable, so the
	 * instance chosen at construction stays the one persisted.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "discriminator_id", nullable = false, updatable = false)
	@NotNull
	private ServiceInstance serviceInstance;

	/**
	 * These hold TenantHandle.State values in the shared discriminator state columns. The main
	 * constructor sets them to PROVISIONING and ACTIVE; the no-argument constructor leaves both
	 * null.
	 */
	@Column(name = "discriminator_initial_state")
	private TenantHandle.State initialState;
	@Column(name = "discriminator_target_state")
	private TenantHandle.State targetState;

	/**
	 * The string is kept in the payment_info_initial column and the flag in payment_info_target.
	 * Neither takes part in equals or hashCode.
	 */
	@Column(name = "payment_info_initial")
	private String instanceProperty;
	@Column(name = "payment_info_target")
	private boolean enableAllUsers;

	/**
	 * Besides the given fields, this sets the base tenant and scope TENANT. The recorded states
	 * are always PROVISIONING to ACTIVE, whatever the instance's current state.
	 */
	public CloudServiceActivationTransaction(ServiceInstance serviceInstance,
			Tenant tenant, String instanceProperty, boolean enableAllUsers) {
		this.setServiceInstance(serviceInstance);
		this.setTenant(tenant);
		this.setInstanceProperty(instanceProperty);
		this.setScope(Scope.TENANT);
		this.setInitialState(TenantHandle.State.PROVISIONING);
		this.setTargetState(TenantHandle.State.ACTIVE);
		this.setEnableAllUsers(enableAllUsers);
	}

	/**
	 * Needed by JPA to build loaded rows; unlike the main constructor, it leaves every field
	 * unset, including the scope.
	 */
	public CloudServiceActivationTransaction() {
		
	}
	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public TenantHandle.State getInitialState() {
		return initialState;
	}

	public void setInitialState(TenantHandle.State initialState) {
		this.initialState = initialState;
	}

	public TenantHandle.State getTargetState() {
		return targetState;
	}

	public void setTargetState(TenantHandle.State targetState) {
		this.targetState = targetState;
	}

	public String getInstanceProperty() {
		return instanceProperty;
	}

	public void setInstanceProperty(String instanceProperty) {
		this.instanceProperty = instanceProperty;
	}

	public boolean isEnableAllUsers() {
		return enableAllUsers;
	}

	public void setEnableAllUsers(boolean isEnableAllUsers) {
		this.enableAllUsers = isEnableAllUsers;
	}

	@Override
	public void complete() {
		// do nothing
	}

	/**
	 * Folds the inherited hash with the two states and the instance, each null counting as 0. For
	 * a base hash of 1 with all three null: 31*(31*(31*1+0)+0)+0 = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((initialState == null) ? 0 : initialState.hashCode());
		result = prime * result + ((serviceInstance == null) ? 0 : serviceInstance.hashCode());
		result = prime * result + ((targetState == null) ? 0 : targetState.hashCode());
		return result;
	}

	/**
	 * Enum states are compared by identity, which is exact for enum constants, and the instance is
	 * compared with its own equals. An instanceof test is used here rather than an exact class
	 * match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof CloudServiceActivationTransaction))
			return false;
		CloudServiceActivationTransaction other = (CloudServiceActivationTransaction) obj;
		if (initialState != other.initialState)
			return false;
		if (serviceInstance == null) {
			if (other.serviceInstance != null)
				return false;
		} else if (!serviceInstance.equals(other.serviceInstance))
			return false;
		if (targetState != other.targetState)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Calls serviceInstance.getName() directly, so the instance must be set before this runs.
		StringBuilder builder = new StringBuilder();
		builder.append("CloudServiceActivationTransaction [serviceInstance=");
		builder.append(this.serviceInstance.getName());
		builder.append(", initialState=");
		builder.append(this.initialState);
		builder.append(", targetState=");
		builder.append(this.targetState);
		builder.append(", WorkflowId=");
		builder.append(this.getWorkflowId());
		builder.append(", StartDate=");
		builder.append(this.getStartDate());
		builder.append(", EndDate=");
		builder.append(this.getEndDate());
		builder.append(", State=");
		builder.append(this.getState());
		builder.append(", Scope=");
		builder.append(this.getScope());
		builder.append(", Tenant=");
		builder.append(this.getTenant());
		builder.append(", Memo=");
		builder.append(this.getMemo());
		builder.append("]");
		return builder.toString();
	}

}
