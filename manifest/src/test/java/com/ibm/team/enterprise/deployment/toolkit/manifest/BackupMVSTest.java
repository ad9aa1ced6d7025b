/*
 * Runs BackupMVS on a one-container manifest and a mapper in a temporary folder. It checks the
 * deltaDeployed.xml report and its three sections in order, an executable shell script, and the
 * removal of an earlier file with the backup's name. A second test runs main in a child JVM to
 * check that a missing manifest ends the process with status 8.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackupMVSTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes UTF-8 text into the temporary root and returns the file.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void backupWritesReportAndScriptAndRemovesStaleBackup() throws Exception {
        File manifest = write("packageManifest.xml", "<manifest type=\"MANIFEST_SHIPLIST\">"
                + "<container name=\"HLQ.LOAD\" type=\"PDS\" deployType=\"LOAD\"><resource name=\"PGM1\"/></container>"
                + "</manifest>");
        File mapper = write("containerMapper.xml", "<maps><map type=\"PDS\">"
                + "<sourceContainer name=\"HLQ.LOAD\"/><targetContainer name=\"PROD.LOAD\"/></map></maps>");
        File work = tmp.newFolder("work");
        // A file that already has the backup name; the test expects it to be gone afterwards.
        File stale = new File(work, "backup.tar");
        Files.write(stale.toPath(), "stale".getBytes(StandardCharsets.UTF_8));

        // Arguments are the manifest path, the work folder, the mapper path and the backup file
        // name, the same order passed to main below.
        new BackupMVS(manifest.getPath(), work.getPath(), mapper.getPath(), "backup.tar").BackupTargetFiles();

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(work, "deltaDeployed.xml")).getDocumentElement();
        assertEquals("manifest", root.getTagName());
        assertEquals("MANIFEST_REPORT", root.getAttribute("type"));
        // Collects only element children, skipping whitespace and text nodes, so the assertion
        // sees just the section order.
        StringBuilder sections = new StringBuilder();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                sections.append(n.getNodeName()).append(' ');
            }
        }
        assertEquals("created updated deleted ", sections.toString());

        File script = new File(work, "backup_temp.sh");
        assertTrue(script.canExecute());
        assertTrue(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).startsWith("#!/bin/sh"));
        assertFalse(stale.exists());
    }

    @Test
    public void missingManifestEndsTheJvmWithStatus8() throws Exception {
        File work = tmp.newFolder("work");
        // Launches a separate JVM with the same java binary and class path, because ending the JVM
        // in-process would also end the test run. Output goes to a file so that an unread pipe
        // cannot block the child. The mapper file is never created either.
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                BackupMVS.class.getName(),
                new File(tmp.getRoot(), "missing.xml").getPath(), work.getPath(),
                new File(tmp.getRoot(), "containerMapper.xml").getPath(), "backup.tar")
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
        assertEquals(8, process.waitFor());
    }
}
