/*
 * JPA entity for a named group in service_resource_type_groups. It is a child of
 * ServiceResourceType and the parent of ServiceResourceTypeGroupComponent rows. The group writes
 * its own service_resource_type_id. Its component list is the inverse of each component's
 * serviceResourceGroup field and cascades all operations, so saving or deleting a group does the
 * same to its components.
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
 * A named group of components of a resource type.
 */
@Entity
@Table(name = "service_resource_type_groups")
public class ServiceResourceTypeGroup implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "group_name")
    private String groupName;

    @ManyToOne
    @JoinColumn(name = "service_resource_type_id")
    private ServiceResourceType serviceResourceType;

    /**
     * Inverse side: adding a component to this list does not set its group, so the component's
     * setServiceResourceGroup must be called for service_resource_group_id to be filled.
     */
    @OneToMany(mappedBy = "serviceResourceGroup", cascade = CascadeType.ALL)
    private List<ServiceResourceTypeGroupComponent> serviceResourceGroupComponents = new ArrayList<ServiceResourceTypeGroupComponent>();

    public Long getId() {
        return id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ServiceResourceType getServiceResourceType() {
        return serviceResourceType;
    }

    public void setServiceResourceType(ServiceResourceType serviceResourceType) {
        this.serviceResourceType = serviceResourceType;
    }

    public List<ServiceResourceTypeGroupComponent> getServiceResourceGroupComponents() {
        return serviceResourceGroupComponents;
    }

    /**
     * Replaces the list reference only; the components in the new list are not repointed to this
     * group by this call.
     */
    public void setServiceResourceGroupComponents(List<ServiceResourceTypeGroupComponent> serviceResourceGroupComponents) {
        this.serviceResourceGroupComponents = serviceResourceGroupComponents;
    }
}
