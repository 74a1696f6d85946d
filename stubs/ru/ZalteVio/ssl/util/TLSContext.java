/*
 * Stand-in for the GOST TLS provider's context helper (outside code that can't be had here): a client context of
 * the given provider and protocol that trusts the roots of the given key store.
 */
package ru.ZalteVio.ssl.util;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class TLSContext {

    private TLSContext() {
    }

    /**
     * @param provider name of an installed TLS provider
     * @param protocol protocol the provider answers
     * @param trustStore roots to trust
     * @param keyManagers client keys, or null for none
     * @throws IllegalArgumentException when no trust store is given
     */
    public static SSLContext initClientSSL(String provider, String protocol, KeyStore trustStore,
                                           KeyManager[] keyManagers) throws Exception {
        if (trustStore == null) {
            throw new IllegalArgumentException("No trust store given");
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        final SSLContext context = SSLContext.getInstance(protocol, provider);
        context.init(keyManagers, tmf.getTrustManagers(), null);
        return context;
    }
}
