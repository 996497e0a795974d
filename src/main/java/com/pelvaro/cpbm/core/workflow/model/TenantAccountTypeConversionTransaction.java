/*
 * Records a tenant's move from its current account type to a new one, together with payment
 * information kept through the inherited encrypt and decrypt. The constructor copies the tenant's
 * present account type as the starting type, so the pair describes the change as of creation.
 * complete() is empty, so finishing the transaction changes nothing on the tenant from here.
 * Equality and hashing use both account types, the tenant and the inherited state, but not the
 * payment information.
 */
package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.AccountType;
import com.galvedex.model.Tenant;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DiscriminatorValue("tenantAccountTypeConversion")
public class TenantAccountTypeConversionTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;
    
    /**
     * JPA constructor; it sets only the TENANT scope.
     */
    public TenantAccountTypeConversionTransaction () {
        setScope(Scope.TENANT);
    }
    
    /**
     * Reads tenant.getAccountType() before anything else changes, so the initial type is whatever
     * the tenant has at construction. The tenant is stored both as the base tenant and as the
     * discriminator tenant.
     */
    public TenantAccountTypeConversionTransaction(Tenant tenant, AccountType accountType, String paymentInfo) {
        this.setTenant(tenant);
        this.setDiscriminatorTenant(tenant);
        this.accountTypeInitial = tenant.getAccountType();
        this.accountType = accountType;
        setScope(Scope.TENANT);
        this.setPaymentInfo(paymentInfo);
    }

    /**
     * With no fetch type given, a JPA many-to-one loads eagerly. The link is required and cannot
     * be updated after insert.
     */
    @ManyToOne
    @JoinColumn(name = "discriminator_id", nullable = false, updatable = false)
    @NotNull
    private Tenant discriminatorTenant;
 
    /**
     * Both account types are held as foreign keys in the reused discriminator state columns, and
     * neither may be null at insert.
     */
    @ManyToOne
    @JoinColumn(name = "discriminator_initial_state", nullable = false)
    private AccountType accountTypeInitial;

    @ManyToOne
    @JoinColumn(name = "discriminator_target_state", nullable = false)
    private AccountType accountType;
    /**
     * Holds the encrypted form; getPaymentInfo() decrypts it on every read.
     */
    @Column(name = "payment_info_target")
    private String paymentInfo;

    public AccountType getAccountTypeInitial() {
        return accountTypeInitial;
    }

    public void setAccountTypeInitial(AccountType accountTypeInitial) {
        this.accountTypeInitial = accountTypeInitial;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }
    
    public String getPaymentInfo() {
        return decrypt(paymentInfo);
    }
    
    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = encrypt(paymentInfo);
    }

    public Tenant getDiscriminatorTenant() {
        return discriminatorTenant;
    }

    public void setDiscriminatorTenant(Tenant discriminatorTenant) {
        this.discriminatorTenant = discriminatorTenant;
    }

    /**
     * Combines accountType, accountTypeInitial and the tenant, in that order, onto the inherited
     * hash. The order is part of the result, so reordering these steps changes every hash value.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((accountType == null) ? 0 : accountType.hashCode());
        result = prime
                * result
                + ((accountTypeInitial == null) ? 0 : accountTypeInitial
                        .hashCode());
        result = prime
                * result
                + ((discriminatorTenant == null) ? 0 : discriminatorTenant
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The inherited comparison runs first, so base-class differences decide before any field
        // here is checked.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        TenantAccountTypeConversionTransaction other = (TenantAccountTypeConversionTransaction) obj;
        if (accountType == null) {
            if (other.accountType != null)
                return false;
        } else if (!accountType.equals(other.accountType))
            return false;
        if (accountTypeInitial == null) {
            if (other.accountTypeInitial != null)
                return false;
        } else if (!accountTypeInitial.equals(other.accountTypeInitial))
            return false;
        if (discriminatorTenant == null) {
            if (other.discriminatorTenant != null)
                return false;
        } else if (!discriminatorTenant.equals(other.discriminatorTenant))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Nests the inherited toString inside this class's brackets, after the tenant and the two
        // account types.
        return "TenantAccountTypeConversionTransaction [tenant="
                + discriminatorTenant + ", accountTypeInitial="
                + accountTypeInitial + ", accountType=" + accountType
                + ", toString()=" + super.toString() + "]";
    }

    /**
     * Has no body, so completing this transaction leaves the tenant's account type as it was.
     */
    @Override
    public void complete() {
    }

}
