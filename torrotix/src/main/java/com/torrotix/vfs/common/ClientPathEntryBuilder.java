/*
 * Uses a FileListerBuilder, configured through pass-through setters, to list files and folders. It
 * sorts them by relative path and turns each one into a ClientPathEntry. A file's entry holds its
 * target path under the prefix, its length, a hex content hash, its executable flag and an
 * optional charset name. Every setter must be called before buildEntries, which reads each listed
 * file in full once to hash it.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the entries of the files and folders below a base folder
 */
public class ClientPathEntryBuilder {

    private final FileListerBuilder lister = new FileListerBuilder();
    private String pathPrefix;
    /**
     * Only the first name is used. At least one is needed, since hash reads index 0, and an
     * unknown name makes buildEntries throw NoSuchAlgorithmException.
     */
    private String[] hashAlgorithms = { "SHA-256" };
    private Charset charset;
    private List<String> extensions = Collections.emptyList();

    public ClientPathEntryBuilder baseFile(File baseFile) {
        lister.baseFile(baseFile);
        return this;
    }

    public ClientPathEntryBuilder includes(String[] includes) {
        lister.includes(includes);
        return this;
    }

    public ClientPathEntryBuilder excludes(String[] excludes) {
        lister.excludes(excludes);
        return this;
    }

    /**
     * @param pathPrefix the folder that the target paths start with, may be empty
     */
    public ClientPathEntryBuilder pathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        return this;
    }

    public ClientPathEntryBuilder directories(FileListerBuilder.Directories directories) {
        lister.directories(directories);
        return this;
    }

    public ClientPathEntryBuilder permissions(FileListerBuilder.Permissions permissions) {
        lister.permissions(permissions);
        return this;
    }

    public ClientPathEntryBuilder symlinks(FileListerBuilder.Symlinks symlinks) {
        lister.symlinks(symlinks);
        return this;
    }

    /**
     * @param hashAlgorithms the content hash is made with the first of them
     */
    public ClientPathEntryBuilder hashAlgorithms(String... hashAlgorithms) {
        this.hashAlgorithms = hashAlgorithms;
        return this;
    }

    /**
     * @param charset the charset recorded for the files, null for none
     */
    public ClientPathEntryBuilder charset(Charset charset) {
        this.charset = charset;
        return this;
    }

    /**
     * @param extensions the extensions of the files that the charset is recorded for, all when empty
     */
    public ClientPathEntryBuilder extensions(String[] extensions) {
        // Null becomes an empty list, which records the charset for every file.
        this.extensions = extensions == null ? Collections.<String>emptyList() : Arrays.asList(extensions);
        return this;
    }

    /**
     * @return the entries in path order
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public ClientPathEntry[] buildEntries() throws IOException, NoSuchAlgorithmException {
        List<FileListerBuilder.ListedFile> listed = lister.list();
        // String.compareTo orders by UTF-16 code unit, so "B.txt" sorts before "a.txt", and a
        // folder "sub" comes right before "sub/x"; the lister's walk order is discarded.
        Collections.sort(listed, new Comparator<FileListerBuilder.ListedFile>() {
            @Override
            public int compare(FileListerBuilder.ListedFile a, FileListerBuilder.ListedFile b) {
                return a.getPath().compareTo(b.getPath());
            }
        });

        // Backslashes become '/' and trailing slashes are dropped, so "out\web//" gives "out/web";
        // null is treated as empty.
        String prefix = pathPrefix == null ? "" : pathPrefix.replace('\\', '/').replaceAll("/+$", "");
        List<ClientPathEntry> entries = new ArrayList<ClientPathEntry>();
        for (FileListerBuilder.ListedFile listedFile : listed) {
            File file = listedFile.getFile();
            String path = listedFile.getPath();
            // For example, prefix "out/web" and path "a/b.txt" give "out/web/a/b.txt".
            String targetPath = prefix.isEmpty() ? path : prefix + "/" + path;
            if (file.isDirectory()) {
                entries.add(new ClientPathEntry(path, targetPath, true, 0L, null, null, null));
            }
            else {
                // The text after the last dot: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc",
                // and a name with no dot such as "Makefile" gives the whole name, since
                // lastIndexOf returns -1.
                String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
                // The list lookup is case-sensitive, so "TXT" does not match "txt".
                String charsetName = charset != null && (extensions.isEmpty() || extensions.contains(extension))
                        ? charset.name() : null;
                entries.add(new ClientPathEntry(path, targetPath, false, file.length(), hash(file),
                        listedFile.getExecutable(), charsetName));
            }
        }
        return entries.toArray(new ClientPathEntry[entries.size()]);
    }

    private ClientPathEntry.ContentHash hash(File file) throws IOException, NoSuchAlgorithmException {
        // A new digest for each file, so no state carries over from one file to the next.
        MessageDigest digest = MessageDigest.getInstance(hashAlgorithms[0]);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        finally {
            // Closes the stream even when a read fails.
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // The & 0xff keeps negative bytes from printing as long values, so each byte becomes
            // exactly two lower-case digits: -1 gives "ff", 10 gives "0a", and SHA-256 yields 64
            // characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return new ClientPathEntry.ContentHash(hex.toString());
    }
}
