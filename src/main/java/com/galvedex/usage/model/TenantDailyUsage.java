/*
 * JPA entity for table tenant_daily_usage, where a row holds one tenant's usage (spend) amount for
 * one day; TenantDailyUsageDAO finds rows by tenant and by a day or an inclusive day range.
 */
package com.galvedex.usage.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.EntityBase;
import com.galvedex.model.Tenant;

/**
 * The usage (spend) of a tenant on one day.
 */
@Entity
@Table(name = "tenant_daily_usage")
public class TenantDailyUsage implements EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Identity generation: the id stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * nullable = false: the tenant must be set before the row is persisted.
     */
    @ManyToOne
    @JoinColumn(name = "tenant_id", nullable = false)
    private Tenant tenant;

    /**
     * TemporalType.DATE stores only the calendar date, so any time of day on usageDate is not
     * kept.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "usage_date")
    private Date usageDate;

    /**
     * Starts at zero, so an unset amount is stored as 0, with four decimal places.
     */
    @Column(name = "usage_of_date", precision = 19, scale = 4)
    private BigDecimal usageOfDate = BigDecimal.ZERO;

    public Long getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public Date getUsageDate() {
        return usageDate;
    }

    public void setUsageDate(Date usageDate) {
        this.usageDate = usageDate;
    }

    public BigDecimal getUsageOfDate() {
        return usageOfDate;
    }

    public void setUsageOfDate(BigDecimal usageOfDate) {
        this.usageOfDate = usageOfDate;
    }
}
