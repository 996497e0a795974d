/*
 * Maps one row of service_instances: a named instance of one service with its configuration
 * values, the event marker of the last usage collection and a lock flag. Identity is the UUID
 * drawn when the object is built, which equals and hashCode both use, so an instance keeps the
 * same identity before and after the database gives it an id.
 */
package com.galvedex.model;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A configured instance of a service (e.g. one cloud deployment), identified by its UUID, with its
 * configuration values and the usage event marker of the last collection.
 */
@Entity
@Table(name = "service_instances")
public class ServiceInstance implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Drawn at construction and never changed afterwards, since no setter exists; loaded rows take
     * the stored value instead.
     */
    @Column(nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    private String name;

    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    /**
     * The config rows own the link, so each must have setServiceInstance called with this
     * instance; orphanRemoval deletes a config row once it is taken out of this set.
     */
    @OneToMany(mappedBy = "serviceInstance", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ServiceInstanceConfig> serviceInstanceConfig = new HashSet<ServiceInstanceConfig>();

    @Column(name = "event_marker")
    private String eventMarker;

    /**
     * A primitive, so false unless set.
     */
    @Column(name = "lock_job")
    private boolean lockJob;

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Service getService() {
        return service;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setService(Service service) {
        this.service = service;
    }

    /** The category of the instance's service. */
    public String getCategory() {
        // Gives null when no service is linked, instead of failing.
        return service == null ? null : service.getCategory();
    }

    public Set<ServiceInstanceConfig> getServiceInstanceConfig() {
        return serviceInstanceConfig;
    }

    public void setEventMarker(String eventMarker) {
        this.eventMarker = eventMarker;
    }

    public void setLockJob(boolean lockJob) {
        this.lockJob = lockJob;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false. Two objects with the same
        // UUID are equal even if only one has been saved.
        return other instanceof ServiceInstance && getUuid().equals(((ServiceInstance) other).getUuid());
    }

    @Override
    public int hashCode() {
        // Built from the same UUID as equals, so the hash does not change when the id is assigned
        // on save and the instance stays findable in a HashSet.
        return getUuid().hashCode();
    }
}
