/*
 * Reads the certificates held on an NFC token's key containers and hands them to
 * ExternalCertificatesCoordinator. At state 0, resolveNextState builds an X.509 factory and asks
 * for the keys PIN, and provideKeysPin stores a PIN-backed keys source. When a tag is detected,
 * the container names are listed and loadCertificates consumes that list head-first, recursing
 * once per container and filling the certificates list. After the last container it posts state
 * -20, and certificateLoaded saves the PIN protection under the token serial number and delivers
 * the collected certificates.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

public class DSSExternalCertificatesModel extends NfcModel {

    private static final String TAG = "DSSExternalCertificatesModel";

    private CertificateFactory certificateFactory;
    /**
     * Filled in container order by loadCertificates and read by certificateLoaded once every
     * container is processed.
     */
    private ArrayList<DSSCertificate> certificates;
    /**
     * Used as a work queue: the head is the container being read and is removed only after its
     * entry is added, so a retry rereads the same container.
     */
    private ArrayList<String> containerNames;
    /**
     * Each find matches one attribute, either at the start of the name or after a comma and
     * optional space. Because there is no separator inside the repeated group, each match normally
     * yields a single name=value pair.
     */
    private final Pattern dnPattern = Pattern.compile("(?:^|,\\s?)(?:(?<name>[A-Z|0-9|.]+)=(?<val>\\\"(?:[^\\\"]|\\\"\\\")+\\\"|(?:\\\\.|[^,\\\\])+))+",
            Pattern.MULTILINE);
    /**
     * Taken from the first container that needs it and then cached, so one token gets one
     * protection item name.
     */
    private String serialNumber;


    @Override
    boolean isCryptoAvailable() { return false; }

    @Override
    protected boolean isUserRequiredImmediately() {
        return false;
    }

    @Override
    protected void resolveNextState() {
        switch (getStateValue()) {
            case 0:
                try {
                    // Created here rather than at construction, so a failure closes the flow with
                    // an error before any PIN is requested.
                    certificateFactory = CertificateFactory.getInstance("X.509");
                } catch (CertificateException e) {
                    Logger.error(TAG, "Cannot instantiate certificate factory", e);
                    closeWithError(new DSSError(1));
                    return;
                }
                requestPinForKeys(DSSViewModelWithUser.CredentialsType.NEW_PIN_FOR_KEYS);
                break;
        }
    }

    @Override
    protected void checkRecognizedQR(@NonNull DSSQRCode qrCode) {

    }

    @Override
    public void actionAfterDetectedTag() {
        containerNames = KeysSourceRutokenNFC.listCardContainers();
        // A null or empty list stops the flow at state -1, so loadCertificates never sees an empty
        // queue.
        if (containerNames == null || containerNames.size() == 0) {
            notifyAboutError(new DSSError(49));
            postState(-1);
            return;
        }
        certificates = new ArrayList<>(containerNames.size());

        loadCertificates();
    }

    @Override
    boolean isFingerprintForPin() {
        return false;
    }

    @Override
    void provideKeysPin(String nfcPin) {
        keysSource = new KeysSourceRutokenNFC(nfcPin);
        // The PIN must be set before a tag is read, because loadCertificates casts keysSource to
        // KeysSourcePinAccessible to obtain it.
        setState(-30);
    }

    // Reads the certificate of the first pending container, then recurses over the rest
    private void loadCertificates(){
        // Single-slot array that the native call fills with its status code; zero means success.
        int[] errCode = new int[1];
        String containerName = containerNames.get(0);

        byte[] certData = DSSNativeLibraryWrapper.getCertificate(null,
                80, containerName, ((KeysSourcePinAccessible) keysSource).getPin(), errCode);
        X509Certificate cert = null;
        if (errCode[0] != 0) {
            Logger.warn(TAG, "Got certificate from container with error: " + errCode[0]);


            switch (errCode[0]) {
                case 0x8010002C:
                    Logger.warn(TAG, "Corrupt container: " + containerName);
                    // Logged only: control falls through and the container still gets an entry,
                    // with no parsed certificate fields.
                    break;
                case 0x8010006B:
                    Logger.warn(TAG, "Wrong pin for container: " + containerName);
                    StorageManager mgr = StorageManager.getInstance();
                    if (serialNumber == null) {
                        serialNumber = getSerialNumber(containerName);
                    }
                    // Drops the saved protection for this token so a wrong PIN is not reused, then
                    // ends the flow without reading further containers.
                    mgr.removeProtectionItem(serialNumber);
                    notifyAboutError(new DSSError(5));
                    postState(-1);
                    return;
                default:
                    // Returns without removing the container, so Retry rereads the same head of
                    // the queue.
                    postMessage(new UiMessage()
                            .setTitleId(R.string.dsssdk_native_error_not_opened_container)
                            .setPrimaryAction(getString(R.string.dsssdk_action_retry),
                                    this::loadCertificates)
                            .setSecondaryAction(getString(R.string.dsssdk_action_cancel), () ->
                                    closeWithError(new DSSError(21))));
                    return;
            }
        } else {
            try {
                cert = (X509Certificate)certificateFactory.generateCertificate(
                        new ByteArrayInputStream(certData));
            } catch (CertificateException e) {
                // A parse failure still adds an entry carrying only the container name and encoded
                // data.
                Logger.warn(TAG, "Error parse X509Certificate: " + containerName);
            }
        }

        DSSCertificate dsssdkCert = new DSSCertificate();
        dsssdkCert.containerName = containerName;
        dsssdkCert.encodedData = Base64Decoder.encodeBase64(certData);
        if (cert != null) {
            X500Principal subj = cert.getSubjectX500Principal();
            // Each match gives the attribute name in group 1 and its value in group 2. A quoted
            // value may hold commas and doubled quotes; an unquoted one, commas escaped with a
            // backslash, which is dropped.
            Matcher matcher = dnPattern.matcher(subj.getName());
            while (matcher.find()) {
                // getName returns RFC 2253 form, where a comma inside a value is escaped. For
                // "CN=A\, B,O=C", the first match gives CN with the value "A\, B", which this
                // replacement turns into "A, B". The second match gives O with the value "C".
                dsssdkCert.subjectDn.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
            }
            if (dsssdkCert.subjectDn.isEmpty()) {
                Logger.debug(TAG, "Subject X500Principal: " + subj.getName());
                Logger.debug(TAG, "Parsed subject dn is empty");
            }
            X500Principal issuerSubj = cert.getIssuerX500Principal();
            matcher = dnPattern.matcher(issuerSubj.getName());
            while (matcher.find()) {
                dsssdkCert.issuerDn.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
            }
            if (dsssdkCert.issuerDn.isEmpty()) {
                Logger.debug(TAG, "Issuer X500Principal: " + issuerSubj.getName());
                Logger.debug(TAG, "Parsed issuer dn is empty");
            }
            dsssdkCert.notAfter = cert.getNotAfter().getTime();
            dsssdkCert.notBefore = cert.getNotBefore().getTime();
            dsssdkCert.hasPrivateKey = true;
            dsssdkCert.isRemote = false;
            dsssdkCert.type = DSSCertificate.Type.Crt;
            dsssdkCert.keysSourceId = KeysSourceIdentifier.rutokenNFC;
            if (this.serialNumber == null) {
                serialNumber = getSerialNumber(containerName);
            }
        }
        certificates.add(dsssdkCert);
        containerNames.remove(0);
        // Recursion depth equals the number of containers. Posting -20 only after the queue
        // empties ensures certificateLoaded sees every entry.
        if (containerNames.size() == 0) {
            postState(-20);
        } else {
            loadCertificates();
        }

    }

    public void certificateLoaded() {

        StorageManager mgr = StorageManager.getInstance();
        // The protection item is saved only when pinProtection is set, using the cached serial
        // number as its name.
        if (pinProtection != null) {
            pinProtection.setName(serialNumber);
            mgr.saveProtectionItem(pinProtection);
        }

        setState(-1);

        DSSCertificate[] array = new DSSCertificate[certificates.size()];
        array = certificates.toArray(array);

        ExternalCertificatesCoordinator.getInstance().deliverExternalCertificates(array);
    }


}
