/*
 * Stand-in for the GOST TLS provider "JTLS" (outside code that can't be had here). It answers "GostTLSv1.2" with a
 * standard TLS 1.2 context of the platform: there is no GOST TLS here, so it reaches only standard TLS endpoints,
 * such as the stand-in server.
 */
package ru.ZalteVio.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        super("JTLS", 1.0, "Stand-in GOST TLS provider on the platform's TLS 1.2");
        put("SSLContext.GostTLSv1.2", GostTls12Context.class.getName());
    }

    /** Hands every call on to the platform's TLSv1.2 context. */
    public static final class GostTls12Context extends SSLContextSpi {
        private final SSLContext tls;

        public GostTls12Context() throws NoSuchAlgorithmException {
            tls = SSLContext.getInstance("TLSv1.2");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            tls.init(km, tm, sr);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return tls.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return tls.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return tls.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return tls.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return tls.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return tls.getClientSessionContext();
        }
    }
}
