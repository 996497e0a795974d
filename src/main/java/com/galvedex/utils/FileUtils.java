package com.galvedex.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * File helpers that log a failure instead of throwing it.
 */
public final class FileUtils {

    private static final Logger logger = Logger.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /** The UTF-8 text of the file, or null when it does not exist or cannot be read. */
    public static String getFileContent(String path) {
        File file = new File(path);
        // Directories and missing paths both give null without anything being logged.
        if (!file.isFile()) {
            return null;
        }
        try {
            return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read errors are logged here, so callers only see null.
            logger.error("Could not read " + path, e);
            return null;
        }
    }

    /** Copies the directory's files and subdirectories into the target directory, making it if missing. */
    public static void copyFiles(File sourceDirectory, String targetDirectory) {
        try {
            // A failure is logged and not rethrown, so the caller returns normally even if the
            // copy stopped partway.
            org.apache.commons.io.FileUtils.copyDirectory(sourceDirectory, new File(targetDirectory));
        } catch (IOException e) {
            logger.error("Could not copy " + sourceDirectory + " to " + targetDirectory, e);
        }
    }
}
