/*
 * JPA entity for a usage record, mapped to the usage_data table with a database-generated key. Its
 * attributes form a map keyed by name. The relation is owned by the UsageAttribute side, the
 * UsageAttribute constructor fills the map, and every persistence operation on the record cascades
 * to its attributes. The database enforces uniqueness through the constraint on the instance UUID
 * and reference id, not through any check in this class.
 */
package com.pelvaro.cpbm.platform.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import com.galvedex.model.EntityBase;

/**
 * One usage record collected from a service instance: the resource it is for, the tenant and
 * user, the usage type and raw quantity, and named attributes. A record is stored once: a second
 * record with the same reference id from the same service instance is rejected.
 */
@Entity
@Table(name = "usage_data", uniqueConstraints = @UniqueConstraint(columnNames = { "service_instance_uuid",
        "reference_id" }))
public class UsageData implements EntityBase {

    private static final long serialVersionUID = 1L;

    // Assigned by the identity column on insert, so it is null on a new record until it is
    // persisted; there is no setter.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Forms the unique key together with serviceInstanceUuid, so the same reference id may be
    // stored once for each instance. For example, ref "42" from instance A and ref "42" from
    // instance B can both be stored.
    @Column(name = "reference_id", nullable = false)
    private String referenceId;

    @Column(name = "service_instance_uuid", nullable = false)
    private String serviceInstanceUuid;

    @Column(name = "resource_handle")
    private String resourceHandle;

    @Column(name = "resource_type")
    private String resourceType;

    @Column(name = "tenant_id")
    private Long tenantId;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "type")
    private String type;

    // A precision of 19 with a scale of 4 leaves room for up to 15 digits before the point and 4
    // after it, for example 123456789012345.1234.
    @Column(name = "raw_number", precision = 19, scale = 4)
    private BigDecimal rawNumber;

    // mappedBy makes the usage_data_id column of UsageAttribute the owner, so the link is written
    // from the attribute side, and cascade ALL persists, merges and removes attributes along with
    // the record. @MapKey keys each entry by its name, so a second attribute with the same name
    // replaces the first one in the map.
    @OneToMany(mappedBy = "usageData", cascade = CascadeType.ALL)
    @MapKey(name = "name")
    private Map<String, UsageAttribute> attributes = new HashMap<String, UsageAttribute>();

    /** The attribute of the given name, or null. */
    public UsageAttribute getAttribute(String name) {
        return attributes.get(name);
    }

    public Long getId() {
        return id;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public void setServiceInstanceUuid(String serviceInstanceUuid) {
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    public String getResourceHandle() {
        return resourceHandle;
    }

    public void setResourceHandle(String resourceHandle) {
        this.resourceHandle = resourceHandle;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getRawNumber() {
        return rawNumber;
    }

    public void setRawNumber(BigDecimal rawNumber) {
        this.rawNumber = rawNumber;
    }

    // Returns the live map, not a copy; the UsageAttribute constructor relies on this to add
    // itself.
    public Map<String, UsageAttribute> getAttributes() {
        return attributes;
    }
}
