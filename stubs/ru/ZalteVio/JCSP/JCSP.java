/*
 * Stand-in for the GOST CSP's JCA provider "JCSP" (outside code that can't be had here). It answers the algorithm
 * names the SDK asks for by handing on to BouncyCastle: GOST R 34.11-2012 (256) digest and HMAC, and the
 * "CertStore" key store (an in-memory BouncyCastle key store).
 */
package ru.ZalteVio.JCSP;

import java.security.Provider;

public final class JCSP extends Provider {

    private static final long serialVersionUID = 1L;

    public JCSP() {
        super("JCSP", 1.0, "Stand-in GOST CSP provider on BouncyCastle");
        put("MessageDigest.GOST3411_2012_256", "org.bouncycastle.jcajce.provider.digest.GOST3411$Digest2012_256");
        put("Mac.HMAC_GOSTR3411_2012_256", "org.bouncycastle.jcajce.provider.digest.GOST3411$HashMac2012_256");
        put("KeyStore.CertStore", "org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi$Std");
    }
}
