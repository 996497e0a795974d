/*
 * Captures a tenant's payment information before and after a change. When complete() runs, it
 * writes the new value onto the tenant's extra information together with the current date. Every
 * set passes the value through the inherited encrypt and every get through decrypt, so the fields
 * hold only the encrypted form. The constructor reads the tenant's current value as the initial
 * one, so the tenant must already carry extra information.
 */
package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.Tenant;

import java.util.Date;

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
 * Payment Info Change Transaction class
 * 					
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DiscriminatorValue("paymentInfoChange")
public class PaymentInfoChangeTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    /**
     * Used by JPA to load rows. Only the scope is set here; the other fields come from the
     * database.
     */
    public PaymentInfoChangeTransaction() {
        this.setScope(Scope.TENANT);
    }

    /**
     * The initial value is read from the tenant before anything is assigned. The same tenant is
     * then set both as the base tenant and as the linked discriminator tenant.
     */
    public PaymentInfoChangeTransaction(Tenant tenant, String paymentInfo) {
        this.setPaymentInfoInitial(tenant.getTenantExtraInformation()
                .getPaymentInfo());
        this.setPaymentInfo(paymentInfo);
        this.setTenant(tenant);
        this.setDiscriminatorTenant(tenant);
        this.setScope(Scope.TENANT);        
    }

    /**
     * Eager, required and fixed after insert, this is the tenant that complete() writes to.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "discriminator_id", nullable = false, updatable = false)
    @NotNull
    private Tenant discriminatorTenant;

    public Tenant getDiscriminatorTenant() {
        return discriminatorTenant;
    }

    public void setDiscriminatorTenant(Tenant tenant) {
        this.discriminatorTenant = tenant;
    }

    /**
     * Holds the value returned by encrypt rather than the plain string; the getter returns it
     * decrypted.
     */
    @Column(name = "payment_info_initial")
    private String paymentInfoInitial;

    public String getPaymentInfoInitial() {
        return decrypt(paymentInfoInitial);
    }
    public void setPaymentInfoInitial(String paymentInfoInitial) {
        this.paymentInfoInitial = encrypt(paymentInfoInitial);
    }

    @Column(name = "payment_info_target")
    private String paymentInfo;

    public String getPaymentInfo() {
        return decrypt(paymentInfo);
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = encrypt(paymentInfo);
    }

    /**
     * Copies the decrypted target value onto the tenant, not the stored form, and stamps the
     * change date with the current time. Calling it again overwrites both.
     */
    @Override
    public void complete() {
        discriminatorTenant.getTenantExtraInformation().setPaymentInfo(
                this.getPaymentInfo());
        discriminatorTenant.getTenantExtraInformation()
                .setPaymentInfoEffectiveChangeDate(new Date());
    }

    /**
     * Hashes the stored encrypted strings, so two transactions hash alike only when those stored
     * forms match.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((paymentInfoInitial == null) ? 0 : paymentInfoInitial.hashCode());
        result = prime * result
                + ((paymentInfo == null) ? 0 : paymentInfo.hashCode());
        result = prime
                * result
                + ((discriminatorTenant == null) ? 0 : discriminatorTenant.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // This requires the exact same runtime class, which is stricter than an instanceof test.
        if (getClass() != obj.getClass())
            return false;
        PaymentInfoChangeTransaction other = (PaymentInfoChangeTransaction) obj;
        if (paymentInfoInitial == null) {
            if (other.paymentInfoInitial != null)
                return false;
        } else if (!paymentInfoInitial.equals(other.paymentInfoInitial))
            return false;
        if (paymentInfo == null) {
            if (other.paymentInfo != null)
                return false;
        } else if (!paymentInfo.equals(other.paymentInfo))
            return false;
        if (discriminatorTenant == null) {
            if (other.discriminatorTenant != null)
                return false;
        } else if (!discriminatorTenant.equals(other.discriminatorTenant))
            return false;
        return true;
    }

    /**
     * Appends the fields as stored, that is in their encrypted form, and the tenant through its
     * own toString.
     */
    @Override
    public String toString() {
        return super.toString()
                + " :PaymentInfoChangeTransaction [tenant="
                + discriminatorTenant
                + ", paymentInfoInitial="
                + paymentInfoInitial
                + ", paymentInfoTarget="
                + paymentInfo
                + "]";
    }

}
