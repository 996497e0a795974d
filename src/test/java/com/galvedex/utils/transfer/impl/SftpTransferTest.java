package com.galvedex.utils.transfer.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.galvedex.utils.transfer.exception.TransferFailedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Copies files to and from an Apache SSHD SFTP server on loopback through SftpTransfer. */
public class SftpTransferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SshServer server;
    private File home;

    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("sftp-home");
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "host.key").toPath());
        keys.setAlgorithm("RSA");
        server.setKeyPairProvider(keys);
        // the SSH library under commons-vfs signs with ssh-rsa only
        server.setSignatureFactories(Collections.<NamedFactory<Signature>>singletonList(BuiltinSignatures.rsa));
        server.setPasswordAuthenticator((user, password, session) -> "export".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop(true);
    }

    private SftpTransfer transfer(String source, String target) {
        SftpConfigutarion config = new SftpConfigutarion();
        config.setSourceResouceUrl(source);
        config.setTargetResourceUrl(target);
        config.setHostKeyChecking("no");
        config.setTimeout(10000);
        SftpTransfer transfer = new SftpTransfer();
        transfer.setConfig(config);
        return transfer;
    }

    private String target(String name) {
        return "sftp://export:secret@127.0.0.1:" + server.getPort() + "/" + name;
    }

    @Test
    public void copiesALocalFileToTheServer() throws Exception {
        File source = tmp.newFile("payments.csv");
        Files.write(source.toPath(), "id,amount\n7,99.50\n".getBytes(StandardCharsets.UTF_8));

        transfer(source.toURI().toString(), target("payments.csv")).transfer();

        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(home, "payments.csv").toPath()));
    }

    @Test
    public void downloadsAFileFromTheServerWithTheSameOptions() throws Exception {
        Files.write(new File(home, "usage.csv").toPath(), "id\n1\n".getBytes(StandardCharsets.UTF_8));
        File local = new File(tmp.getRoot(), "usage.csv");

        transfer(target("usage.csv"), local.toURI().toString()).transfer();

        assertArrayEquals("id\n1\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void failsWhenTheSourceFileIsMissing() {
        File missing = new File(tmp.getRoot(), "missing.csv");
        try {
            transfer(missing.toURI().toString(), target("missing.csv")).transfer();
            fail("a missing source must fail the transfer");
        } catch (TransferFailedException expected) {
            assertFalse(new File(home, "missing.csv").exists());
        }
    }
}
