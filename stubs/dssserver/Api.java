/*
 * Stand-in part: the routes of the stand-in signature server (see DssServer), one per call that the SDK's
 * NetworkManager makes (paths, methods and JSON names as ApiMethod and RequestBodies send them). Every answer is
 * computed from the request and the server's state. Refusals: 401 for a bad Authorization header or a device that
 * may not make the call, 400 for a refused request, 404 for an unknown id; always with a JSON body.
 */
package dssserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dssserver.DssServer.Audit;
import dssserver.DssServer.Cert;
import dssserver.DssServer.Device;
import dssserver.DssServer.Doc;
import dssserver.DssServer.Kinit;
import dssserver.DssServer.Operation;
import ru.zaltevio.MpMyDSSSDK.v2.core.GostFormats;

import static dssserver.DssServer.b64;
import static dssserver.DssServer.newId;
import static dssserver.DssServer.put;
import static dssserver.DssServer.utf8;

final class Api {

    /** The one CA policy: issues with the test CA, template "user", CN required. */
    static final int CA_ID = 1;
    static final String TEMPLATE = "user";
    /** Processing templates of server-side signing: 1 a GOST R 34.10-2012 signature of the hash, 2 a detached CMS. */
    static final String RAW_TEMPLATE = "1";
    static final String CMS_TEMPLATE = "2";
    /** The SDK's time window of the Authorization HMAC, in seconds. */
    static final int TIME_WINDOW = 180;
    static final int LINES_PER_PAGE = 40;

    // Audit codes of the history
    static final int REGISTERED = 1, CONFIRMED = 2, VERIFIED = 3, APPROVED = 4, REJECTED = 5, DELETED = 6,
            UPDATED = 7, OP_CONFIRMED = 10, OP_DECLINED = 11, SIGNED = 12, UPLOADED = 13, CERT_REQUESTED = 20,
            CERT_ISSUED = 21, CERT_REVOKED = 22, CERT_HELD = 23, CERT_UNHELD = 24, PFX_ARCHIVED = 25,
            PFX_EXPORTED = 26, PFX_DELETED = 27, CERT_DELETED = 28, CERT_CHANGED = 29;

    private final DssServer s;
    private final X509Certificate caCert;
    private final PrivateKey caKey;
    /** The nonce of the current request's Authorization header; requests are handled one at a time. */
    private byte[] nonce;

    Api(DssServer server, File testCaDir) throws Exception {
        s = server;
        caCert = new JcaX509CertificateConverter().setProvider(GostFormats.BC)
                .getCertificate(new X509CertificateHolder(pem(new File(testCaDir, "ca.cert.pem"))));
        caKey = KeyFactory.getInstance("EC", GostFormats.BC)
                .generatePrivate(new PKCS8EncodedKeySpec(pem(new File(testCaDir, "ca.key.pem"))));
    }

    /** A refusal: the HTTP code, an error code and its description. */
    static final class Refused extends RuntimeException {
        final int code;
        final String error;

        Refused(int code, String error, String description) {
            super(description);
            this.code = code;
            this.error = error;
        }
    }

    private static Refused refused(int code, String error, String description) {
        return new Refused(code, error, description);
    }

