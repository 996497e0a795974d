/*
 * Copies one file from a source URL to a target URL through Commons VFS, and also offers a static
 * helper that zips a list of files. setConfig must be given an FtpConfiguration before transfer is
 * called. Each transfer builds a fresh file system manager and options in init, uses them to
 * resolve and copy, then closes the manager. Setup and copy failures are logged and rethrown as
 * TransferFailedException.
 */
package com.galvedex.utils.transfer.impl;

import com.galvedex.utils.transfer.GenericTransfer;
import com.galvedex.utils.transfer.TransferConfiguration;
import com.galvedex.utils.transfer.exception.TransferFailedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.Selectors;
import org.apache.commons.vfs.impl.StandardFileSystemManager;
import org.apache.commons.vfs.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.log4j.Logger;

public class FtpTransfer implements GenericTransfer {

    private static Logger logger = Logger.getLogger(FtpTransfer.class);
    private FtpConfiguration ftpConfig;

    private StandardFileSystemManager fsManager;
    private FileSystemOptions opts;

    public TransferConfiguration getFtpConfig() {
        return ftpConfig;
    }

    @Override
    public void setConfig(TransferConfiguration ftpConfig) {
        // The argument is cast, so any other TransferConfiguration type throws ClassCastException
        // here.
        this.ftpConfig = (FtpConfiguration) ftpConfig;
    }

    private void init() throws FileSystemException {
        logger.debug("### in init() FTP Transfer");

        // fsManager and opts are instance fields that every transfer call replaces.
        fsManager = new StandardFileSystemManager();
        opts = new FileSystemOptions();

        fsManager.init();

        // Only null is rejected, so an empty URL passes and fails later at resolve.
        if (ftpConfig.getSourceResouceUrl() == null) {
            logger.error("### Source not defined");
            throw new FileSystemException("Source not defined");
        }

        if (ftpConfig.getTargetResourceUrl() == null) {
            logger.error("### Target not defined");
            throw new FileSystemException("Target not defined");
        }

        // Passive mode only takes effect where opts is passed to resolveFile.
        FtpFileSystemConfigBuilder.getInstance().setPassiveMode(opts, ftpConfig.isPassiveMode());

        logger.debug("### leaving init() FTP Transfer");

    }

    @Override
    public void transfer() throws TransferFailedException {
        logger.debug("### in FTP Transfer");
        FileObject targetFileObject;
        FileObject sourceFileObject;

        try {
            init();
            targetFileObject = null;
            sourceFileObject = null;

        } catch (FileSystemException ex) {
            logger.error("### Exception while initializing FTP file transfer " + ex.getMessage());
            throw new TransferFailedException("Exception while initializing FTP file transfer", ex);
        }

        try {
            targetFileObject = fsManager.resolveFile(ftpConfig.getTargetResourceUrl(), opts);
            // The source is resolved without opts, so it uses default options and not the
            // configured passive mode. Only the target gets passive mode.
            sourceFileObject = fsManager.resolveFile(ftpConfig.getSourceResouceUrl());
            // SELECT_SELF copies just the resolved file itself, not any children.
            targetFileObject.copyFrom(sourceFileObject, Selectors.SELECT_SELF);

        } catch (FileSystemException ex) {
            logger.error("### Exception while transfering file " + ex.getMessage());
            throw new TransferFailedException("Exception while transfering file over ftp ", ex);
        } finally {
            // The manager is closed whether the copy succeeds or fails.
            fsManager.close();
        }

        logger.debug("### leaving FTP Transfer");

    }

    /**
     * Each non-directory file becomes one entry named by its bare file name, in list order. Two
     * files with the same name from different folders collide, and putNextEntry throws
     * ZipException on the duplicate. An empty list gives an empty archive.
     */
    public static void zipFile(List<File> fileArray, File targetZipFile) throws IOException {
        try {

            FileOutputStream fos = new FileOutputStream(targetZipFile);
            ZipOutputStream zos = new ZipOutputStream(fos);

            byte[] buffer = new byte[128];

            for (int i = 0; i < fileArray.size(); i++) {

                File currentFile = fileArray.get(i);

                // directories are not added to the archive
                if (currentFile.isDirectory()) {
                    continue;
                }

                ZipEntry entry = new ZipEntry(currentFile.getName());
                FileInputStream fis = new FileInputStream(currentFile);
                zos.putNextEntry(entry);

                int read = 0;
                // Only the byte count actually read is written. A 300-byte file, for example, is
                // copied as 128, 128 and then 44 bytes.
                while ((read = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, read);
                }

                zos.closeEntry();

                fis.close();

            }

            // Closing the zip stream writes the archive's central directory, without which the
            // file is not a readable zip.
            zos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            // A missing file is logged and rethrown; the partial archive and open streams are
            // left behind.
            logger.error("File not found : " + e.getMessage(), e);
            throw e;
        }

    }

}
