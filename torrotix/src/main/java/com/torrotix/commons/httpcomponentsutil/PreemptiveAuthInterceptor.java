/*
 * Runs before each request and, when no authentication scheme has been chosen yet, looks up
 * credentials for the request's target host and port and installs Basic with them. The client then
 * sends the Authorization header with that first request instead of waiting for a 401 challenge.
 */
package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * Sends Basic authentication with the first request, before the server asks for it
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) {
        // Absent when the context carries no target auth state; the null check then leaves the
        // request untouched.
        AuthState authState = (AuthState) context.getAttribute(HttpClientContext.TARGET_AUTH_STATE);

        // only when no scheme has been chosen yet
        if (authState != null && authState.getAuthScheme() == null) {
            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(HttpClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
            if (credsProvider != null && targetHost != null) {
                // The scope is the target's host name and port, so credentials registered for any
                // other scope are not found and nothing is sent preemptively.
                Credentials credentials = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
                if (credentials != null) {
                    // Once the scheme is set, later requests that share this context skip the
                    // lookup, because the outer check sees a chosen scheme.
                    authState.update(new BasicScheme(), credentials);
                }
            }
        }
    }
}
