/*
 * JPA entity that logs one registration or upgrade of a service in service_version_infos. All
 * state comes in through the constructor and only the id is readable, so rows are written once and
 * not changed through this class. The service name and both version strings are stored as text
 * beside the Service link.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A record of one registration or upgrade attempt of a service: the versions, the service
 * definition XML used, the change log ("|"-separated) and whether it succeeded.
 */
@Entity
@Table(name = "service_version_infos")
public class ServiceVersionInfo implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Outcome of the registration or upgrade. */
    public enum ServiceVersionStatus {
        SUCCESS, FAILED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    @Column(name = "service_name")
    private String serviceName;

    @Column(name = "current_version")
    private String currentVersion;

    @Column(name = "previous_version")
    private String previousVersion;

    @Lob
    @Column(name = "service_definition")
    private String serviceDefinition;

    @Lob
    private String changelog;

    private ServiceVersionStatus status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    public ServiceVersionInfo() {
    }

    /**
     * Takes the dates as given; nothing here fills createdAt or updatedAt, so the caller supplies
     * both.
     */
    public ServiceVersionInfo(Service service, String serviceName, String currentVersion, String previousVersion,
            String serviceDefinition, String changelog, ServiceVersionStatus status, Date createdAt, Date updatedAt) {
        this.service = service;
        this.serviceName = serviceName;
        this.currentVersion = currentVersion;
        this.previousVersion = previousVersion;
        this.serviceDefinition = serviceDefinition;
        this.changelog = changelog;
        this.status = status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public Long getId() {
        return id;
    }
}
