/*
 * Maps the serviceDefinition XML onto plain Java objects that JAXB fills in through their fields,
 * so each private field name is also the XML name it reads, except for the two attributes renamed
 * to default. The root holds five optional sections, each a nested static class with its own
 * nested element types. A missing section stays null, while every repeated element is exposed
 * through a getter that never returns null. Two abstract bases, Named and BaseProperty, carry the
 * shared name or id, type and validation attributes and define equality on them, so parsed entries
 * can be deduplicated in sets and maps.
 */
package com.pelvaro.cpbm.platform.admin.service.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * JAXB model of a connector's serviceDefinition.xml (schema: serviceDefinition.xsd beside
 * ConnectorManagementServiceImpl).
 */
@XmlRootElement(name = "serviceDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public class BootstrapServiceXmlBean {

    /**
     * Each of the five sections is an optional child element named after its field; an absent one
     * leaves the field null, and the getters below return it as is.
     */
    private Bootstrap bootstrap;

    private ResourceMetadata resourceMetadata;

    private Roles roles;

    private AccountControls accountControls;

    private ChannelSettings channelSettings;

    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    public ResourceMetadata getResourceMetadata() {
        return resourceMetadata;
    }

    public Roles getRoles() {
        return roles;
    }

    public AccountControls getAccountControls() {
        return accountControls;
    }

    public ChannelSettings getChannelSettings() {
        return channelSettings;
    }

    /**
     * Substitutes a fresh empty ArrayList for a null list. Getters store the result back into
     * their field, so an element list absent from the XML becomes an empty list on first access.
     * Later calls return that same instance, and any items a caller adds to it stay in the bean.
     */
    private static <T> List<T> list(List<T> list) {
        return list != null ? list : new ArrayList<T>();
    }

    /** An element identified by its name attribute; equal when of the same class and name. */
    @XmlTransient
    @XmlAccessorType(XmlAccessType.FIELD)
    public abstract static class Named {

        @XmlAttribute
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            // Compares exact runtime classes rather than using instanceof. A Filter and a
            // UsageType both named cpu are therefore unequal, while two Role entries named admin
            // are equal even when their scopes differ. Two null names are also equal.
            return o != null && o.getClass() == getClass() && Objects.equals(name, ((Named) o).name);
        }

        @Override
        public int hashCode() {
            // Matches equals on the name alone; a null name hashes to 0.
            return Objects.hashCode(name);
        }
    }

    /** A configurable property: id, type and validation JSON; equal when of the same class and id. */
    @XmlTransient
    @XmlAccessorType(XmlAccessType.FIELD)
    public abstract static class BaseProperty {

        /**
         * Like Named, this transient base lends its id, type and validation attributes to each
         * Property subclass element.
         */
        @XmlAttribute
        private String id;

        @XmlAttribute
        private String type;

        @XmlAttribute
        private String validation;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public String getValidation() {
            return validation;
        }

        @Override
        public boolean equals(Object o) {
            // Only id decides equality, so two properties with the same id but different type or
            // validation collapse into one entry in a HashSet.
            return o != null && o.getClass() == getClass() && Objects.equals(id, ((BaseProperty) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }
    }

    /** Identity, vendor, connector reference, images, locales and configuration of the service. */
    @XmlType(name = "")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Bootstrap {

        /**
         * locales is read as one raw attribute string and is not split here.
         */
        @XmlAttribute
        private String locales;

        private Id id;

        private Vendor vendor;

        private Connector connector;

        /**
         * Repeated image children collect here in document order; the getter returns an empty list
         * when there are none.
         */
        private List<Image> image;

        private Configuration configuration;

        private AccountConfiguration accountConfiguration;

        public String getLocales() {
            return locales;
        }

        public Id getId() {
            return id;
        }

        public Vendor getVendor() {
            return vendor;
        }

        public Connector getConnector() {
            return connector;
        }

        public List<Image> getImage() {
            return image = list(image);
        }

        public Configuration getConfiguration() {
            return configuration;
        }

        public AccountConfiguration getAccountConfiguration() {
            return accountConfiguration;
        }

        /** The service name, with its type, category and singleton flag. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Id {

            @XmlValue
            private String value;

            @XmlAttribute
            private String type;

            @XmlAttribute
            private String category;

            /**
             * singleton stays a String, so any text, or none, passes to the caller unparsed.
             */
            @XmlAttribute
            private String singleton;

            public String getValue() {
                return value;
            }

            public String getType() {
                return type;
            }

            public String getCategory() {
                return category;
            }

            public String getSingleton() {
                return singleton;
            }
        }

        /** The vendor name and the vendor version of the service. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Vendor {

            /**
             * The element text is the vendor name, and the version attribute sits on the same
             * element.
             */
            @XmlValue
            private String value;

            @XmlAttribute
            private String version;

            public String getValue() {
                return value;
            }

            public String getVersion() {
                return version;
            }
        }

        /** The OSGi bean name of the connector factory. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Connector {

            /**
             * Only the ref attribute is read; any element content is ignored.
             */
            @XmlAttribute
            private String ref;

            public String getRef() {
                return ref;
            }
        }

        /** An image file path and its type. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Image {

            @XmlValue
            private String value;

            @XmlAttribute
            private String type;

            public String getValue() {
                return value;
            }

            public String getType() {
                return type;
            }
        }

        /** The service instance configuration properties. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Configuration {

            /**
             * Each property child of configuration becomes one Property, kept in document order.
             */
            private List<Property> property;

            public List<Property> getProperty() {
                return property = list(property);
            }

            /** A service instance configuration property. */
            @XmlType(name = "")
            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Property extends BaseProperty {

                /**
                 * encrypted, defaultVal and unique are kept as raw attribute strings, unlike
                 * ChannelSettings.Property, which binds its flags as Boolean.
                 */
                @XmlAttribute
                private String encrypted;

                @XmlAttribute
                private String defaultVal;

                @XmlAttribute
                private String unique;

                public String getEncrypted() {
                    return encrypted;
                }

                public String getDefaultVal() {
                    return defaultVal;
                }

                public String getUnique() {
                    return unique;
                }
            }
        }

        /** The account configuration properties and the editor that collects them. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class AccountConfiguration {

            @XmlAttribute
            private String editor;

            /**
             * Shares the property element name with Configuration but binds to this class's own
             * Property, which has no unique attribute.
             */
            private List<Property> property;

            public String getEditor() {
                return editor;
            }

            public List<Property> getProperty() {
                return property = list(property);
            }

            /** An account configuration property. */
            @XmlType(name = "")
            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Property extends BaseProperty {

                @XmlAttribute
                private String encrypted;

                @XmlAttribute
                private String defaultVal;

                public String getEncrypted() {
                    return encrypted;
                }

                public String getDefaultVal() {
                    return defaultVal;
                }
            }
        }
    }

    /** Units of measure, usage types, resource types and filters of the service. */
    @XmlType(name = "")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ResourceMetadata {

        /**
         * Four repeated child lists (uom, usageType, resourceType and filter elements), each empty
         * rather than null through its getter.
         */
        private List<Uom> uom;

        private List<UsageType> usageType;

        private List<ResourceType> resourceType;

        private List<Filter> filter;

        public List<Uom> getUom() {
            return uom = list(uom);
        }

        public List<UsageType> getUsageType() {
            return usageType = list(usageType);
        }

        public List<ResourceType> getResourceType() {
            return resourceType = list(resourceType);
        }

        public List<Filter> getFilter() {
            return filter = list(filter);
        }

        /** A unit of measure named by its raw unit, with its scales. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Uom {

            @XmlAttribute
            private String raw;

            /**
             * A primitive boolean, so an absent discrete attribute reads as false, whereas monthly
             * below is a Boolean that stays null when absent.
             */
            @XmlAttribute
            private boolean discrete;

            @XmlAttribute
            private Boolean monthly;

            /**
             * The scale children of a uom element, read in document order.
             */
            private List<Scale> scale;

            public String getRaw() {
                return raw;
            }

            public boolean getDiscrete() {
                return discrete;
            }

            /**
             * May return null; unboxing it into a boolean without a null check throws
             * NullPointerException.
             */
            public Boolean isMonthly() {
                return monthly;
            }

            public List<Scale> getScale() {
                return scale = list(scale);
            }

            /** A scale of the unit and its conversion factor from the raw unit. */
            @XmlType(name = "")
            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Scale extends Named {

                /**
                 * conversionFactor stays as text here and is not parsed into a number.
                 */
                @XmlAttribute
                private String conversionFactor;

                /**
                 * The XML attribute is named default, which cannot be a Java field name, so it is
                 * bound to isDefault.
                 */
                @XmlAttribute(name = "default")
                private Boolean isDefault;

                @XmlAttribute
                private Boolean monthly;

                public String getConversionFactor() {
                    return conversionFactor;
                }

                public Boolean isDefault() {
                    return isDefault;
                }

                public Boolean isMonthly() {
                    return monthly;
                }
            }
        }

        /** A usage type, its unit of measure and, as content, its discriminator names. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class UsageType extends Named {

            /**
             * uom is a plain string; no link to a Uom object is resolved here.
             */
            @XmlAttribute
            private String uom;

            /**
             * Initialised to false so that an absent discrete attribute yields false rather than
             * null, since JAXB leaves unmentioned fields at their constructed value.
             */
            @XmlAttribute
            private Boolean discrete = false;

            @XmlAttribute
            private Boolean clone;

            @XmlValue
            private List<String> content;

            public String getUom() {
                return uom;
            }

            public Boolean getDiscrete() {
                return discrete;
            }

            public Boolean getClone() {
                return clone;
            }

            public List<String> getContent() {
                return content = list(content);
            }
        }

        /** A filter discriminator. */
        @XmlType(name = "")
        public static class Filter extends Named {
        }

        /** A resource type with its properties, component groups, dependency and generated usages. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class ResourceType extends Named {

            /**
             * componentSelector and constraint are raw attribute strings whose values are not
             * checked here.
             */
            @XmlAttribute
            private String componentSelector;

            @XmlAttribute
            private String constraint;

            /**
             * properties, depends and generates are single optional elements, so unlike the list
             * getters, their getters return null when the element is absent.
             */
            private Properties properties;

            /**
             * Components may appear inside group elements or directly under the resource type;
             * both lists hold the same Group.Component class.
             */
            private List<Group> group;

            private List<Group.Component> component;

            private Depends depends;

            private Generates generates;

            public String getComponentSelector() {
                return componentSelector;
            }

            public String getConstraint() {
                return constraint;
            }

            public Properties getProperties() {
                return properties;
            }

            public List<Group> getGroup() {
                return group = list(group);
            }

            public List<Group.Component> getComponent() {
                return component = list(component);
            }

            public Depends getDepends() {
                return depends;
            }

            public Generates getGenerates() {
                return generates;
            }

            /** The resource type's properties and the editor that collects them. */
            @XmlType(name = "")
            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Properties {

                /**
                 * editor is read from the properties element itself, alongside its repeated
                 * property children.
                 */
                @XmlAttribute
                private String editor;

                private List<Property> property;

                public String getEditor() {
                    return editor;
                }

                public List<Property> getProperty() {
                    return property = list(property);
                }

                /** A resource type property. */
                @XmlType(name = "")
                public static class Property extends BaseProperty {
                }
            }

            /** A named group of components. */
            @XmlType(name = "")
            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Group extends Named {

                /**
                 * A group's component children; an empty group yields an empty list.
                 */
                private List<Component> component;

                public List<Component> getComponent() {
                    return component = list(component);
                }

                /** A resource component and its discriminator. */
                @XmlType(name = "component")
                @XmlAccessorType(XmlAccessType.FIELD)
                public static class Component extends Named {

                    /**
                     * reconfigurable is kept as a string, unlike the Boolean of the same name in
                     * ChannelSettings.Property.
                     */
                    @XmlAttribute
                    private String reconfigurable;

                    @XmlAttribute
                    private String discriminator;

                    public String getReconfigurable() {
                        return reconfigurable;
                    }

                    public String getDiscriminator() {
                        return discriminator;
                    }
                }
            }

            /** The resource type this one depends on, and how. */
            @XmlType(name = "")
            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Depends {

                /**
                 * The element text names the resource type that this one depends on, and the type
                 * attribute says how.
                 */
                @XmlValue
                private String value;

                @XmlAttribute
                private String type;

                public String getValue() {
                    return value;
                }

                public String getType() {
                    return type;
                }
            }

            /** Names of the usage types the resource type generates. */
            @XmlType(name = "")
            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Generates {

                /**
                 * Each usage child element contributes one string to this list, in document order.
                 */
                private List<String> usage;

                public List<String> getUsage() {
                    return usage = list(usage);
                }
            }
        }
    }

    /** Roles the service adds to the portal. */
    @XmlType(name = "")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Roles {

        /**
         * Each role child element becomes one Role; the list keeps duplicates, because the
         * name-based equality only takes effect in sets and maps.
         */
        private List<Role> role;

        public List<Role> getRole() {
            return role = list(role);
        }

        /** A role and the security scope it belongs to. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Role extends Named {

            /**
             * scope is a plain string and plays no part in equality, which Named bases on the name
             * only.
             */
            @XmlAttribute
            private String scope;

            public String getScope() {
                return scope;
            }
        }
    }

    /** Account control properties of the service. */
    @XmlType(name = "")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AccountControls {

        /**
         * The repeated property children of accountControls; the getter never returns null.
         */
        private List<Property> property;

        public List<Property> getProperty() {
            return property = list(property);
        }

        /** An account control property. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Property extends BaseProperty {

            /**
             * unique is a raw attribute string, and equality still rests only on the inherited id.
             */
            @XmlAttribute
            private String unique;

            public String getUnique() {
                return unique;
            }
        }
    }

    /** Channel setting properties of the service. */
    @XmlType(name = "")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ChannelSettings {

        private List<Property> property;

        public List<Property> getProperty() {
            return property = list(property);
        }

        /** A channel setting property. */
        @XmlType(name = "")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Property extends BaseProperty {

            /**
             * These flags are boxed Booleans, so each is null when its attribute is missing, and
             * unboxing a missing one throws NullPointerException.
             */
            @XmlAttribute
            private Boolean reconfigurable;

            @XmlAttribute
            private Boolean encrypted;

            /**
             * Bound to the XML attribute default, which is a Java keyword and cannot name the
             * field; getDefault exposes it.
             */
            @XmlAttribute(name = "default")
            private String defaultValue;

            public Boolean isReconfigurable() {
                return reconfigurable;
            }

            public Boolean isEncrypted() {
                return encrypted;
            }

            public String getDefault() {
                return defaultValue;
            }
        }
    }
}
