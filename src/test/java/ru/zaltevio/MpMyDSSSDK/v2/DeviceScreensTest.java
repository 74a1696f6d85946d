/*
 * Exercises device jobs on the SDK's screens: approving or rejecting another device from its QR
 * code, rechecking registration approval, renewing the device, accepting or declining account
 * changes, and revoking. Each test starts a manager job whose callback stores its outcome in an
 * AtomicReference, builds the started activity with screen, and waits for a fragment with
 * fragment. It then clicks buttons or enters PASSWORD, collects the outcome with await, and checks
 * the device state the server reports. setUp grants the camera permission before any scanner
 * screen opens. readQr decodes the QR picture a waiting device carries, and scanAtAwaitingDevice
 * passes that text straight to the scanner's view model instead of a camera frame.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dssserver.DssServer;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeviceApprovalCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

/** The device jobs on the SDK's own screens: awaiting device, approval check, renew, account changes and revoke. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest extends JobTestHost {

    /**
     * enterPassword always types this, and accountChangesScreen stores its user with it, so the
     * two must match.
     */
    private static final String PASSWORD = "Passw0rd!";

    /**
     * Set in setUp; accountChangesScreen replaces it with a newly registered user that later
     * assertions then use.
     */
    private DSSUser user;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startSdk();
        user = registerAndStore();
    }

    /**
     * Approves another device through the manager API alone, with no screen, by finding it among
     * the user's devices by key id.
     */
    private void approveWithoutScreen(DSSUser device) throws InterruptedException {
        for (DSSDevice d : devices(user, false)) {
            // Only the device with the waiting user's key id is approved; the loop returns after
            // the first match.
            if (!d.kid.equals(device.getMyDSSKeyID())) continue;
            AtomicReference<Object> approved = new AtomicReference<>();
            DSSDevicesManagerNonQual.approve(user, d, new DSSNetworkCallback() {
                @Override public void success() { approved.set("success"); }
                @Override public void error(@NonNull DSSNetworkError e) { approved.set(e); }
            });
            // await returns the stored value, which must be the success marker.
            assertEquals("success", await(approved));
            return;
        }
        // Reached only when no listed device has that key id.
        throw new AssertionError("no device " + device.getMyDSSKeyID());
    }

    /** Builds the screen the SDK has just started. */
    private static <A extends FragmentActivity> A screen(Class<A> type) throws InterruptedException {
        Intent started = startedIntent();
        // A job that launched another activity type fails here with a clear class-name mismatch.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Waits for the screen to show a fragment of the type, or for the job's result. */
    private static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type, AtomicReference<Object> out)
            throws InterruptedException {
        AtomicReference<F> found = new AtomicReference<>();
        idleUntil(() -> {
            // Looks through every attached fragment, not just one container, because these screens
            // stack fragments. If several match, the last one wins.
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found.set(type.cast(f));
            // Also stops once the job has a result, so a job that fails before showing the
            // fragment ends the wait at once.
            return found.get() != null || out.get() != null;
        });
        // The message includes the job's result, which explains why the fragment never showed up.
        assertNotNull("no " + type.getSimpleName() + ", result: " + out.get(), found.get());
        return found.get();
    }

    /** Answers the password screen the job asks for. */
    private static void enterPassword(FragmentActivity activity, AtomicReference<Object> out) throws InterruptedException {
        // Waits for the credentials fragment before entering the password, so the call is not made
        // on a screen that is not yet shown.
        fragment(activity, DSSCredentialsFragment.class, out).passEnteredComplete(PASSWORD);
    }

    /** The rows the profile screen shows, laid out: "name=value". */
    private static List<String> profileRows(DSSProfileFragment profile) {
        RecyclerView rows = profile.getView().findViewById(R.id.dsssdk_recycler_view_profile);
        // A RecyclerView creates its child rows only during layout, so a fixed 1080x1920 measure
        // and layout is forced. Only rows that fit in that height are read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Joins the name and value labels, for example "Device=second".
            shown.add(((TextView) row.findViewById(R.id.dsssdk_profile_item_name)).getText() + "="
                    + ((TextView) row.findViewById(R.id.dsssdk_profile_item_value)).getText());
        }
        return shown;
    }

    private static DSSDeviceApprovalCallback approvalCallback(AtomicReference<Object> out) {
        // Stores the Action on success, or either kind of error.
        return new DSSDeviceApprovalCallback() {
            @Override public void success(@NonNull DSSDevicesManager.Action action) { out.set(action); }
            @Override public void error(@NonNull DSSError e) { out.set(e); }
            @Override public void error(@NonNull DSSNetworkError e) { out.set(e); }
        };
    }

    /** The text that the other device's camera reads from the QR picture which the device awaiting approval shows. */
    private static String readQr(String picture) throws Exception {
        // The picture is a Base64 string holding an image that ImageIO can read.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(picture)));
        // Packs the pixels into one int array row by row, with the image width as the row stride,
        // as RGBLuminanceSource expects.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        // PURE_BARCODE tells ZXing the image contains only the code itself, so it skips searching
        // for it in a larger scene.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** Opens the awaiting-device screen of the (locked) user and reads the QR text with its scanner. */
    private __ui_activities_DSSAwaitingDeviceActivity scanAtAwaitingDevice(String qr, AtomicReference<Object> out)
            throws InterruptedException {
        // Resetting locks the user; approve with this user then opens the awaiting-device screen,
        // which screen checks by class.
        user.reset();
        DSSDevicesManagerNonQual.approve(null, user, approvalCallback(out));
        __ui_activities_DSSAwaitingDeviceActivity activity = screen(__ui_activities_DSSAwaitingDeviceActivity.class);
        // Waits for the scanner; if the job fails first, the assertion inside fragment reports its
        // result.
        DSSScannerFragment scanner = fragment(activity, DSSScannerFragment.class, out);
        // What the scanner's barcode callback passes on for a decoded QR code.
        scanner.viewModel.analyzeQR(qr);
        return activity;
    }

    @Test
    public void awaitingDeviceScreenApprovesOrRejectsTheScannedDevice() throws Exception {
        // A second device of the same user, waiting for approval; its qrCode is the picture readQr
        // decodes.
        DSSUser second = waitingDevice(user, "second", "second");
        AtomicReference<Object> out = new AtomicReference<>();
        __ui_activities_DSSAwaitingDeviceActivity activity = scanAtAwaitingDevice(readQr(second.qrCode), out);
        DSSProfileFragment profile = fragment(activity, DSSProfileFragment.class, out);
        List<String> rows = profileRows(profile);
        assertTrue("rows: " + rows, rows.contains("Key ID=" + second.getMyDSSKeyID()));
        assertTrue("rows: " + rows, rows.contains("Device=second"));
        // Confirming leads to the password prompt, and the approval completes only after
        // enterPassword.
        profile.getView().findViewById(R.id.dsssdk_button_confirm_changes).performClick();
        enterPassword(activity, out);
        assertEquals(DSSDevicesManager.Action.Approve, await(out));
        assertEquals("Active", server.deviceState(second.getMyDSSKeyID()));

        DSSUser third = waitingDevice(user, "third", "third");
        // Cleared so the next await sees only the second job's outcome.
        out.set(null);
        activity = scanAtAwaitingDevice(readQr(third.qrCode), out);
        profile = fragment(activity, DSSProfileFragment.class, out);
        // Declining also requires the password before the rejection is sent.
        profile.getView().findViewById(R.id.dsssdk_button_decline_changes).performClick();
        enterPassword(activity, out);
        assertEquals(DSSDevicesManager.Action.Reject, await(out));
        assertEquals("Rejected", server.deviceState(third.getMyDSSKeyID()));
    }

    @Test
    public void awaitingDeviceScreenRefusesDevicesNotAwaitingApproval() throws Exception {
        DSSUser second = waitingDevice(user, "second", "second");
        // The QR text is read before approval, so the same text can be scanned after the device no
        // longer awaits it.
        String qr = readQr(second.qrCode);
        approveWithoutScreen(second);

        // The device is known but no longer awaits approval: 29.
        AtomicReference<Object> out = new AtomicReference<>();
        scanAtAwaitingDevice(qr, out);
        assertEquals(29, ((DSSError) await(out)).getType());

        // A device the user does not have: 30.
        out.set(null);
        // Replacing the key id inside the QR text leaves the rest of the code intact but names a
        // device the user does not have.
        scanAtAwaitingDevice(qr.replace(second.getMyDSSKeyID(), "unknown-kid"), out);
        assertEquals(30, ((DSSError) await(out)).getType());
    }


    @Test
    public void registrationScreenRechecksUntilApproved() throws Exception {
        DSSUser second = waitingDevice(user, "second", "second");
        AtomicReference<Object> out = new AtomicReference<>();
        // Same job as in the postpone test below, except for the float argument: 1f here, 0f
        // there.
        DSSUsersManagerNonQual.checkApprovalStatus(null, second, 1f, userCallback(out));
        __ui_activities_DSSRegistrationActivity activity = screen(__ui_activities_DSSRegistrationActivity.class);
        List<Integer> states = new ArrayList<>();
        // observeForever records every state the model posts, including short-lived ones that
        // getValue would no longer show by the time the test checks.
        activity.model.getState().observeForever(states::add);
        DSSAwaitingDeviceFragment waiting =
                fragment(activity, DSSAwaitingDeviceFragment.class, out);
        // A non-null drawable means the fragment rendered the QR picture.
        assertNotNull("no QR picture", ((ImageView) waiting.getView().findViewById(R.id.dsssdk_qr_code_image_view)).getDrawable());
        assertEquals(Integer.valueOf(2), activity.model.getState().getValue());

        // The timed recheck: still waiting.
        idleUntil(() -> states.contains(4));
        // Both intermediate states must have been posted before the test presses the button.
        assertTrue("states: " + states, states.contains(3) && states.contains(4));

        // "Check now": still waiting, and the user is told so.
        waiting.getView().findViewById(R.id.dsssdk_button_check_registration_status).performClick();
        idleUntil(() -> states.contains(5));
        assertTrue("states: " + states, states.contains(5));
        // ShadowToast exposes the last toast text, which must be the device-not-confirmed string.
        assertEquals(activity.getString(R.string.dsssdk_message_device_not_confirmed), ShadowToast.getTextOfLatestToast());

        approveWithoutScreen(second);
        // With the device approved, the same button now completes the job and passes back the same
        // user object.
        waiting.getView().findViewById(R.id.dsssdk_button_check_registration_status).performClick();
        assertEquals(second, await(out));
        assertEquals(DSSDevice.DSSDeviceStatus.Active, second.getStatus());
    }

    @Test
    public void registrationScreenPostponesTheCheck() throws Exception {
        DSSUser second = waitingDevice(user, "second", "second");
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.checkApprovalStatus(null, second, 0f, userCallback(out));
        __ui_activities_DSSRegistrationActivity activity = screen(__ui_activities_DSSRegistrationActivity.class);
        DSSAwaitingDeviceFragment waiting =
                fragment(activity, DSSAwaitingDeviceFragment.class, out);
        // Postponing ends the job at once with the user, leaving approval pending both on the
        // device and on the server.
        waiting.getView().findViewById(R.id.dsssdk_button_postpone_checking_status).performClick();
        assertEquals(second, await(out));
        assertEquals(DSSDevice.DSSDeviceStatus.ApproveRequired, second.getStatus());
        assertEquals("ApproveRequired", server.deviceState(second.getMyDSSKeyID()));
    }

    @Test
    public void renewScreenReplacesTheDeviceAfterThePassword() throws Exception {
        // Saved before renewing, because the renewed device gets a new key id while the old one is
        // deactivated.
        String oldKid = user.getMyDSSKeyID();
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.renew(null, user, "name", "renewed", userCallback(out));
        __ui_activities_DSSRenewActivity activity = screen(__ui_activities_DSSRenewActivity.class);
        enterPassword(activity, out);
        // The message is evaluated first, so await runs and waits for the outcome before out.get()
        // is tested.
        assertTrue("renew: " + await(out), out.get() instanceof DSSUser);
        DSSUser clone = (DSSUser) out.get();
        assertEquals("Inactive", server.deviceState(oldKid));
        assertEquals("Active", server.deviceState(clone.getMyDSSKeyID()));
        // Storage holds only the renewed clone, not the original user.
        assertEquals(1, DSSUsersManager.listStorage().size());
        assertEquals("name", DSSUsersManager.listStorage().get(0).getName());
    }

    @Test
    public void renewScreenRemovesTheCloneWhenNoDeviceAwaitsApproval() throws Exception {
        // The new device must first be verified, so it never awaits the old one's approval: 29.
        server.setVerification(DssServer.Verification.PROFILE);
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.renew(null, user, "name", "renewed", userCallback(out));
        __ui_activities_DSSRenewActivity activity = screen(__ui_activities_DSSRenewActivity.class);
        enterPassword(activity, out);
        assertEquals(29, ((DSSError) await(out)).getType());
        // After the failure the clone is gone, and storage still holds the original user with its
        // old key id.
        assertEquals(1, DSSUsersManager.listStorage().size());
        assertEquals(user.getMyDSSKeyID(), DSSUsersManager.listStorage().get(0).getMyDSSKeyID());
        assertEquals("Active", server.deviceState(user.getMyDSSKeyID()));
        // The server lists only the original device.
        assertEquals(1, devices(user, false).length);
    }

    /** A user that the server marks NotVerified, locked; the common screen shows its profile. */
    private DSSProfileFragment accountChangesScreen(DssServer.Verification verification,
            AtomicReference<Object> out, AtomicReference<__ui_activities_DSSCommonActivity> activity)
            throws InterruptedException {
        // Set before registration, so it applies to the user registered below.
        server.setVerification(verification);
        AtomicReference<Object> reg = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "verified", null, userCallback(reg));
        // await inside the message waits for registration before the type check.
        assertTrue("registration: " + await(reg), reg.get() instanceof DSSUser);
        AtomicReference<Object> stored = new AtomicReference<>();
        DSSUsersManagerNonQual.store((DSSUser) reg.get(), "verified", PASSWORD, userCallback(stored));
        // Replaces the field, so the calling test's assertions check this newly stored user.
        user = (DSSUser) await(stored);
        assertEquals(DSSDevice.DSSDeviceStatus.NotVerified, user.getStatus());
        // Locks the user, so the account-changes job must ask for the password after the profile
        // is confirmed.
        user.reset();
        DSSUsersManagerNonQual.acceptAccountChanges(null, user, userCallback(out));
        activity.set(screen(__ui_activities_DSSCommonActivity.class));
        DSSProfileFragment profile = fragment(activity.get(), DSSProfileFragment.class, out);
        List<String> rows = profileRows(profile);
        // The profile must show the new device's name and user id before the test acts on it.
        assertTrue("rows: " + rows, rows.contains("Device=verified"));
        assertTrue("rows: " + rows, rows.contains("User ID=" + user.getDSSUserId()));
        return profile;
    }

    @Test
    public void commonScreenAcceptsAccountChangesAfterThePassword() throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        AtomicReference<__ui_activities_DSSCommonActivity> activity = new AtomicReference<>();
        // Confirming shows the password prompt next, which the test answers.
        accountChangesScreen(DssServer.Verification.PROFILE, out, activity).getView()
                .findViewById(R.id.dsssdk_button_confirm_changes).performClick();
        enterPassword(activity.get(), out);
        assertEquals(user, await(out));
        assertEquals(DSSDevice.DSSDeviceStatus.Active, user.getStatus());
        assertEquals("Active", server.deviceState(user.getMyDSSKeyID()));
    }

    @Test
    public void commonScreenScansTheVerificationQrWhenANonceIsRequired() throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        AtomicReference<__ui_activities_DSSCommonActivity> activity = new AtomicReference<>();
        accountChangesScreen(DssServer.Verification.PROFILE_NONCE, out, activity).getView()
                .findViewById(R.id.dsssdk_button_confirm_changes).performClick();
        // The nonce mode makes the screen open a scanner after confirming; the server's
        // verification text for this key id is fed in as if scanned.
        fragment(activity.get(), DSSScannerFragment.class, out).viewModel
                .analyzeQR(server.verificationQr(user.getMyDSSKeyID()));
        enterPassword(activity.get(), out);
        // The scanner was closed once its code was read.
        assertFalse(activity.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DSSScannerFragment));
        assertEquals(user, await(out));
        assertEquals("Active", server.deviceState(user.getMyDSSKeyID()));
    }

    @Test
    public void commonScreenDeclinedAccountChangesGiveError32() throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        AtomicReference<__ui_activities_DSSCommonActivity> activity = new AtomicReference<>();
        accountChangesScreen(DssServer.Verification.PROFILE, out, activity).getView()
                .findViewById(R.id.dsssdk_button_decline_changes).performClick();
        // Declining ends the job with an error and no password prompt, and the server still
        // reports NotVerified.
        assertEquals(32, ((DSSError) await(out)).getType());
        assertEquals("NotVerified", server.deviceState(user.getMyDSSKeyID()));
    }

    @Test
    public void commonScreenRevokesAfterThePassword() throws Exception {
        // Locked first, so revoking shows the password prompt on the common screen.
        user.reset();
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.revoke(null, user, userCallback(out));
        __ui_activities_DSSCommonActivity activity = screen(__ui_activities_DSSCommonActivity.class);
        enterPassword(activity, out);
        assertEquals(user, await(out));
        assertEquals("Inactive", server.deviceState(user.getMyDSSKeyID()));
        // After revocation the device is inactive on the server and the user can no longer sign.
        assertFalse(user.isReadyToSign());
    }
}
