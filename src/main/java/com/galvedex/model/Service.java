/*
 * Maps one row of services together with the many collections that hang off it: images, instances,
 * four kinds of configuration metadata, resource types, usage types, units of measure, filters and
 * version history. Most child collections are mapped by a service field on the child, so the link
 * is stored only when the child points back at this service; the four metadata sets are the
 * exception and are bound through the child's service_id column. Cascading means saving or
 * deleting a service also saves or deletes its images, metadata, types, filters and version rows,
 * but not its instances. As a ServiceInstanceConfigurer a service can itself be the target of
 * instance and service configuration values.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A service registered from a connector bundle's service definition (type CLOUD or OSS), with its
 * configuration metadata, resource and usage types, filters, images and version history. It is
 * also the configurer of its instances' own configuration values.
 *
 * The metadata sets are keyed by the service_id column of the single metadata table (each set
 * holds only its own kind); the metadata rows own that column, since Hibernate 3 cannot point
 * mappedBy at a property inherited from an entity superclass.
 */
@Entity
@Table(name = "services")
public class Service implements ServiceInstanceConfigurer {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A random UUID is drawn when the object is built, before any save, so a new service already
     * has its key; the 36-character length fits the usual hyphenated string form of a UUID.
     */
    @Column(nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "service_name")
    private String serviceName;

    private String type;

    private String category;

    private String vendor;

    @Column(name = "vendor_version")
    private String vendorVersion;

    @Column(name = "adapter_ref")
    private String adapterRef;

    private Boolean singleton;

    /**
     * A new service starts disabled until setEnabled(true) is called.
     */
    private Boolean enabled = Boolean.FALSE;

    private String locales;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    /**
     * A LinkedHashSet keeps images in the order they were added while in memory. The ServiceImage
     * side owns the link, so each image must have setService called with this service or its
     * service_id stays empty.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private Set<ServiceImage> images = new LinkedHashSet<ServiceImage>();

    /**
     * Without a cascade, instances are saved and deleted on their own; saving or deleting the
     * service does not touch them.
     */
    @OneToMany(mappedBy = "service")
    private List<ServiceInstance> serviceInstances = new ArrayList<ServiceInstance>();

    /**
     * With insertable and updatable false this side never writes service_id, so a metadata row is
     * linked only by the value it holds itself. orphanRemoval deletes a row once it is taken out
     * of the set; the three sets below follow the same rules.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "service_id", insertable = false, updatable = false)
    private Set<ServiceConfigurationMetadata> serviceConfigurationMetadata = new HashSet<ServiceConfigurationMetadata>();

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "service_id", insertable = false, updatable = false)
    private Set<AccountConfigurationServiceConfigMetadata> accountConfigServiceConfigMetadata = new HashSet<AccountConfigurationServiceConfigMetadata>();

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "service_id", insertable = false, updatable = false)
    private Set<AccountControlServiceConfigMetadata> accountControlServiceConfigMetadata = new HashSet<AccountControlServiceConfigMetadata>();

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "service_id", insertable = false, updatable = false)
    private Set<ChannelSettingServiceConfigMetadata> channelSettingServiceConfigMetadata = new HashSet<ChannelSettingServiceConfigMetadata>();

    /**
     * These lists cascade every operation but have no orphanRemoval, so taking an element out of a
     * list only drops it from memory and does not delete its row; each child is linked through its
     * own service field.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private List<ServiceResourceType> serviceResourceTypes = new ArrayList<ServiceResourceType>();

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private List<ServiceUsageType> serviceUsageTypes = new ArrayList<ServiceUsageType>();

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private List<ServiceUsageTypeUom> serviceUsageTypeUoms = new ArrayList<ServiceUsageTypeUom>();

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private List<ServiceFilter> serviceFilters = new ArrayList<ServiceFilter>();

    /**
     * Read-only from here: no setter exists, so version rows are added to the list returned by the
     * getter.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private List<ServiceVersionInfo> serviceVersionInfo = new ArrayList<ServiceVersionInfo>();

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorVersion() {
        return vendorVersion;
    }

    public void setVendorVersion(String vendorVersion) {
        this.vendorVersion = vendorVersion;
    }

    public String getAdapterRef() {
        return adapterRef;
    }

    public void setAdapterRef(String adapterRef) {
        this.adapterRef = adapterRef;
    }

    public Boolean getSingleton() {
        return singleton;
    }

    public void setSingleton(Boolean singleton) {
        this.singleton = singleton;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocales(String locales) {
        this.locales = locales;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Replaces the whole set; the images in it are still linked only if each one points back at
     * this service.
     */
    public void setImages(Set<ServiceImage> images) {
        this.images = images;
    }

