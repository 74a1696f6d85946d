/*
 * Stand-in part: the key containers of the native GOST crypto library stand-in (DSSNativeLibraryWrapper) and of the
 * NFC card stand-in (DSSNativePkcs11ecpLibraryWrapper), kept as files under the app's data directory.
 *
 * Software containers: <dataDir>/cprocsp/keys/<store>/<dir>/, full name \\.\HDIMAGE\<name>.
 * The card:            <dataDir>/cprocsp/nfc/<serial>/ holds the card's PIN (pin.key), PUK (puk.key, once set), its
 *                      storage secret (secret.key) and its containers in <dir>/, full name \\.\RutokenNFC_<serial>\<name>.
 * A container dir holds name.key (the UTF-8 name), header.key (public key, SubjectPublicKeyInfo), primary.key
 * (salt(16) || GostFormats.seal(key, exportable(1) || PKCS#8)) and certificate.cer once installed. The sealing key
 * of a software container comes from its PIN; on the card it comes from the card's secret, and the card checks the
 * PIN itself.
 */
package ru.zaltevio.MpMyDSSSDK.v2.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;

import ru.rutoken.rtpcsc.RtPcsc;

final class KeyContainers {

    static final int WRONG_PIN = 0x8010006B;
    static final int PUK_NOT_SET = 0x8010006F;
    static final int NO_CERTIFICATE = 0x8010002C;
    static final int BAD_DATA = 0x80090005;
    static final int EXISTS = 0x8009000F;
    static final int BAD_KEYSET = 0x80090016;
    static final int FAIL = 0x80090020;

    static final String PREFIX = "\\\\.\\";
    static final String HDIMAGE = "HDIMAGE";
    static final int NO_SMARTCARD = 0x8010000C;
    static final String CARD_READER = "RutokenNFC_";
    /** The PIN the card leaves the factory with. */
    static final String CARD_FACTORY_PIN = "12345678";

    private KeyContainers() {}

    /** A container opened with its PIN. */
    static final class Container {
        final File dir;
        final String fullName;
        final PrivateKey privateKey;
        final PublicKey publicKey;
        final boolean exportable;

        Container(File dir, String fullName, PrivateKey privateKey, PublicKey publicKey, boolean exportable) {
            this.dir = dir;
            this.fullName = fullName;
            this.privateKey = privateKey;
            this.publicKey = publicKey;
            this.exportable = exportable;
        }

        /** DER of the installed certificate, or null. */
        byte[] certificate() throws IOException {
            File f = new File(dir, "certificate.cer");
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }

        void installCertificate(byte[] cert) throws IOException {
            Files.write(new File(dir, "certificate.cer").toPath(), cert);
        }

        /** The number the container's directory ends with. */
        int number() {
            String n = dir.getName();
            return Integer.parseInt(n.substring(n.lastIndexOf('.') + 1));
        }
    }

    // ------------------------------------------------------------------ places

    /** cprocsp under the app's data directory. */
    private static File root() throws IOException {
        File data = dataDir();
        if (data == null) throw new IOException("no app data directory");
        return new File(data, "cprocsp");
    }

    /** The app's data directory, as the process knows it; null outside an app. */
    static File dataDir() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app == null ? null : ((android.content.Context) app).getDataDir();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The software store: the first directory under cprocsp/keys, which BackupsManager also restores into. */
    static File softwareStore() throws IOException {
        File keys = new File(root(), "keys");
        File[] subs = keys.listFiles(File::isDirectory);
        if (subs != null && subs.length > 0) return subs[0];
        File store = new File(keys, "local");
        return store.mkdirs() || store.isDirectory() ? store : null;
    }

    /** The card's directory, made with a fresh serial number and the factory PIN on first use. */
    static synchronized File card() throws IOException {
        File nfc = new File(root(), "nfc");
        File[] cards = nfc.listFiles(File::isDirectory);
        if (cards != null && cards.length > 0) return cards[0];
        int serial = new java.math.BigInteger(1, GostFormats.random(4)).intValue() & 0x7FFFFFFF;
        File card = new File(nfc, String.format("%08X", serial));
        if (!card.mkdirs()) throw new IOException("cannot make " + card);
        writeSecret(new File(card, "pin.key"), CARD_FACTORY_PIN);
        Files.write(new File(card, "secret.key").toPath(), GostFormats.random(32));
        return card;
    }

