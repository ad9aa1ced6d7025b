package com.torrotix.commons.httpcomponentsutil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * One daemon thread that cleans all tracked connection managers, dropping each once it is gone
 */
public class SharedConnectionCleaner {

    // held here, so the shared thread's weak reference to it never clears
    private static final List<ConnectionManagerCleaner<?>> cleaners = new CopyOnWriteArrayList<ConnectionManagerCleaner<?>>();
    private static ConnectionCleaner thread;

    /**
     * Clean the given manager every few seconds on the shared thread, until it is gone
     */
    public static synchronized void track(ConnectionManagerCleaner<?> cleaner) {
        // Added before the thread is started, so the first pass already sees this cleaner.
        cleaners.add(cleaner);
        // Created lazily and only once; the method is synchronized so two callers cannot start two
        // threads.
        if (thread == null) {
            // The idle timeout given here is 0 ms, but this override never reads it; each tracked
            // cleaner applies its own.
            thread = new ConnectionCleaner(new ConnectionManagerCleaner<List<ConnectionManagerCleaner<?>>>(cleaners, 0L, TimeUnit.MILLISECONDS) {
                @Override
                protected void clean(List<ConnectionManagerCleaner<?>> tracked, long idleTimeout, TimeUnit idleTimeoutUnit) {
                    // The CopyOnWriteArrayList iterator walks a snapshot, so removing inside this
                    // loop throws no ConcurrentModificationException.
                    for (ConnectionManagerCleaner<?> trackedCleaner : tracked) {
                        // A false result drops the cleaner for good; it is never checked again.
                        if (!trackedCleaner.clean()) {
                            tracked.remove(trackedCleaner);
                        }
                    }
                }
            });
            thread.start();
        }
    }
}