    Http.Reply handle(Http.Request r) {
        nonce = null;
        try {
            if ("HEAD".equals(r.method)) return new Http.Reply(200, null, new byte[0]); // serves as a time source
            return route(r);
        } catch (Refused e) {
            return error(e.code, e.error, e.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            return error(400, "invalid_request", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            return error(500, "server_error", e.toString());
        }
    }

    private static Http.Reply error(int code, String error, String description) {
        JSONObject o = new JSONObject();
        put(o, "error", error);
        put(o, "error_description", description);
        return Http.Reply.json(code, o);
    }

    private static Http.Reply ok(JSONObject o) {
        return Http.Reply.json(200, o);
    }

    private static Http.Reply empty() {
        return ok(new JSONObject());
    }

    private Http.Reply route(Http.Request r) throws Exception {
        // An optional "v<version>/" segment in front of the path is accepted and dropped
        String path = r.path.replaceFirst("^v\\d+(\\.\\d+)*/", "");
        String[] seg = path.split("/");
        if ("GET".equals(r.method)) {
            switch (path) {
                case "policy": return ok(policy());
                case "policy/signserver": return ok(signServerPolicy(auth(r, false), false));
                case "policy/signserver/extended": return ok(signServerPolicy(auth(r, false), true));
                case "devices": return listDevices(auth(r, false));
                case "certificates": return listCertificates(auth(r, false));
                case "history": return history(auth(r, false), r);
                case "operations": return listOperations(auth(r, false), r);
                case "operations/info": return operationsInfo(auth(r, false), r);
                default: break;
            }
            if (seg.length == 2 && seg[0].equals("versions")) return versions(seg[1]);
            if (seg.length == 2 && seg[0].equals("devices")) return deviceByKid(auth(r, false), seg[1]);
            if (seg.length == 2 && seg[0].equals("documents")) return ok(docJson(visibleDoc(auth(r, false), seg[1])));
            if (seg.length == 3 && seg[0].equals("documents")) {
                switch (seg[2]) {
                    case "preview": return preview(visibleDoc(auth(r, false), seg[1]));
                    case "pdf": return rawPdf(visibleDoc(auth(r, false), seg[1]), r);
                    case "content": return content(visibleDoc(auth(r, false), seg[1]), r);
                    default: break;
                }
            }
        } else if ("POST".equals(r.method)) {
            switch (path) {
                case "devices/online": return register(r, null, false);
                case "devices/add": return register(r, null, true);
                case "devices/online/kinit": return register(r, kinitAuth(r), false);
                case "devices/confirm": return ok(deviceJson(confirm(auth(r, true))));
                case "devices/verify": return ok(deviceJson(verify(auth(r, true), body(r))));
                case "devices/check": return ok(deviceJson(check(auth(r, true), body(r))));
                case "devices/delete": return deleteDevice(auth(r, true), body(r));
                case "devices/approve": return approve(auth(r, false), body(r), true);
                case "devices/reject": return approve(auth(r, false), body(r), false);
                case "devices/update": return updateDevice(auth(r, false), body(r));
                case "certificates/create": return ok(certJson(createCertificate(auth(r, false), body(r), false)));
                case "certificates/create/unsigned": return ok(certJson(createCertificate(auth(r, false), body(r), true)));
                case "certificates/create/signed": return ok(certJson(createSigned(auth(r, false), body(r))));
                case "certificates/install": return ok(certJson(install(auth(r, false), body(r))));
                case "certificates/delete": return deleteCertificate(auth(r, false), body(r));
                case "certificates/friendlyname":
                case "certificates/default":
                case "certificates/revoke":
                case "certificates/hold":
                case "certificates/unhold": return changeCertificate(auth(r, false), body(r), seg[1]);
                case "certificates/archive": return archive(auth(r, false), body(r));
                case "certificates/archive/export": return exportPfx(auth(r, false), body(r));
                case "certificates/archive/delete": return deleteArchive(auth(r, false), body(r));
                case "documents": return upload(auth(r, false), r);
                case "operations/confirm": return confirmOperation(auth(r, false), body(r), false);
                case "operations/confirm/ex": return confirmOperation(auth(r, false), body(r), true);
                case "operations/sign": return sign(auth(r, false), body(r));
                case "operations/sign/ex": return signEx(auth(r, false), body(r));
                default: break;
            }
        }
        throw refused(404, "not_found", r.method + " " + r.path + " is not a service call");
    }

    private static JSONObject body(Http.Request r) throws JSONException {
        String text = r.bodyText();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    // ================================================================ authorization

    /**
     * Checks "myDSS kid:hmac:nonce": the kid names a device that is not Inactive (and Active unless anyState),
     * and the HMAC of kid || body || nonce || time window under its kAuth matches for the current window or
     * a neighbour.
     */
    private Device auth(Http.Request r, boolean anyState) {
        String[] parts = authParts(r);
        Device d = s.devices.get(parts[0]);
        if (d == null) throw refused(401, "unknown_kid", "Unknown key id");
        if (!checkHmac(d.kAuth, parts, signedBody(r))) throw refused(401, "bad_hmac", "Authorization HMAC does not match");
        if ("Inactive".equals(d.state) || !anyState && !"Active".equals(d.state)) {
            throw refused(401, "device_not_active", "Device is " + d.state);
        }
        return d;
    }

    private Kinit kinitAuth(Http.Request r) {
        String[] parts = authParts(r);
        Kinit k = s.kinits.get(parts[0]);
        if (k == null || k.used) throw refused(401, "unknown_kid", "Unknown or used init key");
        if (!checkHmac(k.key, parts, signedBody(r))) throw refused(401, "bad_hmac", "Authorization HMAC does not match");
        return k;
    }

    private String[] authParts(Http.Request r) {
        String h = r.header("Authorization");
        if (h == null || !h.startsWith("myDSS ")) throw refused(401, "no_authorization", "Authorization myDSS is required");
        String[] parts = h.substring(6).split(":");
        if (parts.length != 3) throw refused(401, "bad_authorization", "Authorization is not kid:hmac:nonce");
        try {
            nonce = Base64.getDecoder().decode(parts[2]);
            if (nonce.length != 32 || Base64.getDecoder().decode(parts[1]).length != 32) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throw refused(401, "bad_authorization", "HMAC and nonce must be 32 bytes in Base64");
        }
        return parts;
    }

    /** The body as the SDK signs it: none for uploads, and none for "{}". */
    private static byte[] signedBody(Http.Request r) {
        if (r.path.endsWith("documents")) return new byte[0];
        return "{}".equals(r.bodyText()) ? new byte[0] : r.body;
    }

    private static boolean checkHmac(byte[] key, String[] parts, byte[] body) {
        byte[] mac = Base64.getDecoder().decode(parts[1]);
        byte[] head = GostFormats.concat(GostFormats.concat(utf8(parts[0]), body), Base64.getDecoder().decode(parts[2]));
        long window = System.currentTimeMillis() / 1000 / TIME_WINDOW;
        for (long w = window - 1; w <= window + 1; w++) {
            byte[] data = GostFormats.concat(head, Long.toString(w).getBytes(StandardCharsets.US_ASCII));
            if (MessageDigest.isEqual(mac, GostFormats.hmac(key, data))) return true;
        }
        return false;
    }

    // ================================================================ policy

    private JSONObject policy() {
        JSONObject flags = new JSONObject();
        for (String f : new String[]{"fingerprintRequired", "collectEvents", "collectDeviceInfo", "collectSimInfo",
                "collectLocation", "denyOSProtection", "scoringEnabled", "strongKeyProtectionType"}) {
            put(flags, f, false);
        }
        put(flags, "passwordPolicy", s.passwordPolicy);
        JSONObject o = new JSONObject();
        put(o, "selfRegistrationEnabled", s.selfRegistration);
        put(o, "externalLoginRequired", false);
        put(o, "keyActivationRequired", s.keyActivationRequired);
        put(o, "activationCodeLength", DssServer.ACTIVATION_CODE_LENGTH);
        put(o, "keyProtectionFlags", flags);
        return o;
    }

    private JSONObject signServerPolicy(Device caller, boolean extended) {
        JSONObject ca = new JSONObject();
        put(ca, "id", CA_ID);
        put(ca, "name", "Test CA");
        put(ca, "active", true);
        put(ca, "snChangesEnable", false);
        put(ca, "allowUserMode", true);
        put(ca, "caType", "DSSOutOfBandEnroll");
        if (extended) {
            JSONArray names = new JSONArray();
            names.put(nameComponent("2.5.4.3", "CN", true, 1));
            names.put(nameComponent("2.5.4.10", "O", false, 2));
            names.put(nameComponent("2.5.4.6", "C", false, 3));
            put(ca, "namePolicy", names);
            put(ca, "ekuTemplates", put(new JSONObject(), TEMPLATE,
                    new JSONArray(Arrays.asList("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4"))));
            JSONObject template = new JSONObject();
            put(template, "name", "User certificate");
            put(template, "descriptionUri", s.baseUrl() + "templates/" + TEMPLATE);
            put(template, "templates", new JSONArray(Arrays.asList(TEMPLATE)));
            put(ca, "templates", new JSONArray().put(template));
        }
        JSONArray processing = new JSONArray();
        processing.put(put(put(new JSONObject(), "id", 1), "description", "GOST R 34.10-2012 signature"));
        processing.put(put(put(new JSONObject(), "id", 2), "description", "CMS detached signature"));
        JSONObject o = new JSONObject();
        put(o, "caPolicies", new JSONArray().put(ca));
        put(o, "processingTemplates", processing);
        return o;
    }

    private static JSONObject nameComponent(String oid, String name, boolean required, int order) {
        JSONObject o = new JSONObject();
        put(o, "oid", oid);
        put(o, "name", name);
        put(o, "isRequired", required);
        put(o, "order", order);
        return o;
    }

    private static Http.Reply versions(String endpoint) {
        if (!endpoint.equals("operations")) throw refused(404, "not_found", "Unknown endpoint " + endpoint);
        return empty().header("api-supported-versions", "1.0, 1.2");
    }

    // ================================================================ devices

    private Http.Reply register(Http.Request r, Kinit kinit, boolean add) throws Exception {
        JSONObject b = body(r);
        if (kinit == null && !s.selfRegistration) throw refused(400, "registration_disabled", "Self-registration is off");
        String deviceName = b.optString("deviceName", null);
        String transportKey = b.optString("transportKey", null);
        if (deviceName == null || transportKey == null) throw refused(400, "invalid_request", "deviceName and transportKey are required");
        DssServer.User user;
        if (kinit != null) {
            user = s.users.get(kinit.uid);
        } else if (add) {
            user = s.users.get(b.optString("uid", ""));
            if (user == null) throw refused(404, "unknown_user", "Unknown uid");
        } else {
            user = s.newUser(null, b.optString("externalId", null));
        }
        Device d = new Device();
        d.kid = kinit != null ? kinit.kid : newId();
        d.uid = user.uid;
        d.state = "Created";
        d.deviceName = deviceName;
        d.alias = b.optString("alias", null);
        d.deviceToken = b.optString("deviceToken", null);
        d.mfmToken = b.optString("mfmToken", null);
        d.kAuth = GostFormats.random(32);
        d.kConf = GostFormats.random(32);
        d.createdAt = now();
        d.notBefore = d.createdAt;
        d.notAfter = d.createdAt + s.registrationTtlSeconds;
        d.activationCode = s.keyActivationRequired ? s.newActivationCode() : DssServer.DEFAULT_ACTIVATION_CODE;
        d.seed = b64(GostFormats.random(32));
        GostFormats.Delivery delivery;
        try {
            byte[] password = utf8(d.activationCode);
            delivery = GostFormats.deliver(Base64.getDecoder().decode(transportKey),
                    GostFormats.wrapKey(d.kAuth, 0, password, utf8(d.kid)),
                    GostFormats.wrapKey(d.kConf, 0, password, utf8(d.kid)));
        } catch (Exception e) {
            throw refused(400, "bad_transport_key", "Cannot deliver keys to the transport key: " + e);
        }
        if (kinit != null) kinit.used = true;
        s.devices.put(d.kid, d);
        audit(d.uid, REGISTERED, "Device " + deviceName + " registered", null, null, null);

        JSONObject o = new JSONObject();
        put(o, "uid", d.uid);
        put(o, "kid", d.kid);
        put(o, "state", d.state);
        put(o, "notBefore", d.notBefore);
        put(o, "notAfter", d.notAfter);
        put(o, "serviceUrl", s.baseUrl());
        put(o, "userName", user.userName);
        put(o, "alias", d.alias);
        put(o, "seed", d.seed);
        put(o, "activationRequired", s.keyActivationRequired);
        put(o, "publicKey", b64(delivery.publicKey));
        put(o, "encryptedBlobs", b64(delivery.encryptedBlobs));
        return ok(o);
    }

    private Device confirm(Device d) {
        if (!"Created".equals(d.state)) return d;
        if (d.notAfter < now()) {
            d.state = "Expired";
        } else if (s.verification != DssServer.Verification.NONE) {
            d.state = "NotVerified";
            d.profile = table("userName", "User", s.users.get(d.uid).userName, "uid", "User ID", d.uid,
                    "deviceName", "Device", d.deviceName, "time", "Changed", new Date().toString()).toString();
            d.nonceRequired = s.verification == DssServer.Verification.PROFILE_NONCE;
            d.nonce = newId().substring(0, 16);
            d.seed = b64(GostFormats.random(32));
        } else {
            activateOrAskApproval(d);
        }
        audit(d.uid, CONFIRMED, "Device " + d.deviceName + " confirmed: " + d.state, null, null, null);
        return d;
    }

    /** Active, or ApproveRequired with a new-device QR code when the user already has an active device. */
    private void activateOrAskApproval(Device d) {
        boolean otherActive = false;
        for (Device other : s.devices.values()) {
            if (other != d && other.uid.equals(d.uid) && "Active".equals(other.state)) otherActive = true;
        }
        if (!otherActive) {
            d.state = "Active";
            return;
        }
        d.state = "ApproveRequired";
        d.qrCode = qrPicture(put(new JSONObject(), "data", table("kid", "Key ID", d.kid, "deviceName", "Device", d.deviceName,
                "createdAt", "Registered", new Date(d.createdAt * 1000).toString())).toString());
    }

    /** The text as a QR code picture, Base64 of a PNG, which the device awaiting approval shows to the other device. */
    private static String qrPicture(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return b64(png.toByteArray());
        } catch (WriterException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"keys":{name:title},"values":{name:value}} from name, title, value triples, as the SDK shows such tables. */
    private static JSONObject table(String... rows) {
        JSONObject keys = new JSONObject(), values = new JSONObject();
        for (int i = 0; i < rows.length; i += 3) {
            put(keys, rows[i], rows[i + 1]);
            put(values, rows[i], rows[i + 2]);
        }
        return put(put(new JSONObject(), "keys", keys), "values", values);
    }

    private Device verify(Device d, JSONObject b) {
        if (!"NotVerified".equals(d.state)) throw refused(400, "not_verifying", "Device is " + d.state);
        if (d.nonceRequired && !d.nonce.equals(b.optString("nonce", null))) throw refused(400, "bad_nonce", "Wrong nonce");
        if (!b64(GostFormats.hmac(d.kConf, utf8(d.profile))).equals(b.optString("hmac", null))) {
            throw refused(400, "bad_hmac", "Profile HMAC does not match");
        }
        activateOrAskApproval(d);
        audit(d.uid, VERIFIED, "Device " + d.deviceName + " verified: " + d.state, null, null, null);
        return d;
    }

    private static Device check(Device d, JSONObject b) {
        if (!d.kid.equals(b.optString("kid", null)) || !d.uid.equals(b.optString("uid", null))) {
            throw refused(400, "mismatch", "kid and uid must be the caller's");
        }
        return d;
    }

    private Http.Reply listDevices(Device caller) {
        JSONArray list = new JSONArray();
        for (Device d : s.devices.values()) {
            if (d.uid.equals(caller.uid) && !"Inactive".equals(d.state)) list.put(deviceJson(d));
        }
        return ok(put(new JSONObject(), "devices", list));
    }

    private Http.Reply deviceByKid(Device caller, String kid) {
        Device d = s.devices.get(kid);
        if (d == null || !d.uid.equals(caller.uid) || "Inactive".equals(d.state)) throw refused(404, "unknown_kid", "Unknown device");
        return ok(put(new JSONObject(), "devices", new JSONArray().put(deviceJson(d))));
    }

    private Http.Reply approve(Device caller, JSONObject b, boolean approve) throws JSONException {
        Device d = s.devices.get(b.getString("kid"));
        if (d == null) throw refused(404, "unknown_kid", "Unknown device");
        if (!d.uid.equals(caller.uid) || d == caller || !"ApproveRequired".equals(d.state)) {
            throw refused(400, "cannot_approve", "Device " + d.kid + " does not await this device's approval");
        }
        d.state = approve ? "Active" : "Rejected";
        d.qrCode = null;
        audit(d.uid, approve ? APPROVED : REJECTED, "Device " + d.deviceName + (approve ? " approved" : " rejected"),
                null, null, null);
        return empty();
    }

    private Http.Reply deleteDevice(Device caller, JSONObject b) throws JSONException {
        Device d = s.devices.get(b.getString("kid"));
        if (d == null) throw refused(404, "unknown_kid", "Unknown device");
        if (!d.uid.equals(caller.uid)) throw refused(400, "foreign_device", "Device of another user");
        d.state = "Inactive";
        audit(d.uid, DELETED, "Device " + d.deviceName + " deleted", null, null, null);
        return empty();
    }

    private Http.Reply updateDevice(Device d, JSONObject b) throws JSONException {
        if (b.has("deviceName")) d.deviceName = b.getString("deviceName");
        if (b.has("deviceToken")) d.deviceToken = b.getString("deviceToken");
        if (b.has("mfmToken")) d.mfmToken = b.getString("mfmToken");
        audit(d.uid, UPDATED, "Device " + d.deviceName + " updated", null, null, null);
        return empty();
    }

    private JSONObject deviceJson(Device d) {
        JSONObject o = new JSONObject();
        put(o, "kid", d.kid);
        put(o, "uid", d.uid);
        put(o, "state", d.state);
        put(o, "deviceName", d.deviceName);
        put(o, "alias", d.alias);
        put(o, "userName", s.users.get(d.uid).userName);
        put(o, "profile", d.profile);
        put(o, "nonceRequired", d.nonceRequired);
        put(o, "qrCode", d.qrCode);
        put(o, "createdAt", d.createdAt);
        return o;
    }

    // ================================================================ certificates

    private Http.Reply listCertificates(Device caller) {
        JSONArray list = new JSONArray();
        for (Cert c : s.certs.values()) if (c.uid.equals(caller.uid)) list.put(certJson(c));
        return ok(put(new JSONObject(), "certificates", list));
    }

    private Cert createCertificate(Device caller, JSONObject b, boolean onDevice) throws Exception {
        if (b.getInt("caId") != CA_ID) throw refused(400, "unknown_ca", "Unknown or inactive CA " + b.getInt("caId"));
        if (!TEMPLATE.equals(b.getString("templateId"))) throw refused(400, "unknown_template", "Unknown template");
        Map<String, String> dn = new LinkedHashMap<>();
        JSONObject dnJson = b.getJSONObject("dn");
        for (Iterator<String> it = dnJson.keys(); it.hasNext(); ) {
            String name = it.next();
            dn.put(name, dnJson.getString(name));
        }
        X500Name subject = subject(dn);
        Cert req = new Cert();
        req.id = newId();
        req.uid = caller.uid;
        req.type = "Req";
        req.requestId = req.id;
        req.caId = CA_ID;
        req.templateId = TEMPLATE;
        req.subjectDn = dn;
        s.certs.put(req.id, req);
        if (onDevice) {
            req.state = "sign_wait";
            req.keysOnDevice = true;
            req.requestData = b64(GostFormats.requestTemplate(subject));
            audit(caller.uid, CERT_REQUESTED, "Certificate requested for " + subject, null, null, null);
            return req;
        }
        KeyPair pair = GostFormats.generateKeyPair();
        Cert crt = issue(req, subject, pair.getPublic());
        crt.serverKey = pair.getPrivate();
        return crt;
    }

    /** Issues the request's certificate with the test CA and links the two entries. */
    private Cert issue(Cert req, X500Name subject, PublicKey key) throws Exception {
        long now = System.currentTimeMillis();
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, DssServer.RANDOM), new Date(now - 60_000), new Date(now + 365L * 86_400_000), subject, key)
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(GostFormats.BC).build(caKey));
        Cert crt = new Cert();
        crt.id = newId();
        crt.uid = req.uid;
        crt.type = "Crt";
        crt.state = "active";
        crt.certificateId = crt.id;
        crt.requestId = req.id;
        crt.caId = req.caId;
        crt.templateId = req.templateId;
        crt.keysOnDevice = req.keysOnDevice;
        crt.x509 = new JcaX509CertificateConverter().setProvider(GostFormats.BC).getCertificate(holder);
        s.certs.put(crt.id, crt);
        req.state = "completed";
        req.certificateId = crt.id;
        audit(req.uid, CERT_ISSUED, "Certificate issued for " + subject, null, crt.id, null);
        return crt;
    }

