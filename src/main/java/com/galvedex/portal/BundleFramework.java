/*
 * Runs as an auto-started SmartLifecycle bean of phase 0 that owns one Felix instance at a time.
 * start builds a fresh cache folder and framework, publishes the beans, installs and starts the
 * jars, and bootstraps the started bundles inside transactions. A framework failure aborts the
 * context start, while a bundle that fails to install or start is logged and left out.
 */
package com.galvedex.portal;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ClassUtils;
import org.synyx.messagesource.InitializableMessageSource;

import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.impl.ApplicationResourceFiletoDBImporter;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.pelvaro.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.bootstrap.service.impl.BootstrapThread;

/**
 * The embedded OSGi framework (Apache Felix) of the connector and customization bundles, started
 * with the context and stopped when it closes. BootstrapActivator is its system bundle activator;
 * it exports the named packages of the classpath to the bundles, installs and starts each jar of
 * the bundles folder, bootstraps each started bundle as the portal user and then loads the
 * connectors of the registered services.
 */
public class BundleFramework implements SmartLifecycle {

    private static Logger logger = Logger.getLogger(BundleFramework.class);

    @Autowired
    private ApplicationContext context;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Folder that start scans for files ending in .jar; a missing folder means no bundles.
     */
    private String bundlesFolder;

    /**
     * Packages the system bundle exports from the classpath, in the OSGi system-packages-extra
     * format of comma-separated entries.
     */
    private String exportedPackages;

    private List<Object> publishedBeans = new ArrayList<Object>();

    /**
     * Set by start and cleared by stop; isRunning reports whether it is set.
     */
    private Felix framework;

    private File storage;

    public void setBundlesFolder(String bundlesFolder) {
        this.bundlesFolder = bundlesFolder;
    }

    public void setExportedPackages(String exportedPackages) {
        this.exportedPackages = exportedPackages;
    }

    /** Beans that the bundles look up as services, each under the interfaces it implements. */
    public void setPublishedBeans(List<Object> publishedBeans) {
        this.publishedBeans = publishedBeans;
    }

    @Override
    public void start() {
        try {
            // A new temporary folder per start keeps runs from sharing a bundle cache; the
            // clean-on-first-init setting empties it when Felix first initializes.
            storage = Files.createTempDirectory("felix-cache").toFile();
            Map<String, Object> config = new HashMap<String, Object>();
            config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
            config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, exportedPackages);
            // Turns off Felix's URL handlers service, which would otherwise install JVM-wide URL
            // stream handler factories.
            config.put(FelixConstants.SERVICE_URLHANDLERS_PROP, "false");
            // BootstrapActivator becomes an activator of the system bundle, so it starts and stops
            // with the framework itself.
            config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP,
                    Collections.<BundleActivator>singletonList(new BootstrapActivator()));
            framework = new Felix(config);
            framework.start();
            for (Object bean : publishedBeans) {
                // Each bean is registered under every interface it implements, inherited ones
                // included, with no service properties.
                framework.getBundleContext().registerService(
                        ClassUtils.getAllInterfacesAsSet(bean).stream().map(Class::getName).toArray(String[]::new),
                        bean, null);
            }
        } catch (Exception e) {
            // Only failures up to this point abort startup; bundle failures below are only logged.
            throw new IllegalStateException("The bundle framework did not start", e);
        }
        File[] jars = new File(bundlesFolder).listFiles((folder, name) -> name.endsWith(".jar"));
        List<Bundle> bundles = new ArrayList<Bundle>();
        // listFiles returns null for a missing or unreadable folder, which is taken as no jars;
        // jar order follows listFiles, whose order is not specified.
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                bundles.add(framework.getBundleContext().installBundle(jar.toURI().toString()));
            } catch (Exception e) {
                logger.error("Could not install bundle " + jar, e);
            }
        }
        // Every jar is installed before any starts, so a bundle importing packages from a jar
        // later in the list can still resolve.
        for (Bundle bundle : bundles) {
            try {
                bundle.start();
            } catch (Exception e) {
                logger.error("Could not start bundle " + bundle.getLocation(), e);
            }
        }
        bootstrap(bundles);
    }

    /** Runs BootstrapThread for each started bundle, then loads the connectors, as the portal user. */
    private void bootstrap(List<Bundle> bundles) {
        final List<CustomizationInitializerService> initializers = new ArrayList<CustomizationInitializerService>(
                context.getBeansOfType(CustomizationInitializerService.class).values());
        TransactionTemplate transaction = new TransactionTemplate(transactionManager);
        try {
            for (final Bundle bundle : bundles) {
                // Bundles that failed to start are not ACTIVE and are skipped.
                if (bundle.getState() != Bundle.ACTIVE) {
                    continue;
                }
                // registering a service's roles signs the portal user out again
                Main.loginAsPortal(context);
                // run is called directly, so bundles bootstrap one by one on this thread, each in
                // its own transaction; an exception rolls that bundle back and ends the loop.
                transaction.execute(status -> {
                    new BootstrapThread(bundle, context.getBean(ConnectorManagementService.class),
                            context.getBean(ApplicationResourceFiletoDBImporter.class),
                            context.getBean("messageSource", InitializableMessageSource.class),
                            context.getBean(ApplicationResourceChangeLogService.class),
                            context.getBean(Configuration.class),
                            context.getBean(CustomizationResourceService.class), initializers).run();
                    return null;
                });
            }
            Main.loginAsPortal(context);
            // Connectors load only after every bundle is bootstrapped, in a transaction of their
            // own.
            transaction.execute(status -> {
                context.getBean(ConnectorManagementService.class).loadConnectorsToSystem();
                return null;
            });
        } finally {
            // Clearing in finally leaves no security context on this thread after startup, even
            // when bootstrapping throws.
            SecurityContextHolder.clearContext();
        }
        // Lists every installed bundle, the system bundle included, not only the bootstrapped
        // ones.
        logger.info("Bootstrapped bundles " + Arrays.asList(framework.getBundleContext().getBundles()));
    }

    @Override
    public void stop() {
        try {
            framework.stop();
            framework.waitForStop(10000);
        } catch (Exception e) {
            logger.error("The bundle framework did not stop", e);
        }
        // Cleared, and the cache deleted, even when stopping failed, so isRunning turns false.
        framework = null;
        FileUtils.deleteQuietly(storage);
    }

    @Override
    public boolean isRunning() {
        return framework != null;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable callback) {
        stop();
        // The callback runs only after stop returns, so this bean shuts down synchronously.
        callback.run();
    }

    @Override
    public int getPhase() {
        // Phase 0 starts it after beans of lower phases and stops it before them.
        return 0;
    }
}
