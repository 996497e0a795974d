/*
 * Maps one row of application_resource_change_logs, pairing a bundle's symbolic name with a
 * version string; both are plain strings with getters and setters, and the database assigns the id
 * on insert.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The application resource version last applied for a bundle.
 */
@Entity
@Table(name = "application_resource_change_logs")
public class ApplicationResourceChangeLog implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "bundle_symbolic_name")
    private String bundleSymbolicName;

    /**
     * The bean property keeps the underscored name, so reflection or query paths must use
     * application_resource_version rather than a camel-case form.
     */
    @Column(name = "application_resource_version")
    private String application_resource_version;

    public Long getId() {
        return id;
    }

    public String getBundleSymbolicName() {
        return bundleSymbolicName;
    }

    public void setBundleSymbolicName(String bundleSymbolicName) {
        this.bundleSymbolicName = bundleSymbolicName;
    }

    public String getApplication_resource_version() {
        return application_resource_version;
    }

    public void setApplication_resource_version(String application_resource_version) {
        this.application_resource_version = application_resource_version;
    }
}
