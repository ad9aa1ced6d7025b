/*
 * Wraps another SSLSocketFactory so that every socket made through any of the createSocket
 * overloads gets its enabled protocols set to a fixed list, while the cipher suite queries pass
 * straight through. Each overload calls the delegate with the same arguments and then routes the
 * new socket through enableProtocols before returning it.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every call on to another SSL socket factory and enables the given protocols on each
 * socket that it makes
 */
public class FlexibleSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    private final String[] protocols;

    public FlexibleSSLSocketFactory(SSLSocketFactory delegate, String[] protocols) {
        this.delegate = delegate;
        // Cloned, so later changes to the caller's array do not alter the protocols set on new
        // sockets.
        this.protocols = protocols.clone();
    }

    private Socket enableProtocols(Socket socket) {
        // A socket that is not an SSLSocket is returned unchanged. A protocol name that the socket
        // does not support makes setEnabledProtocols throw IllegalArgumentException when the
        // socket is created.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Also covers a TLS socket layered over an already connected plain socket.
        return enableProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }
}
