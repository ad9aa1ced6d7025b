/*
 * Holds a built client together with the connection manager and credentials provider it was built
 * with, so that callers can still reach the pool, as the test does to read its statistics, and the
 * credentials after building. The references are set once in the constructor, and each getter
 * returns the same object every time.
 */
package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * A built client with its connection manager and credentials provider
 */
public class HttpClientPackage {

    private final CloseableHttpClient client;
    private final HttpClientConnectionManager connectionManager;
    private final CredentialsProvider credentialsProvider;

    public HttpClientPackage(CloseableHttpClient client, HttpClientConnectionManager connectionManager,
            CredentialsProvider credentialsProvider) {
        this.client = client;
        this.connectionManager = connectionManager;
        this.credentialsProvider = credentialsProvider;
    }

    public CloseableHttpClient getClient() {
        return client;
    }

    public HttpClientConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }
}
