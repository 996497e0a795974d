package com.pelvaro.cpbm.platform.util;

import java.io.File;

/**
 * Constants of the connector platform: the temporary folder for bundle resources and the known locales and base names.
 */
public final class CssdkConstants {

    /**
     * Existing folder, ending in a separator, under which bundle resource files are copied before
     * they are imported.
     */
    public static final String TEMPORARY_APPLICATION_RESOURCES_PATH = System.getProperty("java.io.tmpdir")
            + File.separator;

    /**
     * Locales a connector may declare, in the underscore form, for example "en_US".
     */
    public static final String[] SUPPORTED_LOCALES = { "en_US", "ja_JP" };

    /**
     * Base names of the resource files a platform bundle may carry in OSGI-INF/l10n/resources.
     */
    public static final String[] PLATFORM_BUNDLE_RESOURCES_BASE_NAME_ARRAY = { "ApplicationResources" };

    /**
     * The class holds only static constants, so it is final and has no instances.
     */
    private CssdkConstants() {
    }
}
