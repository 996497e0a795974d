/*
 * Maps one row of service_configurations: a named value for a service that is tied to its metadata
 * property and to the configurer that set it. The configurer can be a service, an account type or
 * a channel, stored as a type word plus an id instead of a foreign key, and only the name and
 * value can be read back through this class.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * A service-level configuration value set by a configurer (stored as target_type / target_id),
 * e.g. the "EDITOR" entry that names the account configuration editor of a service.
 */
@Entity
@Table(name = "service_configurations")
public class ServiceConfiguration implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Values up to 4000 characters fit the column.
     */
    @Column(length = 4000)
    private String value;

    /**
     * service is the service the value belongs to, and serviceConfigMetadata is the property
     * definition it fills in; both are plain foreign keys.
     */
    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    @ManyToOne
    @JoinColumn(name = "service_config_metadata_id")
    private BaseServiceConfigurationMetadata serviceConfigMetadata;

    /**
     * Saving writes the configurer's entity type into target_type as SERVICE, ACCOUNT_TYPE or
     * CHANNEL and its id into target_id, for example a channel with id 7 becomes CHANNEL and 7.
     * Only these three classes have a type word, so a configurer of any other class cannot be
     * stored. EAGER loading means the configurer is read together with the row.
     */
    @Any(metaColumn = @Column(name = "target_type"), fetch = FetchType.EAGER)
    @AnyMetaDef(idType = "long", metaType = "string", metaValues = {
            @MetaValue(value = "SERVICE", targetEntity = Service.class),
            @MetaValue(value = "ACCOUNT_TYPE", targetEntity = AccountType.class),
            @MetaValue(value = "CHANNEL", targetEntity = Channel.class) })
    @JoinColumn(name = "target_id")
    private ServiceInstanceConfigurer serviceConfigurer;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public void setServiceConfigMetadata(BaseServiceConfigurationMetadata serviceConfigMetadata) {
        this.serviceConfigMetadata = serviceConfigMetadata;
    }

    public void setServiceConfigurer(ServiceInstanceConfigurer serviceConfigurer) {
        this.serviceConfigurer = serviceConfigurer;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
