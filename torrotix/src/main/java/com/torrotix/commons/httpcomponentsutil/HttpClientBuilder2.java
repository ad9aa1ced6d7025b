package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.OpenX509TrustManager;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Collects client settings and turns them into an HttpClient 4 builder, connection manager and
 * credentials provider. Every build call creates a new builder, socket factory and SSL context.
 */
public class HttpClientBuilder2 {

    private boolean trustAllCerts;
    private int timeoutMillis;

    private String username;

    private String password;

    private String proxyHost;

    private int proxyPort;

    private String proxyUsername;

    private String proxyPassword;

    private boolean preemptiveAuthentication;

    private int maxConnsPerRoute;

    private int maxConns;

    /**
     * Defaults to 30 000 ms (1000 * 30). A value of zero or less starts no idle connection cleaner
     * at build time.
     */
    private long idleConnectionTimeout = 1000L * 30L;

    private KeyManager[] keyManagers;

    private HostnameVerifier hostnameVerifier;

    private boolean useSharedIdleConnectionCleaner = true;

    private TrustManager[] trustManagers;

    private boolean disableCookies;

    private HttpClientConnectionManager connectionManager;

    private RedirectStrategy redirectStrategy;

    private boolean redirectHandlingDisabled;

    private boolean automaticRetriesDisabled;

    /**
     * Constructor
     */
    public HttpClientBuilder2() {
        // The value -1 marks "not set". At build time the pool falls back to 50 per route and 100
        // in total, and a port of -1 leaves the proxy on its scheme's default port.
        super();

        maxConnsPerRoute = -1;
        maxConns = -1;
        proxyPort = -1;
        timeoutMillis = -1;
    }

    /**
     * Set the server username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Set the server password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Set the connection timeout in milliseconds
     * @param timeoutMillis the timeout in milliseconds
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Set whether or not to accept all server certificates
     * @param trustAllCerts if <code>true</code> accept all server certificates
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * Set the trust managers for this client.
     *
     * @param trustManagers an array of trust manager references
     */
    public void setTrustManagers(TrustManager[] trustManagers) {
        // The array is copied so that later writes to the caller's array do not change this
        // builder. Null is kept and later lets the SSL context use the platform default trust
        // managers.
        if (trustManagers != null) {
            trustManagers = trustManagers.clone();
        }
        this.trustManagers = trustManagers;
    }

    /**
     * Set the key managers for this client.
     *
     * @param keyManagers an array of key manager references
     */
    public void setKeyManagers(KeyManager... keyManagers) {
        // The array is copied for the same reason as the trust managers. Null lets the SSL context
        // use the platform default key managers.
        if (keyManagers != null) {
            keyManagers = keyManagers.clone();
        }
        this.keyManagers = keyManagers;
    }

    /**
     * Set the hostname of a proxy server
     * @param proxyHost the hostname of the proxy server
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Set the port of a proxy server
     * @param proxyPort the port of the proxy server
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Set the username for a proxy server
     * @param proxyUsername the username of the proxy server
     */
    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    /**
     * Set the password for a proxy server
     * @param proxyPassword the password of the proxy server
     */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Set the connection manager.
     *
     * Note, this is incompatible with maxConns and maxConnsPerRoute.
     *
     * @param connectionManager the connection manager
     */
    public void setConnectionManager(HttpClientConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        // An injected manager and the pool limits exclude each other. Whichever setter runs last
        // wins, and passing null only clears the manager.
        if (connectionManager != null) {
            maxConnsPerRoute = -1;
            maxConns = -1;
        }
    }

    /**
     * Set maximum connections per route.
     *
     * Note, that if set, this creates a connections manager upon build, that is incompatible with setConnectionManager
     * entry point.
     *
     * @param maxConnsPerRoute the maximum number of connections to send to a given route
     */
    public void setMaxConnsPerRoute(int maxConnsPerRoute) {
        // This drops any injected manager so that build creates a pool using these limits.
        connectionManager = null;
        this.maxConnsPerRoute = maxConnsPerRoute;
    }

    /**
     * Set maximum connections.
     *
     * Note, that if set, this creates a connections manager upon build, that is incompatible with setConnectionManager
     * entry point.
     *
     * @param maxConns the maximum number of connections to use
     */
    public void setMaxConns(int maxConns) {
        connectionManager = null;
        this.maxConns = maxConns;
    }


    /**
     * Set whether credentials are sent in the first request. If disabled, credentials are sent after server returns 401.
     *
     * @param preemptiveAuthentication indicates whether credentials are sent in the first request
     */
    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    /**
     * Set the idle timeout for the connection cleaner.
     *
     * @param idleConnectionTimeout timeout in ms
     */
    public void setIdleConnectionTimeout(long idleConnectionTimeout) {
        this.idleConnectionTimeout = idleConnectionTimeout;
    }

    /**
     * Determines whether the shared connection cleaner is used (true) or a dedicated cleaner is used for every client (false).
     *
     * @param useSharedIdleConnectionCleaner
     */
    public void setUseSharedIdleConnectionCleaner(boolean useSharedIdleConnectionCleaner) {
        this.useSharedIdleConnectionCleaner = useSharedIdleConnectionCleaner;
    }

