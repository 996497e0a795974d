/*
 * Copies one file between two URLs through Commons VFS with SFTP connection options built from an
 * SftpConfigutarion. setConfig must be called first. Each transfer creates a new manager and
 * option set in init, fills the options from every configured value, and only then initialises the
 * manager. Both source and target are resolved with these options, the source is copied onto the
 * target, and the manager is closed afterwards. Failures are logged and rethrown as
 * TransferFailedException.
 */
package com.galvedex.utils.transfer.impl;

import com.galvedex.utils.transfer.GenericTransfer;
import com.galvedex.utils.transfer.TransferConfiguration;
import com.galvedex.utils.transfer.exception.TransferFailedException;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.Selectors;
import org.apache.commons.vfs.impl.StandardFileSystemManager;
import org.apache.commons.vfs.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.log4j.Logger;

public class SftpTransfer implements GenericTransfer {

    private static Logger logger = Logger.getLogger(SftpTransfer.class);
    private SftpConfigutarion sftpConfig;

    private StandardFileSystemManager fsManager;
    private FileSystemOptions opts;

    public TransferConfiguration getSftpConfig() {
        return sftpConfig;
    }

    @Override
    public void setConfig(TransferConfiguration sftpConfig) {
        // The argument is cast, so any other TransferConfiguration type throws ClassCastException.
        this.sftpConfig = (SftpConfigutarion) sftpConfig;
    }

    private void init() throws FileSystemException {

        logger.debug("### in init() SFTP Transfer");

        fsManager = new StandardFileSystemManager();
        opts = new FileSystemOptions();

        // Validation runs before fsManager.init, so a missing URL stops the transfer before the
        // manager is initialised. Only null is rejected here.
        if (sftpConfig.getSourceResouceUrl() == null) {
            logger.error("### Source no defined");
            throw new FileSystemException("Source no defined");
        }

        if (sftpConfig.getTargetResourceUrl() == null) {
            logger.error("### Target no defined");
            throw new FileSystemException("Target no defined");
        }

        // Each option below is applied only when set, so VFS defaults stay in force for anything
        // left unset.
        if (sftpConfig.getHostKeyChecking() != null) {
            SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, sftpConfig.getHostKeyChecking());

        }
        if (sftpConfig.getCompression() != null) {
            SftpFileSystemConfigBuilder.getInstance().setCompression(opts, sftpConfig.getCompression());
        }

        if (sftpConfig.getIdentities() != null) {
            SftpFileSystemConfigBuilder.getInstance().setIdentities(opts, sftpConfig.getIdentities());
        }
        if (sftpConfig.getKnownHosts() != null) {
            SftpFileSystemConfigBuilder.getInstance().setKnownHosts(opts, sftpConfig.getKnownHosts());
        }

        if (sftpConfig.getProxyHost() != null) {
            SftpFileSystemConfigBuilder.getInstance().setProxyHost(opts, sftpConfig.getProxyHost());
        }

        // A port of 0 counts as unset. With proxyHost set and proxyPort 0, the host is applied but
        // no port is.
        if (sftpConfig.getProxyPort() != 0) {
            SftpFileSystemConfigBuilder.getInstance().setProxyPort(opts, sftpConfig.getProxyPort());

        }
        // The Integer timeout is unboxed here, and this is safe because of the null check.
        if (sftpConfig.getTimeout() != null) {

            SftpFileSystemConfigBuilder.getInstance().setTimeout(opts, sftpConfig.getTimeout());

        }

        if (sftpConfig.getKnownHosts() != null) {
            SftpFileSystemConfigBuilder.getInstance().setKnownHosts(opts, sftpConfig.getKnownHosts());
        }

        // This is always false, whatever the configuration holds, so URL paths are not taken
        // relative to the login user's home directory.
        SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, false);
        // The manager is initialised only after all options are in place.
        fsManager.init();

        logger.debug("### leaving init() SFTP Transfer");

    }

    @Override
    public void transfer() throws TransferFailedException {
        FileObject targetFileObject;
        FileObject sourceFileObject;
        logger.debug("### in SFTP Transfer");
        try {
            init();
            targetFileObject = null;
            sourceFileObject = null;

        } catch (FileSystemException ex) {
            logger.error("### Exception while initializing SFTP file transfer" + ex.getMessage());
            throw new TransferFailedException("Exception while initializing SFTP file transfer", ex);
        }

        try {
            targetFileObject = fsManager.resolveFile(sftpConfig.getTargetResourceUrl(), opts);
            // Unlike the FTP variant, the source is also resolved with the SFTP options.
            sourceFileObject = fsManager.resolveFile(sftpConfig.getSourceResouceUrl(), opts);
            // SELECT_SELF copies only the resolved file itself, not any children.
            targetFileObject.copyFrom(sourceFileObject, Selectors.SELECT_SELF);

        } catch (FileSystemException ex) {
            // the source may not have been resolved yet
            String sourcePath = sourceFileObject != null ? sourceFileObject.getName().getPath() : "";
            // sourcePath is joined directly to the exception message and the wrapped message with
            // no separator. It is empty when the source was not resolved.
            logger.error("### Exception while transfering file " + sourcePath
                    + ex.getMessage());
            throw new TransferFailedException("Exception while transfering file over sftp"
                    + sourcePath, ex);
        } finally {
            // The manager is closed whether the copy succeeds or fails.
            fsManager.close();
        }

        logger.debug("### leaving SFTP Transfer");

    }

}
