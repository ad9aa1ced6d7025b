/*
 * Starts a JDK HttpServer or HttpsServer on a free localhost port for each test; it records every
 * request's Authorization header and answers 401 to a request without one. Against that server the
 * tests check HttpClientBuilder2 for preemptive Basic authentication, for authentication after a
 * challenge, for reaching a self-signed server with trust-all both with and without a pool passed
 * in, and for idle connection cleanup by shared and dedicated cleaners. stop() shuts the server
 * after every test.
 */
package com.torrotix.commons.httpcomponentsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpClientBuilder2Test {

    /**
     * Shared by every test in the class, so the key store generated on the first HTTPS start is
     * reused by later ones.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * A request without the header is recorded as the string "null", through String.valueOf.
     */
    private final List<String> authorizations = new ArrayList<String>();

    /** Answers 401 to a request without Authorization, else 200. */
    private String start(HttpServer httpServer, String scheme) {
        server = httpServer;
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            authorizations.add(String.valueOf(authorization));
            if (authorization == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            }
            // 2 is the byte length of the "ok" body that follows.
            exchange.sendResponseHeaders(authorization == null ? 401 : 200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        // Port 0 lets the system choose a free port; the URL is built from the port actually
        // bound.
        return scheme + "://localhost:" + server.getAddress().getPort() + "/";
    }

    private String startHttps() throws Exception {
        File keyStoreFile = new File(tmp.getRoot(), "server.p12");
        if (!keyStoreFile.exists()) {
            // Generates a self-signed RSA key pair whose CN matches the "localhost" host name used
            // in the URLs; the output goes to a file so that the process cannot block on a full
            // pipe.
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "changeit")
                    .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "keytool.txt")).start();
            assertEquals(0, keytool.waitFor());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keyStoreFile);
        keyStore.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are needed for the server side; null trust managers and a null random
        // source select the defaults.
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return start(httpsServer, "https");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static HttpClientBuilder2 builder(boolean preemptive) {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setUsername("user");
        builder.setPassword("pass");
        builder.setPreemptiveAuthentication(preemptive);
        return builder;
    }

    private static int get(CloseableHttpClient client, String url) throws Exception {
        CloseableHttpResponse response = client.execute(new HttpGet(url));
        try {
            // Consuming the entity returns the connection to the pool, which the cleaner test
            // relies on to find one available connection.
            EntityUtils.consume(response.getEntity());
            return response.getStatusLine().getStatusCode();
        } finally {
            response.close();
        }
    }

    @Test
    public void preemptiveAuthenticationSendsCredentialsWithTheFirstRequest() throws Exception {
        String url = start(HttpServer.create(new InetSocketAddress("localhost", 0), 0), "http");

        assertEquals(200, get(builder(true).buildClient(), url));
        String basic = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes("UTF-8"));
        // Exactly one request was made, and it already carried the credentials, so there was no
        // 401 round trip.
        assertEquals("[" + basic + "]", authorizations.toString());
    }

    @Test
    public void withoutPreemptiveAuthenticationCredentialsFollowThe401() throws Exception {
        String url = start(HttpServer.create(new InetSocketAddress("localhost", 0), 0), "http");

        assertEquals(200, get(builder(false).buildClient(), url));
        // The first request carried no header and drew the 401; the retry carried the credentials.
        assertEquals(2, authorizations.size());
        assertEquals("null", authorizations.get(0));
    }

    @Test
    public void trustAllCertsReachesASelfSignedServerAlsoThroughAnInjectedConnectionManager() throws Exception {
        String url = startHttps();
        HttpClientBuilder2 trusting = builder(true);
        trusting.setTrustAllCerts(true);
        assertEquals(200, get(trusting.buildClient(), url));

        // A pool built outside the builder: the self-signed server is still reached only if the
        // trust-all setting also applies to connections this pool opens.
        trusting.setConnectionManager(new PoolingHttpClientConnectionManager());
        assertEquals(200, get(trusting.buildClient(), url));

        // Without trust-all the default trust store rejects the self-signed certificate, so the
        // request must throw SSLException.
        try {
            get(builder(true).buildClient(), url);
            fail();
        } catch (SSLException expected) {
            // the self-signed certificate is not trusted
        }
    }

    @Test
    public void idlePooledConnectionsAreClosedBySharedAndDedicatedCleaners() throws Exception {
        String url = start(HttpServer.create(new InetSocketAddress("localhost", 0), 0), "http");
        List<PoolingHttpClientConnectionManager> pools = new ArrayList<PoolingHttpClientConnectionManager>();
        for (boolean shared : new boolean[] { true, false }) {
            HttpClientBuilder2 builder = builder(true);
            // An idle timeout of 100 ms is far shorter than the cleaning interval, so the first
            // clean already finds the connection idle.
            builder.setIdleConnectionTimeout(100L);
            builder.setUseSharedIdleConnectionCleaner(shared);
            HttpClientPackage clientPackage = builder.buildClientPackage();
            assertEquals(200, get(clientPackage.getClient(), url));
            PoolingHttpClientConnectionManager pool = (PoolingHttpClientConnectionManager) clientPackage.getConnectionManager();
            // The one connection used by the request is back in the pool and idle.
            assertEquals(1, pool.getTotalStats().getAvailable());
            pools.add(pool);
        }
        // 4 × 5000 = 20000 ms allows several cleaning rounds, since each cleaner thread sleeps a
        // full interval before its first clean; the loop polls every 100 ms and stops early once
        // both pools are empty.
        long deadline = System.currentTimeMillis() + 4 * ConnectionManagerCleaner.CLEAN_INTERVAL_MILLIS;
        while (System.currentTimeMillis() < deadline
                && pools.get(0).getTotalStats().getAvailable() + pools.get(1).getTotalStats().getAvailable() > 0) {
            Thread.sleep(100L);
        }
        assertEquals(0, pools.get(0).getTotalStats().getAvailable());
        assertEquals(0, pools.get(1).getTotalStats().getAvailable());
    }
}
