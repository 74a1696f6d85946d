/*
 * Stand-in for the GOST TLS provider's settings (outside code that can't be had here). It keeps whether turning
 * certificate validation off is prohibited; the stand-in's TLS contexts always validate, so it never turns it off.
 */
package ru.ZalteVio.ssl.util;

public final class TLSSettings {

    private static volatile boolean tlsProhibitDisabledValidation = true;

    private TLSSettings() {
    }

    public static void setTlsProhibitDisabledValidation(boolean prohibit) {
        tlsProhibitDisabledValidation = prohibit;
    }
}
