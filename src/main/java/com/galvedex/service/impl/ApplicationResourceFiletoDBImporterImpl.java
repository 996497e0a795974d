package com.galvedex.service.impl;

import java.io.File;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.synyx.messagesource.InitializableMessageSource;
import org.synyx.messagesource.MessageAcceptor;
import org.synyx.messagesource.Messages;
import org.synyx.messagesource.filesystem.FileSystemMessageProvider;
import org.synyx.messagesource.importer.Importer;

/**
 * Imports resource files named "basename.properties" or "basename_locale.properties" into the
 * message store that the message source reads (the synyx JDBC message provider). The part of the
 * file name before the first "_" is the base name; importing a base name replaces all of its
 * stored messages.
 */
@Service("applicationResourceImporter")
public class ApplicationResourceFiletoDBImporterImpl implements ApplicationResourceFiletoDBImporter {

    private static final Logger logger = Logger.getLogger(ApplicationResourceFiletoDBImporterImpl.class);

    /** The message provider bean the message source reads from. */
    @Autowired
    private MessageAcceptor messageProvider;

    /**
     * Runs in one transaction, so a failure leaves the stored messages as they were.
     */
    @Override
    @Transactional
    public void importToDB(String folderName, InitializableMessageSource messageSource) {
        logger.debug("Importing application resources from folder " + folderName);
        // The importer derives each base name from the files in the folder and replaces that base
        // name's stored messages.
        new Importer(new File(folderName), messageProvider).importMessages();
        // The reload comes after the import so that the source serves the new messages. If the
        // import throws, there is no reload and the transaction is rolled back.
        messageSource.initialize();
    }

    @Override
    @Transactional
    public void deleteFailedBaseNames(String folderName) {
        // The base names come from the folder's files, so only this bundle's base names are
        // emptied and other base names are left as they are.
        for (String baseName : new FileSystemMessageProvider(folderName).getAvailableBaseNames()) {
            logger.debug("Deleting the messages of base name " + baseName);
            // Storing an empty set of messages deletes every message of the base name.
            messageProvider.setMessages(baseName, new Messages());
        }
    }
}
