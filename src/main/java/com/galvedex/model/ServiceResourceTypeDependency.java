/*
 * JPA entity for one row of service_resource_type_dependencies, the child side of
 * ServiceResourceType's dependency list. Its serviceResourceType field holds the
 * service_resource_type_id foreign key, so it must be set for the row to link to its parent. The
 * target is kept only as a name, with no foreign key to the target type.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A dependency of a resource type on another resource type of the service, named by
 * targetServiceResourceName.
 */
@Entity
@Table(name = "service_resource_type_dependencies")
public class ServiceResourceTypeDependency implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Kind of dependency, read from the service definition by name. */
    public enum DependencyType {
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "service_resource_type_id")
    private ServiceResourceType serviceResourceType;

    @Column(name = "dependency_type")
    private DependencyType dependencyType;

    /**
     * A plain string rather than a relation, so the database does not enforce that a resource type
     * of this name exists.
     */
    @Column(name = "target_service_resource_name")
    private String targetServiceResourceName;

    public Long getId() {
        return id;
    }

    public void setServiceResourceType(ServiceResourceType serviceResourceType) {
        this.serviceResourceType = serviceResourceType;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public void setTargetServiceResourceName(String targetServiceResourceName) {
        this.targetServiceResourceName = targetServiceResourceName;
    }
}
