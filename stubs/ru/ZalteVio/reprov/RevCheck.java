/*
 * Stand-in for the revocation-checking JCA provider "RevCheck" (outside code that can't be had here). It is
 * installed under its name and offers no service: the stand-in TLS does no revocation checks.
 */
package ru.ZalteVio.reprov;

import java.security.Provider;

public final class RevCheck extends Provider {

    private static final long serialVersionUID = 1L;

    public RevCheck() {
        super("RevCheck", 1.0, "Stand-in revocation checking provider");
    }
}
