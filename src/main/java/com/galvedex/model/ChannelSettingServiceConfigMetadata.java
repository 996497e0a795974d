/*
 * Maps channel-setting metadata rows, stored in the shared table with metadata_type
 * CHANNEL_SETTING, and adds a reconfigurable flag.
 */
package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Channel setting property of a service; instances hold one value per channel.
 */
@Entity
@DiscriminatorValue("CHANNEL_SETTING")
public class ChannelSettingServiceConfigMetadata extends BaseServiceConfigurationMetadata {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it can be null.
     */
    private Boolean reconfigurable;

    public ChannelSettingServiceConfigMetadata() {
    }

    /**
     * Leaves unique at its FALSE default and propertyOrder at 0; set those through the base
     * setters.
     */
    public ChannelSettingServiceConfigMetadata(Service service, Boolean reconfigurable, String name, String type,
            String validation, Boolean isEncrypted, String defaultVal) {
        setService(service);
        this.reconfigurable = reconfigurable;
        setName(name);
        setType(type);
        setValidation(validation);
        setIsEncrypted(isEncrypted);
        setDefaultVal(defaultVal);
    }
}
