/*
 * Maps a channel's catalog, its supported currencies and who created or removed it. The channel
 * link is owned by the channel's catalog_id column, so it is read here but set only from the
 * Channel side. The ordered getters copy the currency set into a list sorted by currency id, with
 * entries lacking a currency or an id first.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The catalog of a channel: its product bundles, channel prices and supported currencies.
 */
@Entity
@Table(name = "catalogs")
@SoftDelete
public class Catalog implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @Column(length = 4000)
    private String description;

    private String code;

    /**
     * Inverse side: the foreign key is channels.catalog_id, so this field is only read here and
     * the link is made through Channel.setCatalog.
     */
    @OneToOne(mappedBy = "catalog")
    private Channel channel;

    /**
     * Cascade ALL without orphanRemoval: saving the catalog saves new currencies, but taking one
     * out of the set leaves its row in place.
     */
    @OneToMany(mappedBy = "catalog", cascade = CascadeType.ALL)
    private Set<SupportedCurrency> supportedCurrencies = new HashSet<SupportedCurrency>();

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    public Catalog() {
    }

    public Catalog(String name, String description, String code, Set<SupportedCurrency> supportedCurrencies,
            User createdBy) {
        this.name = name;
        this.description = description;
        this.code = code;
        // A null argument keeps the empty default set; any other set is used as given, not copied.
        if (supportedCurrencies != null) {
            this.supportedCurrencies = supportedCurrencies;
        }
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Channel getChannel() {
        return channel;
    }

    public Set<SupportedCurrency> getSupportedCurrencies() {
        return supportedCurrencies;
    }

    public void setSupportedCurrencies(Set<SupportedCurrency> supportedCurrencies) {
        // Replaces the set itself and accepts null; the ordered getters treat null as empty.
        this.supportedCurrencies = supportedCurrencies;
    }

    /**
     * The supported currencies ordered by the id of their currency value.
     */
    public List<SupportedCurrency> getSupportedCurrenciesByOrder() {
        // Sorts a copy, so the stored set is untouched and each call returns a new list.
        List<SupportedCurrency> list = new ArrayList<SupportedCurrency>();
        if (supportedCurrencies != null) {
            list.addAll(supportedCurrencies);
        }
        Collections.sort(list, new Comparator<SupportedCurrency>() {

            @Override
            public int compare(SupportedCurrency a, SupportedCurrency b) {
                // Example: ids 3, null and 1 sort as null, 1, 3; a missing currency counts the
                // same as a missing id.
                Long x = a.getCurrency() == null ? null : a.getCurrency().getId();
                Long y = b.getCurrency() == null ? null : b.getCurrency().getId();
                if (x == null || y == null) {
                    // Null ranks below any id, and two nulls compare equal.
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return x.compareTo(y);
            }
        });
        return list;
    }

    /**
     * The currency values of {@link #getSupportedCurrenciesByOrder()}, in the same order.
     */
    public List<CurrencyValue> getSupportedCurrencyValuesByOrder() {
        List<CurrencyValue> values = new ArrayList<CurrencyValue>();
        for (SupportedCurrency supportedCurrency : getSupportedCurrenciesByOrder()) {
            // A supported currency without a currency value adds null here, at the front of the
            // list.
            values.add(supportedCurrency.getCurrency());
        }
        return values;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Date getRemoved() {
        return removed;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public User getRemovedBy() {
        return removedBy;
    }

    public void setRemovedBy(User removedBy) {
        this.removedBy = removedBy;
    }
}
