/*
 * Stand-in for the GOST TLS provider's SSL configuration (outside code that can't be had here): it keeps the name
 * of the provider that TLS is set to use by default.
 */
package ru.ZalteVio.ssl.util;

public final class cpSSLConfig {

    private static volatile String defaultSSLProvider;

    private cpSSLConfig() {
    }

    public static void setDefaultSSLProvider(String provider) {
        defaultSSLProvider = provider;
    }
}
