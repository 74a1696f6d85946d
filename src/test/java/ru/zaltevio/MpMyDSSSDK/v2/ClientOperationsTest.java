/*
 * Checks operations that the test server sets up for work on the device (signing, decryption, key
 * agreement) and offline approval sent later. Each test creates an operation through the server's
 * builder, loads it with operation, confirms all its documents via confirmAll, and reads back the
 * server's state and results. confirmAll returns a pair: a Boolean that is true when the success
 * callback fired and false for error, followed by the ApproveRequest, which arrives on both paths.
 * describe turns that pair into an assertion message. send delivers a request built earlier, which
 * is how the offline cases reach the server.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

@RunWith(RobolectricTestRunner.class)
public class ClientOperationsTest extends JobTestHost {

    /**
     * Created in setUp for each test and used by every confirmation and send.
     */
    private DSSUser user;

    @Before
    public void setUp() throws Exception {
        startSdk();

        user = registerAndStore();
    }

    /** Confirms every document of the operation; the ApproveRequest and whether it came through success. */
    private Object[] confirmAll(DSSOperation op) throws InterruptedException {
        // A null sign mode leaves the mode choice to confirmOperation itself.
        return confirmAll(op, null);
    }

    private Object[] confirmAll(DSSOperation op, DSSOperationsManager.SignMode mode) throws InterruptedException {
        AtomicReference<Object[]> out = new AtomicReference<>();
        // Confirms every document the operation lists, using a new local generic keys source for
        // each call.
        DSSOperationsManagerNonQual.confirmOperation(user, op, Arrays.asList(op.getDocuments()), null, mode,
                new KeysSourceLocalGeneric(), new DSSApproveRequestNetworkCallback() {
                    // Both callbacks receive the ApproveRequest, so slot 1 is always filled and
                    // slot 0 alone tells success from error.
                    @Override public void success(@NonNull DSSOperationsManager.ApproveRequest r) { out.set(new Object[]{true, r}); }
                    @Override public void error(@NonNull DSSOperationsManager.ApproveRequest r) { out.set(new Object[]{false, r}); }
                });
        idleUntil(() -> out.get() != null);
        // Fails here if idleUntil gave up before either callback fired.
        assertNotNull("no confirmation result", out.get());
        return out.get();
    }

    private static String describe(Object[] result) {
        DSSOperationsManager.ApproveRequest r = (DSSOperationsManager.ApproveRequest) result[1];
        // Gives messages such as "error <offline error> / <online result>", so a failed assertion
        // shows why the confirmation did not succeed.
        return "error " + r.getOfflineError() + " / " + r.getOnlineConfirmationResult();
    }

    private Object send(DSSOperationsManager.ApproveRequest request) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.confirmOperation(user, request, new DSSNetworkCallback() {
            // Success is recorded as the string "success", so tests compare with equals; any
            // failure stores the DSSNetworkError itself.
            @Override public void success() { out.set("success"); }
            @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
        });
        idleUntil(() -> out.get() != null);
        return out.get();
    }

    @Test
    public void clientSideSigningIsSignedWithLocalKeyAndUploaded() throws Exception {
        // The device's certificate; its id marks the operation as one the device must carry out
        // with its local key.
        DSSCertificate crt = deviceCertificate(user);
        String id = server.newOperation(user.getDSSUserId(), "SignDocument")
                .document("a.txt", "first".getBytes(StandardCharsets.UTF_8))
                .document("b.txt", "second".getBytes(StandardCharsets.UTF_8))
                .clientSide(crt.id).create();

        // Two documents, so confirmAll confirms both in one request.
        Object[] result = confirmAll(operation(user, id));
        // result[0] is a boxed Boolean, so assertEquals compares it with a boxed true.
        assertEquals(describe(result), true, result[0]);
        assertEquals(id, ((DSSOperationsManager.ApproveRequest) result[1]).getOperationId());
        assertEquals("Completed", server.operationState(id));
        // The server verified each uploaded signature against the certificate and kept it as the result.
        for (String doc : server.operationDocuments(id)) assertNotNull(server.operationResult(id, doc));
    }

    @Test
    public void offlineClientSideSigningIsKeptUntilSent() throws Exception {
        String id = server.newOperation(user.getDSSUserId(), "SignDocument")
                .document("a.txt", "first".getBytes(StandardCharsets.UTF_8)).clientSide(deviceCertificate(user).id).create();
        // In offline mode the signing happens on the device, but nothing reaches the server yet,
        // which is why the state stays "Created".
        Object[] result = confirmAll(operation(user, id), DSSOperationsManager.SignMode.Offline);
        assertEquals(describe(result), true, result[0]);
        assertEquals("Created", server.operationState(id));
        // Sending the kept request is what completes the operation.
        assertEquals("success", send((DSSOperationsManager.ApproveRequest) result[1]));
        assertEquals("Completed", server.operationState(id));
    }

    @Test
    public void aWholeDocumentIsDownloadedAndSignedAsDetachedCms() throws Exception {
        DSSCertificate crt = deviceCertificate(user);
        // fullDocRequired makes the device download the whole document, and the two parameters ask
        // for a detached CMS signature.
        String id = server.newOperation(user.getDSSUserId(), "SignDocument")
                .document("a.txt", "first".getBytes(StandardCharsets.UTF_8))
                .fullDocRequired(true).parameter("signatureType", "CMS").parameter("isDetached", "true")
                .clientSide(crt.id).create();
        Object[] result = confirmAll(operation(user, id));
        assertEquals(describe(result), true, result[0]);
        // The server verified the CMS signature against the document and the certificate.
        assertEquals("Completed", server.operationState(id));
        for (String doc : server.operationDocuments(id)) assertNotNull(server.operationResult(id, doc));
    }

    @Test
    public void clientSideDecryptionIsDoneWithLocalKey() throws Exception {
        DSSCertificate crt = deviceCertificate(user);
        String id = server.newOperation(user.getDSSUserId(), "DecryptDocument")
                .document("secret.txt", "plain text".getBytes(StandardCharsets.UTF_8))
                .clientSide(crt.id).create();

        Object[] result = confirmAll(operation(user, id));
        assertEquals(describe(result), true, result[0]);
        assertEquals("Completed", server.operationState(id));
        // The only document of the operation; its result is looked up and fetched as bytes to
        // compare with the original text.
        String doc = server.operationDocuments(id).get(0);
        assertEquals("plain text", new String(server.document(server.operationResult(id, doc)), StandardCharsets.UTF_8));

        // An XML-encrypted document.
        id = server.newOperation(user.getDSSUserId(), "DecryptDocument")
                .document("secret.xml", "<a>plain</a>".getBytes(StandardCharsets.UTF_8))
                .parameter("encryptionType", "XML").clientSide(crt.id).create();
        result = confirmAll(operation(user, id));
        assertEquals(describe(result), true, result[0]);
        doc = server.operationDocuments(id).get(0);
        assertEquals("<a>plain</a>", new String(server.document(server.operationResult(id, doc)), StandardCharsets.UTF_8));
    }

    @Test
    public void keyAgreementSendsTheAgreedKey() throws Exception {
        DSSCertificate crt = deviceCertificate(user);
        // A key agreement operation, also carried out on the device with its local key.
        String id = server.newOperation(user.getDSSUserId(), "PrivateKeyAccess")
                .document("key.bin", "agree".getBytes(StandardCharsets.UTF_8))
                .clientSide(crt.id).create();

        Object[] result = confirmAll(operation(user, id));
        assertEquals(describe(result), true, result[0]);
        // The server matched the device's VKO result against its own.
        assertNotNull(((DSSOperationsManager.ApproveRequest) result[1]).getParameters().get("AgreeKeyAgreeKey"));
        assertEquals("Completed", server.operationState(id));
    }

    @Test
    public void offlineApprovalIsSentLaterOnce() throws Exception {
        // No client-side certificate here: the approval needs only a confirmation code from the
        // user's device.
        String id = server.newOperation(user.getDSSUserId(), "SecondaryAuthSignDocs")
                .document("a.txt", "first".getBytes(StandardCharsets.UTF_8)).create();
        DSSOperation op = operation(user, id);

        // build(user) makes the approval locally without contacting the server, so the operation
        // is still "Created" afterwards.
        DSSOperationsManager.ApproveRequest request = DSSOperationsManager.ApproveRequest.builder()
                .operationId(id).confirmedDocuments(Arrays.asList(op.getDocuments())).build(user);
        assertNull(request.getOfflineError());
        assertNotNull(request.getConfirmationCode());
        assertEquals("Created", server.operationState(id));

        // The first send completes the operation.
        assertEquals("success", send(request));
        assertEquals("Completed", server.operationState(id));

        // The same code again: the server refuses a closed operation.
        assertTrue(send(request) instanceof DSSNetworkError);
    }
}
