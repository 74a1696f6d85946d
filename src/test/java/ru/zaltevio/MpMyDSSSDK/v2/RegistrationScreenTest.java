/*
 * Drives the SDK's own registration and password screens under Robolectric. Each test calls an SDK
 * method that starts a screen, rebuilds that activity from the started intent with `open`, and
 * waits for a fragment with `shown`. It then types into views or calls fragment methods, and
 * checks what reached the callback, the server's state and the stored users. Results reach an
 * AtomicReference through `userCallback`, and `idleUntil` or `await` runs the looper until one is
 * there. Steps must follow the screen's own order: code step, then create-password, then the
 * fingerprint offer.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

@RunWith(RobolectricTestRunner.class)
public class RegistrationScreenTest extends JobTestHost {

    /**
     * Used both as the password set on the screen and as the one later given to submitPassword,
     * which returns type 0 when it matches.
     */
    private static final String PIN = "246813";

    /** Builds the screen that the SDK has just started. */
    private static <A extends FragmentActivity> A open(Class<A> type) throws InterruptedException {
        // Asserts that the intent the SDK started targets the requested activity before building
        // it, so a wrong screen fails here with its class name.
        Intent screen = startedIntent();
        assertEquals(type.getName(), screen.getComponent().getClassName());
        // setup() takes the activity through creation to a resumed, visible state, so its
        // fragments can attach.
        return Robolectric.buildActivity(type, screen).setup().get();
    }

    /** Waits until the screen shows a fragment of the type; null when it does not. */
    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F shown(FragmentActivity activity, Class<F> type) throws InterruptedException {
        AtomicReference<F> found = new AtomicReference<>();
        // A fragment counts only once its view exists, because callers go straight to requireView.
        // If several match, the last one in the manager's list wins.
        idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found.set((F) f);
            // Stops also when the activity is finishing, so a screen that closes early yields null
            // instead of spinning; callers assert non-null.
            return found.get() != null || activity.isFinishing();
        });
        return found.get();
    }

    /** Enters the password twice on the create-password step and declines the fingerprint offer. */
    private static void createPassword(FragmentActivity activity, String password) throws InterruptedException {
        DSSCreatePasswordFragment step = shown(activity, DSSCreatePasswordFragment.class);
        assertNotNull("no create-password step", step);
        // Two passes: the first entry, then the repeat prompt.
        for (int i = 0; i < 2; i++) {
            ((EditText) step.requireView().findViewById(R.id.dsssdk_password_enter_text)).setText(password);
            step.requireView().findViewById(R.id.dsssdk_button_continue).performClick();
            // Runs the main looper for two seconds of clock time after each click, so delayed
            // steps have run before the next entry or the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // "No thanks" to the fingerprint offer: the password alone protects the key.
        step.onWindowFocusChanged(true);
    }

    @Test
    public void onlineRegistrationCreatesThePasswordAndHandsOverTheUser() throws Exception {
        startSdk();
        AtomicReference<Object> out = new AtomicReference<>();
        // The result arrives only after the screen finishes, which is why the activity is opened
        // and driven before waiting on out.
        DSSUsersManagerNonQual.createDSSUser(null, null, "alias", "main", server.baseUrl(), "Phone", null, true,
                userCallback(out));
        __ui_activities_DSSRegistrationActivity screen = open(__ui_activities_DSSRegistrationActivity.class);
        createPassword(screen, PIN);
        idleUntil(() -> out.get() != null);
        assertTrue("registration: " + out.get(), out.get() instanceof DSSUser);
        DSSUser user = (DSSUser) out.get();
        assertEquals(DSSDevice.DSSDeviceStatus.Active, user.getStatus());
        // The user was stored under "main" by the flow itself; listStorage holds it as its first
        // entry.
        assertEquals("main", DSSUsersManager.listStorage().get(0).getName());
        assertTrue(screen.isFinishing());
        // The delivered user is locked until the password set on the screen is given.
        assertFalse(user.isReadyToSign());
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(user, PIN).getType());
    }

    @Test
    public void strongPolicyTakesThePasswordTwice() throws Exception {
        startSdk();
        // The server takes the policy as its ordinal, and "Passw0rd!" below meets Strong: more
        // than 8 characters with upper case, lower case and a digit.
        server.setPasswordPolicy(Password.PasswordPolicy.Strong.ordinal());
        // The app's appearance moves the title to the repeat prompt in one phase.
        MyDssCore.getAppearance().getAnimations().getTitleEnteringPinCompleteFirstInput().animationExit = 0;
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUser(null, null, "alias", "main", server.baseUrl(), "Phone", null, true,
                userCallback(out));
        createPassword(open(__ui_activities_DSSRegistrationActivity.class), "Passw0rd!");
        // await(out) runs until the callback has fired and goes into the failure message; the
        // instanceof check then reads out directly.
        assertTrue("registration: " + await(out), out.get() instanceof DSSUser);
        assertEquals(0, DSSUsersManagerNonQual.submitPassword((DSSUser) out.get(), "Passw0rd!").getType());
    }

    @Test
    public void theBackIconsOfThePasswordStepsLeaveWithError16() throws Exception {
        startSdk();
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUser(null, null, "alias", "main", server.baseUrl(), "Phone", null, true,
                userCallback(out));
        // The first back press leaves the create-password step of a new registration, and the
        // second leaves password entry on the common screen; both end with error 16.
        tapBackIcon(shown(open(__ui_activities_DSSRegistrationActivity.class), DSSCreatePasswordFragment.class));
        assertEquals(16, ((DSSError) await(out)).getType());

        DSSUser user = registerAndStore();
        user.reset();
        // Cleared so the await below sees the second flow's result, not the first one's error.
        out.set(null);
        // reset relocks the key first, so submitPassword with no password given has to open the
        // common screen.
        DSSUsersManagerNonQual.submitPassword(null, user, userCallback(out));
        tapBackIcon(shown(open(__ui_activities_DSSCommonActivity.class), DSSCredentialsFragment.class));
        assertEquals(16, ((DSSError) await(out)).getType());
    }

    @Test
    public void aKeyboardMadeInCodeShowsItsKeys() {
        // Built in code from the application context with no layout parent; the check is that its
        // keys still get positive sizes.
        __ui_layouts_DSSKeyboard keyboard = new __ui_layouts_DSSKeyboard(RuntimeEnvironment.getApplication());
        View key = keyboard.findViewById(R.id.dsssdk_label_keyboard_digit_1);
        assertTrue(key.getLayoutParams().width > 0 && key.getLayoutParams().height > 0);
    }

    @Test
    public void kinitRegistrationTakesTheActivationCodeThenThePassword() throws Exception {
        startSdk();
        String uid = server.createUser("kinit");
        // The true flag makes the code need its activation code, which is why the code step
        // appears first.
        DSSQRCodeKinit qr = (DSSQRCodeKinit) MyDss.analyzeQR(server.createKinit(uid, true));
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUserWithInitQR(null, null, null, "main", qr, "Phone", null, true,
                userCallback(out));
        __ui_activities_DSSRegistrationActivity screen = open(__ui_activities_DSSRegistrationActivity.class);
        DSSCredentialsFragment codeStep = shown(screen, DSSCredentialsFragment.class);
        assertNotNull("no activation code step", codeStep);
        // A wrong code keeps the step, showing why.
        String code = server.activationCode(qr.getKid());
        // Picks a code sure to differ from the real one: "00000000", or "99999999" when the real
        // code is "00000000".
        codeStep.passEnteredComplete(code.equals("00000000") ? "99999999" : "00000000");
        assertEquals("Wrong PIN",
                ((TextView) codeStep.requireView().findViewById(R.id.dsssdk_label_password_error)).getText().toString());
        // A wrong code neither advances the step nor reaches the callback.
        assertNull(out.get());
        codeStep.passEnteredComplete(code);
        createPassword(screen, PIN);
        idleUntil(() -> out.get() != null);
        assertTrue("registration: " + out.get(), out.get() instanceof DSSUser);
        DSSUser user = (DSSUser) out.get();
        assertEquals(uid, user.getDSSUserId());
        assertEquals(qr.getKid(), user.getMyDSSKeyID());
        // The server has the key Active only after both the code and the password steps.
        assertEquals("Active", server.deviceState(user.getMyDSSKeyID()));
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(user, PIN).getType());
    }

    @Test
    public void kinitRegistrationScansTheCodeWhenTheAppGivesNone() throws Exception {
        startSdk();
        // The camera permission and the back and front cameras, registered under ids equal to
        // their facing constants, let the scanner start and show its switch button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(cameras).addCamera(String.valueOf(facing), camera);
        }
        String uid = server.createUser("kinit");
        AtomicReference<Object> out = new AtomicReference<>();
        // No QR code is passed, so the registration screen opens its scanner instead of the code
        // step.
        DSSUsersManagerNonQual.createDSSUserWithInitQR(null, null, null, "main", null, "Phone", null, true,
                userCallback(out));
        __ui_activities_DSSRegistrationActivity screen = open(__ui_activities_DSSRegistrationActivity.class);
        DSSScannerFragment scanner = shown(screen, DSSScannerFragment.class);
        assertNotNull("no scanner", scanner);
        // With a front and a back camera the scanner offers to switch between them.
        assertEquals(View.VISIBLE, scanner.requireView().findViewById(R.id.dsssdk_button_switch_camera).getVisibility());
        // What the scanner's barcode callback passes on for a decoded QR code.
        scanner.viewModel.analyzeQR(server.createKinit(uid, false));
        createPassword(screen, PIN);
        idleUntil(() -> out.get() != null);
        assertTrue("registration: " + out.get(), out.get() instanceof DSSUser);
        assertEquals(uid, ((DSSUser) out.get()).getDSSUserId());
    }

    @Test
    public void onlineRegistrationAsksForTheActivationCodeWhenTheServerDoes() throws Exception {
        startSdk();
        // With activation required by the server, even an online registration shows the code step.
        server.setKeyActivationRequired(true);
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUser(null, null, null, "main", server.baseUrl(), "Phone", null, true,
                userCallback(out));
        __ui_activities_DSSRegistrationActivity screen = open(__ui_activities_DSSRegistrationActivity.class);
        DSSCredentialsFragment codeStep = shown(screen, DSSCredentialsFragment.class);
        assertNotNull("no activation code step", codeStep);
        // No QR code carries the key id here, so it is read from the screen's view model to look
        // up the server's activation code.
        String kid = screen.viewModel.user.getMyDSSKeyID();
        codeStep.passEnteredComplete(server.activationCode(kid));
        createPassword(screen, PIN);
        idleUntil(() -> out.get() != null);
        assertTrue("registration: " + out.get(), out.get() instanceof DSSUser);
        DSSUser user = (DSSUser) out.get();
        assertEquals(kid, user.getMyDSSKeyID());
        assertEquals(DSSDevice.DSSDeviceStatus.Active, user.getStatus());
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(user, PIN).getType());
    }

    @Test
    public void anExtraDeviceReachesTheAwaitingDeviceStep() throws Exception {
        startSdk();
        DSSUser first = registerAndStore();
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUserWithApproval(null, null, null, "tablet", server.baseUrl(), "Tablet", null,
                first.getDSSUserId(), true, 0f, userCallback(out));
        __ui_activities_DSSRegistrationActivity screen = open(__ui_activities_DSSRegistrationActivity.class);
        createPassword(screen, PIN);
        // After the password, this registration stops at the awaiting-device step instead of
        // finishing.
        DSSAwaitingDeviceFragment waiting = shown(screen, DSSAwaitingDeviceFragment.class);
        assertNotNull("no awaiting-device step: " + out.get(), waiting);
        assertNotNull(waiting.requireView().findViewById(R.id.dsssdk_button_check_registration_status));
        DSSUser second = screen.viewModel.user;
        assertEquals(first.getDSSUserId(), second.getDSSUserId());
        // The second key waits for approval on the server while out stays null: the flow has not
        // ended, yet both users are already in storage.
        assertEquals("ApproveRequired", server.deviceState(second.getMyDSSKeyID()));
        assertNull(out.get());
        assertEquals(2, DSSUsersManager.listStorage().size());
    }

    @Test
    public void storeWithTheScreenSetsThePasswordOnTheCommonScreen() throws Exception {
        startSdk();
        AtomicReference<Object> reg = new AtomicReference<>();
        // This overload registers without a screen, so the user arrives without opening any
        // activity; the password is set afterwards by store.
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "Phone", null, userCallback(reg));
        idleUntil(() -> reg.get() != null);
        assertTrue("registration: " + reg.get(), reg.get() instanceof DSSUser);
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.store(null, (DSSUser) reg.get(), "main", userCallback(out));
        createPassword(open(__ui_activities_DSSCommonActivity.class), PIN);
        idleUntil(() -> out.get() != null);
        assertTrue("store: " + out.get(), out.get() instanceof DSSUser);
        DSSUser user = (DSSUser) out.get();
        assertEquals(DSSDevice.DSSDeviceStatus.Active, user.getStatus());
        assertEquals("main", DSSUsersManager.listStorage().get(0).getName());
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(user, PIN).getType());
    }

    @Test
    public void changeProtectionMethodAsksForTheOldPasswordThenSetsTheNewOne() throws Exception {
        startSdk();
        DSSUser user = registerAndStore();
        // Relocked so the flow must ask for the old password before setting the new one.
        user.reset();
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.changePassword(null, user, true, false, userCallback(out));
        __ui_activities_DSSCommonActivity screen = open(__ui_activities_DSSCommonActivity.class);
        DSSCredentialsFragment old = shown(screen, DSSCredentialsFragment.class);
        assertNotNull("no password step", old);
        // Given as the old password; after the change it gives type 5 and the PIN gives 0.
        old.passEnteredComplete("Passw0rd!");
        createPassword(screen, PIN);
        idleUntil(() -> out.get() != null);
        // The callback returns the same user object that was passed in.
        assertEquals(user, out.get());
        assertEquals(5, DSSUsersManagerNonQual.submitPassword(user, "Passw0rd!").getType());
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(user, PIN).getType());
    }

    @Test
    public void aScreenThatCannotStartClosesWithError36() throws Exception {
        startSdk();
        AtomicReference<Object> out = new AtomicReference<>();
        // A null server URL lets the screen open, but it cannot start its flow: it reports error
        // 36 and finishes.
        DSSUsersManagerNonQual.createDSSUser(null, null, "alias", "main", null, "Phone", null, true, userCallback(out));
        __ui_activities_DSSRegistrationActivity screen = open(__ui_activities_DSSRegistrationActivity.class);
        idleUntil(() -> out.get() != null);
        assertEquals(36, ((DSSError) out.get()).getType());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPasswordsAreCountedUntilTheInputIsLockedOut() throws Exception {
        startSdk();
        // Medium allows the six-digit "000000" to count as a wrong password rather than one the
        // policy rejects.
        server.setPasswordPolicy(Password.PasswordPolicy.Medium.ordinal());
        DSSUser user = registerAndStore();
        user.reset();
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.submitPassword(null, user, userCallback(out));
        __ui_activities_DSSCommonActivity screen = open(__ui_activities_DSSCommonActivity.class);
        DSSCredentialsFragment step = shown(screen, DSSCredentialsFragment.class);
        assertNotNull("no password step", step);
        TextView error = step.requireView().findViewById(R.id.dsssdk_label_password_error);
        // Attempts 1 to 4 each raise the count by one and show 4, 3, 2, then 1 attempts left.
        for (int attempt = 1; attempt < 5; attempt++) {
            step.passEnteredComplete("000000");
            assertEquals(attempt, screen.viewModel.getWrongNumberOfAttempts());
            assertTrue(error.getText().toString(), error.getText().toString().endsWith("Attempts left: " + (5 - attempt)));
        }
        // The fifth wrong password locks the keyboard for 30 seconds.
        step.passEnteredComplete("000000");
        // The fifth wrong try shows a 00:30 countdown and disables the keyboard, but does not end
        // the flow; out stays null.
        assertEquals(5, screen.viewModel.getWrongNumberOfAttempts());
        assertTrue(error.getText().toString(), error.getText().toString().contains("00:30"));
        assertFalse(step.requireView().findViewById(R.id.dsssdk_layout_keyboard).isEnabled());
        assertNull(out.get());
        // The count is kept with the user: a new password screen is still locked.
        screen.onBackPressed();
        idleUntil(() -> out.get() != null);
        assertEquals(16, ((DSSError) out.get()).getType());
        DSSUsersManagerNonQual.submitPassword(null, user, userCallback(out));
        __ui_activities_DSSCommonActivity again = open(__ui_activities_DSSCommonActivity.class);
        DSSCredentialsFragment locked = shown(again, DSSCredentialsFragment.class);
        assertNotNull("no password step", locked);
        assertFalse(locked.requireView().findViewById(R.id.dsssdk_layout_keyboard).isEnabled());
        assertEquals(View.VISIBLE, locked.requireView().findViewById(R.id.dsssdk_label_password_error).getVisibility());
    }
}
