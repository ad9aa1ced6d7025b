import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.ds.client.AddVersionFilesCommand;

import java.io.File;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Uploads the files under a base folder to a component version on the deploy server.
 * Arguments: server URL, user, password, component, version, base folder [, offset].
 */
public class AddVersionFiles {
    /**
     * Fewer than six arguments end in ArrayIndexOutOfBoundsException. The optional seventh
     * argument, the offset, is passed as null when it is absent.
     */
    public static void main(String[] args) throws Exception {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setUsername(args[1]);
        builder.setPassword(args[2]);
        builder.setPreemptiveAuthentication(true);
        builder.setTrustAllCerts(true);
        // The client is closed even when execute throws, and in that case the success line is not
        // printed.
        try (CloseableHttpClient client = builder.buildClient()) {
            new AddVersionFilesCommand(args[0], client, args[3], args[4], new File(args[5]),
                    args.length > 6 ? args[6] : null, null, null, true, true, null, new String[0]).execute();
        }
        System.out.println("Uploaded " + args[5] + " to " + args[3] + " " + args[4]);
    }
}
