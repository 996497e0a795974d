/*
 * Reads per-stream billing export settings from an XML resource at startup, keeps them in a map
 * keyed by stream name, and makes sure a database sequence exists for the shared "stream_sequence"
 * and for each configured stream. At export time, process builds a temporary file name and a final
 * file name from patterns filled with the current date and sequence values. It then transforms the
 * given result object into the temporary file with the stream's XSL resource, copies that file
 * into the stream's target folder, hands it to RemoteTransfer and deletes the temporary copy.
 * initialize must run first, since the map starts empty and getStreamConfiguration and process
 * depend on it and on the sequences it creates.
 */
package com.pelvaro.cpbm.billing.export.stream.service.impl;

import com.pelvaro.cpbm.billing.export.model.BillingExport;
import com.pelvaro.cpbm.billing.export.model.ExportStream;
import com.pelvaro.cpbm.billing.export.model.Sequence;
import com.pelvaro.cpbm.billing.export.model.StreamConfiguration;
import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.service.StreamExportService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.util.CssdkConstants;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.SequenceService;
import com.galvedex.service.exceptions.BillingExportJobException;
import com.galvedex.service.exceptions.MaximumBoundException;
import com.galvedex.service.exceptions.MinimumBoundException;
import com.galvedex.service.external.exception.NoSuchSequenceException;
import com.galvedex.utils.DateUtils;
import com.galvedex.utils.Transformer;
import com.galvedex.utils.transfer.RemoteTransfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

