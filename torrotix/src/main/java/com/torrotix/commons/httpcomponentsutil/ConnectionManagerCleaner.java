package com.torrotix.commons.httpcomponentsutil;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Closes the expired and idle connections of a connection manager that it holds weakly, so
 * that the manager can still be collected once its client is dropped.
 *
 * @param <T> the type of the connection manager
 */
public abstract class ConnectionManagerCleaner<T> {

    /**
     * How often the cleaner threads clean
     */
    static final long CLEAN_INTERVAL_MILLIS = 5000L;

    /**
     * A strong reference here would keep the manager alive for as long as the cleaner thread runs.
     */
    private final WeakReference<T> connectionManager;
    private final long idleTimeout;
    private final TimeUnit idleTimeoutUnit;

    protected ConnectionManagerCleaner(T connectionManager, long idleTimeout, TimeUnit idleTimeoutUnit) {
        this.connectionManager = new WeakReference<T>(connectionManager);
        this.idleTimeout = idleTimeout;
        this.idleTimeoutUnit = idleTimeoutUnit;
    }

    /**
     * Close the manager's expired connections and those idle longer than the timeout.
     * @return <code>false</code> when the manager is gone
     */
    public boolean clean() {
        // One strong reference is taken so that the manager cannot be collected between the null
        // check and the clean.
        T manager = connectionManager.get();
        if (manager == null) {
            return false;
        }
        clean(manager, idleTimeout, idleTimeoutUnit);
        return true;
    }

    /**
     * Subclasses receive a manager that is never null.
     */
    protected abstract void clean(T manager, long idleTimeout, TimeUnit idleTimeoutUnit);
}
