/*
 * Maps one row of service_instance_configs: a named value of one service instance, tied to the
 * service, to the metadata property it fills in and to the configurer that owns it. The instance
 * link here is the owning side of the instance's config set. The configurer is stored as a type
 * word and an id, so it can be the service, an account type or a channel.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * One configuration value of a service instance, for one metadata property and one configurer
 * (the service, an account type or a channel, stored as target_type / target_id).
 */
@Entity
@Table(name = "service_instance_configs")
public class ServiceInstanceConfig implements EntityBase {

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

    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    /**
     * This field holds the foreign key behind ServiceInstance.serviceInstanceConfig, so a config
     * added to that set is linked only once this is set too.
     */
    @ManyToOne
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    /**
     * The metadata property this value fills in; it can be any subclass of the base metadata type,
     * such as service, account control or channel setting metadata.
     */
    @ManyToOne
    @JoinColumn(name = "service_config_metadata_id")
    private BaseServiceConfigurationMetadata serviceConfigMetadata;

    /**
     * Saving writes the configurer's entity type into target_type as SERVICE, ACCOUNT_TYPE or
     * CHANNEL and its id into target_id; a configurer of any class outside these three has no type
     * word and cannot be stored. The configurer is read together with the row because of EAGER
     * loading.
     */
    @Any(metaColumn = @Column(name = "target_type"), fetch = FetchType.EAGER)
    @AnyMetaDef(idType = "long", metaType = "string", metaValues = {
            @MetaValue(value = "SERVICE", targetEntity = Service.class),
            @MetaValue(value = "ACCOUNT_TYPE", targetEntity = AccountType.class),
            @MetaValue(value = "CHANNEL", targetEntity = Channel.class) })
    @JoinColumn(name = "target_id")
    private ServiceInstanceConfigurer serviceInstanceConfigurer;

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

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public BaseServiceConfigurationMetadata getServiceConfigMetadata() {
        return serviceConfigMetadata;
    }

    public void setServiceConfigMetadata(BaseServiceConfigurationMetadata serviceConfigMetadata) {
        this.serviceConfigMetadata = serviceConfigMetadata;
    }

    public ServiceInstanceConfigurer getServiceInstanceConfigurer() {
        return serviceInstanceConfigurer;
    }

    public void setServiceInstanceConfigurer(ServiceInstanceConfigurer serviceInstanceConfigurer) {
        this.serviceInstanceConfigurer = serviceInstanceConfigurer;
    }
}
