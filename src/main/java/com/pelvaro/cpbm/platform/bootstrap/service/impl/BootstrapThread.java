/*
 * Bootstraps one OSGi bundle when run. The common customization bundle first hands its workflow,
 * validation, property and billing files, plus optional OSGi services, to the customization
 * resource service. A bundle that carries a serviceDefinition.xml is then treated as a connector:
 * the XML is validated, its localized resource files are copied to a temporary folder and imported
 * into the database, the service is registered, and its images, definition, terms-and-conditions
 * and JSP files are copied to a per-service data directory. Any other bundle only has its platform
 * and custom resource files imported. A change-log record per symbolic name keeps the last
 * imported resource version, so versions that are not newer are skipped.
 */
package com.pelvaro.cpbm.platform.bootstrap.service.impl;

import com.pelvaro.cpbm.filters.AccountStatementAdjuster;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;
import com.pelvaro.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.util.CssdkConstants;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;
import com.galvedex.component.rate.filter.RateAdjuster;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.model.ApplicationResourceChangeLog;
import com.galvedex.model.Service;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.impl.ApplicationResourceFiletoDBImporter;
import com.galvedex.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.springframework.osgi.util.OsgiServiceReferenceUtils;
import org.synyx.messagesource.InitializableMessageSource;

/**
 * Holds one bundle and the services it feeds; every collaborator comes through the constructor and
 * is final, so an instance serves that single bundle.
 */
public class BootstrapThread implements Runnable {

	/**
	 * Marker that loadApplicationResources returns when a bundle has no resource files to import;
	 * run compares the returned folder name with the same text to decide whether to register the
	 * service.
	 */
	private static final String NON_APPLICATION_RESOURCES_BUNDLE = "NonApplicationResourcesBundle";

	private final ConnectorManagementService connectorManagementService;
	private final ApplicationResourceFiletoDBImporter applicationResourceImporter;
	private final InitializableMessageSource messageSource;
	private final ApplicationResourceChangeLogService applicationResourceChangeLogService;
	private final Logger logger = Logger.getLogger(BootstrapThread.class);
	private final Bundle bundle;
	private final Configuration config;
	private final CustomizationResourceService customizationResourceService;
	private final List<CustomizationInitializerService> customizationInitializerServices;

	/**
	 * Only stores collaborators; nothing is read or opened until run is called. The second
	 * argument becomes connectorManagementService.
	 */
	public BootstrapThread(Bundle bundle,
			ConnectorManagementService cpbmServiceManagementService,
			ApplicationResourceFiletoDBImporter applicationResourceImporter,
			InitializableMessageSource messageSource,
			ApplicationResourceChangeLogService applicationResourceChangeLogService,
			Configuration config,
			CustomizationResourceService customizationResourceService, List<CustomizationInitializerService> customizationInitializerServices) {
		this.bundle = bundle;
		this.connectorManagementService = cpbmServiceManagementService;
		this.applicationResourceImporter = applicationResourceImporter;
		this.messageSource = messageSource;
		this.applicationResourceChangeLogService = applicationResourceChangeLogService;
		this.config = config;
		this.customizationResourceService = customizationResourceService;
		this.customizationInitializerServices = customizationInitializerServices;
	}

