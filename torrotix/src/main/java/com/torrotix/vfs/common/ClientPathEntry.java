package com.torrotix.vfs.common;

import org.json.JSONObject;

/**
 * One file or folder to upload, with its target path and metadata
 */
public class ClientPathEntry {

    private final String path;
    private final String targetPath;
    private final boolean directory;
    private final long length;
    private final ContentHash contentHash;
    private final Boolean executable;
    private final String charset;

    /**
     * Folders have no length, hash, executable or charset. executable is also null when
     * permissions are not recorded.
     */
    ClientPathEntry(String path, String targetPath, boolean directory, long length, ContentHash contentHash,
            Boolean executable, String charset) {
        this.path = path;
        this.targetPath = targetPath;
        this.directory = directory;
        this.length = length;
        this.contentHash = contentHash;
        this.executable = executable;
        this.charset = charset;
    }

    /**
     * @return the '/'-separated path relative to the base folder
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the hash of a file's content, null for a folder
     */
    public ContentHash getContentHash() {
        return contentHash;
    }

    /**
     * "path" holds targetPath, with the prefix, e.g. "out/a.txt", not getPath(). length and
     * contentHash are written only for files; executable and charset only when set.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("path", targetPath);
        json.put("type", directory ? "directory" : "file");
        if (!directory) {
            json.put("length", length);
            json.put("contentHash", contentHash.getValue());
        }
        if (executable != null) {
            json.put("executable", executable.booleanValue());
        }
        if (charset != null) {
            json.put("charset", charset);
        }
        return json;
    }

    /**
     * The digest of a file's content
     */
    public static class ContentHash {
        private final String value;

        ContentHash(String value) {
            this.value = value;
        }

        /**
         * @return the digest in lower case hex
         */
        public String getValue() {
            return value;
        }
    }
}
