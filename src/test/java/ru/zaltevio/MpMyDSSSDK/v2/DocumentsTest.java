/*
 * Exercises the SDK's document calls against a server that each test starts: upload, description,
 * download and resuming a partial download, PDF preview and raw PDF pages, and signing with a
 * server-held certificate both at once and through an offline approve request. Before each test,
 * setUp starts the SDK and then registers and stores a user. Every helper hands the SDK a callback
 * that puts the result or the error into one AtomicReference. await runs the main looper until
 * that reference is set, and the type of what arrived is then checked, so a failure message shows
 * the error object itself.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import androidx.annotation.NonNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentIdNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSGetDocumentBinaryDataCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPDFNetworkCallback;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest extends JobTestHost {

    /**
     * The stored, unlocked user made in setUp; every helper and test acts as this user, and a new
     * one is made for each test.
     */
    private DSSUser user;

    @Before
    public void setUp() throws Exception {
        startSdk();

        // Must follow startSdk, because registration needs the SDK initialized and the server's
        // base URL.
        user = registerAndStore();
    }

    /** A text of the given number of lines (the server puts 40 lines on a PDF page). */
    private static byte[] text(int lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; i++) sb.append("line ").append(i).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Passes null for the two arguments between the title and the content, and returns the new
     * document id; an error in the callback fails the test with the error's text.
     */
    private String upload(String title, byte[] content) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.uploadDocument(user, title, null, null, content, new DSSDocumentIdNetworkCallback() {
            @Override public void success(@NonNull String documentId) { out.set(documentId); }
            @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
        });
        // Blocks on the main looper until one of the two callbacks has run.
        Object got = await(out);
        assertTrue("upload: " + got, got instanceof String);
        return (String) got;
    }

    /**
     * Fetches the server's description of the document; signDocuments takes these descriptions,
     * not bare ids.
     */
    private DSSOperation.DSSDocument describe(String id) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.getDocumentDescription(user, id, new DSSDocumentNetworkCallback() {
            @Override public void success(@NonNull DSSOperation.DSSDocument document) { out.set(document); }
            @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
        });
        Object got = await(out);
        assertTrue("description: " + got, got instanceof DSSOperation.DSSDocument);
        return (DSSOperation.DSSDocument) got;
    }

    /**
     * Packs the file and the page count into one Object[], so a single reference carries both and
     * still differs in type from a DSSNetworkError.
     */
    private static DSSPDFNetworkCallback pdf(AtomicReference<Object> out) {
        return new DSSPDFNetworkCallback() {
            @Override public void success(@NonNull File file, int pageCount) { out.set(new Object[]{file, pageCount}); }
            @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
        };
    }

    /** A certificate issued by the server's CA whose key stays on the server. */
    private String serverCertificate() throws InterruptedException {
        // isClient false asks the server to make the key itself, so signing needs no key on the
        // device.
        return createCertificate(user, false).certificateId;
    }

    @Test
    public void uploadsDescribesAndDownloadsADocument() throws Exception {
        byte[] content = text(5);
        String id = upload("report.txt", content);

        DSSOperation.DSSDocument doc = describe(id);
        assertEquals(id, doc.getId());
        // The title given at upload comes back as the document info, and the size is the byte
        // count, 35 for text(5).
        assertEquals("report.txt", doc.getDocumentInfo());
        assertEquals(content.length, doc.getFileSize());

        Object got = download(id);
        assertTrue("download: " + got, got instanceof File);
        assertArrayEquals(content, Files.readAllBytes(((File) got).toPath()));
    }

    @Test
    public void resumesAPartlyDownloadedFileOnVersion12() throws Exception {
        byte[] content = text(5);
        String id = upload("report.txt", content);
        // Downloads live under the app's cache dir; the part file is named id + docFileExtension +
        // partFileSuffix, the same name the SDK resumes from.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), MyDssCore.downloadedDocsDir);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // A part already on disk: the server offers 1.2, so only the bytes after it are fetched.
        Files.write(new File(dir, id + MyDssCore.docFileExtension + MyDssCore.partFileSuffix).toPath(),
                "PART:".getBytes(StandardCharsets.UTF_8));

        Object got = download(id);
        assertTrue("download: " + got, got instanceof File);
        // "PART:" is 5 bytes, so the resume starts at offset 5: the file must hold those 5 bytes
        // followed by content[5..35), 30 bytes from the server, not the content's own first 5
        // bytes.
        String expected = "PART:" + new String(content, 5, content.length - 5, StandardCharsets.UTF_8);
        assertEquals(expected, new String(Files.readAllBytes(((File) got).toPath()), StandardCharsets.UTF_8));

        // A part longer than the document: the refused resume drops it, and the next download starts from 0.
        File part = new File(dir, id + MyDssCore.docFileExtension + MyDssCore.partFileSuffix);
        // 45 zero bytes for a 35-byte document, so the resume offset lies past the end.
        Files.write(part.toPath(), new byte[content.length + 10]);
        // The refused resume reaches the callback as a DSSNetworkError, and the part file must be
        // gone afterwards; otherwise every later download would fail the same way.
        assertTrue(download(id) instanceof DSSNetworkError);
        assertFalse(part.exists());
        got = download(id);
        assertTrue("download again: " + got, got instanceof File);
        assertArrayEquals(content, Files.readAllBytes(((File) got).toPath()));
    }

    /**
     * Returns the File or the DSSNetworkError without asserting, so callers can expect either.
     */
    private Object download(String id) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.getDocumentBinaryData(user, id, new DSSGetDocumentBinaryDataCallback() {
            @Override public void success(@NonNull File file) { out.set(file); }
            @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
        });
        return await(out);
    }

    @Test
    public void givesPreviewAndRawPdfWithThePageCount() throws Exception {
        // 90 lines at 40 per page give 3 pages: 40, 40 and 10.
        String id = upload("long.txt", text(90));

        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManagerNonQual.getDocumentPreview(user, id, pdf(out));
        Object got = await(out);
        assertTrue("preview: " + got, got instanceof Object[]);
        File preview = (File) ((Object[]) got)[0];
        assertEquals(3, ((Object[]) got)[1]);
        // ISO_8859_1 maps each byte to one char, so binary PDF bytes decode without replacement
        // and the "%PDF" header can be compared.
        assertTrue(new String(Files.readAllBytes(preview.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // Clearing the reference makes await wait for the next callback instead of returning the
        // preview's result again.
        out.set(null);
        // Pages 1 to 1 are asked for; the file holds one page (a "/Count 1" page tree), but the
        // reported count is still the document's 3.
        DSSOperationsManagerNonQual.getDocumentRawPDF(user, id, 1, 1, pdf(out));
        got = await(out);
        assertTrue("raw pdf: " + got, got instanceof Object[]);
        String raw = new String(Files.readAllBytes(((File) ((Object[]) got)[0]).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(raw.startsWith("%PDF"));
        assertTrue("one page asked for", raw.contains("/Count 1"));
        assertEquals(3, ((Object[]) got)[1]);
    }

    @Test
    public void serverSignsWithItsCertificateAtOnceAndOffline() throws Exception {
        List<DSSOperation.DSSDocument> docs = new ArrayList<>();
        docs.add(describe(upload("a.txt", text(2))));
        docs.add(describe(upload("b.txt", text(3))));
        // The same params serve both the immediate and the offline signing below.
        DSSOperationsManager.SignParams params = new DSSOperationsManager.SignParams("2", serverCertificate());

        AtomicReference<Object> out = new AtomicReference<>();
        // Signs both documents in one call; one SignResults per document is expected, and each ref
        // id must name a document the server has stored.
        DSSOperationsManagerNonQual.signDocuments(user, docs, params, new KeysSourceLocalGeneric(), signed(out));
        Object got = await(out);
        assertTrue("sign: " + got, got instanceof DSSOperationsManager.SignResults[]);
        DSSOperationsManager.SignResults[] results = (DSSOperationsManager.SignResults[]) got;
        assertEquals(2, results.length);
        for (DSSOperationsManager.SignResults r : results) {
            assertNotNull(r.getRefId());
            assertNotNull("signature " + r.getRefId() + " is stored", server.document(r.getRefId()));
        }

        // Offline: the request is built now and sent later.
        out.set(null);
        // Builds the request without sending it; on success getOfflineError is null and a
        // confirmation code is set.
        DSSOperationsManagerNonQual.signDocumentsOffline(user, docs, params, approve(out));
        got = await(out);
        assertTrue("offline: " + got, got instanceof DSSOperationsManager.ApproveRequest);
        DSSOperationsManager.ApproveRequest request = (DSSOperationsManager.ApproveRequest) got;
        assertEquals(null, request.getOfflineError());
        assertNotNull(request.getConfirmationCode());
        out.set(null);
        // Sending the built request later must yield results for both documents.
        DSSOperationsManager.signDocuments(user, request, signed(out));
        got = await(out);
        assertTrue("sign later: " + got, got instanceof DSSOperationsManager.SignResults[]);
        assertEquals(2, ((DSSOperationsManager.SignResults[]) got).length);
    }

    @Test
    public void signingErrors() throws Exception {
        String certId = serverCertificate();
        DSSOperationsManager.SignParams params = new DSSOperationsManager.SignParams("2", certId);

        // An empty id list: error 34, nothing sent.
        AtomicReference<Object> out = new AtomicReference<>();
        // An empty list comes back through the DSSError overload, so the cast holds; type 34 is
        // expected.
        DSSOperationsManager.signDocuments(user, new ArrayList<>(), params, signed(out));
        assertEquals(34, ((DSSError) await(out)).getType());
        out.set(null);
        // The offline call reports the same type inside the returned request rather than through a
        // separate error.
        DSSOperationsManager.signDocumentsOffline(user, new ArrayList<>(), params, approve(out));
        assertEquals(34, ((DSSOperationsManager.ApproveRequest) await(out)).getOfflineError().getType());

        // A certificate the server does not hold is refused as a network error.
        List<DSSOperation.DSSDocument> docs = Collections.singletonList(describe(upload("a.txt", text(1))));
        out.set(null);
        // An unknown certificate id gets past the local checks and is refused by the server, so a
        // DSSNetworkError arrives.
        DSSOperationsManagerNonQual.signDocuments(user, docs,
                new DSSOperationsManager.SignParams("2", "no-such-certificate"), new KeysSourceLocalGeneric(), signed(out));
        // The message argument is built first, so await(out) runs before out.get() is checked.
        assertTrue("unknown certificate: " + await(out), out.get() instanceof DSSNetworkError);

        // A request built while the keys are locked carries no confirmation code: the server refuses it.
        assertEquals(0, user.reset());
        out.set(null);
        DSSOperationsManagerNonQual.signDocumentsOffline(user, docs, params, approve(out));
        DSSOperationsManager.ApproveRequest locked = (DSSOperationsManager.ApproveRequest) await(out);
        // The request is still delivered, with offline error 13 and no confirmation code; sending
        // it anyway must fail on the server.
        assertEquals(13, locked.getOfflineError().getType());
        out.set(null);
        DSSOperationsManager.signDocuments(user, locked, signed(out));
        assertTrue("sign without a code: " + await(out), out.get() instanceof DSSNetworkError);
    }
}