	@Override
	public void run() {
		// Only the stream opened for registration is held here, so the finally block can close it;
		// the validation stream is local to its block.
		InputStream inputStream = null;
		try {
			String symbolicName = bundle.getSymbolicName();
			String bundleVersion = bundle.getVersion().toString();

			// Runs before the connector check so customization resources are in place first; it
			// does nothing for bundles other than the common customization one and logs its own
			// errors.
			initializeCustomizationResources();
			
			logger.debug("> Bootstrapping... " + symbolicName + " v"
					+ bundleVersion);

			if (bundle != null) {
				// The entry is turned into a file: URL because copyConnectorFiles later builds
				// File objects from it; null means the bundle has no definition, so it is handled
				// as a plain resource bundle.
				URL url = bundle.getResource("/serviceDefinition.xml");
				url = fileUrl(url);

				if (url != null) {
					try {
						// This stream is consumed by validation, so registration later opens a
						// fresh stream from the same URL.
						InputStream tempInputStream = url.openConnection()
								.getInputStream();
						ServiceResponse response = new ServiceResponse();
						String serviceName = null;

						try {
							// Returns the service name for a new service; for a known one it
							// throws with the message "Service already registered" and the
							// response carries the existing name and version.
							serviceName = connectorManagementService
									.validateServiceXml(tempInputStream,
											symbolicName, bundleVersion,
											response);
						} catch (ConnectorManagementServiceException cmse) {
							// For a duplicate, files are refreshed and resources re-imported, but
							// serviceName stays null, so the registration block below is skipped.
							if (cmse.getErrorMessage().equals(
									"Service already registered")) {
								logger.info(">> Duplicate Service: "
										+ symbolicName + " v" + bundleVersion);
								try {
									String servicename = response
											.getServiceName();
									if (servicename != null) {
										copyConnectorFiles(url, servicename,
												response.getVersion());
										loadApplicationResources(bundle,
												applicationResourceImporter,
												messageSource, servicename);
									}

								} catch (ConnectorManagementServiceException cmsee) {
									logger.error(">> Error loading resource strings for service: "
											+ symbolicName
											+ " v"
											+ bundleVersion);
								}
							} else {
								logger.error("Error validating bundle service xml for bundle:"
										+ symbolicName
										+ "_"
										+ bundleVersion
										+ " ERROR:" + cmse);
								logger.error("Stopping bundle " + symbolicName);
								// Any other validation error stops the bundle; serviceName stays
								// null, so nothing more happens for it.
								bundle.stop();
							}
						}
						if (serviceName != null) {
							// The return value doubles as a status: null on an invalid version, a
							// skipped import or a copy failure; the marker when there is nothing
							// to import; otherwise the folder that was imported.
							String appResourcestempFolder=  loadApplicationResources(bundle,applicationResourceImporter, messageSource, serviceName);
							// Registration happens only when resources were actually imported; for
							// null or the marker only the debug line below is logged.
							if (appResourcestempFolder!=null && !appResourcestempFolder.equals("NonApplicationResourcesBundle")) {
								logger.debug("URL not null" + url.getFile());
								inputStream = url.openConnection()
										.getInputStream();
								ServiceResponse regResp = connectorManagementService
										.register(inputStream, symbolicName,
												bundleVersion);
								if (regResp.getStatus() == ServiceResponse.Status.FAILURE) {
									// When registration fails with an exception for a reason other
									// than a duplicate, the base names just imported from that
									// folder are deleted, and so is the bundle's change-log entry,
									// so the next start imports again.
									if (regResp.getException() != null && !regResp.getMessage().equals("Service already registered")) {
										logger.debug("Rolling Back Application resources for bundle:"+symbolicName+ " as the service registration failed");
										applicationResourceImporter.deleteFailedBaseNames(appResourcestempFolder);
										ApplicationResourceChangeLog bundleApplicationResChangeLog = applicationResourceChangeLogService.getApplicationResourceChangeLogForBundle(symbolicName);
										if(bundleApplicationResChangeLog!=null)
											applicationResourceChangeLogService.deleteApplicationResourceChangeLog(bundleApplicationResChangeLog);
									}
									ConnectorManagementServiceException exception = (ConnectorManagementServiceException) regResp
											.getException();
									logger.error("Error registering service +symbolicName"
											+ symbolicName
											+ " bundleVersion="
											+ bundleVersion
											+ "ErrorMessage="
											+ exception.getErrorMessage()
											+ " Error trace="
											+ ExceptionUtils
													.getFullStackTrace(exception));
									
								} else {
									// On success the service files are copied under the name and
									// the version the registry returned.
									copyConnectorFiles(url,
											serviceName,
											regResp.getVersion());
								}
							} else
								logger.debug("Service successfully regitered symbolicName: "
										+ symbolicName
										+ " bundleVersion="
										+ bundleVersion);
						}
					} catch (Exception e) {
						// Errors on the connector path are only logged; the bundle itself is not
						// stopped here.
						logger.error("Error processing service bundle -" + e
								+ " symbolicName" + symbolicName
								+ " bundleVersion=" + bundleVersion
								+ " Exception:", e);
					}
				} else {
					logger.debug(symbolicName
							+ " is not a Connector bundle.");
					try {
						// A null service id selects the platform, custom and portal-custom base
						// names instead of the cloud-service one.
						loadApplicationResources(bundle,
								applicationResourceImporter, messageSource,
								null);
					} catch (Exception e) {
						logger.error("Error processing application resource bundle -"
								+ e
								+ " symbolicName"
								+ symbolicName
								+ " bundleVersion=" + bundleVersion, e);
					}

				}
			}
		} catch (Exception e) {
			logger.error("Exception in storing the data..", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("Error while closing the input stream..", e);
				}
			}
		}
	}

	/**
	 * Looks for any overrides of customization specific resources from all the
	 * common OSGi bundle and sets them
	 */
	private void initializeCustomizationResources() {
		// Only the bundle with this symbolic name, compared case-insensitively, supplies
		// customization resources; every other bundle returns at once.
		if (bundle.getSymbolicName().equalsIgnoreCase(
				"citrix.cpbm.custom.common")) {
			try {
				URL workflowsUrl = bundle.getResource("/workflows.xml");
				URL transactionWorkflowMapUrl = bundle
						.getResource("/transactionWorkflowMap.xml");
				URL validationConstraintUrl = bundle
						.getResource("/validation-constraints.xml");
				URL customPropertyUrl = bundle.getResource("/custom.properties");
				URL billingExportConfigUrl = bundle.getResource("/billing-export-config.xml");
				
				// Every stream is opened before any setter runs, so if one of the five files is
				// missing, the resulting exception skips all setters and later steps and is only
				// logged.
				InputStream workflowInputStream = workflowsUrl
						.openConnection().getInputStream();
				InputStream transactionWorkflowMapInputStream = transactionWorkflowMapUrl
						.openConnection().getInputStream();
				InputStream validationInputStream = validationConstraintUrl
						.openConnection().getInputStream();
				InputStream customPropertyInputStream = customPropertyUrl
						.openConnection().getInputStream();
				InputStream billingExportConfigInputStream = billingExportConfigUrl.openConnection().getInputStream();

				customizationResourceService
						.setWorkflows(workflowInputStream);
				customizationResourceService
						.setTransactionWorkflowMap(transactionWorkflowMapInputStream);
				customizationResourceService
						.setValidationConfig(validationInputStream);
				customizationResourceService
						.setCustomProperties(customPropertyInputStream);
				customizationResourceService.setBillingExportConfig(billingExportConfigInputStream);
				customizationResourceService.setCommonOsgiBundle(bundle);

				// For a bundle named a.b this builds (&(objectClass=<TopicSubscriber
				// class>)(Bundle-SymbolicName=a.b)), so only a subscriber published by this same
				// bundle is picked.
				String filterString = new StringBuilder().append("(&")
						.append("(objectClass=")
						.append(TopicSubscriber.class.getName()).append(")")
						.append("(")
						.append(Constants.BUNDLE_SYMBOLICNAME).append("=")
						.append(bundle.getSymbolicName()).append("))")
						.toString();

				ServiceReference<?> serviceReference = OsgiServiceReferenceUtils.getServiceReference(
        				bundle.getBundleContext(), filterString);
				// The subscriber is optional; without one the setter is not called.
				if(serviceReference != null) {
					TopicSubscriber topicSubscriberService = (TopicSubscriber) bundle.getBundleContext().getService(
	        				serviceReference);
						customizationResourceService.setTopicSubscriberService(topicSubscriberService);
				}
				
				// Pricing filters and the statement adjuster are looked up the same way and are
				// set only when found.
				addPricingFilters();
				
				/* Add custom Statement adjusters if available */

				addAccountStatementAdjuster();
				// Initializers run last, after the customization service is populated; an
				// exception from one stops the rest.
				for(CustomizationInitializerService customizationInitializerService: customizationInitializerServices){
					customizationInitializerService.initialize();
				}
			} catch (Exception e) {
				logger.error("Error in setting custom services", e);
			}
		}
	}

	private void copyConnectorFiles(final URL serviceXMLUrl,
			final String serviceName, final String version) {
		// Target is the configured services data path plus name_version, e.g. service "vm" with
		// version "1.0" gives <datapath>/vm_1.0.
		String cssdkFilesDirectory = FilenameUtils
				.concat(config
						.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_services_datapath),
						(serviceName + "_" + version));
		/* to get the images directory */
		URL imagesUrl = this.bundle.getResource("/images");
		// Null when the bundle has no images folder or copying it out failed; then this step is
		// skipped.
		imagesUrl = fileUrl(imagesUrl);
		if (imagesUrl != null) {
			String imagesDirectory = FilenameUtils.concat(cssdkFilesDirectory,
					"images");
			try {
				FileUtils.copyFiles(new File(imagesUrl.toURI()),
						imagesDirectory);
				logger.debug(">> Copying images folder from: " + serviceName
						+ " v" + version);
			} catch (URISyntaxException e) {
				logger.error(">> Failed to copy images folder from: "
						+ serviceName + "v" + version + e);
			}
		}

		/* to get the service xml definition */
		try {
			// The definition file is copied into the directory under its own name; IO and URI
			// errors are logged and the later steps still run.
			org.apache.commons.io.FileUtils.copyFileToDirectory(new File(serviceXMLUrl.toURI()),
					new File(cssdkFilesDirectory));
			logger.debug(">> Copying serviceDefinition folder from: "
					+ serviceName + " v" + version);
		} catch (IOException e) {
			logger.error(">> Failed to copy serviceDefinition folder from: "
					+ serviceName + " v" + version + e);
		} catch (URISyntaxException e) {
			logger.error(">> Failed to copy serviceDefinition folder from: "
					+ serviceName + " v" + version + e);
		}

		/* to get the tnc files directory */
		Enumeration<URL> tncFiles = bundle.findEntries("/",
				"TermsAndConditions*", false);

		while (tncFiles != null && tncFiles.hasMoreElements()) {
			URL tncFilex = tncFiles.nextElement();
			// Each match is resolved again through getResource and fileUrl so it is copied out of
			// the bundle before being opened as a File.
			URL tncFile = this.bundle.getResource(tncFilex.getFile());
			tncFile = fileUrl(tncFile);
			if (tncFile != null) {
				try {
					File file = new File(tncFile.toURI());
					org.apache.commons.io.FileUtils.copyFileToDirectory(file, new File(
							cssdkFilesDirectory));
					logger.debug(">> Copying T&C folder from: " + serviceName
							+ " version:" + version + " url:" + file.getName());
					
				} catch (IOException e) {
					logger.error(">> Failed to copy T&C folder from: "
							+ serviceName + " version:" + version + e);
				} catch (URISyntaxException e) {
					logger.error(">> Failed to copy T&C folder from: "
							+ serviceName + " version:" + version + e);
				}
			}
		}

		/* to get the jsp files directory */
		URL jspSrcUrl = this.bundle.getResource("/jsp");
		jspSrcUrl = fileUrl(jspSrcUrl);
		if (jspSrcUrl != null) {
			try {
				File srcJspDir = new File(jspSrcUrl.toURI());
				// The whole JSP tree is copied into a jsp subfolder only when the source really is
				// a directory.
				if (srcJspDir.exists() && srcJspDir.isDirectory()) {
					String jspTargetDirectory = FilenameUtils.concat(
							cssdkFilesDirectory, "jsp");
					org.apache.commons.io.FileUtils.copyDirectory(srcJspDir, new File(
							jspTargetDirectory));
					logger.debug(">> Copying JSP folder from: " + serviceName
							+ "v" + version);
				}
			} catch (IOException e) {
				logger.error(">> Failed to copy JSP folder from: "
						+ serviceName + "v" + version + e);
			} catch (URISyntaxException e) {
				logger.error(">> Failed to copy JSP folder from: "
						+ serviceName + "v" + version + e);
			}
		}
	}

	/**
	 * A file: URL of the bundle entry that the URL names, as the copies above take files. A
	 * framework hands bundle: URLs, so the entry, or a folder with all its entries, is copied to
	 * the same path in the bundle's data area. Null when the URL is null or the copy fails.
	 */
	private URL fileUrl(URL url) {
		// Null and file: URLs need no copying and pass through unchanged.
		if (url == null || "file".equals(url.getProtocol())) {
			return url;
		}
		try {
			String path = url.getPath();
			// A recursive search under a plain file path finds no entries and returns null, so the
			// single entry is copied; for a folder every entry below it is copied to the same path
			// in the data area, e.g. /images/a.png goes to <data>/images/a.png.
			Enumeration<URL> entries = bundle.findEntries(path, "*", true);
			if (entries == null) {
				org.apache.commons.io.FileUtils.copyURLToFile(url, bundle.getBundleContext().getDataFile(path));
			}
			while (entries != null && entries.hasMoreElements()) {
				URL entry = entries.nextElement();
				// Directory entries end with a slash and are skipped; only files are written.
				if (!entry.getPath().endsWith("/")) {
					org.apache.commons.io.FileUtils.copyURLToFile(entry,
							bundle.getBundleContext().getDataFile(entry.getPath()));
				}
			}
			// The returned URL points at the data-area copy, i.e. the copied file or the folder
			// holding the copies.
			return bundle.getBundleContext().getDataFile(path).toURI().toURL();
		} catch (IOException e) {
			logger.error("Could not copy " + url + " out of bundle " + bundle.getSymbolicName(), e);
			return null;
		}
	}

	/**
	 * Application resources importing logic.
	 * 
	 * @param bundle
	 * @param applicationResourceImporter
	 * @param messageSource
	 * @param serviceXmlId
	 * @throws Exception
	 */
	private String loadApplicationResources(Bundle bundle, ApplicationResourceFiletoDBImporter applicationResourceImporter ,InitializableMessageSource messageSource, String serviceXmlId) throws Exception {
		// bundle name and version default to the bundle's own values
		String sbundleName = bundle.getSymbolicName();
		Version sbundleVersion = bundle.getVersion();

		// The header names the resource version; without it a bundle counts as a resource bundle
		// only through the portal-custom fallback below.
		String applicationResourceVersion = bundle.getHeaders().get(
				"Application-ResourceVersion");

		if (applicationResourceVersion == null) {
			Enumeration<URL> fragmentResourceEnum = bundle.findEntries(
					"OSGI-INF/l10n/resources",
					"PortalCustomApplicationResource*.properties", false);
			// The fallback applies only when PortalCustomApplicationResource files exist; the
			// version, symbolic name and bundle version are then read from the properties file and
			// replace the bundle's own values.
			if(fragmentResourceEnum != null && fragmentResourceEnum.hasMoreElements()){
				URL url = this.bundle.getResource("/PortalCustomApplicationResourceVersion.properties");
					if (url != null) {
						try {
							Properties properties = new Properties();
							properties.load(url.openConnection()
									.getInputStream());
							applicationResourceVersion = properties
									.getProperty("Application-ResourceVersion");
							sbundleName = properties
									.getProperty("Bundle-SymbolicName");
							sbundleVersion = new Version(properties
									.getProperty("Bundle-Version"));
						} catch (Exception e) {
							logger.debug("Bundle: " + sbundleName
									+ " bundle version="
									+ bundle.getVersion()
									+ " may not contain resource bundle.");
							// Any failure reading the properties file is treated as a bundle
							// without resources.
							return NON_APPLICATION_RESOURCES_BUNDLE;
						}
					}
			} else {
					logger.debug("Bundle: " + sbundleName
							+ " bundle version=" + sbundleVersion
							+ " may not contain resource bundle.");
					return NON_APPLICATION_RESOURCES_BUNDLE;
				}
		}
		// matches must cover the whole string: three single digits joined by single characters,
		// e.g. 1.2.3 passes, while 1.2.10 and 1.2 fail and return null.
		if (!applicationResourceVersion.matches("[0-9].[0-9].[0-9]")) {
			logger.error("Invalid pattern for Header-Application-ResourceVersion in bundle with symbolic name ="
					+ sbundleName
					+ " bundle version="
					+ sbundleVersion
					);
			return null;
		}

		// The change log is keyed by the symbolic name, which may have come from the properties
		// file.
		ApplicationResourceChangeLog changeLog = applicationResourceChangeLogService
				.getApplicationResourceChangeLogForBundle(sbundleName);

		// Skipped when the bundle's version is not newer, e.g. stored 1.2.3 and bundle 1.2.3
		// compare to 0. A service bundle is skipped only while its service is still in the
		// registry; otherwise resources are imported again.
		if (changeLog != null
				&& compareApplicationResourceVersions(
						applicationResourceVersion,
						changeLog.getApplication_resource_version()) <= 0){
			if(serviceXmlId!= null){
		        List<Service> currentService = connectorManagementService.getServiceByServiceName(serviceXmlId);
				if (CollectionUtils.isNotEmpty(currentService)) {
					logger.debug("Application resources for bundle -" + sbundleName
							+ " bundle version=" + sbundleVersion
							+ " App resource version from bundle="
							+ applicationResourceVersion
							+ " is not greater then loaded already loaded application resource version="
							+ changeLog.getApplication_resource_version()
							+ " skipping application resource importing to db");
					return null;
				}
			}
			else
			 return null;
			
		}
		String tempBundleApplicationResourcesBaseName = null;
		Map<String, Enumeration<URL>> resourceFileBaseNameMap = new HashMap<String, Enumeration<URL>>();
		if (serviceXmlId != null) {
			// The id is trimmed and stripped of non-alphanumerics, e.g. "My Service-2" becomes
			// "MyService2", giving the base name CloudServiceApplicationResource-MyService2.
			serviceXmlId = serviceXmlId.trim();
			serviceXmlId = serviceXmlId.replaceAll("[^a-zA-Z0-9]+", "");
			tempBundleApplicationResourcesBaseName = "CloudServiceApplicationResource-"
					+ serviceXmlId;
			Enumeration<URL> resourceFileEnumeration = bundle.findEntries(
					"OSGI-INF/l10n/resources",
					"CloudServiceApplicationResource*.properties", false);
			if (resourceFileEnumeration != null) {
				resourceFileBaseNameMap.put(
						"CloudServiceApplicationResource",
						resourceFileEnumeration);
			}
		} else {

			// Only base names that have matching files get a map entry, so an empty map means
			// nothing to import.
			for (String baseName : CssdkConstants.PLATFORM_BUNDLE_RESOURCES_BASE_NAME_ARRAY) {
				Enumeration<URL> tmpResourceEnum = bundle.findEntries(
						"OSGI-INF/l10n/resources", baseName + "*.properties",
						false);
				if (tmpResourceEnum != null) {
					resourceFileBaseNameMap.put(baseName, tmpResourceEnum);
				}
			}

			Enumeration<URL> tmpCustomResourceEnum = bundle.findEntries(
					"OSGI-INF/l10n/resources",
					"CustomApplicationResources*.properties", false);
			if (tmpCustomResourceEnum != null) {
				resourceFileBaseNameMap.put("CustomApplicationResources",
						tmpCustomResourceEnum);
                // The custom base name is registered with the message source only when such files
                // exist.
                messageSource.setCustomApplicationResourceBaseName("CustomApplicationResources");
			}
			Enumeration<URL> tmpfragmentResourceEnum = bundle
					.findEntries("OSGI-INF/l10n/resources",
							"PortalCustomApplicationResource*.properties",
							false);
			if (tmpfragmentResourceEnum != null) {
				resourceFileBaseNameMap.put(
						"PortalCustomApplicationResource",
						tmpfragmentResourceEnum);
			}
		}

		String foldername = null;
		// With no resource files the marker is returned; this is logged as an error only for a
		// service bundle.
		if (resourceFileBaseNameMap.size() > 0) {
			// The folder is the temporary path plus name_version, e.g. "a.b" at 1.0.0 gives
			// <path>a.b_1.0.0. If an old folder cannot be deleted, which File.delete cannot do for
			// a non-empty folder, a millisecond suffix makes a new name.
			foldername = CssdkConstants.TEMPORARY_APPLICATION_RESOURCES_PATH
					+ sbundleName + "_" + sbundleVersion.toString();
			File folder = new File(foldername);
			if (folder.exists()) {
				boolean deletionStatus = folder.delete();
				if (!deletionStatus) {
					foldername = foldername + "_"
							+ System.currentTimeMillis();
					folder = new File(foldername);
				}
			}
			// mkdir creates only the last level; if it fails nothing is imported and null is
			// returned.
			boolean folderCreationStatus = folder.mkdir();
			logger.debug("Created folder" + folder
					+ " folderCreationStatus=" + folderCreationStatus);
			InputStream bundleResouceInputStream;
			if (folderCreationStatus) {
				Set<String> baseNameSet = resourceFileBaseNameMap.keySet();
				for (String baseName : baseNameSet) {
					Enumeration<URL> resourceFileEnumeration = resourceFileBaseNameMap
							.get(baseName);
					while (resourceFileEnumeration.hasMoreElements()) {
						URL bundleResouceURL = resourceFileEnumeration
								.nextElement();
						 bundleResouceInputStream = null;
						 try{
							// The locale part after the last occurrence of the base name is kept,
							// e.g. .../CloudServiceApplicationResource_fr.properties with id
							// MyService2 becomes
							// CloudServiceApplicationResource-MyService2_fr.properties; platform
							// files keep their base name.
							String fileName = bundleResouceURL.getFile();
							if (serviceXmlId != null) {
								fileName = tempBundleApplicationResourcesBaseName
										+ fileName.substring(fileName
												.lastIndexOf(baseName)
												+ baseName.length());
							} else {
								fileName = baseName
										+ fileName.substring(fileName
												.lastIndexOf(baseName)
												+ baseName.length());
							}
							bundleResouceInputStream = bundleResouceURL.openConnection()
									.getInputStream();
							File newfile = new File(folder + File.separator
									+ fileName);
							
							try{
								org.apache.commons.io.FileUtils.copyInputStreamToFile(
										bundleResouceInputStream, newfile);
								newfile = null;
							}
							catch (Exception ex) {
								logger.error("Error writing application resource file to folder -"
										+ ex);
								// A failed write returns null before anything reaches the
								// database, and the folder keeps whatever was already copied.
								return null;
							}
							bundleResouceInputStream.close();
						}
						
						catch (Exception re){
							logger.error(re);
							// Any other failure for a file, such as opening it from the bundle,
							// also aborts with null before the database import.
							return null;
						}
						}	

					} 
				// The import runs only after every file is copied; the folder name is returned so
				// run can roll back by it.
				pushApplicationResourcesToDB(foldername, sbundleName,
						applicationResourceVersion, changeLog);
				return foldername;

			} else {
				logger.error("Cannot load Application resources - Cannot create the folder-"
						+ foldername);
				return null;
			}

		} else {
			if (serviceXmlId != null)
				logger.error("Error-Service Bundle bundle symbolic name="
						+ sbundleName + " bundle version="
						+ sbundleVersion
						+ " does not have application resources");
			return NON_APPLICATION_RESOURCES_BUNDLE;
		}
	}

	/**
	 * Call applicationResourceImporter to import application resource bundle files to db
	 * 
	 * @param foldername
	 * @param bundleSymbolicName
	 * @param applicationResourceVersion
	 * @param changeLog
	 * @throws Exception
	 */
	private void pushApplicationResourcesToDB(String foldername,
			String bundleSymbolicName,String applicationResourceVersion,
			ApplicationResourceChangeLog changeLog) throws Exception {
		try {
			// Imports every file in the folder into the database and refreshes the message source.
			applicationResourceImporter.importToDB(foldername, messageSource);
		} catch (Exception e) {
			logger.error(e);
			// On failure the existing entry is deleted so the next start finds no version and
			// imports again; the exception is rethrown to the caller.
			if (changeLog != null) {
				applicationResourceChangeLogService
						.deleteApplicationResourceChangeLog(changeLog);
			}
			throw e;
		}
		// After a first import a new entry is made; otherwise the existing one gets the new
		// version.
		if (changeLog == null) {
			changeLog = new ApplicationResourceChangeLog();
			changeLog.setBundleSymbolicName(bundleSymbolicName);
		}
		changeLog.setApplication_resource_version(applicationResourceVersion);
		applicationResourceChangeLogService
				.saveApplicationResourceChangeLog(changeLog);

	}

	/**
	 * Function to compare two version strings via Scanner
	 * 
	 * @param bundleVersion
	 * @param existingVersion
	 * @return -1 version.1 smaller that version.2, 0 version.1 equal that
	 *         version.2, 1 version.1 greater that version.2
	 */
	private int compareApplicationResourceVersions(String bundleVersion,
			String existingVersion) {

		// Splits both strings on dots and compares parts as integers, a missing part counting as
		// 0: "1.2.3" against "1.2" gives 3 > 0, so 1; "1.10.0" against "1.9.9" gives 10 > 9, so 1.
		Scanner s1 = new Scanner(bundleVersion);
		Scanner s2 = new Scanner(existingVersion);
		s1.useDelimiter("\\.");
		s2.useDelimiter("\\.");
		// The loop ends once neither scanner has an integer next, so a non-numeric part ends the
		// comparison with 0 if no earlier part differed.
		while (s1.hasNextInt() || s2.hasNextInt()) {
			int v1 = s1.hasNextInt() ? s1.nextInt() : 0;
			int v2 = s2.hasNextInt() ? s2.nextInt() : 0;
			if (v1 < v2) {
				return -1;
			} else if (v1 > v2) {
				return 1;
			}
		}
		return 0;
	}
	/**
	 * Adds custom Statement adjusters if available
	 */
	private void addAccountStatementAdjuster() {
		AccountStatementAdjuster accountStatementAdjuster = null;

		// Only an adjuster published by this same bundle matches, found by class name and symbolic
		// name.
		String filterString = new StringBuilder().append("(&")
		.append("(objectClass=")
		.append(AccountStatementAdjuster.class.getName()).append(")")
		.append("(")
		.append(Constants.BUNDLE_SYMBOLICNAME).append("=")
		.append(bundle.getSymbolicName()).append("))")
		.toString();
		ServiceReference<?> serviceReference = OsgiServiceReferenceUtils.getServiceReference(
				bundle.getBundleContext(), filterString);
		if (serviceReference != null){
			logger.debug("..Got accountStatementAdjuster..."+serviceReference.getClass().getClassLoader());
			accountStatementAdjuster = (AccountStatementAdjuster) bundle.getBundleContext()
					.getService(serviceReference);
		}

		// The adjuster is set only when the service lookup succeeds.
		if(accountStatementAdjuster != null){
			customizationResourceService.setAccountStatementAdjuster(accountStatementAdjuster);
		}
	}
	
	/**
	 * Adds custom Pricing filters if available
	 */
	private void addPricingFilters() {
		String taxEngineListBeanName = "taxEngineList";
		String discountEngineListBeanName = "discountEngineList";
		
		List<RateAdjuster> discountEngineList = null;
		List<RateAdjuster> taxEngineList = null;
		// Both lists are looked up as java.util.List services of this bundle, told apart by the
		// Spring bean-name property, e.g.
		// (&(objectClass=java.util.List)(Bundle-SymbolicName=x)(org.springframework.osgi.bean.name=discountEngineList)).
		String filterString = new StringBuilder().append("(&").append("(objectClass=").append(List.class.getName())
				.append(")").append("(").append(Constants.BUNDLE_SYMBOLICNAME).append("=")
				.append(bundle.getSymbolicName()).append(")")
				.append("(org.springframework.osgi.bean.name=")
				.append(discountEngineListBeanName).append(")")
				.append(")").toString();
		ServiceReference<?> serviceReference = OsgiServiceReferenceUtils.getServiceReference(bundle.getBundleContext(),
				filterString);
		if (serviceReference != null) {
			logger.debug("..Got you discountEngineList..." + serviceReference.getClass().getClassLoader());
			discountEngineList = (List<RateAdjuster>) bundle.getBundleContext().getService(serviceReference);
		}		
				
		// Same filter shape with the tax list's bean name.
		filterString = new StringBuilder().append("(&").append("(objectClass=").append(List.class.getName()).append(")")
				.append("(").append(Constants.BUNDLE_SYMBOLICNAME).append("=")
				.append(bundle.getSymbolicName()).append(")")
				.append("(org.springframework.osgi.bean.name=")
				.append(taxEngineListBeanName).append(")")
				.append(")").toString();
		serviceReference = OsgiServiceReferenceUtils.getServiceReference(bundle.getBundleContext(), filterString);
		if (serviceReference != null) {
			taxEngineList = (List<RateAdjuster>) bundle.getBundleContext().getService(serviceReference);
		}

		// Each list is set on its own, so a bundle may supply only discounts or only taxes.
		if (discountEngineList != null) {
			customizationResourceService.setDiscountRateAdjusters(discountEngineList);
		}
		if (taxEngineList != null) {
			customizationResourceService.setTaxRateAdjusters(taxEngineList);
		}

	}
}
