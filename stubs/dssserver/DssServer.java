/*
 * Stand-in for the signature service that the SDK is the client of, which can't be had here. A small HTTPS server on
 * 127.0.0.1 (TLS identity from stubs/testca) that keeps users, devices, documents, operations and certificates in
 * memory and computes every answer from the request and that state (the routes are in Api). Keys, HMACs, signatures,
 * key delivery and PFX wrapping use the formats shared with the native library stand-in (core.GostFormats).
 *
 * Start it with DssServer.start() (free port) or start(port); baseUrl() is the service URL to give the SDK, and it
 * is also the "serviceUrl" the registration reply carries. The plain methods below drive and observe the state.
 */
package dssserver;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.zaltevio.MpMyDSSSDK.v2.core.GostFormats;
import testca.TestCa;

public final class DssServer implements Closeable {

    /** What devices/confirm asks of a new device before it becomes Active. */
    public enum Verification {
        /** No verification: Active, or ApproveRequired when the user already has an active device. */
        NONE,
        /** NotVerified with a profile that the device confirms with its kConf HMAC. */
        PROFILE,
        /** As PROFILE, and the nonce of the verification QR code must come back too. */
        PROFILE_NONCE
    }

    /** Activation code the SDK uses when the service asks for no activation. */
    static final String DEFAULT_ACTIVATION_CODE = "11111111";
    static final int ACTIVATION_CODE_LENGTH = 8;
    static final SecureRandom RANDOM = new SecureRandom();

    // ---------------------------------------------------------------- settings
    boolean selfRegistration = true;
    boolean keyActivationRequired;
    Verification verification = Verification.NONE;
    long registrationTtlSeconds = 600;
    int passwordPolicy;

    // ---------------------------------------------------------------- state
    static final class User {
        String uid;
        String userName;
        String externalId;
    }

    static final class Device {
        String kid;
        String uid;
        String state;
        String deviceName;
        String alias;
        String deviceToken;
        String mfmToken;
        byte[] kAuth;
        byte[] kConf;
        long createdAt;
        long notBefore;
        long notAfter;
        String activationCode;
        String seed;
        String profile;
        boolean nonceRequired;
        String nonce;
        String qrCode;
    }

    static final class Kinit {
        String kid;
        String uid;
        byte[] key;
        String activationCode;
        boolean used;
    }

    static final class Doc {
        String id;
        String uid;
        String name;
        byte[] content;
        String hash;
        String snippet;
        String snippetHash;
        // Per-operation extras sent with the document
        String preSignedHash;
        String xmlEncryptedKey;
        String preDataId;
        byte[] agreeUkm;
        KeyPair agreeKey;
        /** What a decryption must give back. */
        byte[] plain;
    }

    static final class Operation {
        String id;
        String uid;
        String type;
        String state = "Created";
        long createdAt;
        long expiresAt;
        long confirmedAt;
        long completedAt;
        boolean clientSide;
        boolean fullDocRequired;
        String certificateId;
        final Map<String, String> parameters = new LinkedHashMap<>();
        /** Caption lines, title -> value. */
        final Map<String, String> caption = new LinkedHashMap<>();
        String description;
        String autoSignState;
        JSONObject appSystemInfo;
        String selectionMode;
        final List<String> docs = new ArrayList<>();
        /** Document id -> the action's status, state and result. */
        final Map<String, String[]> actions = new LinkedHashMap<>();
    }

    static final class Cert {
        String id;
        String uid;
        String type;
        String state;
        String certificateId;
        String requestId;
        int caId;
        String templateId;
        String requestData;
        Map<String, String> subjectDn;
        boolean keysOnDevice;
        boolean exported;
        String friendlyName;
        boolean isDefault;
        X509Certificate x509;
        PrivateKey serverKey;
        String revocationReason;
        byte[] archivedKey;
        String archivePassword;
    }

    static final class Audit {
        int id;
        String uid;
        int code;
        String text;
        long date;
        JSONObject parameters;
    }

    final Map<String, User> users = new HashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Kinit> kinits = new HashMap<>();
    final Map<String, Doc> docs = new HashMap<>();
    final Map<String, Operation> operations = new LinkedHashMap<>();
    final Map<String, Cert> certs = new LinkedHashMap<>();
    final List<Audit> audit = new ArrayList<>();

