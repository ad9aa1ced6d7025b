package com.torrotix.commons.httpcomponentsutil;

/**
 * A daemon thread that cleans one connection manager every few seconds, until it is gone
 */
public class ConnectionCleaner extends Thread {

    private final ConnectionManagerCleaner<?> cleaner;

    public ConnectionCleaner(ConnectionManagerCleaner<?> cleaner) {
        super("connection-cleaner");
        this.cleaner = cleaner;
        // As a daemon, this thread never keeps the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // Sleeping comes first, so the first clean happens 5 s after start. The loop ends once
            // the manager has been collected.
            do {
                Thread.sleep(ConnectionManagerCleaner.CLEAN_INTERVAL_MILLIS);
            } while (cleaner.clean());
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored and the thread ends, leaving the manager uncleaned
            // from then on.
            Thread.currentThread().interrupt();
        }
    }
}
