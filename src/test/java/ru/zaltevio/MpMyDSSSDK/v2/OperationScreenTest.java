/*
 * Drives the SDK's operation activity under Robolectric against the in-process DssServer. Each
 * test creates a SecondaryAuthSignDocs operation with two documents and a Sum caption. openScreen
 * then calls confirmOperation and builds the activity from the intent it started. The tests press
 * controls and read what the callback stored in result, either {true, ApproveRequest} or {false,
 * ApproveRequest}. result is shared by openScreen, awaitResult and confirmEnabled, so it must be
 * cleared before a second screen is opened within one test.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssserver.DssServer;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

@RunWith(RobolectricTestRunner.class)
public class OperationScreenTest extends JobTestHost {

    /**
     * Registered in setUp; every operation here is created for this user.
     */
    private DSSUser user;
    /** What the screen handed to the callback: {true|false, ApproveRequest}. */
    private final AtomicReference<Object[]> result = new AtomicReference<>();
    /**
     * Set by each openScreen call; button() and the tests read views from it.
     */
    private __ui_activities_DSSOperationActivity activity;

    @Before
    public void setUp() throws Exception {
        startSdk();

        user = registerAndStore();
    }

    /**
     * Returns the server's id for the new operation. With a null certificateId no certificate is
     * attached to the operation.
     */
    private String newOperation(String certificateId) throws Exception {
        DssServer.OperationBuilder b = server.newOperation(user.getDSSUserId(), "SecondaryAuthSignDocs")
                .document("a.txt", "first".getBytes(StandardCharsets.UTF_8))
                .document("b.txt", "second".getBytes(StandardCharsets.UTF_8))
                .caption("Sum", "100");
        if (certificateId != null) b.certificate(certificateId);
        return b.create();
    }

    /** Starts the screen for the operation, and waits for its list with the buttons. */
    private void openScreen(DSSOperation op, boolean checkCertificate) throws InterruptedException {
        // checkCertificate is passed straight through; only confirmEnabled sets it to true.
        DSSOperationsManager.confirmOperation(null, user, op, null, true, false, checkCertificate,
                new DSSApproveRequestNetworkCallback() {
                    @Override public void success(@NonNull DSSOperationsManager.ApproveRequest r) { result.set(new Object[]{true, r}); }
                    @Override public void error(@NonNull DSSOperationsManager.ApproveRequest r) { result.set(new Object[]{false, r}); }
                });
        Application app = RuntimeEnvironment.getApplication();
        // The next started intent is consumed here, so each openScreen call needs a fresh start
        // from confirmOperation.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertNotNull("no operation screen", screen);
        activity = Robolectric.buildActivity(__ui_activities_DSSOperationActivity.class, screen).setup().get();
        // Waits until the operation fragment is current and its confirm button is visible, so the
        // tests can click it right away.
        idleUntil(() -> activity.getCurrentFragment() instanceof DSSOperationFragment
                && button(R.id.dsssdk_button_confirm_operation).getVisibility() == View.VISIBLE);
        // The failure message includes the current fragment and any result, to show where the flow
        // stopped.
        assertTrue("no operation fragment: " + activity.getCurrentFragment() + " / " + result.get(),
                activity.getCurrentFragment() instanceof DSSOperationFragment);
    }

    /**
     * Looks the view up in the current fragment; requireView throws if that fragment has no view
     * yet.
     */
    private View button(int id) {
        return activity.getCurrentFragment().requireView().findViewById(id);
    }

    private Object[] awaitResult() throws InterruptedException {
        idleUntil(() -> result.get() != null);
        assertNotNull("nothing handed to the callback", result.get());
        return result.get();
    }

    /**
     * Slot 1 of a result always holds the ApproveRequest, on success and on error alike.
     */
    private static DSSOperationsManager.ApproveRequest request(Object[] r) {
        return (DSSOperationsManager.ApproveRequest) r[1];
    }

    @Test
    public void confirmsTheSelectedDocumentWithThePassword() throws Exception {
        String id = newOperation(null);
        DSSOperation op = operation(user, id);
        // The user's keys are locked: the screen asks for the password.
        user.reset();
        // Checks the precondition that makes confirm go through the password step.
        assertFalse(user.isReadyToSign());
        openScreen(op, false);

        // Both documents listed, each with a checked box; unticking the second leaves 1 of 2.
        RecyclerView list = activity.findViewById(R.id.dsssdk_recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Measuring and laying out the list makes it create row views; without this, getChildAt
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // Row 1 holds the second document, b.txt.
        CheckBox second = list.getChildAt(1).findViewById(R.id.dsssdk_checkbox_document);
        assertTrue(second.isShown() && second.isChecked());
        second.performClick();
        TextView count = activity.findViewById(R.id.dsssdk_selected_docs_count);
        // Checked against the screen's own format string with 1 selected of 2.
        assertEquals(activity.getString(R.string.dsssdk_label_selected_docs_count, 1, 2), count.getText().toString());

        // The info sheet lists the operation's caption.
        button(R.id.dsssdk_icon_question).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_operation_info_tag") != null);
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_operation_info_tag");
        assertTrue(info instanceof DSSOperationInfoFragment);
        RecyclerView captions = info.requireView().findViewById(R.id.dsssdk_recycler_view_operation_info);
        // The single caption added in newOperation, Sum = 100.
        assertEquals(1, captions.getAdapter().getItemCount());
        captions.measure(0, 0);
        captions.layout(0, 0, 1000, 1000);
        TextView value = captions.getChildAt(0).findViewById(R.id.dsssdk_label_operation_info_value);
        assertEquals("100", value.getText().toString());
        info.dismiss();

        // The first document opened in raw view from its menu, then closed with back.
        list.getChildAt(0).findViewById(R.id.dsssdk_icon_menu).performClick();
        // The document menu is a PopupWindow, found as the latest one the application shadow
        // recorded.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no document menu", menu);
        menu.getContentView().findViewById(R.id.dsssdk_menu_item_view_raw_document).performClick();
        idleUntil(() -> activity.getCurrentFragment() instanceof DSSDocumentFragment);
        assertTrue(activity.getCurrentFragment() instanceof DSSDocumentFragment);
        activity.onBackPressed();
        idleUntil(() -> activity.getCurrentFragment() instanceof DSSOperationFragment);
        assertTrue(activity.getCurrentFragment() instanceof DSSOperationFragment);
        // Viewing the info and a document must not hand anything to the callback.
        assertNull(result.get());

        // Confirm asks for the password: a wrong one is refused and nothing is sent.
        button(R.id.dsssdk_button_confirm_operation).performClick();
        idleUntil(() -> activity.getCurrentFragment() instanceof DSSCredentialsFragment);
        DSSCredentialsFragment password = (DSSCredentialsFragment) activity.getCurrentFragment();
        password.passEnteredComplete("Wrong0rd!");
        // The error label shows and the server state stays Created, which proves the wrong
        // password sent nothing.
        assertEquals(View.VISIBLE, password.requireView().findViewById(R.id.dsssdk_label_password_error).getVisibility());
        assertEquals("Created", server.operationState(id));
        password.passEnteredComplete("Passw0rd!");

        Object[] r = awaitResult();
        assertEquals("error " + request(r).getOfflineError() + " / " + request(r).getOnlineConfirmationResult(), true, r[0]);
        assertEquals(id, request(r).getOperationId());
        // Only the still-ticked first document is confirmed; its id must match the server's first
        // document.
        assertEquals(1, request(r).getConfirmedDocuments().size());
        assertEquals(server.operationDocuments(id).get(0), request(r).getConfirmedDocuments().get(0).getId());
        assertEquals("Completed", server.operationState(id));
        // A completed confirmation closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineIsAskedThenSentAndBackGivesError16() throws Exception {
        String id = newOperation(null);
        openScreen(operation(user, id), false);
        button(R.id.dsssdk_button_decline_operation).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog_message_fragment_tag") != null);
        DialogFragment question = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_message_fragment_tag");
        // The primary action of the question dialog confirms the decline.
        question.requireDialog().findViewById(R.id.dsssdk_button_primary_action).performClick();
        Object[] r = awaitResult();
        assertEquals(true, r[0]);
        // Both documents were still ticked, so both are declined.
        assertEquals(2, request(r).getDeclinedDocuments().size());
        assertEquals("Declined", server.operationState(id));

        // Back leaves the screen with error 16 and nothing sent.
        result.set(null);
        String other = newOperation(null);
        openScreen(operation(user, other), false);
        activity.onBackPressed();
        r = awaitResult();
        assertEquals(false, r[0]);
        // Back hands {false, request} with offline error type 16, and the second operation stays
        // Created on the server.
        assertEquals(16, request(r).getOfflineError().getType());
        assertEquals("Created", server.operationState(other));
    }

    /** A certificate the server holds the key of, active and valid for a year. */
    private DSSCertificate serverCertificate() throws InterruptedException {
        // Created through the shared host helper for the same user.
        return createCertificate(user, false);
    }

    /**
     * Opens the screen with certificate checking on and returns whether confirm started enabled.
     * Decline must stay enabled regardless. Leaving with back and awaiting the result lets the
     * next call start from a cleared result.
     */
    private boolean confirmEnabled(String operationId) throws InterruptedException {
        result.set(null);
        openScreen(operation(user, operationId), true);
        boolean enabled = button(R.id.dsssdk_button_confirm_operation).isEnabled();
        assertTrue("decline stays enabled", button(R.id.dsssdk_button_decline_operation).isEnabled());
        // Unticking and ticking a document again leaves confirm as the certificate set it.
        RecyclerView list = activity.findViewById(R.id.dsssdk_recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        CheckBox box = list.getChildAt(0).findViewById(R.id.dsssdk_checkbox_document);
        box.performClick();
        box.performClick();
        // Toggling a box twice must not re-enable confirm; its state must still follow the
        // certificate.
        assertEquals(enabled, button(R.id.dsssdk_button_confirm_operation).isEnabled());
        activity.onBackPressed();
        awaitResult();
        return enabled;
    }

    @Test
    public void checkedCertificateNotActiveOrOutOfDateDisablesConfirm() throws Exception {
        DSSCertificate crt = serverCertificate();
        String id = newOperation(crt.id);
        assertTrue("active certificate", confirmEnabled(id));

        // Not yet valid by the SDK's clock, set 150 s back (within the server's HMAC time windows).
        MyDssCore.getTotpClock().setOffset(-150_000);
        try {
            assertFalse("certificate out of its dates", confirmEnabled(id));
        } finally {
            // The offset is reset in finally, so later screens in this test are not shifted even
            // if the assertion fails.
            MyDssCore.getTotpClock().setOffset(0);
        }

        // On hold, so not active.
        AtomicReference<Object> held = new AtomicReference<>();
        // The certificate is held before the check; the done callback stores the string success,
        // which is compared below.
        DSSCertificatesManager.holdCertificate(user, crt.id, 0, 0, done(held));
        idleUntil(() -> held.get() != null);
        assertEquals("success", held.get());
        assertFalse("held certificate", confirmEnabled(id));

        // Gone from the user's list: flagged too.
        AtomicReference<Object> deleted = new AtomicReference<>();
        // Deletes the same certificate from the user's list before the last check.
        DSSCertificatesManager.deleteCertificate(user, crt.id, null, done(deleted));
        idleUntil(() -> deleted.get() != null);
        assertEquals("success", deleted.get());
        assertFalse("deleted certificate", confirmEnabled(id));
    }

    @Test
    public void theBackIconsCloseTheDocumentThenTheScreen() throws Exception {
        openScreen(operation(user, newOperation(null)), false);
        // Opens the first document directly through the view model instead of its menu.
        activity.viewModel.openDocument(activity.viewModel.getOperation().getDocuments()[0], true);
        idleUntil(() -> activity.getCurrentFragment() instanceof DSSDocumentFragment);
        // The first back icon must only close the document and hand nothing to the callback.
        tapBackIcon(activity.getCurrentFragment());
        idleUntil(() -> activity.getCurrentFragment() instanceof DSSOperationFragment);
        assertTrue(activity.getCurrentFragment() instanceof DSSOperationFragment);
        assertNull(result.get());
        tapBackIcon(activity.getCurrentFragment());
        // The second back icon leaves the screen with offline error 16, like the system back.
        assertEquals(16, request(awaitResult()).getOfflineError().getType());
    }

    @Test
    public void aReboundRowShowsItsOwnDocumentAndSelection() throws Exception {
        openScreen(operation(user, newOperation(null)), false);
        RecyclerView list = activity.findViewById(R.id.dsssdk_recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.getChildAt(1).findViewById(R.id.dsssdk_checkbox_document).performClick();
        // The second document's snippet is removed after it was unticked, so the rebind below must
        // handle a null snippet.
        activity.viewModel.getOperation().getDocuments()[1].snippet = null;
        // The first row, scrolled away, is bound again to the unticked second document, which has no snippet.
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(0));
        // Rebinding row 0 to position 1 imitates the recycling of a row that scrolled away.
        list.getAdapter().bindViewHolder(row, 1);
        assertFalse(((CheckBox) row.itemView.findViewById(R.id.dsssdk_checkbox_document)).isChecked());
        // The rebound row must show the second document's own unticked state and hide the web
        // view, which has no snippet to show.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.dsssdk_webview_document).getVisibility());
    }

    /**
     * Stores the text success or the network error, so callers compare the result against success.
     */
    private static DSSNetworkCallback done(AtomicReference<Object> out) {
        return new DSSNetworkCallback() {
            @Override public void success() { out.set("success"); }
            @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
        };
    }
}
