package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Puts a socket factory registry into each request's context, where the connection operator of
 * any connection manager reads it, so that an injected connection manager connects with the
 * client's own TLS settings.
 */
public class ApplySSLSocketFactory implements HttpRequestInterceptor {

    /**
     * The context attribute that HttpClient's connection operator reads the registry from
     */
    static final String SOCKET_FACTORY_REGISTRY = "http.socket-factory-registry";

    private final Registry<ConnectionSocketFactory> socketFactoryRegistry;

    public ApplySSLSocketFactory(Registry<ConnectionSocketFactory> socketFactoryRegistry) {
        this.socketFactoryRegistry = socketFactoryRegistry;
    }

    /**
     * @return a registry with "http" to the plain socket factory and "https" to the given one
     */
    public static Registry<ConnectionSocketFactory> buildSocketFactoryRegistry(SSLConnectionSocketFactory sslSocketFactory) {
        // The keys must be the scheme names the connection operator looks the factory up by.
        return RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslSocketFactory)
                .build();
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        // This is set on every request, so the registry is present whatever context the caller
        // supplies. Any registry already in the context is replaced.
        context.setAttribute(SOCKET_FACTORY_REGISTRY, socketFactoryRegistry);
    }
}
