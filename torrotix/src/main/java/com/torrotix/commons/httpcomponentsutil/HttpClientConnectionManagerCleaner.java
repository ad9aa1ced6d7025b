/*
 * Supplies the cleaning step for HttpClient connection managers: each call first closes the
 * connections past their keep-alive expiry, then those that have stayed idle longer than the
 * timeout given to the constructor.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;

/**
 * Cleaner of an HttpClientConnectionManager
 */
public class HttpClientConnectionManagerCleaner extends ConnectionManagerCleaner<HttpClientConnectionManager> {

    public HttpClientConnectionManagerCleaner(HttpClientConnectionManager connectionManager, long idleTimeout, TimeUnit idleTimeoutUnit) {
        super(connectionManager, idleTimeout, idleTimeoutUnit);
    }

    @Override
    protected void clean(HttpClientConnectionManager manager, long idleTimeout, TimeUnit idleTimeoutUnit) {
        manager.closeExpiredConnections();
        manager.closeIdleConnections(idleTimeout, idleTimeoutUnit);
    }
}