    static String cardReader() throws IOException {
        return CARD_READER + card().getName();
    }

    /** {reader, name} of a full or short name; a short name is in HDIMAGE. */
    static String[] split(String name) {
        if (!name.startsWith(PREFIX)) return new String[]{HDIMAGE, name};
        int i = name.indexOf('\\', PREFIX.length());
        return i < 0 ? new String[]{HDIMAGE, name.substring(PREFIX.length())}
                : new String[]{name.substring(PREFIX.length(), i), name.substring(i + 1)};
    }

    private static boolean isCard(String reader) {
        return reader.startsWith(CARD_READER);
    }

    /** Where new containers of the reader go: the software store or the card. */
    private static File store(String reader, int[] err) throws IOException {
        if (!isCard(reader)) return softwareStore();
        if (!RtPcsc.isReaderRunning() || !reader.equals(cardReader())) {
            err[0] = RtPcsc.isReaderRunning() ? BAD_KEYSET : NO_SMARTCARD;
            return null;
        }
        return card();
    }

    /** The directory of the named container: on the card, or in any software store. */
    private static File find(String reader, String name, int[] err) throws IOException {
        File[] stores = isCard(reader) ? new File[]{store(reader, err)}
                : new File(root(), "keys").listFiles(File::isDirectory);
        for (File store : stores == null ? new File[0] : stores) {
            File[] dirs = store == null ? null : store.listFiles(File::isDirectory);
            for (File d : dirs == null ? new File[0] : dirs) {
                File n = new File(d, "name.key");
                if (n.isFile() && name.equals(new String(Files.readAllBytes(n.toPath()), StandardCharsets.UTF_8))) {
                    return d;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ PINs and sealing keys

    private static void writeSecret(File f, String secret) throws IOException {
        byte[] salt = GostFormats.random(16);
        Files.write(f.toPath(), GostFormats.concat(salt, GostFormats.passwordKey(utf8(secret), salt)));
    }

    private static boolean checkSecret(File f, String secret) throws IOException {
        byte[] s = Files.readAllBytes(f.toPath());
        return Arrays.equals(Arrays.copyOfRange(s, 16, s.length),
                GostFormats.passwordKey(utf8(secret), Arrays.copyOf(s, 16)));
    }

    /** The key that seals a container's private key, or null with the code in err. */
    private static byte[] sealingKey(String reader, String pin, byte[] salt, int[] err) throws IOException {
        if (!isCard(reader)) return GostFormats.passwordKey(utf8(pin), salt);
        File card = card();
        if (!checkSecret(new File(card, "pin.key"), pin)) {
            err[0] = WRONG_PIN;
            return null;
        }
        return GostFormats.hmac(Files.readAllBytes(new File(card, "secret.key").toPath()), salt);
    }

    // ------------------------------------------------------------------ operations

    /** Makes a key pair in a new container; the reader comes from the name, or the card when mediaFilter names it. */
    static synchronized String create(String name, String mediaFilter, String paramSet, String pin, String puk,
                                      int[] err) throws Exception {
        String[] rn = split(name);
        String reader = mediaFilter != null && cardReader().contains(mediaFilter) ? cardReader() : rn[0];
        KeyPair kp = GostFormats.generateKeyPair(paramSet);
        return store(reader, rn[1], kp.getPrivate(), kp.getPublic(), !isCard(reader), pin, puk, err);
    }

    /** Writes a new container; returns its full name, or null with the code in err. */
    static synchronized String store(String reader, String name, PrivateKey key, PublicKey pub, boolean exportable,
                                     String pin, String puk, int[] err) throws Exception {
        File store = store(reader, err);
        if (store == null) {
            if (err[0] == 0) err[0] = FAIL;
            return null;
        }
        if (find(reader, name, err) != null) {
            err[0] = EXISTS;
            return null;
        }
        if (isCard(reader)) {
            File pukFile = new File(store, "puk.key");
            if (!pukFile.isFile()) {
                if (puk == null) {
                    err[0] = PUK_NOT_SET;
                    return null;
                }
                writeSecret(pukFile, puk);
            }
        }
        byte[] salt = GostFormats.random(16);
        byte[] sealKey = sealingKey(reader, pin, salt, err);
        if (sealKey == null) return null;
        String base = name.replaceAll("[^A-Za-z0-9_-]", "");
        base = base.substring(0, Math.min(8, base.length()));
        File dir;
        for (int n = 0; (dir = new File(store, String.format("%s.%03d", base, n))).exists(); n++) ;
        if (!dir.mkdir()) {
            err[0] = FAIL;
            return null;
        }
        Files.write(new File(dir, "name.key").toPath(), utf8(name));
        Files.write(new File(dir, "header.key").toPath(), pub.getEncoded());
        writePrimary(dir, salt, sealKey, exportable, key.getEncoded());
        return PREFIX + reader + "\\" + name;
    }

    private static void writePrimary(File dir, byte[] salt, byte[] sealKey, boolean exportable, byte[] pkcs8)
            throws IOException {
        byte[] plain = GostFormats.concat(new byte[]{(byte) (exportable ? 1 : 0)}, pkcs8);
        Files.write(new File(dir, "primary.key").toPath(), GostFormats.concat(salt, GostFormats.seal(sealKey, plain)));
    }

    /** Opens a container with its PIN, or gives null with the code in err. */
    static synchronized Container open(String fullName, String pin, int[] err) throws Exception {
        String[] rn = split(fullName);
        File dir = find(rn[0], rn[1], err);
        if (dir == null) {
            if (err[0] == 0) err[0] = BAD_KEYSET;
            return null;
        }
        byte[] primary = Files.readAllBytes(new File(dir, "primary.key").toPath());
        byte[] sealKey = sealingKey(rn[0], pin == null ? "" : pin, Arrays.copyOf(primary, 16), err);
        if (sealKey == null) return null;
        byte[] plain = GostFormats.open(sealKey, Arrays.copyOfRange(primary, 16, primary.length));
        if (plain == null) {
            err[0] = isCard(rn[0]) ? BAD_DATA : WRONG_PIN;
            return null;
        }
        return new Container(dir, PREFIX + rn[0] + "\\" + rn[1],
                GostFormats.privateKey(Arrays.copyOfRange(plain, 1, plain.length)),
                GostFormats.publicKey(Files.readAllBytes(new File(dir, "header.key").toPath())), plain[0] == 1);
    }

    static synchronized int delete(String fullName) throws IOException {
        int[] err = new int[1];
        String[] rn = split(fullName);
        File dir = find(rn[0], rn[1], err);
        if (dir == null) return err[0] != 0 ? err[0] : BAD_KEYSET;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) Files.delete(f.toPath());
        Files.delete(dir.toPath());
        return 0;
    }

    /** A software container is sealed again under the new PIN; on the card the card's PIN changes. */
    static synchronized int changePin(String fullName, String pin, String newPin) throws Exception {
        int[] err = new int[1];
        Container c = open(fullName, pin, err);
        if (c == null) return err[0];
        if (isCard(split(fullName)[0])) {
            writeSecret(new File(card(), "pin.key"), newPin);
            return 0;
        }
        byte[] salt = GostFormats.random(16);
        writePrimary(c.dir, salt, GostFormats.passwordKey(utf8(newPin), salt), c.exportable,
                c.privateKey.getEncoded());
        return 0;
    }

    /** Full names of the containers on the present readers whose name contains mediaFilter (all when null). */
    static synchronized ArrayList<String> list(String mediaFilter) throws IOException {
        ArrayList<String> names = new ArrayList<>();
        File[] stores = new File(root(), "keys").listFiles(File::isDirectory);
        ArrayList<File> all = new ArrayList<>(Arrays.asList(stores == null ? new File[0] : stores));
        if (RtPcsc.isReaderRunning()) all.add(card());
        for (File store : all) {
            String reader = store.getParentFile().getName().equals("nfc") ? cardReader() : HDIMAGE;
            File[] dirs = mediaFilter == null || reader.contains(mediaFilter) ? store.listFiles(File::isDirectory) : null;
            for (File d : dirs == null ? new File[0] : dirs) {
                File n = new File(d, "name.key");
                if (n.isFile()) {
                    names.add(PREFIX + reader + "\\"
                            + new String(Files.readAllBytes(n.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        return names;
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
