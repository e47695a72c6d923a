/*
 * Wraps the platform's default TLS socket factory so that every socket it hands out passes through
 * enableTLS before it is returned. The cipher-suite queries go straight to the wrapped factory,
 * while all six createSocket overloads let it create the socket and then widen the socket's
 * enabled protocols.
 */
package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's default TLS socket factory, with TLS 1.2 and 1.3 enabled on every socket it
 * makes (older Android versions support TLS 1.2 but leave it off).
 */
public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * Only these are added; protocols the socket already enables stay enabled, so older versions
     * are not turned off.
     */
    private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");

    private final SSLSocketFactory delegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments make init use the platform's default key managers, trust managers and
        // random source.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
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
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket gets its protocols set now, before the caller connects it and
        // starts the handshake.
        return enableTLS(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds the supported protocols among TLSv1.2 and TLSv1.3 to the ones already enabled.
     */
    private static Socket enableTLS(Socket socket) {
        // Sockets that are not an SSLSocket are returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> enabled = new ArrayList<String>(Arrays.asList(ssl.getEnabledProtocols()));
            List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
            for (String protocol : PROTOCOLS) {
                // A protocol the socket does not support is skipped, since setEnabledProtocols
                // rejects unsupported names, and the contains check keeps duplicates out; for
                // example, enabled [TLSv1, TLSv1.1] with TLSv1.3 unsupported becomes [TLSv1,
                // TLSv1.1, TLSv1.2].
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            ssl.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
