package com.torrotix.commons.util.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Finds the newest SSL context protocol that this JVM offers
 */
public class SSLContextProtocolDetector {

    /**
     * Newest first: the loop returns the first protocol the JVM accepts.
     */
    private static final String[] PROTOCOLS = { "TLSv1.3", "TLSv1.2" };

    /**
     * @return the newest of "TLSv1.3" and "TLSv1.2" that SSLContext accepts, else "TLS"
     */
    public static String detectSslContextProtocol() {
        for (String protocol : PROTOCOLS) {
            try {
                SSLContext.getInstance(protocol);
                return protocol;
            }
            catch (NoSuchAlgorithmException e) {
                // try the next one
            }
        }
        // Reached only when neither listed protocol is accepted.
        return "TLS";
    }
}
