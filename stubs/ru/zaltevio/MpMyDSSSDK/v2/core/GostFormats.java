/*
 * Stand-in part: the formats that the native GOST crypto library stand-in (DSSNativeLibraryWrapper) and the
 * stand-in signature server (stubs/dssserver) share. Pure Java on BouncyCastle, no Android. Both sides call these
 * methods; neither writes these layouts on its own.
 *
 * Algorithms: hash = GOST R 34.11-2012 256 bit; HMAC = HMAC over that hash; keys = GOST R 34.10-2012 256 bit on the
 * parameter set tc26 256 A, public keys as SubjectPublicKeyInfo DER, private keys as PKCS#8 DER; signatures are
 * 64 bytes s||r big-endian (the encoding JCA "GOST3411-2012-256WITHECGOST3410-2012-256" and X.509/CMS use), made
 * over the hash bytes as the digest outputs them.
 *
 * seal(key, plain)      = iv(8) || GOST R 34.12-2015 (Kuznyechik) CTR ciphertext || HMAC(macKey, iv || ciphertext)
 *                         with encKey = HMAC(key, "enc"), macKey = HMAC(key, "mac"); open() gives null on a bad MAC.
 * passwordKey(pwd,salt) = PBKDF2 with HMAC-GOST R 34.11-2012-256, 1000 rounds, 32 bytes.
 * Key blob (81 bytes), a password-protected symmetric (HMAC) key such as kAuth, kConf and kInit, bound to the kid:
 *                         version 1 (1) || flags (4, little-endian) || salt (12) || key XOR mask (32) || mac (32),
 *                         master = passwordKey(pwd, salt || kid), mask = HMAC(master, "enc"),
 *                         mac = HMAC(HMAC(master, "mac"), first 49 bytes). Flag bits: 0x1 fingerprint, 0x80 deny
 *                         OS store, 0x200 weakness. Password and kid are UTF-8. The server makes kInit (QR key_content)
 *                         and the delivered kAuth and kConf blobs under the activation code, "11111111" when the user
 *                         is not asked for one, and the device's kid.
 * Delivery of device keys (registration reply "publicKey" and "encryptedBlobs"): the server makes an ephemeral key
 *                         pair and a ukm (8 bytes); publicKey = the ephemeral SubjectPublicKeyInfo; encryptedBlobs =
 *                         ukm || seal(VKO 256(ephemeral, device transport key, ukm), authKeyBlob || confKeyBlob).
 *                         The device splits the plain text in halves: kAuth blob first, kConf blob second.
 * Authorization header, profile and confirmation HMACs: hmac(raw key, bytes) with the key inside the blob.
 * VKO (createVKO, operation "AgreeKey"): RFC 7836 VKO_GOSTR3410_2012_256 (vkoAlgId 256, 32 bytes) or _512
 *                         (vkoAlgId 512, 64 bytes); the peer key is a SubjectPublicKeyInfo; the ukm is little-endian.
 * PFX archive:            seal(pfxKey(kConf, nonce), PKCS#8 of the container key), the nonce being the one in the
 *                         request's Authorization header. The server re-wraps with open/seal for another nonce.
 * Certificate request:    the server's requestData is a DER CertificationRequestInfo (requestTemplate); the device
 *                         puts its public key in and signs it as PKCS#10 (signRequest).
 * Encrypted documents:    CMS EnvelopedData to the certificate (cmsEncrypt); XML: xmlEncryptedKey is a
 *                         GostR3410-KeyTransport DER, the document is iv(8) || GOST 28147-89 CFB ciphertext under the
 *                         transport's parameter set (xmlEncrypt, xmlDecrypt).
 */
