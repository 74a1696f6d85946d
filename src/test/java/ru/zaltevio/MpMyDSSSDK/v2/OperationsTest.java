/*
 * Tests listing, confirming, declining and auditing operations against a test server for one
 * registered, stored user. setUp starts the SDK and stores that user, and each test then creates
 * operations on the server with `newOperation`. The tests read them back through the SDK with
 * `list`/`operation`, `info` or `history`, and answer them with `confirm`. Every helper wraps one
 * asynchronous SDK call the same way: the callback writes its success value or error into an
 * AtomicReference, `idleUntil` runs until the reference is set, and the caller checks the value's
 * type. A confirm always goes through an operation first read back by `operation`, except the one
 * DSSOperation built by hand in `confirmationErrors`.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dssserver.DssServer;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsHistoryCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsNetworkCallback;

@RunWith(RobolectricTestRunner.class)
public class OperationsTest extends JobTestHost {

    /**
     * Set again in setUp before each test. Every helper sends its request for this user, and the
     * server's operations are created under its user id.
     */
    private DSSUser user;

    @Before
    public void setUp() throws Exception {
        // The SDK is started before the user is registered and stored, so each test begins with
        // exactly one stored user.
        startSdk();

        user = registerAndStore();
    }

    /**
     * Creates an operation of the given type for the user on the server, with two documents, a.txt
     * and b.txt, and returns the server's id for it. The tests count on those two documents when
     * they check getDocumentCount. A non-null clientId also attaches a client with that id, which
     * is what listing by client matches later.
     */
    private String newOperation(String type, String clientId) throws Exception {
        DssServer.OperationBuilder b = server.newOperation(user.getDSSUserId(), type)
                .document("a.txt", "first".getBytes(StandardCharsets.UTF_8))
                .document("b.txt", "second".getBytes(StandardCharsets.UTF_8));
        if (clientId != null) b.client(clientId, "Bank", "Payments");
        return b.create();
    }

    /**
     * Returns whichever value the callback delivered, a DSSOperation[] or a DSSNetworkError,
     * leaving the type check to the caller. A non-null clientId picks the by-client overload and
     * ignores type and id. Otherwise type and id filter the list and either may be null:
     * list(type, null, null) gives all operations of a type, and list(null, id, null) gives one
     * operation by its id.
     */
    private Object list(DSSOperationsManager.OperationType type, String id, String clientId) throws InterruptedException {
        // Stays null until one of the two callback methods runs; that null is the condition
        // idleUntil polls.
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsNetworkCallback cb = new DSSOperationsNetworkCallback() {
            @Override public void success(@NonNull DSSOperation[] operations) { out.set(operations); }
            @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
        };
        // The two overloads are exclusive: a client id never combines with a type or id filter
        // here.
        if (clientId != null) DSSOperationsManager.getOperationsList(user, clientId, cb);
        else DSSOperationsManager.getOperationsList(user, type, id, cb);
        idleUntil(() -> out.get() != null);
        return out.get();
    }

    /**
     * Fetches a single operation by id and fails the test unless the answer is an array of exactly
     * one, printing the error in the message otherwise.
     */
    private DSSOperation operation(String id) throws InterruptedException {
        Object got = list(null, id, null);
        assertTrue("list: " + got, got instanceof DSSOperation[]);
        assertEquals(1, ((DSSOperation[]) got).length);
        return ((DSSOperation[]) got)[0];
    }

    /** Confirms or declines; the ApproveRequest and whether it came through success. */
    private Object[] confirm(DSSOperation op, List<DSSOperation.DSSDocument> confirmed,
                             List<DSSOperation.DSSDocument> declined) throws InterruptedException {
        // Holds {true, request} from success or {false, request} from error. The ApproveRequest
        // comes back either way, so callers read its offline error, online result or code in both
        // cases.
        AtomicReference<Object[]> out = new AtomicReference<>();
        // Either document list may be null; confirmationErrors passes both as null to get offline
        // error 34. A fresh KeysSourceLocalGeneric is created for each call.
        DSSOperationsManagerNonQual.confirmOperation(user, op, confirmed, declined, null, new KeysSourceLocalGeneric(),
                new DSSApproveRequestNetworkCallback() {
                    @Override public void success(@NonNull DSSOperationsManager.ApproveRequest r) { out.set(new Object[]{true, r}); }
                    @Override public void error(@NonNull DSSOperationsManager.ApproveRequest r) { out.set(new Object[]{false, r}); }
                });
        idleUntil(() -> out.get() != null);
        // Fails with a clear message if idleUntil returned without either callback having run.
        assertNotNull("no confirmation result", out.get());
        return out.get();
    }

    @Test
    public void listsOperationsByTypeIdAndClient() throws Exception {
        // This first operation has no client, so listing by "client-1" must return only the
        // second.
        String first = newOperation("SecondaryAuthSignDocs", null);
        String second = newOperation("SecondaryAuthSignDocs", "client-1");

        Object all = list(DSSOperationsManager.OperationType.SecondaryAuthSignDocs, null, null);
        assertTrue("list: " + all, all instanceof DSSOperation[]);
        List<String> ids = new ArrayList<>();
        for (DSSOperation op : (DSSOperation[]) all) ids.add(op.getOperationId());
        assertEquals(2, ids.size());
        // containsAll together with the size of 2 shows the type filter returns exactly the two
        // created operations, in any order.
        assertTrue(ids.containsAll(Arrays.asList(first, second)));

        DSSOperation one = operation(first);
        // Both the declared count and the array length match the two documents that newOperation
        // attached.
        assertEquals(2, one.getDocumentCount());
        assertEquals(2, one.getDocuments().length);

        Object byClient = list(null, null, "client-1");
        assertTrue("list: " + byClient, byClient instanceof DSSOperation[]);
        assertEquals(1, ((DSSOperation[]) byClient).length);
        assertEquals(second, ((DSSOperation[]) byClient)[0].getOperationId());

        // A selection mode name that the SDK does not know leaves only that field unset.
        String odd = server.newOperation(user.getDSSUserId(), "SecondaryAuthSignDocs")
                .selectionMode("forceEntirePacketOperation").create();
        assertNull(operation(odd).getDocumentSelectionMode());
    }

    @Test
    public void confirmsAndDeclinesServerApprovedOperationsThenHistoryPages() throws Exception {
        // Two operations are needed because one is confirmed and the other declined, and the info
        // and history checks below expect both.
        String confirmedId = newOperation("SecondaryAuthSignDocs", null);
        String declinedId = newOperation("SecondaryAuthSignDocs", null);

        DSSOperation op = operation(confirmedId);
        // All documents are confirmed and none declined, so the server moves the operation to
        // Completed.
        Object[] result = confirm(op, Arrays.asList(op.getDocuments()), null);
        DSSOperationsManager.ApproveRequest request = (DSSOperationsManager.ApproveRequest) result[1];
        // The message carries the offline error and the online result, so a failed confirmation
        // shows its cause.
        assertEquals("error " + request.getOfflineError() + " / " + request.getOnlineConfirmationResult(), true, result[0]);
        assertEquals(confirmedId, request.getOperationId());
        assertEquals("Completed", server.operationState(confirmedId));

        DSSOperation other = operation(declinedId);
        // Declining every document still arrives through success; only the server state, Declined,
        // tells it apart from a confirm.
        result = confirm(other, null, Arrays.asList(other.getDocuments()));
        assertEquals(true, result[0]);
        assertEquals("Declined", server.operationState(declinedId));

        // The short information tells each operation's state, for all of them and for one by its id.
        DSSOperationInfo[] infos = info(null);
        assertEquals(2, infos.length);
        DSSOperationInfo[] one = info(declinedId);
        assertEquals(1, one.length);
        assertEquals(DSSOperationInfo.State.Declined, one[0].getState());
        assertEquals(DSSOperationInfo.State.Completed, info(confirmedId)[0].getState());

        // History of operation codes 10 (confirmed) and 11 (declined), one record a page, newest first.
        DSSOperationsHistory page = history(1, 0);
        assertEquals(2, page.getTotalCount());
        assertEquals(1, page.listRecords().size());
        assertEquals(11, page.listRecords().get(0).getOperationCode());
        assertEquals(declinedId, page.listRecords().get(0).getParameters().getOperationID());
        // The first page started at bookmark 0; the bookmark that page returns is where the second
        // page, holding the older confirm record, starts.
        DSSOperationsHistory next = history(1, page.getBookmark());
        assertEquals(1, next.listRecords().size());
        assertEquals(10, next.listRecords().get(0).getOperationCode());
        assertEquals(confirmedId, next.listRecords().get(0).getParameters().getOperationID());
    }

    /**
     * A null operationId asks for every operation; the 0 is passed through as it stands. Fails the
     * test unless the callback delivered a DSSOperationInfo array.
     */
    private DSSOperationInfo[] info(String operationId) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.getOperationsInfo(user, 0, operationId, new DSSOperationsInfoCallback() {
            @Override public void success(@NonNull DSSOperationInfo[] operations) { out.set(operations); }
            @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
        });
        idleUntil(() -> out.get() != null);
        assertTrue("info: " + out.get(), out.get() instanceof DSSOperationInfo[]);
        return (DSSOperationInfo[]) out.get();
    }

    /**
     * Asks for count records starting at bookmark, limited to operation codes 10 and 11. Fails the
     * test with the error in the message unless a DSSOperationsHistory came back.
     */
    private DSSOperationsHistory history(int count, int bookmark) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.getOperationsHistory(user, count, bookmark, new int[]{10, 11},
                new DSSOperationsHistoryCallback() {
                    @Override public void success(@NonNull DSSOperationsHistory h) { out.set(h); }
                    @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
                });
        idleUntil(() -> out.get() != null);
        assertTrue("history: " + out.get(), out.get() instanceof DSSOperationsHistory);
        return (DSSOperationsHistory) out.get();
    }

    @Test
    public void confirmationErrors() throws Exception {
        // The steps below run in order on this one operation. The first two need it still in the
        // Created state, and the confirm at the third step completes it.
        String id = newOperation("SecondaryAuthSignDocs", null);
        DSSOperation op = operation(id);

        // Nothing confirmed nor declined: error 34, nothing sent.
        Object[] result = confirm(op, null, null);
        assertEquals(false, result[0]);
        assertEquals(34, ((DSSOperationsManager.ApproveRequest) result[1]).getOfflineError().getType());
        assertEquals("Created", server.operationState(id));

        // A request that already carries an error is not sent: network error 3.
        AtomicReference<Object> sent = new AtomicReference<>();
        // The request returned by the failed confirm, still carrying error 34, is passed to the
        // overload that sends an existing ApproveRequest; the SDK refuses it with network error 3
        // instead of sending.
        DSSOperationsManager.confirmOperation(user, (DSSOperationsManager.ApproveRequest) result[1], new DSSNetworkCallback() {
            @Override public void success() { sent.set("success"); }
            @Override public void error(@NonNull DSSNetworkError error) { sent.set(error); }
        });
        idleUntil(() -> sent.get() != null);
        assertEquals(3, ((DSSNetworkError) sent.get()).getType());

        // An operation already completed is refused by the server.
        assertEquals(true, confirm(op, Arrays.asList(op.getDocuments()), null)[0]);
        // Reusing the same op after it was completed goes to the server and fails; the refusal
        // comes back as the request's online confirmation result rather than as an offline error.
        result = confirm(op, Arrays.asList(op.getDocuments()), null);
        assertEquals(false, result[0]);
        assertNotNull(((DSSOperationsManager.ApproveRequest) result[1]).getOnlineConfirmationResult());

        // A client-side signing operation whose certificate has no key pair on the device: error 35.
        DSSOperation signing = DSSOperation.builder().operationId(id)
                .description(new DSSOperation.DSSOperationDescription("SignDocument", null, null))
                .isClientSide(true).certificateId("certificate-without-key").documents(op.getDocuments()).build();
        result = confirm(signing, Arrays.asList(signing.getDocuments()), null);
        assertEquals(false, result[0]);
        assertEquals(35, ((DSSOperationsManager.ApproveRequest) result[1]).getOfflineError().getType());
        // The confirmation code stays null because signing never took place.
        assertNull(((DSSOperationsManager.ApproveRequest) result[1]).getConfirmationCode());
    }
}