    // ---------------------------------------------------------------- lifecycle
    private final ServerSocket socket;
    private final String baseUrl;
    final Api api;

    private DssServer(int port, File testCaDir) throws Exception {
        socket = TestCa.serverContext(testCaDir).getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        baseUrl = "https://127.0.0.1:" + socket.getLocalPort() + "/";
        api = new Api(this, testCaDir);
        Thread accept = new Thread(this::acceptLoop, "DssServer-" + socket.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts on a free port of 127.0.0.1, with the test CA in stubs/testca of the working directory. */
    public static DssServer start() throws Exception {
        return start(0);
    }

    /** Starts on the given port of 127.0.0.1 (0 for a free one). */
    public static DssServer start(int port) throws Exception {
        return new DssServer(port, new File("stubs/testca"));
    }

    /** The service URL, "https://127.0.0.1:port/". */
    public String baseUrl() {
        return baseUrl;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "DssServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("DssServer: accept failed: " + e);
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            c.setSoTimeout(30000);
            Http.Request request = Http.read(in);
            if (request == null) return;
            Http.Reply reply;
            synchronized (this) {
                reply = api.handle(request);
            }
            Http.write(out, reply, "HEAD".equals(request.method));
        } catch (Exception e) {
            if (!socket.isClosed()) System.err.println("DssServer: connection failed: " + e);
        }
    }

    // ---------------------------------------------------------------- settings (admin)

    /** Policy selfRegistrationEnabled; off refuses devices/online and devices/add. On at start. */
    public synchronized void setSelfRegistration(boolean enabled) {
        selfRegistration = enabled;
    }

    /**
     * Policy keyActivationRequired; when on, new devices' keys are sealed with an activation code of
     * ACTIVATION_CODE_LENGTH digits (read it with activationCode(kid)) instead of the default one. Off at start.
     */
    public synchronized void setKeyActivationRequired(boolean required) {
        keyActivationRequired = required;
    }

    /** Policy keyProtectionFlags.passwordPolicy (0 none, 1 weak, 2 medium, 3 strong) that new users get. 0 at start. */
    public synchronized void setPasswordPolicy(int policy) {
        passwordPolicy = policy;
    }

    /** What devices/confirm answers for a new device; NONE at start. */
    public synchronized void setVerification(Verification verification) {
        this.verification = verification;
    }

    /** notAfter of a new registration is now + seconds (600 at start); less than 0 makes it already past. */
    public synchronized void setRegistrationTtl(long seconds) {
        registrationTtlSeconds = seconds;
    }

    // ---------------------------------------------------------------- users and devices (admin)

    /** Makes a user and returns its uid. */
    public synchronized String createUser(String userName) {
        return newUser(userName, null).uid;
    }

    /**
     * A kInit QR code text for the user (a new one when uid is null): a one-time init key that signs
     * devices/online/kinit. With activationRequired the key is sealed with an activation code, see activationCode.
     */
    public synchronized String createKinit(String uid, boolean activationRequired) {
        if (uid == null) uid = createUser(null);
        else if (!users.containsKey(uid)) throw new IllegalArgumentException("Unknown user " + uid);
        Kinit k = new Kinit();
        k.kid = newId();
        k.uid = uid;
        k.key = GostFormats.random(32);
        k.activationCode = activationRequired ? newActivationCode() : DEFAULT_ACTIVATION_CODE;
        kinits.put(k.kid, k);
        JSONObject data = new JSONObject();
        put(data, "kid", k.kid);
        put(data, "uid", uid);
        put(data, "service_url", baseUrl);
        put(data, "key_content", b64(GostFormats.wrapKey(k.key, 0, utf8(k.activationCode), utf8(k.kid))));
        put(data, "activation_required", activationRequired);
        return put(new JSONObject(), "data", data).toString();
    }

    /** The activation code of a device's keys or of a kInit key, or null for an unknown kid. */
    public synchronized String activationCode(String kid) {
        Device d = devices.get(kid);
        if (d != null) return d.activationCode;
        Kinit k = kinits.get(kid);
        return k == null ? null : k.activationCode;
    }

    /** The device's state name (Created, NotVerified, ApproveRequired, Active, Rejected, Inactive, Expired). */
    public synchronized String deviceState(String kid) {
        Device d = devices.get(kid);
        return d == null ? null : d.state;
    }

    /** The verification QR code text that the service shows a NotVerified device's owner. */
    public synchronized String verificationQr(String kid) {
        Device d = devices.get(kid);
        if (d == null || d.nonce == null) throw new IllegalStateException("Device " + kid + " has no verification");
        JSONObject data = new JSONObject();
        put(data, "kid", d.kid);
        put(data, "uid", d.uid);
        put(data, "service_url", baseUrl);
        put(data, "seed", d.seed);
        put(data, "nonce", d.nonce);
        return put(new JSONObject(), "data", data).toString();
    }

    // ---------------------------------------------------------------- operations and documents (admin)

    /**
     * Starts an operation for the user. type is SecondaryAuthSignDocs, SignDocument, DecryptDocument or
     * PrivateKeyAccess; create() returns its transactionId.
     */
    public OperationBuilder newOperation(String uid, String type) {
        return new OperationBuilder(uid, type);
    }

    /** The operation's state name (Created, Declined, Completed, Expired, ...), or null when unknown. */
    public synchronized String operationState(String transactionId) {
        Operation op = operations.get(transactionId);
        if (op == null) return null;
        api.expire(op);
        return op.state;
    }

    /** The action result of a document of an operation: the signature or decrypted document id, or null. */
    public synchronized String operationResult(String transactionId, String documentId) {
        Operation op = operations.get(transactionId);
        String[] action = op == null ? null : op.actions.get(documentId);
        return action == null ? null : action[2];
    }

    /** The operation's document ids, in order. */
    public synchronized List<String> operationDocuments(String transactionId) {
        return new ArrayList<>(operations.get(transactionId).docs);
    }

    /** A document's content, or null for an unknown id. */
    public synchronized byte[] document(String docId) {
        Doc d = docs.get(docId);
        return d == null ? null : d.content.clone();
    }

    public final class OperationBuilder {
        private final Operation op = new Operation();
        private final Map<String, byte[]> documents = new LinkedHashMap<>();
        private long ttlSeconds = 600;

        private OperationBuilder(String uid, String type) {
            op.uid = uid;
            op.type = type;
        }

        public OperationBuilder document(String name, byte[] content) {
            documents.put(name, content.clone());
            return this;
        }

        /** Done on the device with the key of this certificate (the client-side operations). */
        public OperationBuilder clientSide(String certificateId) {
            op.clientSide = true;
            op.certificateId = certificateId;
            return this;
        }

        /** For a server-side signing operation: the server-held certificate that signs on confirmation. */
        public OperationBuilder certificate(String certificateId) {
            op.certificateId = certificateId;
            return this;
        }

        public OperationBuilder fullDocRequired(boolean required) {
            op.fullDocRequired = required;
            return this;
        }

        /** e.g. signatureType GOST3410|CMS|CAdES, isDetached, encryptionType CMS|XML. */
        public OperationBuilder parameter(String name, String value) {
            op.parameters.put(name, value);
            return this;
        }

        /** A title-value line of the operation's caption. */
        public OperationBuilder caption(String title, String value) {
            op.caption.put(title, value);
            return this;
        }

        /** The documentSelectionMode name that the operation is listed with. */
        public OperationBuilder selectionMode(String mode) {
            op.selectionMode = mode;
            return this;
        }

        public OperationBuilder client(String clientId, String title, String description) {
            op.appSystemInfo = new JSONObject();
            put(op.appSystemInfo, "clientId", clientId);
            put(op.appSystemInfo, "title", title);
            put(op.appSystemInfo, "description", description);
            return this;
        }

        public String create() throws Exception {
            synchronized (DssServer.this) {
                return api.createOperation(op, documents, ttlSeconds);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    User newUser(String userName, String externalId) {
        User u = new User();
        u.uid = newId();
        u.externalId = externalId;
        u.userName = userName != null ? userName : externalId != null ? externalId : "user-" + u.uid.substring(0, 8);
        users.put(u.uid, u);
        return u;
    }

    String newActivationCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ACTIVATION_CODE_LENGTH; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    /** 32 lowercase hex characters: URL-safe, fixed length and without "_", as the SDK's file names need. */
    static String newId() {
        StringBuilder sb = new StringBuilder();
        for (byte b : GostFormats.random(16)) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    static String b64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    static byte[] utf8(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** JSONObject.put without the checked exception; a null value leaves the name out. */
    static JSONObject put(JSONObject o, String name, Object value) {
        try {
            return o.put(name, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