package ru.zaltevio.MpMyDSSSDK.v2.core;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cryptopro.GostR3410KeyTransport;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyAgreeRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.crypto.agreement.ECVKOAgreement;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.bouncycastle.crypto.engines.GOST3412_2015Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.G3413CTRBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithUKM;
import org.bouncycastle.crypto.signers.ECGOST3410_2012Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jcajce.spec.GOST28147ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JceAsymmetricKeyWrapper;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JceGenericKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class GostFormats {

    /** BouncyCastle as an instance, so that nothing depends on which providers are installed. */
    public static final Provider BC = new BouncyCastleProvider();
    public static final String PARAM_SET = "Tc26-Gost-3410-12-256-paramSetA";
    public static final String SIGNATURE_ALGORITHM = "GOST3411-2012-256WITHECGOST3410-2012-256";
    public static final int KEY_BLOB_SIZE = 81;
    public static final int VKO_256 = 256;
    public static final int VKO_512 = 512;
    public static final int PBKDF2_ROUNDS = 1000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private GostFormats() {}

    public static byte[] random(int size) {
        byte[] out = new byte[size];
        RANDOM.nextBytes(out);
        return out;
    }

    /** Mixes outside entropy into the generator used by every method here. */
    public static void addEntropy(byte[] seed) {
        RANDOM.setSeed(seed);
    }

    public static byte[] digest(byte[] data) {
        GOST3411_2012_256Digest d = new GOST3411_2012_256Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        HMac mac = new HMac(new GOST3411_2012_256Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[32];
        mac.doFinal(out, 0);
        return out;
    }

    public static byte[] passwordKey(byte[] password, byte[] salt) {
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new GOST3411_2012_256Digest());
        gen.init(password, salt, PBKDF2_ROUNDS);
        return ((KeyParameter) gen.generateDerivedParameters(256)).getKey();
    }

    /** Kuznyechik CTR; the same call encrypts and decrypts. */
    static byte[] ctr(byte[] key, byte[] iv8, byte[] data) {
        G3413CTRBlockCipher c = new G3413CTRBlockCipher(new GOST3412_2015Engine());
        c.init(true, new ParametersWithIV(new KeyParameter(key), iv8));
        byte[] out = new byte[data.length];
        c.processBytes(data, 0, data.length, out, 0);
        return out;
    }

    public static byte[] seal(byte[] key, byte[] plain) {
        byte[] iv = random(8);
        byte[] ct = ctr(label(key, "enc"), iv, plain);
        byte[] body = concat(iv, ct);
        return concat(body, hmac(label(key, "mac"), body));
    }

    /** Returns null when the key is wrong or the data damaged. */
    public static byte[] open(byte[] key, byte[] sealed) {
        if (sealed == null || sealed.length < 40) return null;
        byte[] body = Arrays.copyOf(sealed, sealed.length - 32);
        byte[] mac = Arrays.copyOfRange(sealed, sealed.length - 32, sealed.length);
        if (!constantEquals(mac, hmac(label(key, "mac"), body))) return null;
        return ctr(label(key, "enc"), Arrays.copyOf(body, 8), Arrays.copyOfRange(body, 8, body.length));
    }

    // ---------------------------------------------------------------- key blobs

    public static byte[] wrapKey(byte[] key32, int flags, byte[] password, byte[] kid) {
        byte[] blob = new byte[KEY_BLOB_SIZE];
        blob[0] = 1;
        for (int i = 0; i < 4; i++) blob[1 + i] = (byte) (flags >> (8 * i));
        System.arraycopy(random(12), 0, blob, 5, 12);
        byte[] master = passwordKey(password, concat(Arrays.copyOfRange(blob, 5, 17), kid));
        byte[] mask = label(master, "enc");
        for (int i = 0; i < 32; i++) blob[17 + i] = (byte) (key32[i] ^ mask[i]);
        System.arraycopy(hmac(label(master, "mac"), Arrays.copyOf(blob, 49)), 0, blob, 49, 32);
        return blob;
    }

    /** Returns the 32-byte key and puts the flags in flagsOut[0], or null for a wrong password or kid. */
    public static byte[] unwrapKey(byte[] blob, byte[] password, byte[] kid, int[] flagsOut) {
        if (blob == null || blob.length != KEY_BLOB_SIZE || blob[0] != 1) return null;
        byte[] master = passwordKey(password, concat(Arrays.copyOfRange(blob, 5, 17), kid));
        if (!constantEquals(Arrays.copyOfRange(blob, 49, 81), hmac(label(master, "mac"), Arrays.copyOf(blob, 49)))) {
            return null;
        }
        byte[] mask = label(master, "enc");
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) key[i] = (byte) (blob[17 + i] ^ mask[i]);
        int flags = 0;
        for (int i = 0; i < 4; i++) flags |= (blob[1 + i] & 0xFF) << (8 * i);
        flagsOut[0] = flags;
        return key;
    }

    // ---------------------------------------------------------------- asymmetric keys

    public static KeyPair generateKeyPair() {
        return generateKeyPair(null);
    }

    /** A key pair on the parameter set named or given by OID; PARAM_SET when null. */
    public static KeyPair generateKeyPair(String paramSet) {
        try {
            String name = paramSet == null ? PARAM_SET : Character.isDigit(paramSet.charAt(0))
                    ? ECGOST3410NamedCurves.getName(new ASN1ObjectIdentifier(paramSet)) : paramSet;
            KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
            g.initialize(new ECNamedCurveGenParameterSpec(name), RANDOM);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** OID of the parameter set a key is on; a peer's key for VKO must be on the same one. */
    public static String paramSetOf(PublicKey key) {
        return GOST3410PublicKeyAlgParameters.getInstance(SubjectPublicKeyInfo.getInstance(key.getEncoded())
                .getAlgorithm().getParameters()).getPublicKeyParamSet().getId();
    }

    public static PublicKey publicKey(byte[] spki) throws Exception {
        return KeyFactory.getInstance("ECGOST3410-2012", BC).generatePublic(new X509EncodedKeySpec(spki));
    }

    public static PrivateKey privateKey(byte[] pkcs8) throws Exception {
        return KeyFactory.getInstance("ECGOST3410-2012", BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /** The public key that belongs to a private key, on the same parameters. */
    public static PublicKey publicKeyOf(PrivateKey key) throws Exception {
        ECPrivateKey k = (ECPrivateKey) key;
        ECPoint q = k.getParameters().getG().multiply(k.getD()).normalize();
        byte[] xy = concat(q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
        byte[] le = new byte[64];
        for (int i = 0; i < 32; i++) {
            le[i] = xy[31 - i];
            le[32 + i] = xy[63 - i];
        }
        return publicKey(new SubjectPublicKeyInfo(PrivateKeyInfo.getInstance(key.getEncoded()).getPrivateKeyAlgorithm(),
                new DEROctetString(le)).getEncoded());
    }

    public static byte[] signHash(PrivateKey key, byte[] hash) throws Exception {
        ECGOST3410_2012Signer s = new ECGOST3410_2012Signer();
        s.init(true, ECUtil.generatePrivateKeyParameter(key));
        BigInteger[] rs = s.generateSignature(hash);
        byte[] out = new byte[64];
        put32(rs[1], out, 0);
        put32(rs[0], out, 32);
        return out;
    }

    public static boolean verifyHash(PublicKey key, byte[] hash, byte[] signature) throws Exception {
        if (signature.length != 64) return false;
        ECGOST3410_2012Signer s = new ECGOST3410_2012Signer();
        s.init(false, ECUtil.generatePublicKeyParameter(key));
        return s.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)),
                new BigInteger(1, Arrays.copyOf(signature, 32)));
    }

    /** RFC 7836 VKO; vkoAlgId is VKO_256 or VKO_512; null for any other id. */
    public static byte[] vko(PrivateKey own, PublicKey peer, byte[] ukm, int vkoAlgId) throws Exception {
        ECVKOAgreement a;
        if (vkoAlgId == VKO_256) a = new ECVKOAgreement(new GOST3411_2012_256Digest());
        else if (vkoAlgId == VKO_512) a = new ECVKOAgreement(new GOST3411_2012_512Digest());
        else return null;
        a.init(new ParametersWithUKM(ECUtil.generatePrivateKeyParameter(own), ukm));
        return a.calculateAgreement(ECUtil.generatePublicKeyParameter(peer));
    }

    // ---------------------------------------------------------------- delivery of device keys

    /** What the registration reply carries: "publicKey" and "encryptedBlobs", both Base64 on the wire. */
    public static final class Delivery {
        public final byte[] publicKey;
        public final byte[] encryptedBlobs;

        Delivery(byte[] publicKey, byte[] encryptedBlobs) {
            this.publicKey = publicKey;
            this.encryptedBlobs = encryptedBlobs;
        }
    }

    /** Server side: wraps the two key blobs for the device transport key (its SubjectPublicKeyInfo). */
    public static Delivery deliver(byte[] transportPublicKey, byte[] authKeyBlob, byte[] confKeyBlob) throws Exception {
        KeyPair eph = generateKeyPair();
        byte[] ukm = random(8);
        byte[] kek = vko(eph.getPrivate(), publicKey(transportPublicKey), ukm, VKO_256);
        return new Delivery(eph.getPublic().getEncoded(), concat(ukm, seal(kek, concat(authKeyBlob, confKeyBlob))));
    }

    /** Device side: authKeyBlob || confKeyBlob, or null when they were not made for this transport key. */
    public static byte[] receive(PrivateKey transportKey, byte[] serverPublicKey, byte[] encryptedBlobs) throws Exception {
        if (encryptedBlobs.length < 8) return null;
        byte[] kek = vko(transportKey, publicKey(serverPublicKey), Arrays.copyOf(encryptedBlobs, 8), VKO_256);
        return open(kek, Arrays.copyOfRange(encryptedBlobs, 8, encryptedBlobs.length));
    }

    public static byte[] pfxKey(byte[] kConf, byte[] nonce) {
        return hmac(kConf, nonce);
    }

    // ---------------------------------------------------------------- certificate requests

    /** Server side: the unsigned request sent as requestData; the key in it is an empty placeholder. */
    public static byte[] requestTemplate(X500Name subject) throws Exception {
        SubjectPublicKeyInfo none = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256), new byte[0]);
        return new CertificationRequestInfo(subject, none, new DERSet()).getEncoded(ASN1Encoding.DER);
    }

    /** Device side: PKCS#10 DER of the template's subject and attributes with this key pair. */
    public static byte[] signRequest(byte[] template, PrivateKey key, PublicKey pub) throws Exception {
        CertificationRequestInfo t = CertificationRequestInfo.getInstance(template);
        CertificationRequestInfo info = new CertificationRequestInfo(t.getSubject(),
                SubjectPublicKeyInfo.getInstance(pub.getEncoded()), t.getAttributes());
        org.bouncycastle.operator.ContentSigner signer =
                new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).setProvider(BC).build(key);
        signer.getOutputStream().write(info.getEncoded(ASN1Encoding.DER));
        return new CertificationRequest(info, signer.getAlgorithmIdentifier(),
                new DERBitString(signer.getSignature())).getEncoded(ASN1Encoding.DER);
    }

    // ---------------------------------------------------------------- encrypted documents

    public static byte[] cmsEncrypt(X509Certificate recipient, byte[] data) throws Exception {
        KeyPair eph = generateKeyPair(paramSetOf(recipient.getPublicKey()));
        CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
        g.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDHGOST3410_2012_256,
                eph.getPrivate(), eph.getPublic(), CMSAlgorithm.GOST28147_CRYPTOPRO_WRAP)
                .setUserKeyingMaterial(random(8)).addRecipient(recipient).setProvider(BC));
        return g.generate(new CMSProcessableByteArray(data),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.GOST28147_GCFB).setProvider(BC).build()).getEncoded();
    }

    /** Decrypts an EnvelopedData for the certificate's key, by key agreement or key transport. */
    public static byte[] cmsDecrypt(PrivateKey key, X509CertificateHolder cert, byte[] data) throws Exception {
        CMSEnvelopedData env = new CMSEnvelopedData(data);
        for (RecipientInformation ri : env.getRecipientInfos().getRecipients()) {
            if (!ri.getRID().match(cert)) continue;
            return ri.getContent(ri instanceof KeyAgreeRecipientInformation
                    ? new JceKeyAgreeEnvelopedRecipient(key).setProvider(BC)
                    : new JceKeyTransEnvelopedRecipient(key).setProvider(BC));
        }
        return null;
    }

    /** Server side: {xmlEncryptedKey, document} for the recipient's public key. */
    public static byte[][] xmlEncrypt(PublicKey recipient, byte[] data) throws Exception {
        byte[] cek = random(32);
        byte[] wrapped = new JceAsymmetricKeyWrapper(recipient).setProvider(BC)
                .generateWrappedKey(new JceGenericKey(new AlgorithmIdentifier(CMSAlgorithm.GOST28147_GCFB),
                        new SecretKeySpec(cek, "GOST28147")));
        byte[] iv = random(8);
        Cipher c = Cipher.getInstance("GOST28147/CFB/NoPadding", BC);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "GOST28147"), xmlSpec(wrapped, iv));
        return new byte[][]{wrapped, concat(iv, c.doFinal(data))};
    }

    public static byte[] xmlDecrypt(PrivateKey key, byte[] encryptedKey, byte[] document) throws Exception {
        Key cek = new KeyTransport(key).unwrap(encryptedKey);
        Cipher c = Cipher.getInstance("GOST28147/CFB/NoPadding", BC);
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek.getEncoded(), "GOST28147"),
                xmlSpec(encryptedKey, Arrays.copyOf(document, 8)));
        return c.doFinal(document, 8, document.length - 8);
    }

    /** BouncyCastle's GostR3410-KeyTransport unwrapping, reached outside a CMS structure. */
    private static final class KeyTransport extends JceKeyTransRecipient {
        KeyTransport(PrivateKey key) {
            super(key);
            setProvider(BC);
        }

        Key unwrap(byte[] encryptedKey) throws CMSException {
            return extractSecretKey(new AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256),
                    new AlgorithmIdentifier(CMSAlgorithm.GOST28147_GCFB), encryptedKey);
        }

        @Override
        public RecipientOperator getRecipientOperator(AlgorithmIdentifier a, AlgorithmIdentifier c, byte[] k) {
            throw new UnsupportedOperationException();
        }
    }

    private static GOST28147ParameterSpec xmlSpec(byte[] keyTransport, byte[] iv) {
        return new GOST28147ParameterSpec(GostR3410KeyTransport.getInstance(keyTransport)
                .getTransportParameters().getEncryptionParamSet(), iv);
    }

    // ---------------------------------------------------------------- helpers

    static byte[] label(byte[] key, String label) {
        return hmac(key, label.getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static boolean constantEquals(byte[] a, byte[] b) {
        return java.security.MessageDigest.isEqual(a, b);
    }

    private static void put32(BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, off + 32 - n, n);
    }
}
