package com.torrotix.commons.httpcomponentsutil;

/**
 * Chooses the timeout of a client
 */
public class TimeoutHelper {

    /**
     * The timeout used when none is set: one minute
     */
    public static final int DEFAULT_TIMEOUT_MILLIS = 60 * 1000;

    /**
     * @param timeoutMillis the timeout set, negative when unset
     * @return timeoutMillis when it is 0 or more, else the default timeout
     */
    public int getTimeout(int timeoutMillis) {
        // 0 is kept as it is; only negatives fall back, e.g. -1 gives 60000.
        return timeoutMillis >= 0 ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
    }
}