    /**
     * Set the hostname verifier to use as part of the SSL handshake.
     *
     * @param hostnameVerifier the hostname verifier to use
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    public void setDisableCookies(boolean disableCookies) {
        this.disableCookies = disableCookies;
    }

    /**
     * Set the redirect strategy to handle redirects.
     *
     * @param redirectStrategy Strategy for HttpClient to use (DefaultRedirectStrategy or LaxRedirectStrategy)
     */
    public void setRedirectStrategy(RedirectStrategy redirectStrategy) {
        this.redirectStrategy = redirectStrategy;
    }

    /**
     * Set whether to disable redirect handling.
     *
     * @param redirectHandlingDisabled if true, redirect handling is disabled
     */
    public void setRedirectHandlingDisabled(boolean redirectHandlingDisabled) {
        this.redirectHandlingDisabled = redirectHandlingDisabled;
    }

    /**
     * Set whether automatic retries are disabled. Defaults to false.
     *
     * @param automaticRetriesDisabled true to disable automatic retries, false to enable them
     */
    public void setAutomaticRetriesDisabled(boolean automaticRetriesDisabled) {
        this.automaticRetriesDisabled = automaticRetriesDisabled;
    }

    /**
     * Build the configured client builder without starting a connection cleaner.
     * @return the HttpClientBuilder instance.
     */
    public org.apache.http.impl.client.HttpClientBuilder buildClientBuilder() {
        // The returned builder has no idle connection cleaner. Expired connections are evicted
        // only by whoever builds from it.
        return buildClientBuilderPackage().getBuilder();
    }

    /**
     * Convenience method, wraps buildClientPackage
     * @return the HttpClient instance.
     */
    public CloseableHttpClient buildClient() {
        return buildClientPackage().getClient();
    }

    /**
     * Build the HttpClient instance.
     * @return the HttpClient instance wrapped in an HttpClientPackage.
     */
    public HttpClientPackage buildClientPackage() {
        // Each call registers or starts one more cleaner for its connection manager when the idle
        // timeout is positive.
        return buildClientBuilderPackage().build();
    }

