package com.galvedex.utils.transfer.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.galvedex.utils.transfer.exception.TransferFailedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.Authority;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Copies files to an Apache FtpServer on loopback through FtpTransfer. */
public class FtpTransferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private File home;
    private int port;

    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("ftp-home");
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("export");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        serverFactory.getUserManager().save(user);
        server = serverFactory.createServer();
        server.start();
        port = serverFactory.getListener("default").getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private FtpTransfer transfer(String source, String target) {
        FtpConfiguration config = new FtpConfiguration();
        config.setSourceResouceUrl(source);
        config.setTargetResourceUrl(target);
        FtpTransfer transfer = new FtpTransfer();
        transfer.setConfig(config);
        return transfer;
    }

    @Test
    public void copiesALocalFileToTheServer() throws Exception {
        File source = tmp.newFile("statements.csv");
        Files.write(source.toPath(), "id,amount\n1,10.00\n".getBytes(StandardCharsets.UTF_8));

        transfer(source.toURI().toString(), "ftp://export:secret@127.0.0.1:" + port + "/statements.csv").transfer();

        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(home, "statements.csv").toPath()));
    }

    @Test
    public void failsWhenTheSourceFileIsMissing() {
        File missing = new File(tmp.getRoot(), "missing.csv");
        try {
            transfer(missing.toURI().toString(), "ftp://export:secret@127.0.0.1:" + port + "/missing.csv").transfer();
            fail("a missing source must fail the transfer");
        } catch (TransferFailedException expected) {
            assertFalse(new File(home, "missing.csv").exists());
        }
    }

    @Test
    public void zipsRegularFilesFlatAndSkipsDirectories() throws Exception {
        File a = tmp.newFile("a.csv");
        Files.write(a.toPath(), new byte[1000]);
        File sub = tmp.newFolder("sub");
        File b = new File(sub, "b.csv");
        Files.write(b.toPath(), "b".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp.getRoot(), "export.zip");

        FtpTransfer.zipFile(new ArrayList<File>(Arrays.asList(a, sub, b)), zip);

        ZipFile zipFile = new ZipFile(zip);
        try {
            List<String> names = new ArrayList<String>();
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                names.add(entry.getName());
            }
            assertEquals(Arrays.asList("a.csv", "b.csv"), names);
            assertEquals(1000, zipFile.getEntry("a.csv").getSize());
        } finally {
            zipFile.close();
        }
    }
}