    private Cert createSigned(Device caller, JSONObject b) throws Exception {
        Cert req = s.certs.get(b.getString("requestId"));
        if (req == null || !req.uid.equals(caller.uid) || !"Req".equals(req.type)) throw refused(404, "unknown_request", "Unknown request");
        if (!"sign_wait".equals(req.state)) throw refused(400, "not_waiting", "Request is " + req.state);
        if (b.getInt("caId") != req.caId) throw refused(400, "wrong_ca", "The request is for CA " + req.caId);
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(b.getString("request")));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(GostFormats.BC)
                    .build(csr.getSubjectPublicKeyInfo()))) throw new IllegalArgumentException("bad signature");
        } catch (Exception e) {
            throw refused(400, "bad_request_signature", "The signed request does not verify: " + e.getMessage());
        }
        X500Name subject = subject(req.subjectDn);
        if (!csr.getSubject().equals(subject)) throw refused(400, "wrong_subject", "The signed request names another subject");
        return issue(req, subject, GostFormats.publicKey(csr.getSubjectPublicKeyInfo().getEncoded()));
    }

    private Cert install(Device caller, JSONObject b) throws Exception {
        byte[] data = Base64.getDecoder().decode(b.getString("certificate"));
        X509CertificateHolder holder;
        try {
            holder = new X509CertificateHolder(data);
        } catch (Exception notX509) {
            try {
                Collection<X509CertificateHolder> chain = new CMSSignedData(data).getCertificates().getMatches(null);
                holder = chain.iterator().next();
            } catch (Exception e) {
                throw refused(400, "bad_certificate", "Neither an X.509 certificate nor PKCS#7");
            }
        }
        Cert crt = new Cert();
        crt.id = newId();
        crt.uid = caller.uid;
        crt.type = "Crt";
        crt.state = "active";
        crt.certificateId = crt.id;
        crt.keysOnDevice = true;
        crt.x509 = new JcaX509CertificateConverter().setProvider(GostFormats.BC).getCertificate(holder);
        s.certs.put(crt.id, crt);
        if (b.optBoolean("setDefault")) makeDefault(crt);
        audit(caller.uid, CERT_ISSUED, "Certificate installed: " + holder.getSubject(), null, crt.id, null);
        return crt;
    }

    private Http.Reply deleteCertificate(Device caller, JSONObject b) {
        boolean found = false;
        for (String id : new String[]{b.optString("certificateId", null), b.optString("requestId", null)}) {
            Cert c = id == null ? null : s.certs.get(id);
            if (c != null && c.uid.equals(caller.uid)) {
                s.certs.remove(id);
                found = true;
            }
        }
        if (!found) throw refused(404, "unknown_certificate", "Unknown certificate or request");
        audit(caller.uid, CERT_DELETED, "Certificate deleted", null, b.optString("certificateId", null), null);
        return empty();
    }

    private Http.Reply changeCertificate(Device caller, JSONObject b, String change) throws JSONException {
        Cert c = ownCertificate(caller, b);
        int code = CERT_CHANGED;
        switch (change) {
            case "friendlyname":
                c.friendlyName = b.getString("friendlyName");
                break;
            case "default":
                makeDefault(c);
                break;
            case "revoke":
                requireState(c, "active", "hold");
                c.state = "revoked";
                c.revocationReason = b.optString("reason", null);
                code = CERT_REVOKED;
                break;
            case "hold":
                requireState(c, "active");
                c.state = "hold";
                code = CERT_HELD;
                break;
            default: // unhold
                requireState(c, "hold");
                c.state = "active";
                code = CERT_UNHELD;
                break;
        }
        audit(caller.uid, code, "Certificate " + change + ": " + c.state, null, c.id, null);
        return empty();
    }

    private void makeDefault(Cert c) {
        for (Cert other : s.certs.values()) if (other.uid.equals(c.uid)) other.isDefault = other == c;
    }

    private static void requireState(Cert c, String... states) {
        if (!Arrays.asList(states).contains(c.state)) throw refused(400, "wrong_state", "Certificate is " + c.state);
    }

    private Cert ownCertificate(Device caller, JSONObject b) throws JSONException {
        Cert c = s.certs.get(b.getString("certificateId"));
        if (c == null || !c.uid.equals(caller.uid) || !"Crt".equals(c.type)) throw refused(404, "unknown_certificate", "Unknown certificate");
        return c;
    }

    /** Stores the key of a PFX that the device sealed for its kConf and the request's nonce. */
    private Http.Reply archive(Device caller, JSONObject b) throws Exception {
        Cert c = ownCertificate(caller, b);
        if (!c.keysOnDevice) throw refused(400, "keys_on_server", "The certificate's keys are not on a device");
        byte[] key = GostFormats.open(GostFormats.pfxKey(caller.kConf, nonce), Base64.getDecoder().decode(b.getString("pfx")));
        if (key == null) throw refused(400, "bad_pfx", "The PFX was not made for this device and nonce");
        try {
            byte[] hash = GostFormats.digest(GostFormats.random(32));
            if (!GostFormats.verifyHash(c.x509.getPublicKey(), hash, GostFormats.signHash(GostFormats.privateKey(key), hash))) {
                throw new IllegalArgumentException("another key");
            }
        } catch (Exception e) {
            throw refused(400, "wrong_key", "The PFX does not hold the certificate's key");
        }
        c.archivedKey = key;
        c.archivePassword = b.optString("password", null);
        c.exported = true;
        audit(caller.uid, PFX_ARCHIVED, "Certificate keys archived", null, c.id, null);
        return empty();
    }

    /** Gives the archived key back, sealed for the calling device's kConf and the request's nonce. */
    private Http.Reply exportPfx(Device caller, JSONObject b) throws JSONException {
        Cert c = ownCertificate(caller, b);
        if (c.archivedKey == null) throw refused(404, "no_archive", "No archived keys");
        if (!Objects.equals(c.archivePassword, b.optString("password", null))) throw refused(400, "bad_password", "Wrong PFX password");
        audit(caller.uid, PFX_EXPORTED, "Certificate keys exported", null, c.id, null);
        return ok(put(new JSONObject(), "pfx", b64(GostFormats.seal(GostFormats.pfxKey(caller.kConf, nonce), c.archivedKey))));
    }

    private Http.Reply deleteArchive(Device caller, JSONObject b) throws JSONException {
        Cert c = ownCertificate(caller, b);
        if (c.archivedKey == null) throw refused(404, "no_archive", "No archived keys");
        c.archivedKey = null;
        c.archivePassword = null;
        c.exported = false;
        audit(caller.uid, PFX_DELETED, "Archived keys deleted", null, c.id, null);
        return empty();
    }

    private static X500Name subject(Map<String, String> dn) {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        for (Map.Entry<String, String> e : dn.entrySet()) {
            String name = e.getKey();
            ASN1ObjectIdentifier oid = name.matches("[0-9.]+") ? new ASN1ObjectIdentifier(name) : BCStyle.INSTANCE.attrNameToOID(name);
            builder.addRDN(oid, e.getValue());
        }
        X500Name subject = builder.build();
        if (subject.getRDNs(BCStyle.CN).length == 0) throw refused(400, "missing_name", "The dn needs CN (2.5.4.3)");
        return subject;
    }

    private static JSONObject dnJson(X500Name name) {
        JSONObject o = new JSONObject();
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                put(o, tv.getType().getId(), IETFUtils.valueToString(tv.getValue()));
            }
        }
        return o;
    }

    private JSONObject certJson(Cert c) {
        JSONObject o = new JSONObject();
        put(o, "id", c.id);
        put(o, "type", c.type);
        put(o, "state", c.state);
        put(o, "certificateId", c.certificateId);
        put(o, "requestId", c.requestId);
        put(o, "caId", c.caId);
        put(o, "templateId", c.templateId);
        put(o, "requestData", c.requestData);
        put(o, "keysOnDevice", c.keysOnDevice);
        put(o, "exported", c.exported);
        put(o, "friendlyName", c.friendlyName);
        put(o, "isDefault", c.isDefault);
        if (c.x509 != null) {
            try {
                put(o, "content", b64(c.x509.getEncoded()));
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new IllegalStateException(e);
            }
            put(o, "validFrom", c.x509.getNotBefore().getTime() / 1000);
            put(o, "validTo", c.x509.getNotAfter().getTime() / 1000);
            put(o, "subjectDn", dnJson(X500Name.getInstance(c.x509.getSubjectX500Principal().getEncoded())));
            put(o, "issuerDn", dnJson(X500Name.getInstance(c.x509.getIssuerX500Principal().getEncoded())));
        } else {
            put(o, "subjectDn", new JSONObject(c.subjectDn));
        }
        return o;
    }

    // ================================================================ documents

    Doc newDoc(String uid, String name, byte[] content, String snippetTemplate) {
        Doc d = new Doc();
        d.id = newId();
        d.uid = uid;
        d.name = name;
        d.content = content;
        d.hash = b64(GostFormats.digest(content));
        d.snippet = snippetTemplate != null
                ? snippetTemplate.replace("{name}", name).replace("{size}", Integer.toString(content.length))
                : "<p>" + name.replace("&", "&amp;").replace("<", "&lt;") + " \u2014 " + content.length + " bytes</p>";
        d.snippetHash = b64(GostFormats.digest(utf8(d.snippet)));
        s.docs.put(d.id, d);
        return d;
    }

    private Http.Reply upload(Device caller, Http.Request r) throws JSONException {
        String meta = r.header("MDAG-UPLOAD");
        if (meta == null) throw refused(400, "invalid_request", "MDAG-UPLOAD is required");
        JSONObject m;
        try {
            // Header bytes were read as ISO-8859-1; the SDK writes the JSON as UTF-8 where it can
            m = new JSONObject(new String(meta.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            m = new JSONObject(meta);
        }
        if (r.body.length == 0) throw refused(400, "empty_document", "The document is empty");
        Doc d = newDoc(caller.uid, m.getString("name"), r.body, m.optString("snippetTemplate", null));
        audit(caller.uid, UPLOADED, "Document " + d.name + " uploaded", null, null, null);
        return ok(put(new JSONObject(), "docId", d.id));
    }

    private Doc visibleDoc(Device caller, String id) {
        Doc d = s.docs.get(id);
        if (d == null || !d.uid.equals(caller.uid)) throw refused(404, "unknown_document", "Unknown document");
        return d;
    }

    private static JSONObject docJson(Doc d) {
        JSONObject o = new JSONObject();
        put(o, "id", d.id);
        put(o, "documentInfo", d.name);
        put(o, "documentHash", d.hash);
        put(o, "snippet", d.snippet);
        put(o, "snippetHash", d.snippetHash);
        put(o, "fileSize", d.content.length);
        put(o, "isPrintableViewAvailable", true);
        put(o, "isRawViewAvailable", true);
        put(o, "isSnippetViewAvailable", true);
        put(o, "documentPreSignedHash", d.preSignedHash);
        put(o, "xmlEncryptedKey", d.xmlEncryptedKey);
        put(o, "documentPreDataId", d.preDataId);
        if (d.agreeKey != null) {
            put(o, "agreeKeyUkm", b64(d.agreeUkm));
            put(o, "agreeKeyPublicKey", b64(d.agreeKey.getPublic().getEncoded()));
            put(o, "agreeKeyVkoAlgId", GostFormats.VKO_256);
        }
        return o;
    }

    private static Http.Reply preview(Doc d) {
        List<String> lines = lines(d.content);
        return pdfReply(lines, 0, pages(lines));
    }

    private static Http.Reply rawPdf(Doc d, Http.Request r) {
        List<String> lines = lines(d.content);
        int count = Integer.parseInt(r.query.getOrDefault("count", "0"));
        int offset = Integer.parseInt(r.query.getOrDefault("offset", "0"));
        if (count < 1 || offset < 0 || offset >= pages(lines)) throw refused(400, "bad_range", "No such pages");
        return pdfReply(lines, offset, count);
    }

    private static Http.Reply content(Doc d, Http.Request r) {
        long offset = Long.parseLong(r.query.getOrDefault("offset", "0"));
        if (offset < 0 || offset > d.content.length) throw refused(400, "bad_offset", "Offset beyond the document");
        return new Http.Reply(200, Http.BINARY, Arrays.copyOfRange(d.content, (int) offset, d.content.length));
    }

    /** The document as text lines, or as a hex dump when it is not UTF-8 text. */
    private static List<String> lines(byte[] content) {
        List<String> lines = new ArrayList<>();
        try {
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(content)).toString();
            if (text.indexOf('\0') >= 0) throw new CharacterCodingException();
            lines.addAll(Arrays.asList(text.split("\r?\n", -1)));
        } catch (CharacterCodingException binary) {
            for (int i = 0; i < content.length; i += 16) {
                StringBuilder sb = new StringBuilder(String.format("%08x ", i));
                for (int j = i; j < Math.min(i + 16, content.length); j++) sb.append(String.format(" %02x", content[j] & 0xFF));
                lines.add(sb.toString());
            }
        }
        return lines;
    }

    private static int pages(List<String> lines) {
        return Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
    }

    /** A PDF 1.4 of the pages [first, first + count) of the lines, and the document's page count in a header. */
    private static Http.Reply pdfReply(List<String> lines, int first, int count) {
        int total = pages(lines);
        int last = Math.min(total, first + count);
        int n = last - first;
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < n; p++) kids.append(4 + 2 * p).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
        for (int p = first; p < last; p++) {
            StringBuilder text = new StringBuilder("BT /F1 9 Tf 11 TL 36 806 Td");
            for (int i = p * LINES_PER_PAGE; i < Math.min(lines.size(), (p + 1) * LINES_PER_PAGE); i++) {
                text.append(" (").append(pdfString(lines.get(i))).append(") ' ");
            }
            text.append(" ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (objects.size() + 2) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, sb.toString());
        return new Http.Reply(200, Http.BINARY, out.toByteArray()).header("CPDSS-TotalPageCount", Integer.toString(total));
    }

    private static String pdfString(String line) {
        StringBuilder sb = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') sb.append('\\').append(c);
            else sb.append(c >= 32 && c < 127 ? c : '?');
        }
        return sb.toString();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    // ================================================================ operations

    /** Makes an operation from the admin call: its documents stored, encrypted or prepared as its type needs. */
    String createOperation(Operation op, Map<String, byte[]> documents, long ttlSeconds) throws Exception {
        if (!s.users.containsKey(op.uid)) throw new IllegalArgumentException("Unknown user " + op.uid);
        Cert cert = op.certificateId == null ? null : s.certs.get(op.certificateId);
        if (op.certificateId != null && (cert == null || cert.x509 == null)) {
            throw new IllegalArgumentException("Unknown certificate " + op.certificateId);
        }
        op.id = newId();
        op.createdAt = now();
        op.expiresAt = op.createdAt + ttlSeconds;
        String type = op.clientSide ? op.type : "";
        if (type.equals("SignDocument")) op.parameters.putIfAbsent("signatureType", "GOST3410");
        if (type.equals("DecryptDocument")) op.parameters.putIfAbsent("encryptionType", "CMS");
        for (Map.Entry<String, byte[]> e : documents.entrySet()) {
            byte[] content = e.getValue();
            Doc d;
            if (type.equals("DecryptDocument")) {
                if ("XML".equalsIgnoreCase(op.parameters.get("encryptionType"))) {
                    byte[][] encrypted = GostFormats.xmlEncrypt(cert.x509.getPublicKey(), content);
                    d = newDoc(op.uid, e.getKey(), encrypted[1], null);
                    d.xmlEncryptedKey = b64(encrypted[0]);
                    d.preDataId = d.id;
                } else {
                    d = newDoc(op.uid, e.getKey(), GostFormats.cmsEncrypt(cert.x509, content), null);
                }
                d.plain = content;
            } else {
                d = newDoc(op.uid, e.getKey(), content, null);
                if (type.equals("SignDocument")) d.preSignedHash = b64(GostFormats.digest(content));
                if (type.equals("PrivateKeyAccess")) {
                    d.agreeKey = GostFormats.generateKeyPair();
                    d.agreeUkm = GostFormats.random(8);
                }
            }
            op.docs.add(d.id);
            op.actions.put(d.id, new String[]{"Considering", "Pending", null});
        }
        s.operations.put(op.id, op);
        return op.id;
    }

    void expire(Operation op) {
        if ("Created".equals(op.state) && op.expiresAt <= now()) op.state = "Expired";
    }

    private Http.Reply listOperations(Device caller, Http.Request r) {
        String type = r.query.get("type"), opid = r.query.get("opid"), clientId = r.query.get("clientid");
        JSONArray list = new JSONArray();
        for (Operation op : s.operations.values()) {
            expire(op);
            if (!op.uid.equals(caller.uid) || !"Created".equals(op.state)) continue;
            if (type != null && !type.equals(op.type) || opid != null && !opid.equals(op.id)) continue;
            if (clientId != null && (op.appSystemInfo == null || !clientId.equals(op.appSystemInfo.optString("clientId")))) continue;
            list.put(operationJson(op));
        }
        return ok(put(new JSONObject(), "operations", list));
    }

    private Http.Reply operationsInfo(Device caller, Http.Request r) {
        long interval = Long.parseLong(r.query.getOrDefault("interval", "0"));
        String opid = r.query.get("opid");
        JSONArray list = new JSONArray();
        for (Operation op : s.operations.values()) {
            expire(op);
            if (!op.uid.equals(caller.uid) || opid != null && !opid.equals(op.id)) continue;
            if (interval > 0 && op.createdAt < now() - interval) continue;
            JSONObject o = new JSONObject();
            put(o, "id", op.id);
            put(o, "type", op.type);
            put(o, "createdAt", op.createdAt);
            put(o, "confirmedAt", op.confirmedAt);
            put(o, "completedAt", op.completedAt);
            put(o, "state", op.state);
            put(o, "description", captionText(op));
            JSONArray actions = new JSONArray();
            for (Map.Entry<String, String[]> a : op.actions.entrySet()) {
                JSONObject action = new JSONObject();
                put(action, "id", op.id + "-" + actions.length());
                put(action, "documentId", a.getValue()[2] != null ? a.getValue()[2] : a.getKey());
                put(action, "originalDocumentId", a.getKey());
                put(action, "status", a.getValue()[0]);
                put(action, "state", a.getValue()[1]);
                put(action, "resultValue", a.getValue()[2]);
                actions.put(action);
            }
            put(o, "actions", actions);
            list.put(o);
        }
        return ok(put(new JSONObject(), "operations", list));
    }

    /** The caption as the SDK reads it: a JSON text of "keys" and "values" sharing their names. */
    private static String captionText(Operation op) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, String> line : op.caption.entrySet()) {
            rows.addAll(Arrays.asList("p" + rows.size() / 3, line.getKey(), line.getValue()));
        }
        return table(rows.toArray(new String[0])).toString();
    }

    private JSONObject operationJson(Operation op) {
        JSONObject o = new JSONObject();
        put(o, "transactionId", op.id);
        put(o, "createdAt", op.createdAt);
        put(o, "expiresAt", op.expiresAt);
        put(o, "documentCount", op.docs.size());
        put(o, "isClientSide", op.clientSide);
        put(o, "isFullDocRequired", op.fullDocRequired);
        put(o, "certificateId", op.certificateId);
        JSONObject description = new JSONObject();
        put(description, "caption", captionText(op));
        put(description, "type", op.type);
        put(description, "description", op.description);
        put(o, "description", description);
        put(o, "parameters", new JSONObject(op.parameters));
        JSONArray documents = new JSONArray();
        for (String id : op.docs) documents.put(put(docJson(s.docs.get(id)), "order", documents.length()));
        put(o, "documents", documents);
        put(o, "autoSignState", op.autoSignState);
        put(o, "appSystemInfo", op.appSystemInfo);
        put(o, "documentSelectionMode", op.selectionMode);
        return o;
    }

    private Operation ownOperation(Device caller, String id) {
        Operation op = id == null ? null : s.operations.get(id);
        if (op == null || !op.uid.equals(caller.uid)) throw refused(404, "unknown_operation", "Unknown operation");
        return op;
    }

    /**
     * operations/confirm (ex: confirm/ex): the approvedOperation text with its kConf HMAC; the documents checked
     * against the operation and, for client-side work, the signatures, decryptions or agreed key verified.
     */
    private Http.Reply confirmOperation(Device caller, JSONObject b, boolean ex) throws Exception {
        Object text = b.opt("approvedOperation");
        if (!(text instanceof String)) throw refused(400, "invalid_request", "approvedOperation must be a JSON text");
        checkConfirmation(caller, text, b);
        JSONObject a = new JSONObject((String) text);
        Operation op = ownOperation(caller, a.optString("id", null));
        expire(op);
        if (!"Created".equals(op.state)) throw refused(400, "operation_closed", "Operation is " + op.state);
        List<JSONObject> confirmed = objects(a.optJSONArray("confirmedDocuments"));
        List<JSONObject> declined = objects(a.optJSONArray("declinedDocuments"));
        if (confirmed.isEmpty() && declined.isEmpty()) throw refused(400, "invalid_request", "No documents confirmed or declined");
        List<JSONObject> all = new ArrayList<>(confirmed);
        all.addAll(declined);
        for (JSONObject d : all) {
            String id = d.getString("id");
            if (!op.docs.contains(id)) throw refused(400, "foreign_document", "Document " + id + " is not in the operation");
            if (d.has("documentHash") && !d.getString("documentHash").equals(s.docs.get(id).hash)) {
                throw refused(400, "hash_mismatch", "Document " + id + " hash differs");
            }
        }
        if ("ForceEntirePacketOperation".equals(op.selectionMode) && !confirmed.isEmpty() && confirmed.size() != op.docs.size()) {
            throw refused(400, "partial_confirmation", "The whole packet must be confirmed");
        }
        JSONObject parameters = a.optJSONObject("parameters");
        if (parameters == null) parameters = new JSONObject();
        Cert cert = op.certificateId == null ? null : s.certs.get(op.certificateId);
        if (op.clientSide && cert == null && !confirmed.isEmpty()) throw refused(400, "unknown_certificate", "The operation's certificate is gone");
        if (op.clientSide && "PrivateKeyAccess".equals(op.type) && !confirmed.isEmpty()) {
            Doc first = s.docs.get(confirmed.get(0).getString("id"));
            byte[] agreed = GostFormats.vko(first.agreeKey.getPrivate(), cert.x509.getPublicKey(), first.agreeUkm, GostFormats.VKO_256);
            if (!b64(agreed).equals(parameters.optString("AgreeKeyAgreeKey", null))) throw refused(400, "bad_agreed_key", "Agreed key differs");
        }
        Map<String, String> results = new LinkedHashMap<>();
        for (JSONObject c : confirmed) {
            Doc doc = s.docs.get(c.getString("id"));
            String result = null;
            if (op.clientSide && "SignDocument".equals(op.type)) {
                result = clientSignature(op, cert, doc, c, caller.uid);
            } else if (op.clientSide && "DecryptDocument".equals(op.type)) {
                Doc decrypted = s.docs.get(c.optString("decryptedDocId", ""));
                if (decrypted == null || !decrypted.uid.equals(caller.uid)) throw refused(400, "no_decryption", "No decrypted document for " + doc.id);
                if (!Arrays.equals(decrypted.content, doc.plain)) throw refused(400, "bad_decryption", "Decrypted document differs");
                result = decrypted.id;
            } else if ("SignDocument".equals(op.type) && cert != null && cert.serverKey != null) {
                result = serverSign(cert, doc, RAW_TEMPLATE, caller.uid).id;
            }
            results.put(doc.id, result);
        }
        long now = now();
        for (JSONObject d : declined) op.actions.put(d.getString("id"), new String[]{"Declined", "Executed", null});
        for (Map.Entry<String, String> r : results.entrySet()) op.actions.put(r.getKey(), new String[]{"Approved", "Executed", r.getValue()});
        op.confirmedAt = now;
        if (confirmed.isEmpty()) {
            op.state = "Declined";
        } else {
            op.state = "Completed";
            op.completedAt = now;
        }
        if ("true".equals(parameters.optString("AutoSignApproved"))) op.autoSignState = "Enabled";
        audit(caller.uid, confirmed.isEmpty() ? OP_DECLINED : OP_CONFIRMED, "Operation " + op.type + " " + op.state,
                op, op.certificateId, results);
        return ex ? ok(put(new JSONObject(), "results", results(results))) : empty();
    }

    /** The request's confirmation code: the kConf HMAC of the kid and the approvedOperation JSON text. */
    private static void checkConfirmation(Device caller, Object text, JSONObject b) {
        if (!b64(GostFormats.hmac(caller.kConf, utf8(caller.kid + text))).equals(b.optString("hmac", null))) {
            throw refused(400, "bad_confirmation", "Confirmation code does not match");
        }
    }

    /** Checks the device's signature of a document (a signedHash or an uploaded signature) and stores it. */
    private String clientSignature(Operation op, Cert cert, Doc doc, JSONObject c, String uid) throws JSONException {
        String signedDocId = c.optString("signedDocId", null);
        byte[] signature;
        if (c.has("signedHash")) {
            signature = Base64.getDecoder().decode(c.getString("signedHash"));
        } else {
            Doc uploaded = signedDocId == null ? null : s.docs.get(signedDocId);
            if (uploaded == null || !uploaded.uid.equals(uid)) throw refused(400, "no_signature", "No signature for " + doc.id);
            signature = uploaded.content;
        }
        if (!verifies(cert.x509, doc.content, signature, op.parameters.get("signatureType"))) {
            throw refused(400, "bad_signature", "Signature of " + doc.id + " does not verify");
        }
        return signedDocId != null ? signedDocId : newDoc(uid, doc.name + ".sig", signature, null).id;
    }

    private static boolean verifies(X509Certificate cert, byte[] content, byte[] signature, String type) {
        try {
            if ("GOST3410".equals(type)) return GostFormats.verifyHash(cert.getPublicKey(), GostFormats.digest(content), signature);
            CMSSignedData cms = new CMSSignedData(signature);
            if (cms.getSignedContent() == null) cms = new CMSSignedData(new CMSProcessableByteArray(content), signature);
            else if (!Arrays.equals(content, (byte[]) cms.getSignedContent().getContent())) return false;
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(GostFormats.BC).build(cert));
        } catch (Exception e) {
            return false;
        }
    }

    /** Signs with the server-held key: template 1 a GOST signature of the document's hash, 2 a detached CMS. */
    private Doc serverSign(Cert cert, Doc doc, String template, String uid) throws Exception {
        byte[] signature;
        if (CMS_TEMPLATE.equals(template)) {
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                    .setProvider(GostFormats.BC).build())
                    .build(new JcaContentSignerBuilder(GostFormats.SIGNATURE_ALGORITHM).setProvider(GostFormats.BC)
                            .build(cert.serverKey), cert.x509));
            g.addCertificates(new JcaCertStore(List.of(cert.x509)));
            signature = g.generate(new CMSProcessableByteArray(doc.content), false).getEncoded();
        } else {
            signature = GostFormats.signHash(cert.serverKey, GostFormats.digest(doc.content));
        }
        return newDoc(uid, doc.name + ".sig", signature, null);
    }

    /** operations/sign: the server signs the caller's documents with its server-held certificate. */
    private Http.Reply sign(Device caller, JSONObject b) throws Exception {
        JSONObject a = b.getJSONObject("approvedOperation");
        checkConfirmation(caller, a, b);
        JSONObject p = a.optJSONObject("parameters");
        Cert cert = p == null ? null : s.certs.get(p.optString("certId"));
        if (cert == null || !cert.uid.equals(caller.uid) || cert.serverKey == null || !"active".equals(cert.state)) {
            throw refused(400, "bad_certificate", "certId must name an active certificate with a server key");
        }
        String template = p.optString("signTemplateId");
        if (!RAW_TEMPLATE.equals(template) && !CMS_TEMPLATE.equals(template)) throw refused(400, "bad_template", "Unknown signTemplateId");
        List<Doc> documents = ownDocuments(caller, a);
        Operation op = signOperation(caller, cert);
        Map<String, String> results = new LinkedHashMap<>();
        for (Doc doc : documents) {
            String result = serverSign(cert, doc, template, caller.uid).id;
            results.put(doc.id, result);
            op.docs.add(doc.id);
            op.actions.put(doc.id, new String[]{"Approved", "Executed", result});
        }
        op.state = "Completed";
        op.confirmedAt = op.completedAt = op.createdAt;
        audit(caller.uid, SIGNED, "Documents signed on the server", op, cert.id, results);
        return ok(put(new JSONObject(), "results", results(results)));
    }

    /** operations/sign/ex: an operation for the device to sign the documents' hashes with its own key. */
    private Http.Reply signEx(Device caller, JSONObject b) throws JSONException {
        JSONObject a = b.getJSONObject("approvedOperation");
        checkConfirmation(caller, a, b);
        JSONObject p = a.optJSONObject("parameters");
        Cert cert = p == null ? null : s.certs.get(p.optString("certId"));
        if (cert == null || !cert.uid.equals(caller.uid) || !cert.keysOnDevice || cert.x509 == null || !"active".equals(cert.state)) {
            throw refused(400, "bad_certificate", "certId must name an active certificate with keys on the device");
        }
        List<Doc> documents = ownDocuments(caller, a);
        Operation op = signOperation(caller, cert);
        op.clientSide = true;
        op.expiresAt = op.createdAt + 600;
        op.parameters.put("signatureType", "GOST3410");
        op.parameters.put("isDetached", "true");
        for (Doc doc : documents) {
            doc.preSignedHash = b64(GostFormats.digest(doc.content));
            op.docs.add(doc.id);
            op.actions.put(doc.id, new String[]{"Considering", "Pending", null});
        }
        return ok(operationJson(op));
    }

    private Operation signOperation(Device caller, Cert cert) {
        Operation op = new Operation();
        op.id = newId();
        op.uid = caller.uid;
        op.type = "SignDocument";
        op.certificateId = cert.id;
        op.createdAt = now();
        op.expiresAt = op.createdAt;
        s.operations.put(op.id, op);
        return op;
    }

    private List<Doc> ownDocuments(Device caller, JSONObject approved) throws JSONException {
        List<Doc> documents = new ArrayList<>();
        for (JSONObject c : objects(approved.optJSONArray("confirmedDocuments"))) documents.add(visibleDoc(caller, c.getString("id")));
        if (documents.isEmpty()) throw refused(400, "invalid_request", "No documents to sign");
        return documents;
    }

    private static JSONArray results(Map<String, String> results) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> r : results.entrySet()) {
            JSONObject o = new JSONObject();
            put(o, "refId", r.getValue());
            put(o, "originalRefId", r.getKey());
            put(o, "status", "Completed");
            list.put(o);
        }
        return list;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    // ================================================================ history

    private void audit(String uid, int code, String text, Operation op, String certificateId, Map<String, String> results) {
        Audit a = new Audit();
        a.id = s.audit.size() + 1;
        a.uid = uid;
        a.code = code;
        a.text = text;
        a.date = System.currentTimeMillis();
        a.parameters = new JSONObject();
        if (op != null) put(a.parameters, "ssOperationID", op.id);
        put(a.parameters, "certificateID", certificateId);
        if (results != null) {
            JSONArray processed = new JSONArray();
            for (Map.Entry<String, String> r : results.entrySet()) {
                JSONObject o = new JSONObject();
                put(o, "OriginalRefId", r.getKey());
                put(o, "OriginalContentInfo", s.docs.get(r.getKey()).name);
                if (r.getValue() != null) {
                    put(o, "RefId", r.getValue());
                    put(o, "ContentInfo", s.docs.get(r.getValue()).name);
                }
                processed.put(o);
            }
            put(a.parameters, "ssProcessedDocs", processed.toString());
        }
        s.audit.add(a);
    }

    /** history?count&bookmark[&OperationCodes=a,b]: newest first, from just below the bookmark (0: the newest). */
    private Http.Reply history(Device caller, Http.Request r) {
        int count = Integer.parseInt(r.query.getOrDefault("count", "20"));
        int bookmark = Integer.parseInt(r.query.getOrDefault("bookmark", "0"));
        List<String> codes = r.query.containsKey("OperationCodes") ? Arrays.asList(r.query.get("OperationCodes").split(",")) : null;
        int total = 0, last = 0;
        JSONArray records = new JSONArray();
        for (int i = s.audit.size() - 1; i >= 0; i--) {
            Audit a = s.audit.get(i);
            if (!a.uid.equals(caller.uid) || codes != null && !codes.contains(Integer.toString(a.code))) continue;
            total++;
            if (bookmark != 0 && a.id >= bookmark || records.length() >= count) continue;
            JSONObject o = new JSONObject();
            put(o, "id", a.id);
            put(o, "operationCode", a.code);
            put(o, "text", a.text);
            put(o, "date", a.date);
            put(o, "parameters", a.parameters);
            records.put(o);
            last = a.id;
        }
        JSONObject o = new JSONObject();
        put(o, "totalCount", total);
        put(o, "bookmark", last);
        put(o, "records", records);
        return ok(o);
    }

    // ================================================================ helpers

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static byte[] pem(File file) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }
}