    private HttpClientBuilderPackage buildClientBuilderPackage() {
        // SO_TIMEOUT is applied only when this result is positive. The request config below always
        // receives it unchanged.
        final int timeout = new TimeoutHelper().getTimeout(timeoutMillis);

        final org.apache.http.impl.client.HttpClientBuilder clientBuilder
                = org.apache.http.impl.client.HttpClientBuilder.create();

        final Registry<ConnectionSocketFactory> socketFactoryRegistry
                = ApplySSLSocketFactory.buildSocketFactoryRegistry(buildSocketFactory());

        HttpClientConnectionManager connManager = connectionManager;
        if (connManager == null) {

            final SocketConfig.Builder socketConfigBuilder = SocketConfig.custom()
                    .setSoReuseAddress(true)
                    .setSoKeepAlive(true)
                    .setTcpNoDelay(true);

            if (timeout > 0) {
                socketConfigBuilder.setSoTimeout(timeout);
            }

            final SocketConfig socketConfig = socketConfigBuilder.build();

            int maxConnsPerRoute = this.maxConnsPerRoute;
            int maxConns = this.maxConns;

            if (maxConnsPerRoute < 0) {
                maxConnsPerRoute = 50;
            }

            if (maxConns < 0) {
                maxConns = 100;
            }

            // The total may not be lower than the per-route limit. For example, maxConns 10 with
            // maxConnsPerRoute 50 becomes 50 and 50.
            if (maxConns < maxConnsPerRoute) {
                maxConns = maxConnsPerRoute;
            }

            // The null arguments keep the library's own connection factory, port resolver and DNS
            // resolver. A time to live of -1 puts no lifetime limit on pooled connections.
            final PoolingHttpClientConnectionManager poolingConnManager
                    = new PoolingHttpClientConnectionManager(
                            socketFactoryRegistry,
                            null,
                            null,
                            null,
                            -1L,
                            TimeUnit.MILLISECONDS);

            poolingConnManager.setDefaultSocketConfig(socketConfig);

            // A limit explicitly set to 0 survives the defaulting above. It is skipped here, so
            // the pool keeps its built-in limit.
            if (maxConns > 0) {
                poolingConnManager.setMaxTotal(maxConns);
            }
            if (maxConnsPerRoute > 0) {
                poolingConnManager.setDefaultMaxPerRoute(maxConnsPerRoute);
            }

            connManager = poolingConnManager;
            clientBuilder.setConnectionManager(poolingConnManager);

        }
        // when a connection manager is injected, we need to install the socket factory as an interceptor,
        // as the canonical socket factory registry is not injected
        else {
            // An injected manager has its own socket factories, so the SSL settings would
            // otherwise be ignored. The interceptor is added first so that it runs before the
            // library's own interceptors.
            clientBuilder.addInterceptorFirst(new ApplySSLSocketFactory(socketFactoryRegistry));
            clientBuilder.setConnectionManager(connManager);
        }

        final CredentialsProvider credsProvider = new BasicCredentialsProvider();

        // set proxy
        if (proxyHost != null && proxyHost.length() > 0) {
            // With proxyPort still -1, HttpHost uses the default port of its scheme.
            final HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            clientBuilder.setProxy(proxy);

            // Proxy credentials need a non-empty username, but the password may be null. The
            // AuthScope with port -1 matches any port of that proxy host.
            if (StringUtils.isNotEmpty(proxyUsername)) {
                final ProxyAuthenticationStrategy strat = new ProxyAuthenticationStrategy();
                clientBuilder.setProxyAuthenticationStrategy(strat);

                final Credentials proxyCredentials
                        = new UsernamePasswordCredentials(proxyUsername, proxyPassword);

                credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), proxyCredentials);
            }
        }

        // set client http auth
        if (username != null && password != null) {
            final Credentials clientCredentials = new UsernamePasswordCredentials(username, password);
            credsProvider.setCredentials(AuthScope.ANY, clientCredentials);
        }

        clientBuilder.setDefaultCredentialsProvider(credsProvider);

        if (disableCookies) {
            clientBuilder.disableCookieManagement();
        }

        // set timeouts
        final RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .build();
        clientBuilder.setDefaultRequestConfig(defaultRequestConfig);

        // disable redirect handling if wanted
        if (redirectHandlingDisabled) {
            clientBuilder.disableRedirectHandling();
        }
        // This is applied even when redirects are disabled. In that case the strategy has no
        // effect.
        clientBuilder.setRedirectStrategy(redirectStrategy);

        if (automaticRetriesDisabled) {
            clientBuilder.disableAutomaticRetries();
        }

        // set preemptive authentication
        if (preemptiveAuthentication) {
            // This is added after the SSL interceptor, so as another first interceptor it runs
            // ahead of that one.
            clientBuilder.addInterceptorFirst(new PreemptiveAuthInterceptor());
        }

        return new HttpClientBuilderPackage(clientBuilder, connManager, credsProvider);
    }

    private SSLConnectionSocketFactory buildSocketFactory() {
        final SSLContext sslContext;
        try {
            // build an SSL context
            final String protocol = SSLContextProtocolDetector.detectSslContextProtocol();
            sslContext = SSLContext.getInstance(protocol);

            KeyManager[] km = keyManagers;
            TrustManager[] tm = trustManagers;

            // This replaces any configured trust managers rather than adding to them.
            if (trustAllCerts) {
                tm = new TrustManager[] { new OpenX509TrustManager() };
            }

            sslContext.init(km, tm, null);
        }
        catch (KeyManagementException e) {
            // The checked exceptions are rethrown unchecked, so the build methods declare none.
            throw new RuntimeException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // prepare for socket creation
        final SSLSocketFactory factory = sslContext.getSocketFactory();

        // get the supported protocols list from the SSL context's engine
        final String[] supportedProtocols = sslContext.createSSLEngine().getSupportedProtocols();

        final FlexibleSSLSocketFactory flexibleSSLSocketFactory
                = new FlexibleSSLSocketFactory(factory, supportedProtocols);

        HostnameVerifier hostNameVerifier = hostnameVerifier;
        // An explicitly set verifier is kept even with trustAllCerts. Hostname checks are switched
        // off only when none was given. Without trustAllCerts, a null verifier is passed through
        // unchanged.
        if (hostNameVerifier == null && trustAllCerts) {
            hostNameVerifier = NoopHostnameVerifier.INSTANCE;
        }

        return new SSLConnectionSocketFactory(flexibleSSLSocketFactory, hostNameVerifier);
    }

    /**
     * Holds the three parts built together. All of them must be non-null, which both
     * connection-manager branches guarantee.
     */
    class HttpClientBuilderPackage {
        private final HttpClientConnectionManager connectionManager;
        private final CredentialsProvider credentialsProvider;
        private final org.apache.http.impl.client.HttpClientBuilder builder;

        HttpClientBuilderPackage(
                final org.apache.http.impl.client.HttpClientBuilder clientBuilder,
                final HttpClientConnectionManager connectionManager,
                final CredentialsProvider credentialsProvider) {

            builder = Objects.requireNonNull(clientBuilder);
            this.connectionManager = Objects.requireNonNull(connectionManager);
            this.credentialsProvider = Objects.requireNonNull(credentialsProvider);
        }

        org.apache.http.impl.client.HttpClientBuilder getBuilder() {
            return builder;
        }

        HttpClientPackage build() {
            // The cleaner is attached to the connection manager, so with an injected manager every
            // built client adds another cleaner for that same manager.
            if (idleConnectionTimeout > 0) {
                final ConnectionManagerCleaner<?> adapter
                        = new HttpClientConnectionManagerCleaner(connectionManager, idleConnectionTimeout, TimeUnit.MILLISECONDS);
                if (useSharedIdleConnectionCleaner) {
                    SharedConnectionCleaner.track(adapter);
                }
                else {
                    new ConnectionCleaner(adapter).start();
                }
            }

            return new HttpClientPackage(builder.build(), connectionManager, credentialsProvider);
        }
    }
}
