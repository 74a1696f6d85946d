/*
 * Drives the SDK's signing screen end to end under Robolectric. Documents are uploaded to the test
 * server and a sign call is made. The activity is then built from the Intent the SDK started, and
 * its fragments are found and clicked. Results return into an AtomicReference through signed or
 * approve, and idleUntil polls until a fragment appears or the callback fires. Page tests render
 * the server's PDF pages through ShadowPdfRenderer and check the view model's page files, counts
 * and state. Other tests drive __ui_views_pinchRecycler with synthetic MotionEvents and stop a
 * Rutoken NFC card wait with Back.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.rutoken.rtpcsc.RtPcsc;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentIdNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

/**
 * The shadows stand in for PdfRenderer and its Page, so the page drawing asserted below can run
 * under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class DocumentScreenTest extends JobTestHost {

    private DSSUser user;

    @Before
    public void setUp() throws Exception {
        startSdk();
        // Every test signs as this user.
        user = registerAndStore();
    }

    /** A text of the given number of lines (the server puts 40 lines on a PDF page). */
    private String upload(String title, int lines) throws InterruptedException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; i++) sb.append("line ").append(i).append('\n');
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.uploadDocument(user, title, null, null, sb.toString().getBytes(StandardCharsets.UTF_8),
                new DSSDocumentIdNetworkCallback() {
                    @Override public void success(@NonNull String documentId) { out.set(documentId); }
                    @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
                });
        // Polls until the callback holds either the document id or an error, then fails with the
        // error text if it is not a String.
        idleUntil(() -> out.get() != null);
        assertTrue("upload: " + out.get(), out.get() instanceof String);
        return (String) out.get();
    }

    /** A certificate issued by the server's CA whose key stays on the server. */
    private String serverCertificate() throws InterruptedException {
        // Only the id is kept, because SignParams takes it as its second argument.
        return createCertificate(user, false).certificateId;
    }

    /** Builds the operation screen from the Intent the SDK started. */
    private __ui_activities_DSSOperationActivity openScreen() throws InterruptedException {
        // The sign call must come before this, since the Intent read here is the one that call
        // started.
        Intent screen = startedIntent();
        // setup() takes the activity through create, start and resume, so its fragments can
        // attach.
        return Robolectric.buildActivity(__ui_activities_DSSOperationActivity.class, screen).setup().get();
    }

    /** Waits for a fragment of the type with its view, or for the callback's result. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T await(__ui_activities_DSSOperationActivity activity, Class<T> type,
                                                AtomicReference<Object> out) throws InterruptedException {
        AtomicReference<T> found = new AtomicReference<>();
        // Also stops once the callback has a result, so a screen that closed with an error fails
        // at assertNotNull with that error, rather than polling on.
        idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found.set((T) f);
            return found.get() != null || out.get() != null;
        });
        assertNotNull(type.getSimpleName() + " not shown: " + out.get(), found.get());
        return found.get();
    }

    /** Opens the only document of the list in raw view through its menu. */
    private static DSSDocumentFragment openRawDocument(__ui_activities_DSSOperationActivity activity,
            AtomicReference<Object> out) throws InterruptedException {
        return openDocument(activity, out, R.id.dsssdk_menu_item_view_raw_document);
    }

    /** Opens the first document in the view that the menu item picks. */
    private static DSSDocumentFragment openDocument(__ui_activities_DSSOperationActivity activity,
            AtomicReference<Object> out, int view) throws InterruptedException {
        DSSOperationFragment list = await(activity, DSSOperationFragment.class, out);
        RecyclerView rows = list.requireView().findViewById(R.id.dsssdk_recyclerView);
        // Rows exist only after layout, so the wait for a first child comes before the click.
        idleUntil(() -> rows.getChildCount() > 0);
        // The row's menu icon opens a PopupWindow; Robolectric's latest popup supplies its
        // content, where the item id picks raw or printable view.
        rows.getChildAt(0).findViewById(R.id.dsssdk_icon_menu).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no document menu", menu);
        menu.getContentView().findViewById(view).performClick();
        return await(activity, DSSDocumentFragment.class, out);
    }

    @Test
    public void screenSignsDescribedDocumentsAfterThePassword() throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(upload("a.txt", 2));
        ids.add(upload("b.txt", 3));
        DSSOperationsManager.SignParams params = new DSSOperationsManager.SignParams("2", serverCertificate());
        // reset returns 0 here and leaves the user locked, which is why the sign click leads to
        // the password screen.
        assertEquals(0, user.reset());

        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.signDocuments(null, user, ids, params, signed(out));
        __ui_activities_DSSOperationActivity activity = openScreen();
        DSSOperationFragment list = await(activity, DSSOperationFragment.class, out);
        Set<String> described = new HashSet<>();
        // documentInfo carries the uploaded titles; they are compared as a set because their order
        // is not asserted.
        for (DSSOperation.DSSDocument d : activity.viewModel.getDocumentsToSign()) described.add(d.documentInfo);
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), described);
        RecyclerView rows = list.requireView().findViewById(R.id.dsssdk_recyclerView);
        assertEquals(2, rows.getAdapter().getItemCount());
        TextView sign = list.requireView().findViewById(R.id.dsssdk_button_confirm_operation);
        assertEquals(activity.getString(R.string.dsssdk_action_sign), sign.getText().toString());
        // When signing, the list offers only the confirm button; decline is hidden.
        assertEquals(View.GONE, list.requireView().findViewById(R.id.dsssdk_button_decline_operation).getVisibility());

        // The locked user is asked for the password; then the server signs both documents.
        sign.performClick();
        await(activity, DSSCredentialsFragment.class, out).passEnteredComplete("Passw0rd!");
        idleUntil(() -> out.get() != null);
        assertTrue("sign: " + out.get(), out.get() instanceof DSSOperationsManager.SignResults[]);
        DSSOperationsManager.SignResults[] results = (DSSOperationsManager.SignResults[]) out.get();
        assertEquals(2, results.length);
        for (DSSOperationsManager.SignResults r : results)
            assertNotNull("signature " + r.getRefId() + " is stored", server.document(r.getRefId()));
        // Delivering the result also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineScreenGivesAnApproveRequestThatSignsLater() throws Exception {
        ArrayList<String> ids = new ArrayList<>(Collections.singletonList(upload("a.txt", 2)));
        DSSOperationsManager.SignParams params = new DSSOperationsManager.SignParams("2", serverCertificate());

        AtomicReference<Object> out = new AtomicReference<>();
        // Offline signing gives, through approve(out), an ApproveRequest instead of signatures;
        // with no offline error it carries a confirmation code.
        DSSOperationsManager.signDocumentsOffline(null, user, ids, params, approve(out));
        __ui_activities_DSSOperationActivity activity = openScreen();
        await(activity, DSSOperationFragment.class, out).requireView()
                .findViewById(R.id.dsssdk_button_confirm_operation).performClick();
        idleUntil(() -> out.get() != null);
        assertTrue("offline: " + out.get(), out.get() instanceof DSSOperationsManager.ApproveRequest);
        DSSOperationsManager.ApproveRequest request = (DSSOperationsManager.ApproveRequest) out.get();
        assertNull(request.getOfflineError());
        assertNotNull(request.getConfirmationCode());

        out.set(null);
        // The two-argument signDocuments completes that request later, without opening the screen.
        DSSOperationsManager.signDocuments(user, request, signed(out));
        idleUntil(() -> out.get() != null);
        assertTrue("sign later: " + out.get(), out.get() instanceof DSSOperationsManager.SignResults[]);
        assertEquals(1, ((DSSOperationsManager.SignResults[]) out.get()).length);
    }

    @Test
    public void screenSignsWithTheLocalKeyPairOnTheDevice() throws Exception {
        String certId = deviceCertificate(user).certificateId;
        // A certificate from deviceCertificate has its keys on the device (localGeneric), so the
        // confirm click below signs with no password step.
        assertEquals(KeysSourceIdentifier.localGeneric, DSSKeysManagerNonQual.getKeysSourceIdentifier(user, certId));

        ArrayList<String> ids = new ArrayList<>(Collections.singletonList(upload("a.txt", 2)));
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.signDocuments(null, user, ids, new DSSOperationsManager.SignParams("2", certId), signed(out));
        __ui_activities_DSSOperationActivity activity = openScreen();
        await(activity, DSSOperationFragment.class, out).requireView()
                .findViewById(R.id.dsssdk_button_confirm_operation).performClick();
        idleUntil(() -> out.get() != null);
        assertTrue("sign: " + out.get(), out.get() instanceof DSSOperationsManager.SignResults[]);
        DSSOperationsManager.SignResults[] results = (DSSOperationsManager.SignResults[]) out.get();
        assertEquals(1, results.length);
        assertNotNull("device signature is stored", server.document(results[0].getRefId()));
    }

    @Test
    public void rawPagesAreFetchedOneByOneInOrderAsTheListScrolls() throws Exception {
        // 90 lines give three server pages of 40, 40 and 10 lines.
        String id = upload("long.txt", 90);
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.signDocuments(null, user, new ArrayList<>(Collections.singletonList(id)),
                new DSSOperationsManager.SignParams("2", serverCertificate()), signed(out));
        __ui_activities_DSSOperationActivity activity = openScreen();
        DSSDocumentFragment doc = openRawDocument(activity, out);
        DSSOperationViewModel model = activity.viewModel;
        assertEquals("long.txt", ((Toolbar) doc.requireView().findViewById(R.id.dsssdk_toolbar)).getTitle().toString());

        // Each placeholder row that comes into view fetches the next page: offset = pages held, count 1.
        RecyclerView pages = doc.requireView().findViewById(R.id.dsssdk_recycler_view_pages);
        // Each pass waits until n pages are held and then scrolls to row n, whose placeholder asks
        // for the next page; for n = 3 there is no page left, so the total stays 3.
        for (int n = 1; n <= 3; n++) {
            // held copies n because the lambda needs an effectively final value.
            int held = n;
            idleUntil(() -> model.getPdfPagesForCurrentDocument().size() >= held);
            pages.scrollToPosition(n);
        }
        idleUntil(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 3);
        assertEquals(3, model.getTotalPageCountForCurrentDocument());
        assertEquals(Integer.valueOf(3), model.getDownloadedPagesCountForCurrentDocument().getValue());
        assertEquals(3, pages.getAdapter().getItemCount());
        List<File> files = model.getPdfPagesForCurrentDocument();
        assertEquals(3, files.size());
        for (int p = 0; p < 3; p++) {
            String pdf = new String(Files.readAllBytes(files.get(p).toPath()), StandardCharsets.ISO_8859_1);
            // The asserted name joins the document id, the page index and 1 with underscores; for
            // example, page 1 of document X is X_1_1.pdf.
            assertEquals(id + "_" + p + "_1.pdf", files.get(p).getName());
            assertTrue("one page in " + files.get(p), pdf.contains("/Count 1"));
            assertTrue("page " + p + " holds its own lines", pdf.contains("(line " + (40 * p) + ")"));
        }
        // The shown page is drawn: a bitmap of the page's shape (595 x 842 points), dark text on white.
        ImageView image = pages.getChildAt(0).findViewById(R.id.dsssdk_image_pdf_page);
        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap drawn = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Only the aspect ratio is checked, so the bitmap's pixel size may differ from the point
        // size.
        assertEquals(842f / 595f, (float) drawn.getHeight() / drawn.getWidth(), 0.01f);
        // The bottom-right pixel is the white background, while any pixel whose red is below 100
        // shows that dark text was drawn.
        assertEquals(Color.WHITE, drawn.getPixel(drawn.getWidth() - 1, drawn.getHeight() - 1));
        int[] px = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(px, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertTrue("text drawn", Arrays.stream(px).anyMatch(c -> Color.red(c) < 100));
        assertEquals(View.GONE, doc.requireView().findViewById(R.id.dsssdk_title_corrupt_file).getVisibility());
        // In signing mode the document screen offers only "Sign".
        TextView sign = doc.requireView().findViewById(R.id.dsssdk_button_confirm_operation);
        assertEquals(View.VISIBLE, sign.getVisibility());
        assertEquals(activity.getString(R.string.dsssdk_action_sign), sign.getText().toString());
        assertEquals(View.GONE, doc.requireView().findViewById(R.id.dsssdk_button_decline_operation).getVisibility());

        // Back closes the document, not the screen; its pages (both views offered) are dropped.
        activity.onBackPressed();
        idleUntil(() -> !doc.isAdded());
        // Closing leaves the view model in state 4 with no current document, and every page file
        // is deleted from disk.
        assertEquals(4, model.getStateValue());
        assertNull(model.getCurrentDocument());
        for (File f : files) assertFalse(f + " kept", f.exists());
        assertFalse(activity.isFinishing());
        // The list shows again and no result has been delivered, so the operation stays open.
        await(activity, DSSOperationFragment.class, out);
        assertNull(out.get());
    }

    @Test
    public void printableViewDrawsEachPageFromTheOnePreviewFile() throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.signDocuments(null, user, new ArrayList<>(Collections.singletonList(upload("long.txt", 90))),
                new DSSOperationsManager.SignParams("2", serverCertificate()), signed(out));
        __ui_activities_DSSOperationActivity activity = openScreen();
        DSSDocumentFragment doc = openDocument(activity, out, R.id.dsssdk_menu_item_view_printable_document);
        DSSOperationViewModel model = activity.viewModel;
        // The preview holds every page in one file, so the count jumps straight to the total.
        idleUntil(() -> model.getPdfPagesForCurrentDocument().size() == 1);
        assertEquals(3, model.getTotalPageCountForCurrentDocument());
        RecyclerView pages = doc.requireView().findViewById(R.id.dsssdk_recycler_view_pages);
        // Scrolling to the last row draws it from the same single preview file, so the file count
        // stays at 1.
        pages.scrollToPosition(2);
        idleUntil(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 3);
        // The last attached child is taken as the row scrolled into view.
        ImageView image = pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.dsssdk_image_pdf_page);
        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap drawn = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(842f / 595f, (float) drawn.getHeight() / drawn.getWidth(), 0.01f);
        assertEquals(1, model.getPdfPagesForCurrentDocument().size());
    }

    @Test
    public void closingADocumentKeepsTheOtherDocumentsPages() throws Exception {
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(upload("a.txt", 2), upload("b.txt", 2)));
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.signDocuments(null, user, ids, new DSSOperationsManager.SignParams("2", serverCertificate()),
                signed(out));
        __ui_activities_DSSOperationActivity activity = openScreen();
        DSSOperationViewModel model = activity.viewModel;
        await(activity, DSSOperationFragment.class, out);
        // The flag is set on the model's own document object, so the screen sees a.txt as having
        // no printable view.
        DSSOperation.DSSDocument rawOnly = model.getDocumentsToSign().get(0);
        rawOnly.isPrintableViewAvailable = false;
        // a.txt (raw view only), then b.txt (both views) opened and closed, then a.txt again from its kept pages.
        for (DSSOperation.DSSDocument d : new DSSOperation.DSSDocument[]{rawOnly, model.getDocumentsToSign().get(1), rawOnly})
            showFirstPageAndClose(activity, d, true, out);
    }

    @Test
    public void aDocumentWithOnlyItsPrintableViewOpensAgain() throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.signDocuments(null, user, new ArrayList<>(Collections.singletonList(upload("a.txt", 2))),
                new DSSOperationsManager.SignParams("2", serverCertificate()), signed(out));
        __ui_activities_DSSOperationActivity activity = openScreen();
        await(activity, DSSOperationFragment.class, out);
        DSSOperation.DSSDocument printableOnly = activity.viewModel.getDocumentsToSign().get(0);
        // Only the printable view stays available, and the same object is opened twice.
        printableOnly.isRawViewAvailable = false;
        // The second time, the kept preview file is drawn again.
        for (int round = 0; round < 2; round++) showFirstPageAndClose(activity, printableOnly, false, out);
    }

    /** Opens the document in the view, waits for its first page drawn (no error shown), and goes back. */
    private static void showFirstPageAndClose(__ui_activities_DSSOperationActivity activity, DSSOperation.DSSDocument d,
            boolean rawView, AtomicReference<Object> out) throws InterruptedException {
        // Opening through the view model goes straight to the chosen view, without the list's
        // menu.
        activity.viewModel.openDocument(d, rawView);
        DSSDocumentFragment doc = await(activity, DSSDocumentFragment.class, out);
        RecyclerView pages = doc.requireView().findViewById(R.id.dsssdk_recycler_view_pages);
        // Waits for either a drawn first page or the error dialog, so the assertion below can
        // report an error instead of polling on.
        idleUntil(() -> pages.getChildCount() > 0 && ((ImageView) pages.getChildAt(0)
                .findViewById(R.id.dsssdk_image_pdf_page)).getDrawable() instanceof BitmapDrawable
                || activity.getSupportFragmentManager().findFragmentByTag("dialog_message_fragment_tag") != null);
        assertNull(d.documentInfo + ": error instead of its page",
                activity.getSupportFragmentManager().findFragmentByTag("dialog_message_fragment_tag"));
        activity.onBackPressed();
        idleUntil(() -> !doc.isAdded());
    }

    /** A touch event on the pages: the action, then id, x, y of each pointer in index order. */
    private static void touch(__ui_views_pinchRecycler pages, int action, float... pointers) {
        // Pointers come in triples: (0, 400, 500, 1, 600, 500) gives n = 2, id 0 at (400, 500) and
        // id 1 at (600, 500).
        int n = pointers.length / 3;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = (int) pointers[3 * i];
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = pointers[3 * i + 1];
            at[i].y = pointers[3 * i + 2];
        }
        // The event goes straight to onTouchEvent with zero times, meta and button state, device,
        // edge flags, source and flags, and x and y precision 1.
        pages.onTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** How far the pages are drawn shifted. */
    private static float[] shift(__ui_views_pinchRecycler pages) {
        float[] shift = new float[2];
        // The Canvas subclass records the last translate made by dispatchDraw as the pan shift; a
        // 1x1 bitmap is enough because nothing drawn is kept.
        pages.dispatchDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override public void translate(float dx, float dy) { shift[0] = dx; shift[1] = dy; }
        });
        return shift;
    }

    @Test
    public void aPanFollowsTheFingerStillDownAfterAPinch() {
        __ui_views_pinchRecycler pages = new __ui_views_pinchRecycler(RuntimeEnvironment.getApplication());
        // Measured and laid out at 1000 by 1000, so the touch points fall inside the view.
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        pages.measure(size, size);
        pages.layout(0, 0, 1000, 1000);
        // Fingers 0 and 1 pinch out to twice the size.
        touch(pages, MotionEvent.ACTION_DOWN, 0, 400, 500);
        // Pointer index 1 in the action's index bits marks finger 1 as the one going down.
        touch(pages, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 400, 500, 1, 600, 500);
        touch(pages, MotionEvent.ACTION_MOVE, 0, 350, 500, 1, 650, 500);
        // The distance between the fingers grows from 200 to 300 to 600 pixels across the two
        // moves.
        touch(pages, MotionEvent.ACTION_MOVE, 0, 200, 500, 1, 800, 500);
        float[] before = shift(pages);
        // Finger 0 lifts, a new finger (id 0 again) touches far off, finger 1 stays: nothing moves.
        touch(pages, MotionEvent.ACTION_POINTER_UP, 0, 200, 500, 1, 800, 500);
        // Again index 0, so the pointer going down is the new one at x 100, reusing id 0.
        touch(pages, MotionEvent.ACTION_POINTER_DOWN, 0, 100, 500, 1, 800, 500);
        touch(pages, MotionEvent.ACTION_MOVE, 0, 100, 500, 1, 800, 500);
        assertTrue("zoomed and shifted: " + before[0], before[0] < 0);
        // The shift is unchanged after the new finger lands, so it did not make the pages jump.
        assertArrayEquals(before, shift(pages), 0.01f);
    }

    @Test
    public void backStopsTheWaitForTheCard() throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.signDocuments(null, user, new ArrayList<>(Collections.singletonList(upload("a.txt", 2))),
                new DSSOperationsManager.SignParams("2", serverCertificate()), signed(out));
        __ui_activities_DSSOperationActivity activity = openScreen();
        DSSOperationViewModel model = activity.viewModel;
        await(activity, DSSOperationFragment.class, out);
        // As after the card's PIN (state -26): the screen waits for the card, which is not on the reader yet.
        RtPcsc.setAppContext(null);
        // The model's keys source is replaced by an NFC card with this PIN, and init must succeed
        // before waitForSlotEvent starts the wait.
        model.keysSource = new KeysSourceRutokenNFC("12345678");
        assertTrue(model.init());
        model.waitForSlotEvent();
        // Back once the wait has begun (a wait stopped before its first look reports a card, as NfcModel says).
        Thread.sleep(300);
        activity.onBackPressed();
        idleUntil(() -> out.get() != null);
        // Back during the wait ends the operation with DSSError type 16.
        assertEquals(16, ((DSSError) out.get()).getType());
        // The card presented afterwards no longer drives the screen on (-27, the card found).
        List<Integer> states = new ArrayList<>();
        // Every state change is recorded, and the list is cleared so only states after RtPcsc gets
        // its context back are checked.
        model.getState().observeForever(states::add);
        states.clear();
        RtPcsc.setAppContext(RuntimeEnvironment.getApplication());
        // Waits up to 3 seconds for -27; timing out without it is the passing case.
        long end = System.currentTimeMillis() + 3000;
        idleUntil(() -> states.contains(-27) || System.currentTimeMillis() > end);
        assertFalse("states after back: " + states, states.contains(-27));
    }

    @Test
    public void documentsThatCannotBeFetchedEndTheScreenOrShowAsCorrupt() throws Exception {
        String certId = serverCertificate();
        DSSOperationsManager.SignParams params = new DSSOperationsManager.SignParams("2", certId);
        ArrayList<String> unknown = new ArrayList<>(Collections.singletonList("no-such-document"));

        // A document that can't be described closes the screen with the server's error, online and offline.
        AtomicReference<Object> out = new AtomicReference<>();
        DSSOperationsManager.signDocuments(null, user, unknown, params, signed(out));
        __ui_activities_DSSOperationActivity activity = openScreen();
        idleUntil(() -> out.get() != null);
        // Online, an unknown id gives a DSSNetworkError and finishes the activity.
        assertTrue("unknown document: " + out.get(), out.get() instanceof DSSNetworkError);
        assertTrue(activity.isFinishing());
        out.set(null);
        DSSOperationsManager.signDocumentsOffline(null, user, unknown, params, approve(out));
        openScreen();
        idleUntil(() -> out.get() != null);
        // Offline, the same failure arrives inside an ApproveRequest whose online confirmation
        // result is set, not as an error.
        assertTrue("offline: " + out.get(), out.get() instanceof DSSOperationsManager.ApproveRequest);
        assertNotNull(((DSSOperationsManager.ApproveRequest) out.get()).getOnlineConfirmationResult());

        // A first page that can't be fetched (state 6) shows the document as corrupt in place of the pages.
        out.set(null);
        DSSOperationsManager.signDocuments(null, user, new ArrayList<>(Collections.singletonList(upload("a.txt", 2))),
                params, signed(out));
        activity = openScreen();
        await(activity, DSSOperationFragment.class, out);
        // The server is closed only after the list is shown, so the description succeeds and just
        // the page fetch fails.
        server.close();
        View doc = openRawDocument(activity, out).requireView();
        DSSOperationViewModel model = activity.viewModel;
        idleUntil(() -> model.getStateValue() == 6);
        assertEquals(6, model.getStateValue());
        TextView corrupt = doc.findViewById(R.id.dsssdk_title_corrupt_file);
        assertEquals(View.VISIBLE, corrupt.getVisibility());
        assertEquals(activity.getString(R.string.dsssdk_error_rendering_pdf), corrupt.getText().toString());
        // The progress bar and page list are hidden in favour of the message, and no result is
        // delivered, so the screen stays open.
        assertEquals(View.GONE, doc.findViewById(R.id.dsssdk_document_progress_bar).getVisibility());
        assertEquals(View.GONE, doc.findViewById(R.id.dsssdk_recycler_view_pages).getVisibility());
        assertNull(out.get());
    }
}
