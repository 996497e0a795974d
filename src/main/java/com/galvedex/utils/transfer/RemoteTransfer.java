package com.galvedex.utils.transfer;

import com.galvedex.utils.transfer.exception.TransferFailedException;
import com.galvedex.utils.transfer.impl.FtpConfiguration;
import com.galvedex.utils.transfer.impl.FtpTransfer;
import com.galvedex.utils.transfer.impl.SftpConfigutarion;
import com.galvedex.utils.transfer.impl.SftpTransfer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Sends a local file to a remote folder through the GenericTransfer its URL's scheme calls for.
 */
public final class RemoteTransfer {

    private RemoteTransfer() {
    }

    /**
     * Copies the local file sourceUrl to exportConfigUrl/targetUrl/<file name>, where
     * exportConfigUrl is the remote base URL and targetUrl a path under it (null or empty for the
     * base itself). sftp: URLs go through SftpTransfer, all others through FtpTransfer.
     */
    public static void exportFile(String exportConfigUrl, String targetUrl, String sourceUrl)
            throws IOException {
        File source = new File(sourceUrl);
        // Example: base "b/", target "/monthly" and source "/tmp/a.csv" give "b/monthly/a.csv".
        String target = append(append(exportConfigUrl, targetUrl), source.getName());
        GenericTransfer transfer;
        TransferConfiguration config;
        // The scheme check ignores case. Every other scheme, or none, goes to FTP.
        if (StringUtils.startsWithIgnoreCase(target, "sftp:")) {
            transfer = new SftpTransfer();
            config = new SftpConfigutarion();
        } else {
            transfer = new FtpTransfer();
            config = new FtpConfiguration();
        }
        // The source is given as a file: URI, not as a plain path.
        config.setSourceResouceUrl(source.toURI().toString());
        config.setTargetResourceUrl(target);
        transfer.setConfig(config);
        try {
            transfer.transfer();
        } catch (TransferFailedException e) {
            // The failure is rethrown as IOException naming both ends.
            throw new IOException("Transfer of " + sourceUrl + " to " + target + " failed", e);
        }
    }

    private static String append(String url, String path) {
        // A path of "/" counts as empty, so it adds no extra slash.
        if (StringUtils.isEmpty(path) || StringUtils.equals(path, "/")) {
            return url;
        }
        return StringUtils.removeEnd(url, "/") + "/" + StringUtils.removeStart(path, "/");
    }

}
