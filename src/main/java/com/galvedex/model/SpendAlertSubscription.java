/*
 * JPA entity in spend_alert_subscriptions that ties a percentage threshold to an account holder,
 * which may be a Tenant or a User. The holder is mapped with Hibernate's @Any, so the row stores a
 * type code and an id rather than a foreign key to one table.
 */
package com.galvedex.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

import javax.persistence.JoinColumn;

/**
 * A spend alert an account holder subscribed to: alert when spend crosses the given percentage
 * of its budget.
 */
@Entity
@Table(name = "spend_alert_subscriptions")
public class SpendAlertSubscription implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * account_holder_type holds 1 for a Tenant or 4 for a User, and account_holder_id holds that
     * entity's id; only these two classes are listed in the mapping.
     */
    @Any(metaColumn = @Column(name = "account_holder_type"))
    @AnyMetaDef(idType = "long", metaType = "integer", metaValues = {
            @MetaValue(value = "1", targetEntity = Tenant.class),
            @MetaValue(value = "4", targetEntity = User.class) })
    @JoinColumn(name = "account_holder_id")
    private AccountHolder accountHolder;

    /**
     * Precision 19 with scale 4 allows up to 15 integer digits and 4 fractional digits.
     */
    @Column(name = "percentage", precision = 19, scale = 4)
    private BigDecimal percentage;

    public Long getId() {
        return id;
    }

    public AccountHolder getAccountHolder() {
        return accountHolder;
    }

    public void setAccountHolder(AccountHolder accountHolder) {
        this.accountHolder = accountHolder;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }
}
