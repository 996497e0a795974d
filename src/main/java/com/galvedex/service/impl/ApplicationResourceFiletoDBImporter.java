package com.galvedex.service.impl;

import org.synyx.messagesource.InitializableMessageSource;

/**
 * Imports the application resource files a bundle left in a folder into the message database.
 */
public interface ApplicationResourceFiletoDBImporter {

    /**
     * Stores every base name found in the folder and reloads the message source; a failure throws.
     */
    void importToDB(String folderName, InitializableMessageSource messageSource);

    /**
     * Removes from the database the base names of the files in the folder, after a failed
     * registration.
     */
    void deleteFailedBaseNames(String folderName);
}
