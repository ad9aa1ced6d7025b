/*
 * Walks a folder tree depth-first from the base folder and collects a ListedFile for each file
 * whose relative path passes the include and exclude patterns, and for each folder as well when
 * directories is INCLUDE_ALL. The setters only store settings and list() reads all of them, so
 * they must be called before it, and list() dereferences baseFile, so that one must be set. Glob
 * strings are turned into regular expressions once, by toPatterns and toPattern, when the setter
 * is called, and matches tests a path against them. Each folder passes its own path plus '/' down
 * the recursion, so every child's path is its ancestors' names joined by '/'.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the files and folders below a base folder. Include and exclude patterns are matched
 * against '/'-separated paths relative to the base: '*' matches within one name, '**' across
 * folders and '?' one character. No includes means all files; an exclude overrides an include.
 */
public class FileListerBuilder {

    public enum Permissions { NONE, FILE_EXECUTE_ONLY }

    public enum Directories { INCLUDE_ALL }

    public enum Symlinks { EXCLUDE }

    private File baseFile;
    private List<Pattern> includes = new ArrayList<Pattern>();
    private List<Pattern> excludes = new ArrayList<Pattern>();
    /**
     * Null unless set, which means folders are walked but not added to the result.
     */
    private Directories directories;
    private Permissions permissions = Permissions.NONE;
    /**
     * Null unless set; then symbolic links are not skipped, and a linked folder is walked like any
     * other, since File.isDirectory follows the link.
     */
    private Symlinks symlinks;

    public FileListerBuilder baseFile(File baseFile) {
        this.baseFile = baseFile;
        return this;
    }

    public FileListerBuilder includes(String[] includes) {
        // Replaces any earlier patterns rather than adding to them; null gives an empty list,
        // which lists every file.
        this.includes = toPatterns(includes);
        return this;
    }

    public FileListerBuilder excludes(String[] excludes) {
        // Replaces any earlier patterns; null gives an empty list, so nothing is excluded.
        this.excludes = toPatterns(excludes);
        return this;
    }

    public FileListerBuilder directories(Directories directories) {
        this.directories = directories;
        return this;
    }

    public FileListerBuilder permissions(Permissions permissions) {
        this.permissions = permissions;
        return this;
    }

    public FileListerBuilder symlinks(Symlinks symlinks) {
        this.symlinks = symlinks;
        return this;
    }

    /**
     * @return the listed files and folders, in the order of the walk
     * @throws IOException when the base folder cannot be read
     */
    public List<ListedFile> list() throws IOException {
        if (!baseFile.isDirectory()) {
            throw new IOException("Not a directory: " + baseFile);
        }
        List<ListedFile> result = new ArrayList<ListedFile>();
        // The base folder itself is never listed; its children start from an empty prefix, giving
        // paths such as "a.txt" and "sub/b.txt".
        list(baseFile, "", result);
        return result;
    }

    private void list(File folder, String folderPath, List<ListedFile> result) throws IOException {
        // listFiles returns null when the folder cannot be read. The order of the children is
        // whatever the file system gives, so a caller needing a stable order must sort the result.
        File[] children = folder.listFiles();
        if (children == null) {
            throw new IOException("Cannot list " + folder);
        }
        for (File child : children) {
            // Checked before the folder test, so an excluded linked folder is neither listed nor
            // walked.
            if (symlinks == Symlinks.EXCLUDE && Files.isSymbolicLink(child.toPath())) {
                continue;
            }
            String path = folderPath + child.getName();
            if (child.isDirectory()) {
                if (directories == Directories.INCLUDE_ALL) {
                    result.add(new ListedFile(child, path, null));
                }
                list(child, path + "/", result);
            }
            else if ((includes.isEmpty() || matches(includes, path)) && !matches(excludes, path)) {
                // Null unless FILE_EXECUTE_ONLY, so the execute bit is read only when asked for;
                // folders always get null.
                Boolean executable = permissions == Permissions.FILE_EXECUTE_ONLY ? Boolean.valueOf(child.canExecute()) : null;
                result.add(new ListedFile(child, path, executable));
            }
        }
    }

    private static boolean matches(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            // The whole path must match, so "*.txt" matches "a.txt" but not "sub/a.txt".
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> toPatterns(String[] globs) {
        List<Pattern> patterns = new ArrayList<Pattern>();
        if (globs != null) {
            for (String glob : globs) {
                patterns.add(toPattern(glob.replace('\\', '/')));
            }
        }
        return patterns;
    }

    private static Pattern toPattern(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (glob.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 2;
            }
            else if (glob.startsWith("**", i)) {
                // A "**" not followed by '/' crosses folders, so "src**" matches "src/a/b"; i++
                // skips the second star.
                regex.append(".*");
                i++;
            }
            else if (c == '*') {
                regex.append("[^/]*");
            }
            else if (c == '?') {
                regex.append("[^/]");
            }
            else {
                // Every other character is quoted, so '.' or '+' in a glob matches only itself.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }

    /**
     * One listed file or folder
     */
    public static class ListedFile {
        private final File file;
        private final String path;
        private final Boolean executable;

        ListedFile(File file, String path, Boolean executable) {
            this.file = file;
            this.path = path;
            this.executable = executable;
        }

        public File getFile() {
            return file;
        }

        /**
         * @return the '/'-separated path relative to the base folder
         */
        public String getPath() {
            return path;
        }

        /**
         * @return the execute bit of a file, or null where it is not recorded
         */
        public Boolean getExecutable() {
            return executable;
        }
    }
}
