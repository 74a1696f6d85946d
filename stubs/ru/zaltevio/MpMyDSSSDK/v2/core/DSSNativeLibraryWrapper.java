/*
 * Stand-in for the native GOST crypto library of the SDK (a JNI library that can't be had here). It does the work
 * in Java on BouncyCastle: key containers as files (KeyContainers), GOST R 34.10-2012 keys and signatures, GOST R
 * 34.11-2012 hash and HMAC, CMS, VKO, PKCS#10, password-based encryption, key blobs and the delivery of device keys
 * in the formats of GostFormats, which the stand-in signature server shares. Handles are non-zero longs that name
 * objects held here until freed. Codes: 0 is success; 6 is a wrong password; others are the CSP's error codes.
 */
package ru.zaltevio.MpMyDSSSDK.v2.core;

import android.util.Log;

import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class DSSNativeLibraryWrapper {

    private static final String TAG = "DSSNative";
    private static final int WRONG_PASSWORD = 6;
    private static final int NOT_EXPORTABLE = 241;
    private static final int BAD_KEY = 0x80090003;
    private static final int BAD_ALGID = 0x80090008;
    private static final int BAD_PUBLIC_KEY = 0x80090015;
    private static final int RECIPIENT_NOT_FOUND = 0x8009100B;
    /** CSP's ALG_ID of HMAC GOST R 34.11-2012 256, the only key kind exportKey writes. */
    private static final int ALG_HMAC_GOST_2012_256 = 0x8034;

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();
    private static volatile int logLevel;
    private static long transportHandle;

    private DSSNativeLibraryWrapper() {}

    // ------------------------------------------------------------------ library

    public static boolean loadLibraries() {
        try {
            return KeyContainers.softwareStore() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    private static int fail(String what, Exception e) {
        if (logLevel != 0) Log.w(TAG, what + " failed", e);
        return KeyContainers.FAIL;
    }

    private static long put(Object o) {
        long h = NEXT_HANDLE.incrementAndGet();
        HANDLES.put(h, o);
        return h;
    }

    private static <T> T get(long h, Class<T> type) {
        Object o = HANDLES.get(h);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    public static void freeHandle(long ptr) {
        HANDLES.remove(ptr);
    }

    // ------------------------------------------------------------------ random

    public static int genNonce(byte[] out) {
        System.arraycopy(GostFormats.random(out.length), 0, out, 0, out.length);
        return 0;
    }

    public static int addEntropy(byte[] seed) {
        if (seed == null) return KeyContainers.BAD_DATA;
        GostFormats.addEntropy(seed);
        return 0;
    }

    // ------------------------------------------------------------------ transport key and device keys

    /** The device transport key pair, made once and kept while its handle lives. */
    public static synchronized int getTransportKey(long[] hOut) {
        if (get(transportHandle, KeyPair.class) == null) transportHandle = put(GostFormats.generateKeyPair());
        hOut[0] = transportHandle;
        return 0;
    }

    /** The transport public key as SubjectPublicKeyInfo DER; lenOrErr gets its length or the code. */
    public static byte[] getPublicKeyInfo(long hTransport, int[] lenOrErr) {
        KeyPair kp = get(hTransport, KeyPair.class);
        if (kp == null) {
            lenOrErr[0] = BAD_KEY;
            return null;
        }
        byte[] spki = kp.getPublic().getEncoded();
        lenOrErr[0] = spki.length;
        return spki;
    }

    /** authKeyBlob || confKeyBlob from the server's delivery (GostFormats.deliver). */
    public static byte[] decryptEncryptedKey(long hTransport, byte[] srvPub, int srvPubLen, byte[] blobs, int blobsLen,
                                             int[] err) {
        KeyPair kp = get(hTransport, KeyPair.class);
        if (kp == null) {
            err[0] = BAD_KEY;
            return null;
        }
        try {
            byte[] plain = GostFormats.receive(kp.getPrivate(), Arrays.copyOf(srvPub, srvPubLen),
                    Arrays.copyOf(blobs, blobsLen));
            if (plain == null) err[0] = KeyContainers.BAD_DATA;
            return plain;
        } catch (Exception e) {
            err[0] = fail("decryptEncryptedKey", e);
            return null;
        }
    }

    /** Loads a key blob (GostFormats.wrapKey) made under pwd and kid; 6 for a wrong password. */
    public static int importEncryptedKey(byte[] kid, int kidLen, byte[] encKey, byte[] pwd, int pwdLen, long[] hOut,
                                         byte[] flagsOut4) {
        if (encKey == null || encKey.length != GostFormats.KEY_BLOB_SIZE) return KeyContainers.BAD_DATA;
        int[] flags = new int[1];
        byte[] key = GostFormats.unwrapKey(encKey, Arrays.copyOf(pwd, pwdLen), Arrays.copyOf(kid, kidLen), flags);
        if (key == null) return WRONG_PASSWORD;
        hOut[0] = put(key);
        for (int i = 0; i < 4; i++) flagsOut4[i] = (byte) (flags[0] >> (8 * i));
        return 0;
    }

    /** The 81-byte blob of a loaded key under pwd and kid, with the 4 little-endian flag bytes in it. */
    public static byte[] exportKey(long hKey, byte[] kid, int kidLen, byte[] pwd, int pwdLen, int algId,
                                   byte[] flags4, int[] err) {
        byte[] key = get(hKey, byte[].class);
        if (key == null || algId != ALG_HMAC_GOST_2012_256) {
            err[0] = key == null ? BAD_KEY : BAD_ALGID;
            return null;
        }
        int flags = 0;
        for (int i = 0; i < 4; i++) flags |= (flags4[i] & 0xFF) << (8 * i);
        return GostFormats.wrapKey(key, flags, Arrays.copyOf(pwd, pwdLen), Arrays.copyOf(kid, kidLen));
    }

    public static int generateHMAC(long hKey, byte[] data, int len, int flags, byte[] out32) {
        byte[] key = get(hKey, byte[].class);
        if (key == null) return BAD_KEY;
        System.arraycopy(GostFormats.hmac(key, Arrays.copyOf(data, len)), 0, out32, 0, 32);
        return 0;
    }

    // ------------------------------------------------------------------ password-based encryption

    /** salt(16) || iv(8) || Kuznyechik CTR under PBKDF2(pwd, salt); not authenticated, callers check a HMAC. */
    public static byte[] encryptData(byte[] pwd, int pwdLen, byte[] data, int len, int[] err) {
        byte[] salt = GostFormats.random(16);
        byte[] iv = GostFormats.random(8);
        byte[] ct = GostFormats.ctr(GostFormats.passwordKey(Arrays.copyOf(pwd, pwdLen), salt), iv,
                Arrays.copyOf(data, len));
        return GostFormats.concat(GostFormats.concat(salt, iv), ct);
    }

    public static byte[] decryptData(byte[] pwd, int pwdLen, byte[] enc, int len, int[] err) {
        if (len < 24) {
            err[0] = KeyContainers.BAD_DATA;
            return null;
        }
        return GostFormats.ctr(GostFormats.passwordKey(Arrays.copyOf(pwd, pwdLen), Arrays.copyOf(enc, 16)),
                Arrays.copyOfRange(enc, 16, 24), Arrays.copyOfRange(enc, 24, len));
    }

    // ------------------------------------------------------------------ containers

    /** A key pair on the keyParameters curve (a parameter set OID) in a new container; returns its full name. */
    public static String createKey(String provName, int provType, Object keyParameters, String contName, String pin,
                                   String puk, String mediaFilter, int[] result) {
        try {
            return KeyContainers.create(contName, mediaFilter, keyParameters == null ? null : keyParameters.toString(),
                    pin, puk, result);
        } catch (Exception e) {
            result[0] = fail("createKey", e);
            return null;
        }
    }

    public static int deleteKeyPair(String provName, int provType, String contName) {
        try {
            return KeyContainers.delete(contName);
        } catch (Exception e) {
            return fail("deleteKeyPair", e);
        }
    }

    public static int changePin(String provName, int provType, String contName, String currentPin, String newPin) {
        try {
            return KeyContainers.changePin(contName, currentPin, newPin);
        } catch (Exception e) {
            return fail("changePin", e);
        }
    }

    /** Full names of the containers on the present readers whose name contains mediaFilter, all when null. */
    public static String[] listContainers(String provName, int provType, String mediaFilter, int[] err) {
        try {
            return KeyContainers.list(mediaFilter).toArray(new String[0]);
        } catch (Exception e) {
            err[0] = fail("listContainers", e);
            return null;
        }
    }

    private static KeyContainers.Container open(String contName, String pin, int[] err) {
        try {
            return KeyContainers.open(contName, pin, err);
        } catch (Exception e) {
            err[0] = fail("open " + contName, e);
            return null;
        }
    }

    /** handles[0] is the key, handles[1] the certificate context; both name the open container. */
    public static int openContainer(String contName, int provType, String provName, String pin, long[] handles) {
        int[] err = new int[1];
        KeyContainers.Container c = open(contName, pin, err);
        if (c == null) return err[0];
        handles[0] = put(c);
        handles[1] = put(c);
        return 0;
    }

    public static void closeContainer(long h0, long h1) {
        HANDLES.remove(h0);
        HANDLES.remove(h1);
    }

    /** A 64-byte GOST R 34.10-2012 signature of the hash, or of the data hashed first. */
    public static byte[] sign(int provType, long h0, boolean dataIsHash, byte[] data, int len, int[] err) {
        KeyContainers.Container c = get(h0, KeyContainers.Container.class);
        if (c == null) {
            err[0] = BAD_KEY;
            return null;
        }
        try {
            byte[] in = Arrays.copyOf(data, len);
            return GostFormats.signHash(c.privateKey, dataIsHash ? in : GostFormats.digest(in));
        } catch (Exception e) {
            err[0] = fail("sign", e);
            return null;
        }
    }

    private static X509CertificateHolder certificate(long h1, int[] err) throws Exception {
        KeyContainers.Container c = get(h1, KeyContainers.Container.class);
        byte[] cert = c == null ? null : c.certificate();
        if (cert == null) err[0] = c == null ? BAD_KEY : KeyContainers.NO_CERTIFICATE;
        return cert == null ? null : new X509CertificateHolder(cert);
    }

    /** CAdES-BES SignedData with the container certificate, the content inside unless detached. */
    public static byte[] signCms(long h0, long h1, boolean detached, byte[] data, int len, int[] err) {
        try {
            KeyContainers.Container c = get(h0, KeyContainers.Container.class);
            X509CertificateHolder cert = certificate(h1, err);
            if (c == null || cert == null) {
                if (err[0] == 0) err[0] = BAD_KEY;
                return null;
            }
            AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256);
            SigningCertificateV2 sc = new SigningCertificateV2(
                    new ESSCertIDv2(hashAlg, GostFormats.digest(cert.getEncoded())));
            AttributeTable attrs = new AttributeTable(new Attribute(
                    PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(sc)));
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(GostFormats.BC).build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attrs))
                    .build(new JcaContentSignerBuilder(GostFormats.SIGNATURE_ALGORITHM).setProvider(GostFormats.BC)
                            .build(c.privateKey), cert));
            g.addCertificate(cert);
            return g.generate(new CMSProcessableByteArray(Arrays.copyOf(data, len)), !detached).getEncoded();
        } catch (Exception e) {
            err[0] = fail("signCms", e);
            return null;
        }
    }

    public static byte[] decryptCms(long h0, long h1, byte[] data, int len, int[] err) {
        try {
            KeyContainers.Container c = get(h0, KeyContainers.Container.class);
            X509CertificateHolder cert = certificate(h1, err);
            if (c == null || cert == null) {
                if (err[0] == 0) err[0] = BAD_KEY;
                return null;
            }
            byte[] plain = GostFormats.cmsDecrypt(c.privateKey, cert, Arrays.copyOf(data, len));
            if (plain == null) err[0] = RECIPIENT_NOT_FOUND;
            return plain;
        } catch (Exception e) {
            err[0] = fail("decryptCms", e);
            return null;
        }
    }

    /** XML-Enc with the key transport in encKey; the FSS variant carries the same structures. */
    public static byte[] decryptXml(long h0, long h1, int useFss, byte[] data, int len, byte[] encKey, int encKeyLen,
                                    int[] err) {
        KeyContainers.Container c = get(h0, KeyContainers.Container.class);
        if (c == null) {
            err[0] = BAD_KEY;
            return null;
        }
        try {
            return GostFormats.xmlDecrypt(c.privateKey, Arrays.copyOf(encKey, encKeyLen), Arrays.copyOf(data, len));
        } catch (Exception e) {
            err[0] = fail("decryptXml", e);
            return null;
        }
    }

    /** VKO of the container key and the peer's SubjectPublicKeyInfo. */
    public static byte[] createVKO(String contName, int provType, String provName, String pin, byte[] peerPub, int len,
                                   byte[] ukm, int ukmLen, int vkoAlgId, int[] err) {
        KeyContainers.Container c = open(contName, pin, err);
        if (c == null) return null;
        try {
            byte[] kek = GostFormats.vko(c.privateKey, GostFormats.publicKey(Arrays.copyOf(peerPub, len)),
                    Arrays.copyOf(ukm, ukmLen), vkoAlgId);
            if (kek == null) err[0] = BAD_ALGID;
            return kek;
        } catch (Exception e) {
            err[0] = fail("createVKO", e);
            return null;
        }
    }

    /** The server's request template (GostFormats.requestTemplate) signed as PKCS#10 with the container key. */
    public static byte[] signCertificateRequest(int provType, int contNumber, String contName, String pin, byte[] req,
                                                int reqLen, int[] err) {
        KeyContainers.Container c = open(contName, pin, err);
        if (c == null) return null;
        try {
            return GostFormats.signRequest(Arrays.copyOf(req, reqLen), c.privateKey, c.publicKey);
        } catch (Exception e) {
            err[0] = KeyContainers.BAD_DATA;
            return null;
        }
    }

    /** Binds the certificate (DER) to the container whose public key it carries. */
    public static int installCertificate(int provType, int contNumber, String contName, String pin, byte[] cert,
                                         int len) {
        int[] err = new int[1];
        KeyContainers.Container c = open(contName, pin, err);
        if (c == null) return err[0];
        try {
            byte[] der = Arrays.copyOf(cert, len);
            if (!Arrays.equals(new X509CertificateHolder(der).getSubjectPublicKeyInfo().getEncoded(),
                    c.publicKey.getEncoded())) {
                return BAD_PUBLIC_KEY;
            }
            c.installCertificate(der);
            return 0;
        } catch (Exception e) {
            return fail("installCertificate", e);
        }
    }

    public static byte[] getCertificate(String provName, int provType, String contName, String pin, int[] err) {
        KeyContainers.Container c = open(contName, pin, err);
        if (c == null) return null;
        try {
            byte[] cert = c.certificate();
            if (cert == null) err[0] = KeyContainers.NO_CERTIFICATE;
            return cert;
        } catch (Exception e) {
            err[0] = fail("getCertificate", e);
            return null;
        }
    }

    /** The container key sealed for the server under GostFormats.pfxKey(kConf, nonce). */
    public static byte[] exportPFX(int provType, int contNumber, String contName, String pin, byte[] nonce32,
                                   long hConfKey, int[] err) {
        byte[] kConf = get(hConfKey, byte[].class);
        if (kConf == null) {
            err[0] = BAD_KEY;
            return null;
        }
        KeyContainers.Container c = open(contName, pin, err);
        if (c == null) return null;
        if (!c.exportable) {
            err[0] = NOT_EXPORTABLE;
            return null;
        }
        return GostFormats.seal(GostFormats.pfxKey(kConf, nonce32), c.privateKey.getEncoded());
    }

    /** A new software container from a PFX sealed under GostFormats.pfxKey(kConf, nonce); returns its full name. */
    public static String importPFX(String contName, String pin, boolean exportable, byte[] nonce32, byte[] pfx,
                                   int len, long hConfKey, int[] contNumberOut, int[] errOut) {
        byte[] kConf = get(hConfKey, byte[].class);
        if (kConf == null) {
            errOut[0] = BAD_KEY;
            return null;
        }
        byte[] pkcs8 = GostFormats.open(GostFormats.pfxKey(kConf, nonce32), Arrays.copyOf(pfx, len));
        if (pkcs8 == null) {
            errOut[0] = KeyContainers.BAD_DATA;
            return null;
        }
        try {
            java.security.PrivateKey key = GostFormats.privateKey(pkcs8);
            java.security.PublicKey pub = GostFormats.publicKeyOf(key);
            String[] rn = KeyContainers.split(contName);
            String name = KeyContainers.store(rn[0], rn[1], key, pub, exportable, pin, null, errOut);
            if (name != null) contNumberOut[0] = KeyContainers.open(name, pin, errOut).number();
            return name;
        } catch (Exception e) {
            errOut[0] = fail("importPFX", e);
            return null;
        }
    }
}
