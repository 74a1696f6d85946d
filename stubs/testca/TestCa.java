/*
 * Stand-in for the signature server's TLS identity: the test CA beside this file (see README). The stand-in server
 * calls serverContext(dir) to serve TLS with server.key.pem and the chain server.cert.pem, ca.cert.pem.
 */
package testca;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TestCa {

    private TestCa() {
    }

    /** The server's context, from the files in the given directory. */
    public static SSLContext serverContext(File dir) throws Exception {
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        final Certificate[] chain = new Certificate[2];
        try (InputStream server = new FileInputStream(new File(dir, "server.cert.pem"));
             InputStream ca = new FileInputStream(new File(dir, "ca.cert.pem"))) {
            chain[0] = factory.generateCertificate(server);
            chain[1] = factory.generateCertificate(ca);
        }
        final String pem = new String(Files.readAllBytes(new File(dir, "server.key.pem").toPath()),
                StandardCharsets.US_ASCII);
        final byte[] pkcs8 = Base64.getMimeDecoder().decode(
                pem.replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", ""));
        final PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));

        final char[] password = new char[0];
        final KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", key, password, chain);
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