@Service("streamExportService")
public class StreamExportServiceImpl implements StreamExportService,
        CustomizationInitializerService {

    private static final Logger logger = Logger.getLogger(StreamExportServiceImpl.class);

    @Autowired
    private CustomizationResourceService customizationResourceService;

    /**
     * Replaced as a whole by initialize with a map built from the XML; until then it is empty, so
     * every lookup returns null.
     */
    private Map<String, StreamConfiguration> streamConfigurationMap = new LinkedHashMap<String, StreamConfiguration>();

    @Autowired
    private SequenceService sequenceService;

    /**
     * Supplies the local export root directory and the remote base URL read in exportBatchFile and
     * createBatchFile.
     */
    @Autowired
    private Configuration config;

    @Override
    public StreamConfigurationInstance getStreamConfiguration(String name) {
        StreamConfiguration streamConfiguration = streamConfigurationMap.get(name);
        if (streamConfiguration == null) {
            return null;
        }
        StreamConfiguration targetStreamConfiguration = new StreamConfiguration(
                streamConfiguration.getStreamName(), streamConfiguration.getFileNamePattern(),
                streamConfiguration.getTransformxsl(), streamConfiguration.getBatchSize(),
                streamConfiguration.getSequenceList(), streamConfiguration.getExportURL());
        StreamConfigurationInstance streamConfigurationInstance = new StreamConfigurationInstance(
                targetStreamConfiguration);
        return streamConfigurationInstance;
    }

    @Override
    public void initialize() {
        logger.trace("###initialize-StreamExportService-starts###");
        // When no config resource is available the map keeps its previous contents, but the shared
        // sequence is still ensured below.
        InputStream inputStream = customizationResourceService.getBillingExportConfig();
        if (inputStream != null) {
            BillingExport billingExport = unmarshallXml(inputStream);
            streamConfigurationMap = getStreamConfigurationMap(billingExport);

            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error("Error closing StreamExportService stream.", e);
            }
        }
        // create DB sequence
        createBillingSequence();
        logger.trace("###initialize-StreamExportService-ends###");
    }

    @Override
    public void process(StreamResult targetTransformObj,
                        StreamConfigurationInstance streamConfigurationInstance) {
        logger.debug("process() starts for ###"
                + streamConfigurationInstance.getStreamConfiguration().getStreamName());
        try {

            // Passing "stream" as the name makes the temporary file draw from the shared
            // "stream_sequence"; for stream "inv" the pattern becomes "inv_temp_%d_%s".
            String tempFileName = getFileName("stream", streamConfigurationInstance
                    .getStreamConfiguration().getStreamName()
                    + "_temp_%d_%s");
            // Both names are built before the transform, so both sequences advance even if the
            // batch file is never written.
            String exportFileName = getFileName(streamConfigurationInstance.getStreamConfiguration()
                    .getStreamName(), streamConfigurationInstance.getStreamConfiguration()
                    .getFileNamePattern());

            File file = createBatchFile(streamConfigurationInstance.getStreamConfiguration()
                    .getStreamName(), targetTransformObj, tempFileName, streamConfigurationInstance
                    .getStreamConfiguration().getTransformxsl());

            // createBatchFile returns null when the transform fails; the export is then skipped
            // and process ends normally without throwing.
            if (file != null) {
                exportBatchFile(file, exportFileName, streamConfigurationInstance
                        .getStreamConfiguration().getStreamName(), streamConfigurationInstance
                        .getStreamConfiguration().getExportURL());
            }

        } catch (NoSuchSequenceException e) {
            throw new BillingExportJobException("NoSuchSequenceException", e);
        } catch (MaximumBoundException e) {
            throw new BillingExportJobException("MaximumBoundException", e);
        } catch (MinimumBoundException e) {
            throw new BillingExportJobException("MinimumBoundException", e);
        } catch (IOException e) {
            throw new BillingExportJobException("IOException", e);
        } catch (Exception e) {
            throw new BillingExportJobException("Exception", e);
        }
        logger.debug("process() ends for ###"
                + streamConfigurationInstance.getStreamConfiguration().getStreamName());
    }

    private void exportBatchFile(File file, String exportFileName, String streamName,
            String exportURL) throws IOException {

        String localDirectoryPath = config
                .getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_export_directory);

        // Target folder is <export directory>/<stream>/target, or the fallback path chosen by
        // checkFolderExists.
        String folderLocation = checkFolderExists(localDirectoryPath + File.separator + streamName
                + File.separator + "target", streamName);
        File exportFile = new File(folderLocation + File.separator + exportFileName);
        FileCopyUtils.copy(file, exportFile);
        logger.info("..batch file written to." + exportFile.getAbsolutePath());
        String exportConfigUrl = config
                .getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_export_URL);
        String targetUrl = exportURL;
        String sourceUrl = exportFile.getAbsolutePath();
        // Arguments are the configured base URL, the stream's own export URL and the absolute path
        // of the copy just written.
        RemoteTransfer.exportFile(exportConfigUrl, targetUrl, sourceUrl);
        // Reached only if the copy and the transfer both return without an exception; an
        // IOException leaves the temporary file in place.
        file.delete();

    }

    private File createBatchFile(String streamName, Object targetTransformObj, String fileName,
            String transformxsl) {

        String localDirectoryPath = config
                .getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_export_directory);

        // Temporary files go under <export directory>/<stream>/tmp.
        String tempFolderLocation = checkFolderExists(localDirectoryPath + File.separator
                + streamName + File.separator + "tmp", streamName);

        File file = new File(tempFolderLocation + File.separator + fileName);

        InputStream fis = customizationResourceService
                .getClasspathResource(transformxsl);

        boolean batchFileCreated = true;
        // Any exception from the transform, including a missing or unreadable XSL resource, is
        // caught here and turns into a null return.
        try {
            Transformer.transform(targetTransformObj, file, fis);
        } catch (Exception e) {
            logger.error("MinimumBoundException createBatchFile .", e);
            batchFileCreated = false;
        }

        if (batchFileCreated) {
            logger.debug("batch file created with file name.." + file.getAbsolutePath());
            return file;
        } else {
            logger.debug("batch file creation failed.." + fileName);
            return null;
        }
    }

    private String getFileName(String streamName, String fileNamePattern)
            throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException {

        // Placeholders are plain text tokens replaced in one pass by replaceEach, not format
        // specifiers. For example, "inv_%d_%s.xml" with a next sequence value of "42" becomes
        // "inv_" + current date string + "_42.xml".
        boolean seq = StringUtils.contains(fileNamePattern, "%s");
        boolean date = StringUtils.contains(fileNamePattern, "%d");
        String fileName = fileNamePattern;
        String[] searchPattern = null;
        String[] replacement = null;
        String dateFormat = null;
        String sequence = null;

        if (seq && date) {
            // seq and date both needs to change
            searchPattern = new String[] { "%d", "%s" };
            dateFormat = DateUtils.getSimpleDateString(new Date());
            // The sequence is looked up as streamName + "_sequence", matching the names created in
            // createBillingSequence; a missing one throws NoSuchSequenceException to the caller.
            sequence = sequenceService.nextValue(streamName + "_sequence");
            replacement = new String[] { dateFormat, sequence };

        } else if (seq) {
            // only seq need to change
            searchPattern = new String[] { "%s" };
            sequence = sequenceService.nextValue(streamName + "_sequence");
            replacement = new String[] { sequence };
        } else {
            // only date need to change
            searchPattern = new String[] { "%d" };
            dateFormat = DateUtils.getSimpleDateString(new Date());
            replacement = new String[] { dateFormat };

        }

        if (searchPattern != null) {

            fileName = StringUtils.replaceEach(fileNamePattern, searchPattern, replacement);
            // convert file name
        }
        return fileName;

    }

    /**
     * Returns folderPath if it already is a directory or mkdirs creates it. Otherwise it returns
     * TEMPORARY_APPLICATION_RESOURCES_PATH/folderName/ whether or not that directory could be
     * created.
     */
    private String checkFolderExists(String folderPath, String folderName) {
        File f = new File(folderPath);
        String finalFileName;
        if (f.exists() && f.isDirectory()) {
            logger.debug(folderName + "....checkFolderExists  folderPath does exists...");
            finalFileName = folderPath;
        } else {
            boolean directoryCreated = f.mkdirs();
            if (!directoryCreated) {
                // fall back to the temporary application resources path
                finalFileName = CssdkConstants.TEMPORARY_APPLICATION_RESOURCES_PATH
                        + File.separator
                        + folderName + File.separator;
                File f1 = new File(finalFileName);
                directoryCreated = f1.mkdirs();
            } else {
                finalFileName = folderPath;

            }
        }
        return finalFileName;
    }

    private Map<String, StreamConfiguration> getStreamConfigurationMap(BillingExport billingExport) {
        Map<String, StreamConfiguration> streamConfigurationMap = new HashMap<String, StreamConfiguration>();
        // If two exportStream entries share a name, the later one replaces the earlier in the map.
        for (ExportStream exportStream : billingExport.getExportStream()) {
            StreamConfiguration streamConfiguration = createStreamConfiguration(exportStream);
            logger.trace("...Streams..." + streamConfiguration);
            streamConfigurationMap.put(streamConfiguration.getStreamName(), streamConfiguration);
        }
        return streamConfigurationMap;
    }

    /**
     * Missing batch, export or file elements leave the matching field null, while a stream with no
     * sequence elements gets an empty list rather than null.
     */
    private StreamConfiguration createStreamConfiguration(ExportStream exportStream) {
        String streamName = exportStream.getName();
        Integer batchSize = null;
        String exportURL = null;
        String fileNamePattern = null;
        String transformxsl = null;
        List<String> sequenceList = new ArrayList<String>();

        if (exportStream.getBatch() != null) {
            batchSize = exportStream.getBatch().getSize();
        }

        if (exportStream.getExport() != null) {
            exportURL = exportStream.getExport().getUrl();
        }

        if (exportStream.getFile() != null) {
            fileNamePattern = exportStream.getFile().getPattern();
            transformxsl = exportStream.getFile().getTransformxsl();
        }

        if (CollectionUtils.isNotEmpty(exportStream.getSequence())) {
            for (Sequence sequence : exportStream.getSequence()) {
                sequenceList.add(sequence.getId());
            }
        }

        StreamConfiguration streamConfiguration = new StreamConfiguration(streamName,
                fileNamePattern, transformxsl, batchSize, sequenceList, exportURL);
        return streamConfiguration;

    }

    /**
     * A JAXBException is logged at debug level and null is returned instead of being thrown.
     */
    private BillingExport unmarshallXml(InputStream fis) {
        JAXBContext jc;
        BillingExport billingExport = null;
        try {
            jc = JAXBContext.newInstance(BillingExport.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            billingExport = (BillingExport) unmarshaller.unmarshal(fis);
        } catch (JAXBException e) {
            logger.debug(e);
        }
        return billingExport;
    }

    /**
     * Creates only sequences that are absent, so repeated calls to initialize leave existing
     * sequences and their values alone.
     */
    private void createBillingSequence() {
        // configure one shared sequence
        boolean exists = checkSequenceExistence("stream_sequence");

        if (!exists) {
            createSequence("stream_sequence");
        }

        // define sequence for each stream configured in XML
        for (Map.Entry<String, StreamConfiguration> entry : streamConfigurationMap.entrySet()) {
            String sequenceName = entry.getValue().getStreamName() + "_sequence";
            exists = checkSequenceExistence(sequenceName);
            if (!exists) {
                createSequence(sequenceName);
            }
        }
    }

    /**
     * A creation failure is logged and swallowed, so initialize completes even if a sequence could
     * not be made.
     */
    private void createSequence(String sequenceName) {
        try {
            logger.trace("### creating sequence###" + sequenceName);
            com.galvedex.model.Sequence sequence = new com.galvedex.model.Sequence(sequenceName);
            sequenceService.createSequence(sequence);
        } catch (NoSuchSequenceException e) {
            logger.error(sequenceName + "--Sequence creation failed..", e);
        }
    }

    /**
     * Existence is inferred only from whether the lookup throws NoSuchSequenceException; any other
     * exception propagates to initialize.
     */
    private boolean checkSequenceExistence(String sequenceName) {
        boolean exist = true;
        try {
            sequenceService.findBySequenceName(sequenceName);
        } catch (NoSuchSequenceException e) {
            logger.trace(sequenceName + "--Sequence does not exists");
            exist = false;
        }
        return exist;
    }
}
