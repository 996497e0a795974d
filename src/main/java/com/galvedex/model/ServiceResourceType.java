/*
 * JPA entity for a resource type of a Service, stored in service_resource_types with a service_id
 * foreign key. It is the parent of five child lists: dependencies, generated usages, properties,
 * groups and group components. Each child maps back through its own serviceResourceType field, and
 * that field writes the foreign key, so a caller must set it on the child as well as add the child
 * to a list here. All five lists cascade every operation from this entity, and only the property
 * list also removes orphans.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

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
 * A kind of resource a service provisions (e.g. a virtual machine), with its properties,
 * component groups, dependencies and the usage it generates.
 */
@Entity
@Table(name = "service_resource_types")
public class ServiceResourceType implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** How many resources of this type an account or user may hold. */
    public enum ResourceConstraint {
        NONE, ACCOUNT, PER_USER, SINGLETON
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    @Column(name = "resource_type_name")
    private String resourceTypeName;

    /**
     * Kept as text of up to 4000 characters and not interpreted by this class; editor below has
     * the same limit.
     */
    @Column(name = "component_selector", length = 4000)
    private String componentSelector;

    /**
     * New instances start with NONE; a row loaded from the database takes its stored ordinal
     * instead.
     */
    @Column(name = "resource_constraint")
    private ResourceConstraint constraint = ResourceConstraint.NONE;

    @Column(length = 4000)
    private String editor;

    @OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
    private List<ServiceResourceTypeDependency> serviceResourceTypeDependencies = new ArrayList<ServiceResourceTypeDependency>();

    @OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
    private List<ServiceResourceTypeGeneratedUsage> serviceResourceGenerate = new ArrayList<ServiceResourceTypeGeneratedUsage>();

    /**
     * With orphan removal, a property taken out of this list is deleted from the database on
     * flush; children taken out of the other lists keep their rows.
     */
    @OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ServiceResourceTypeProperty> serviceResourceTypeProperty = new ArrayList<ServiceResourceTypeProperty>();

    /**
     * Each group keeps its own component list, so a grouped component whose serviceResourceType is
     * also set appears both there and in the all-components list below.
     */
    @OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
    private List<ServiceResourceTypeGroup> serviceResourceGroups = new ArrayList<ServiceResourceTypeGroup>();

    /** All components of this resource type, grouped or not. */
    @OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
    private List<ServiceResourceTypeGroupComponent> serviceResourceGroupsComponents = new ArrayList<ServiceResourceTypeGroupComponent>();

    public Long getId() {
        return id;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public void setResourceTypeName(String resourceTypeName) {
        this.resourceTypeName = resourceTypeName;
    }

    public String getComponentSelector() {
        return componentSelector;
    }

    public void setComponentSelector(String componentSelector) {
        this.componentSelector = componentSelector;
    }

    public ResourceConstraint getConstraint() {
        return constraint;
    }

    public void setConstraint(ResourceConstraint constraint) {
        this.constraint = constraint;
    }

    public String getEditor() {
        return editor;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    /**
     * Replaces the list reference outright; the dependencies in the new list must already point
     * back to this type, or their foreign key is not written.
     */
    public void setServiceResourceTypeDependencies(List<ServiceResourceTypeDependency> serviceResourceTypeDependencies) {
        this.serviceResourceTypeDependencies = serviceResourceTypeDependencies;
    }

    public List<ServiceResourceTypeGeneratedUsage> getServiceResourceGenerate() {
        return serviceResourceGenerate;
    }

    public void setServiceResourceGenerate(List<ServiceResourceTypeGeneratedUsage> serviceResourceGenerate) {
        this.serviceResourceGenerate = serviceResourceGenerate;
    }

    public List<ServiceResourceTypeProperty> getServiceResourceTypeProperty() {
        return serviceResourceTypeProperty;
    }

    public void setServiceResourceTypeProperty(List<ServiceResourceTypeProperty> serviceResourceTypeProperty) {
        this.serviceResourceTypeProperty = serviceResourceTypeProperty;
    }

    public List<ServiceResourceTypeGroup> getServiceResourceGroups() {
        return serviceResourceGroups;
    }

    public void setServiceResourceGroups(List<ServiceResourceTypeGroup> serviceResourceGroups) {
        this.serviceResourceGroups = serviceResourceGroups;
    }

    public List<ServiceResourceTypeGroupComponent> getServiceResourceGroupsComponents() {
        return serviceResourceGroupsComponents;
    }

    public void setServiceResourceGroupsComponents(
            List<ServiceResourceTypeGroupComponent> serviceResourceGroupsComponents) {
        this.serviceResourceGroupsComponents = serviceResourceGroupsComponents;
    }
}
