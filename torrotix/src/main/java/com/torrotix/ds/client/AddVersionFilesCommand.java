/*
 * Uploads the files under a local directory to a component version in a single multipart POST. The
 * constructor normalizes the base URL and the path offset. execute() lists entries through
 * ClientPathEntryBuilder and adds a metadata text part for each entry, plus one binary part for
 * each distinct content hash. It then sends the request up to three times. A response outside the
 * 2xx range becomes an exception that carries the response body.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientPathEntryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Uploads files to a component version
 */
public class AddVersionFilesCommand {
	/**
	 * Text parts are sent as text/plain with the charset returned by IO.utf8(), so the component,
	 * the version and the JSON metadata all share one declared encoding.
	 */
	private static final ContentType TEXT_PLAIN_UTF8 = ContentType.TEXT_PLAIN.withCharset(IO.utf8());

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private String baseUrl;
    private String component;
    private String version;
    private File base;
    /**
     * Passed to the entry builder as a path prefix, after the constructor strips a leading "./" or
     * ".\" or turns a lone "." into an empty string.
     */
    private String offset;
    private String[] includes;
    private String[] excludes;
    private boolean saveExecuteBits;
    private boolean verbose;
    private HttpClient client;
    private Charset charset;
	private String[] extensions;

    @Deprecated
    public AddVersionFilesCommand(String baseUrl, HttpClient client,
    		String component, String version, File base, String offset,
    		String[] includes, String[] excludes, boolean saveExecuteBits, boolean verbose) {
    	// Delegates with a null charset and an empty extensions array.
    	this(baseUrl, client, component, version, base, offset, includes, excludes, saveExecuteBits,
    			verbose, null, new String[0]);
    }

    public AddVersionFilesCommand(String baseUrl, HttpClient client,
    		String component, String version, File base, String offset,
    		String[] includes, String[] excludes, boolean saveExecuteBits, boolean verbose, Charset charset, String[] extensions) {
        
        // Trailing slashes are removed, so "srv/ds//" becomes "srv/ds", because getUrl appends
        // paths that begin with "/".
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.component = component;
        this.version = version;
        this.base = base;
        this.offset = offset;
        this.includes = includes;
        this.excludes = excludes;
        this.saveExecuteBits = saveExecuteBits;
        this.verbose = verbose;
        this.client = client;
        this.charset = charset;
        this.extensions = extensions;
        
        // fix the path offset
        if (StringUtils.isEmpty(this.offset) == false) {
            // For example, "./lib" becomes "lib", while "lib/./x" is left unchanged, since only
            // the start of the offset is checked.
            if ((this.offset.startsWith("./") == true) ||
                (this.offset.startsWith(".\\") == true)) {

                this.offset = this.offset.substring(2);
            }
            else if (".".equals(this.offset)) {
                this.offset = this.offset.substring(1);
            }
        }
    }
    
    /**
     * Execute method
     * @throws Exception
     */
    public void execute() throws Exception {
        // Entries are listed before the request is built, so every upload sees the same file set,
        // including on retries.
        ClientPathEntry[] entries = getEntries();
        String url = getUrl("/addVersionFilesFull");

        HttpPost method = new HttpPost(url);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        if (!StringUtil.isEmpty(component)) {
            builder.addTextBody("component", component, TEXT_PLAIN_UTF8);
        }

        builder.addTextBody("version", version, TEXT_PLAIN_UTF8);

        // Binary parts are keyed by content hash, so two entries with identical content upload the
        // bytes only once. Each entry still gets its own metadata part.
        Set<String> handledHashes = new HashSet<String>();
        for (ClientPathEntry entry : entries) {
            builder.addTextBody("entryMetadata", entry.toJSON().toString(), TEXT_PLAIN_UTF8);
            
            String path = entry.getPath();
            // Leading slashes and backslashes are stripped, so the File resolves under base rather
            // than as an absolute path.
            path = path.replaceAll("^[\\\\/]+", "");
            File file = new File(base, path);

            // Directories and paths that are not regular files are described by metadata only and
            // get no content part.
            if (file.isFile() && !handledHashes.contains(entry.getContentHash().getValue())) {

                builder.addBinaryBody("entryContent-" + entry.getContentHash().getValue(), file);
                handledHashes.add(entry.getContentHash().getValue());
            }

            if (verbose) {
                System.out.println("Uploading file " + file.getPath());
            }
        }

        // The entity is built once and reused; each retry attaches it to a fresh HttpPost.
        HttpEntity entity = builder.build();
        method.setEntity(entity);
        try {
        	// try first
        	execute(method);
        }
        catch (Exception firstFailure) {
        	// try again
        	method = new HttpPost(url);
        	method.setEntity(entity);
        	try {
	        	execute(method);
        	}
        	catch (Exception secondFailure) {
        		// try again
        		method = new HttpPost(url);
        		method.setEntity(entity);

        		try {
        			execute(method);
        		}
        		catch (Exception thirdFailure) {
        			// After the third failure, the three exceptions' string forms are joined with
        			// newlines into one RuntimeException, so no cause chain is kept.
        			throw new RuntimeException(String.format("%s\n%s\n%s", firstFailure, secondFailure, thirdFailure));
        		}
        	}
        }
    }