    public List<ServiceInstance> getServiceInstances() {
        return serviceInstances;
    }

    public Set<ServiceConfigurationMetadata> getServiceConfigurationMetadata() {
        return serviceConfigurationMetadata;
    }

    /**
     * With orphanRemoval, Hibernate tracks the collection it loaded, so on a loaded service it is
     * safer to clear and refill the set returned by the getter than to pass in a new set here; the
     * same holds for the other three metadata setters.
     */
    public void setServiceConfigurationMetadata(Set<ServiceConfigurationMetadata> serviceConfigurationMetadata) {
        this.serviceConfigurationMetadata = serviceConfigurationMetadata;
    }

    public Set<AccountConfigurationServiceConfigMetadata> getAccountConfigServiceConfigMetadata() {
        return accountConfigServiceConfigMetadata;
    }

    public void setAccountConfigServiceConfigMetadata(
            Set<AccountConfigurationServiceConfigMetadata> accountConfigServiceConfigMetadata) {
        this.accountConfigServiceConfigMetadata = accountConfigServiceConfigMetadata;
    }

    public Set<AccountControlServiceConfigMetadata> getAccountControlServiceConfigMetadata() {
        return accountControlServiceConfigMetadata;
    }

    public void setAccountControlServiceConfigMetadata(
            Set<AccountControlServiceConfigMetadata> accountControlServiceConfigMetadata) {
        this.accountControlServiceConfigMetadata = accountControlServiceConfigMetadata;
    }

    public Set<ChannelSettingServiceConfigMetadata> getChannelSettingServiceConfigMetadata() {
        return channelSettingServiceConfigMetadata;
    }

    public List<ServiceResourceType> getServiceResourceTypes() {
        return serviceResourceTypes;
    }

    public void setServiceResourceTypes(List<ServiceResourceType> serviceResourceTypes) {
        this.serviceResourceTypes = serviceResourceTypes;
    }

    public List<ServiceUsageType> getServiceUsageTypes() {
        return serviceUsageTypes;
    }

    public void setServiceUsageTypes(List<ServiceUsageType> serviceUsageTypes) {
        this.serviceUsageTypes = serviceUsageTypes;
    }

    public List<ServiceUsageTypeUom> getServiceUsageTypeUoms() {
        return serviceUsageTypeUoms;
    }

    public void setServiceUsageTypeUoms(List<ServiceUsageTypeUom> serviceUsageTypeUoms) {
        this.serviceUsageTypeUoms = serviceUsageTypeUoms;
    }

    public List<ServiceFilter> getServiceFilters() {
        return serviceFilters;
    }

    public void setServiceFilters(List<ServiceFilter> serviceFilters) {
        this.serviceFilters = serviceFilters;
    }

    public List<ServiceVersionInfo> getServiceVersionInfo() {
        return serviceVersionInfo;
    }

    /** The discriminators a usage type of this service can be told apart by. */
    public List<ServiceDiscriminator> getServiceUsageTypeDiscriminator(ServiceUsageType serviceUsageType) {
        // A new list is returned, so a caller that adds to or removes from it leaves the usage
        // type's own collection untouched; the discriminator objects themselves are shared.
        List<ServiceDiscriminator> discriminators = new ArrayList<ServiceDiscriminator>();
        // A null usage type or a null discriminator collection both give an empty list rather than
        // null. No field of this service is read, so the result depends only on the usage type
        // passed in.
        if (serviceUsageType != null && serviceUsageType.getServiceUsageTypeDiscriminators() != null) {
            discriminators.addAll(serviceUsageType.getServiceUsageTypeDiscriminators());
        }
        return discriminators;
    }
}
