/*
 * Maps one row of account_types to the settings of a kind of account: boolean payment
 * requirements, a breach action, a payment mode mask, a grace period, and two amount maps keyed by
 * currency code, each stored in its own table. Apart from the name, the fields have only getters
 * here, so their values come from persistence. A currency with no row in a map reads as null.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

/**
 * A kind of customer account (e.g. trial, corporate): payment rules, the action taken when the
 * credit exposure limit is breached, and per-currency credit limits and initial deposits.
 */
@Entity
@Table(name = "account_types")
public class AccountType implements EntityBase, ServiceInstanceConfigurer {

    private static final long serialVersionUID = 1L;

    /** What happens when a tenant's spend crosses its credit exposure limit. */
    public enum SpendBreachAction {
        ALERT, ALERT_INTERNAL, RESTRICT, SUSPEND, AUTO_PAY
    }

    /**
     * IDENTITY generation leaves id null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "trial")
    private boolean trial;

    @Column(name = "credit_exposure_breach")
    private SpendBreachAction creditExposureBreach;

    @Column(name = "auto_pay_required")
    private boolean autoPayRequired;

    @Column(name = "deposit_required")
    private boolean depositRequired;

    @Column(name = "instantpay_required")
    private boolean instantpayRequired;

    @Column(name = "pre_auth_required")
    private boolean preAuthRequired;

    @Column(name = "notional_billing")
    private boolean notionalBilling;

    /** Bit mask of PaymentMode masks. */
    @Column(name = "payment_modes")
    private Integer paymentModes;

    /**
     * A primitive int, so a new instance that was never loaded reads 0 here.
     */
    @Column(name = "account_restriction_grace_period")
    private int accountRestrictionGracePeriod;

    /**
     * Each entry is one row of account_type_credit_exposure_limits, joined on account_type_id and
     * keyed by currency_code; amount holds up to 19 digits, 4 of them after the point.
     */
    @ElementCollection
    @CollectionTable(name = "account_type_credit_exposure_limits", joinColumns = @JoinColumn(name = "account_type_id"))
    @MapKeyColumn(name = "currency_code")
    @Column(name = "amount", precision = 19, scale = 4)
    private Map<String, BigDecimal> limitCreditExposure = new HashMap<String, BigDecimal>();

    /**
     * This map has the same layout as the credit limits but lives in its own table; initialising
     * both maps keeps lookups free of null checks on a new, unsaved instance.
     */
    @ElementCollection
    @CollectionTable(name = "account_type_initial_deposits", joinColumns = @JoinColumn(name = "account_type_id"))
    @MapKeyColumn(name = "currency_code")
    @Column(name = "amount", precision = 19, scale = 4)
    private Map<String, BigDecimal> initialDeposit = new HashMap<String, BigDecimal>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTrial() {
        return trial;
    }

    public SpendBreachAction getCreditExposureBreach() {
        return creditExposureBreach;
    }

    public boolean isAutoPayRequired() {
        return autoPayRequired;
    }

    public boolean isDepositRequired() {
        return depositRequired;
    }

    public boolean isInstantpayRequired() {
        return instantpayRequired;
    }

    public boolean isPreAuthRequired() {
        return preAuthRequired;
    }

    public boolean isNotionalBilling() {
        return notionalBilling;
    }

    /**
     * Returns the boxed mask, which is null when the column is NULL, so unboxing it into an int
     * without a check would throw.
     */
    public Integer getPaymentModes() {
        return paymentModes;
    }

    public int getAccountRestrictionGracePeriod() {
        return accountRestrictionGracePeriod;
    }

    /** The credit exposure limit in the given currency, or null when none is set. */
    public BigDecimal getLimitCreditExposure(String currencyCode) {
        return limitCreditExposure.get(currencyCode);
    }

    /** The initial deposit in the given currency, or null when none is set. */
    public BigDecimal getInitialDeposit(String currencyCode) {
        return initialDeposit.get(currencyCode);
    }
}