    /**
     * Gets the array of entries
     * @return the array of entries
     * @throws Exception
     */
    private ClientPathEntry[] getEntries() throws Exception {
        // When saveExecuteBits is set, only the file execute permission is recorded. Otherwise no
        // permissions are recorded.
        FileListerBuilder.Permissions permissions = FileListerBuilder.Permissions.NONE;
        if (saveExecuteBits) {
            permissions = FileListerBuilder.Permissions.FILE_EXECUTE_ONLY;
        }
        
        // Directories are included and symlinks are excluded. SHA-256 hashes supply the values
        // used in the entryContent part names.
        ClientPathEntryBuilder entryBuilder = new ClientPathEntryBuilder()
            .baseFile(base)
            .includes(includes)
            .excludes(excludes)
            .pathPrefix(offset)
            .directories(FileListerBuilder.Directories.INCLUDE_ALL)
            .permissions(permissions)
            .symlinks(FileListerBuilder.Symlinks.EXCLUDE)
            .hashAlgorithms("SHA-256")
            .charset(charset)
            .extensions(extensions);

        return entryBuilder.buildEntries();
    }
    
    /**
     * Gets the REST end point
     * @param path
     * @param parameters
     * @return the url
     * @throws Exception
     */
    private String getUrl(String path, Object... parameters) throws Exception {
        // fix the base url
        baseUrl = baseUrl.replaceAll("/+$", "");
        
        // Builds baseUrl + "/cli-internal/version" + path. For example, "/addVersionFilesFull"
        // yields "srv/ds/cli-internal/version/addVersionFilesFull".
        StringBuilder sb = new StringBuilder();

        sb.append(baseUrl);
        sb.append("/cli-internal/version");
        sb.append(path);

        // Parameters are read as name/value pairs, each encoded as UTF-8. For example, ("a", "x
        // y", "b", "1") appends "?a=x+y&b=1".
        if (parameters != null && parameters.length > 0) {
            sb.append('?');
            sb.append(URLEncoder.encode(parameters[0].toString(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(parameters[1].toString(), "UTF-8"));
        
            for (int i = 2; i < parameters.length; i+= 2) {
                sb.append('&');
                sb.append(URLEncoder.encode(parameters[i].toString(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(parameters[i + 1].toString(), "UTF-8"));
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Execute the http method
     * @param method
     * @return the response body
     * @throws Exception
     */
    private String execute(HttpRequestBase method) throws Exception {
        // A status such as 404 or 500 makes the body part of the thrown message. A status from 200
        // to 299 returns the body.
        HttpResponse response = client.execute(method);
        int code = response.getStatusLine().getStatusCode();

        try {
            if (code < 200 || code >= 300) {
                String message = readResponse(response);
                throw new Exception("Request error: " + code + ": " + message);
            }
            
            return readResponse(response);
        }
        finally {
            // Runs after the body has been read, on both the success path and the error path, so
            // the connection is released even when an exception is thrown.
            method.releaseConnection();
        }
    }
    
    /**
     * Returns null when the response has no entity or no content stream. Otherwise it reads the
     * whole body with IO.utf8() and closes the stream.
     */
    private String readResponse(HttpResponse response) throws IOException {
        String result = null;
        
        if (response.getEntity() != null) {
            InputStream in = response.getEntity().getContent();
            if (in != null) {
                try {
                    result = IO.readText(in, IO.utf8());
                }
                finally {
                    in.close();
                }
            }
        }
        
        return result;
    }
}
