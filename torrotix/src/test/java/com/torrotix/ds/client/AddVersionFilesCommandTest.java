/*
 * Tests an upload command and the file-listing rules behind it, using files written under a "base"
 * folder in a JUnit temporary folder. The upload tests run the command against a local HTTP server
 * that records every request and answers with one fixed status. They then pick fields out of the
 * recorded text with regular expressions. The listing test builds entries straight from the tree
 * and compares their paths as a single space-separated string. The server is started inside a test
 * and stopped after each one.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientPathEntryBuilder;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddVersionFilesCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * One entry per request received, in arrival order: method, URI, a newline, then the body. The
     * body is read as ISO-8859-1 so that each byte becomes exactly one char.
     */
    private final List<String> requests = new ArrayList<String>();

    private String startServer(final int status) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = IO.readText(exchange.getRequestBody(), StandardCharsets.ISO_8859_1);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + body);
            byte[] answer = ("answer " + status).getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count, so the client receives exactly "answer 500",
            // which is 10 bytes.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // The field stays null in tests that never start a server, such as listingRules.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The path is relative to base, e.g. "sub/b.txt", and missing parent folders are created
     * first.
     */
    private File file(String path, String content) throws Exception {
        File file = new File(tmp.getRoot(), "base/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Returns group 1 of each match, in order. A regex without a capture group makes group(1)
     * throw IndexOutOfBoundsException.
     */
    private static List<String> all(String text, String regex) {
        List<String> found = new ArrayList<String>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }

    @Test
    public void uploadsTheListedFilesInOneMultipartPost() throws Exception {
        String url = startServer(200);
        file("a.txt", "same");
        file("sub/b.txt", "same");
        file("sub/skip.log", "excluded");

        new AddVersionFilesCommand(url, new HttpClientBuilder2().buildClient(), "comp", "1.0", new File(tmp.getRoot(), "base"),
                "./out", null, new String[] { "**/*.log" }, false, false).execute();

        assertEquals(1, requests.size());
        String request = requests.get(0);
        assertTrue(request, request.startsWith("POST /cli-internal/version/addVersionFilesFull\n"));
        assertTrue(request.matches("(?s).*name=\"component\".*?\r\n\r\ncomp\r\n.*"));
        assertTrue(request.matches("(?s).*name=\"version\".*?\r\n\r\n1\\.0\r\n.*"));
        // The folder out/sub is listed as an entry alongside the two files.
        assertEquals("[out/a.txt, out/sub, out/sub/b.txt]", all(request, "\"path\":\"([^\"]*)\"").toString());
        // a.txt and sub/b.txt both hold "same", yet only one entryContent part is sent. 64 hex
        // digits is the length of a SHA-256 digest.
        assertEquals(1, all(request, "name=\"(entryContent-[0-9a-f]{64})\"").size());
        assertFalse(request.contains("skip.log"));
        assertFalse(request.contains("excluded"));
    }

    @Test
    public void failingServerGetsThreeTriesAndTheErrorHoldsAllThree() throws Exception {
        String url = startServer(500);
        file("a.txt", "a");

        try {
            new AddVersionFilesCommand(url, new HttpClientBuilder2().buildClient(), null, "1.0", new File(tmp.getRoot(), "base"),
                    null, null, null, false, false).execute();
            fail();
        } catch (RuntimeException e) {
            // A 500 on each try gives three requests in total before the command gives up with a
            // RuntimeException.
            assertEquals(3, requests.size());
            // The message must hold the status-and-body text once for each failed try.
            assertEquals(3, all(e.getMessage(), "(Request error: 500: answer 500)").size());
        }
    }

    /**
     * Lists base with an empty prefix, all folders, symlinks left out and SHA-256 hashes. Each
     * path gets "=true" or "=false" appended when its JSON carries an executable field.
     */
    private String list(String[] includes, String[] excludes, FileListerBuilder.Permissions permissions) throws Exception {
        ClientPathEntry[] entries = new ClientPathEntryBuilder()
                .baseFile(new File(tmp.getRoot(), "base"))
                .includes(includes)
                .excludes(excludes)
                .pathPrefix("")
                .directories(FileListerBuilder.Directories.INCLUDE_ALL)
                .permissions(permissions)
                .symlinks(FileListerBuilder.Symlinks.EXCLUDE)
                .hashAlgorithms("SHA-256")
                .buildEntries();
        StringBuilder listed = new StringBuilder();
        for (ClientPathEntry entry : entries) {
            // opt yields null when there is no executable field, so the path is written bare.
            Object executable = entry.toJSON().opt("executable");
            listed.append(entry.getPath()).append(executable == null ? "" : "=" + executable).append(' ');
        }
        // trim drops the space left after the last entry.
        return listed.toString().trim();
    }

    @Test
    public void listingRules() throws Exception {
        file("a.txt", "a");
        file("ab.txt", "ab");
        file("d/c.txt", "c");
        file("d/e/f.txt", "f");
        file("d/e/g.log", "g");
        file("run.sh", "#!/bin/sh").setExecutable(true);
        // Neither link appears in any listing below, because Symlinks.EXCLUDE is used.
        Files.createSymbolicLink(new File(tmp.getRoot(), "base/link.txt").toPath(), new File(tmp.getRoot(), "base/a.txt").toPath());
        Files.createSymbolicLink(new File(tmp.getRoot(), "base/linkdir").toPath(), new File(tmp.getRoot(), "base/d").toPath());
        FileListerBuilder.Permissions none = FileListerBuilder.Permissions.NONE;

        // no includes means all; links are left out; folders are always listed
        assertEquals("a.txt ab.txt d d/c.txt d/e d/e/f.txt d/e/g.log run.sh", list(null, null, none));
        // "*.txt" matches only top-level files, yet d and d/e still appear because of INCLUDE_ALL.
        assertEquals("a.txt ab.txt d d/e", list(new String[] { "*.txt" }, null, none));
        assertEquals("a.txt ab.txt d d/c.txt d/e d/e/f.txt", list(new String[] { "**/*.txt" }, null, none));
        // "?" matches exactly one char, so ab.txt is left out.
        assertEquals("a.txt d d/e", list(new String[] { "?.txt" }, null, none));
        // an exclude overrides an include
        assertEquals("ab.txt d d/c.txt d/e", list(new String[] { "**/*.txt" }, new String[] { "a.txt", "d/e/**" }, none));
        // the execute bit is recorded only with FILE_EXECUTE_ONLY
        assertEquals("a.txt=false d d/e run.sh=true",
                list(new String[] { "?.txt", "*.sh" }, null, FileListerBuilder.Permissions.FILE_EXECUTE_ONLY));
        // With NONE, run.sh carries no executable value even though its bit is set.
        assertEquals("d d/e run.sh", list(new String[] { "*.sh" }, null, none));
    }
}
