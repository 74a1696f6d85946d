/*
 * Tests registration, storage, passwords and server policies through the SDK calls that take no
 * screen, against the test server started in setUp. `register` creates a user with an external id
 * and returns whatever its callback got. `store` keeps it under "main" with PASSWORD, and most
 * tests chain register, then store, then the step under test. Server settings such as registration
 * lifetime, self-registration, key activation and shutdown are changed between calls to steer each
 * case. `Result` implements every callback interface used here, so one object collects a user,
 * parameters, a code or an error.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import androidx.annotation.NonNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicySignServerNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSQRCodeCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends JobTestHost {

    /**
     * Used as the stored password by store and later checked by submitPassword and changePassword.
     */
    private static final String PASSWORD = "Qz7#kLm2$Pw9";


    /** What a callback got: a DSSUser, DSSParams, DSSError or DSSNetworkError. */
    private static final class Result implements DSSUserCallback, DSSPolicyNetworkCallback,
            DSSPolicySignServerNetworkCallback, DSSQRCodeCallback {
        /**
         * Stays null until a callback runs; each call gets its own Result, so a late answer cannot
         * overwrite another call's.
         */
        Object value;

        @Override public void success(@NonNull DSSUser user) { value = user; }
        @Override public void success(@NonNull DSSParams params) { value = params; }
        @Override public void success(@NonNull DSSQRCodeKinit qrCode) { value = qrCode; }
        @Override public void success(@NonNull DSSSignServerParams params) { value = params; }
        @Override public void error(@NonNull DSSError error) { value = error; }
        @Override public void error(@NonNull DSSNetworkError error) { value = error; }

        /**
         * Runs idleUntil until a value is set, then fails with "no answer" if none came.
         */
        Object await() throws InterruptedException {
            idleUntil(() -> value != null);
            assertNotNull("no answer", value);
            return value;
        }
    }

    @Before
    public void setUp() throws Exception {
        startSdk();
    }

    /**
     * Returns the callback's value uncast; tests cast it to DSSUser, or to an error type in
     * registrationErrors.
     */
    private Object register() throws InterruptedException {
        Result r = new Result();
        DSSUsersManagerNonQual.createDSSUser("ext-1", "alias", server.baseUrl(), "Phone", null, r);
        return r.await();
    }

    private DSSUser store(DSSUser user) throws InterruptedException {
        Result r = new Result();
        DSSUsersManagerNonQual.store(user, "main", PASSWORD, r);
        // store answers with the same user object it was given, so it is returned for chaining.
        assertEquals(user, r.await());
        return user;
    }

    @Test
    public void createDssUserGivesACreatedUserWithItsKeys() throws Exception {
        DSSUser user = (DSSUser) register();
        assertEquals(DSSDevice.DSSDeviceStatus.Created, user.getStatus());
        assertEquals("Created", server.deviceState(user.getMyDSSKeyID()));
        assertNotNull(user.getDSSUserId());
        // A user from an online registration counts as activated while its device is still
        // Created, before store.
        assertTrue(user.isActivated());
    }

    @Test
    public void aKinitCodeActivatedWithItsCodeRegistersForItsUser() throws Exception {
        String uid = server.createUser("kinit");
        DSSQRCodeKinit qr = (DSSQRCodeKinit) MyDss.analyzeQR(server.createKinit(uid, true));
        // The code is not yet activated because it was created needing its activation code.
        assertFalse(qr.isActivated());
        // Another key QR-code read meanwhile does not change this one.
        MyDss.analyzeQR(server.createKinit(uid, true));
        Result wrong = new Result();
        // The same choice of a surely wrong code as on the registration screen: "00000000", or
        // "99999999" when that is the real code.
        MyDss.activate(qr, "00000000".equals(server.activationCode(qr.getKid())) ? "99999999" : "00000000", wrong);
        // Read without await, so this check expects activate to have reported the wrong code by
        // the time it returns; the activated value below is read the same way.
        assertTrue(wrong.value instanceof DSSError);
        Result activated = new Result();
        MyDss.activate(qr, server.activationCode(qr.getKid()), activated);
        Result r = new Result();
        DSSUsersManagerNonQual.createDSSUserWithInitQR(null, null, (DSSQRCodeKinit) activated.value,
                server.baseUrl(), "Phone", null, r);
        DSSUser user = (DSSUser) r.await();
        assertEquals(DSSDevice.DSSDeviceStatus.Created, user.getStatus());
        assertEquals(uid, user.getDSSUserId());
        assertEquals(qr.getKid(), user.getMyDSSKeyID());
    }

    @Test
    public void storeKeepsTheUserAndTheDeviceComesBackActive() throws Exception {
        // A registration valid past 2038, whose notAfter no int holds.
        server.setRegistrationTtl(400_000_000L);
        DSSUser user = store((DSSUser) register());
        assertEquals(DSSDevice.DSSDeviceStatus.Active, user.getStatus());
        assertEquals("Active", server.deviceState(user.getMyDSSKeyID()));
        List<DSSUser> stored = DSSUsersManager.listStorage();
        assertEquals(1, stored.size());
        assertEquals(user.getMyDSSKeyID(), stored.get(0).getMyDSSKeyID());
        assertEquals("main", stored.get(0).getName());
        // notAfter survives storage unchanged even for this far-off date.
        assertEquals(user.getNotAfter(), stored.get(0).getNotAfter());
        // A stored user is not stored twice.
        store(user);
        assertEquals(1, DSSUsersManager.listStorage().size());
    }

    @Test
    public void anExtraDeviceOfAUserAwaitsApproval() throws Exception {
        DSSUser first = store((DSSUser) register());
        Result r = new Result();
        DSSUsersManagerNonQual.createDSSUserWithApproval(null, null, server.baseUrl(), "Tablet", null,
                first.getDSSUserId(), r);
        DSSUser second = store((DSSUser) r.await());
        assertEquals(first.getDSSUserId(), second.getDSSUserId());
        assertEquals(DSSDevice.DSSDeviceStatus.ApproveRequired, second.getStatus());
        assertEquals(2, DSSUsersManager.listStorage().size());
    }

    @Test
    public void storingARegistrationThatExpiredMeanwhileKeepsNothing() throws Exception {
        // A lifetime of 1 with a 2.1 second sleep lets the registration expire before store is
        // called.
        server.setRegistrationTtl(1);
        DSSUser user = (DSSUser) register();
        Thread.sleep(2100);
        Result r = new Result();
        DSSUsersManagerNonQual.store(user, "main", PASSWORD, r);
        // store reports error 19, the server marks the device Expired, and nothing is kept
        // locally.
        assertEquals(19, ((DSSError) r.await()).getType());
        assertEquals("Expired", server.deviceState(user.getMyDSSKeyID()));
        assertTrue(DSSUsersManager.listStorage().isEmpty());
    }

    @Test
    public void storingWhileTheServerIsUnreachableKeepsNothingAndIsTriedAgain() throws Exception {
        DSSUser user = (DSSUser) register();
        server.close();
        // Both attempts reach the network and fail with a DSSNetworkError, so a failed store
        // leaves nothing that blocks the next one.
        for (int attempt = 0; attempt < 2; attempt++) {
            Result r = new Result();
            DSSUsersManagerNonQual.store(user, "main", PASSWORD, r);
            assertTrue("store " + attempt + ": " + r.await(), r.value instanceof DSSNetworkError);
        }
        assertTrue(DSSUsersManager.listStorage().isEmpty());
    }

    @Test
    public void submitPasswordTakesTheRightPasswordOnly() throws Exception {
        DSSUser user = store((DSSUser) register());
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(user, PASSWORD).getType());
        assertTrue(user.isReadyToSign());
        // reset locks the key again until the password is given.
        assertEquals(0, user.reset());
        assertFalse(user.isReadyToSign());
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(user, PASSWORD).getType());
        assertTrue(user.isReadyToSign());
        // An empty password is type 4 and a wrong one is type 5, both distinct from success 0.
        assertEquals(4, DSSUsersManagerNonQual.submitPassword(user, "").getType());
        assertEquals(5, DSSUsersManagerNonQual.submitPassword(user, "wrong" + PASSWORD).getType());
    }

    @Test
    public void changePasswordReplacesTheOldOne() throws Exception {
        String newPassword = "Nw5!rTy8@Ui3";
        DSSUser user = (DSSUser) register();
        // Only a stored user's password can be changed.
        assertEquals(6, DSSUsersManagerNonQual.changePassword(user, newPassword).getType());
        store(user);
        assertEquals(0, DSSUsersManagerNonQual.changePassword(user, newPassword).getType());
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(user, newPassword).getType());
        assertEquals(5, DSSUsersManagerNonQual.submitPassword(user, PASSWORD).getType());
    }

    @Test
    public void getDssParamsByUrlAndByUserFollowTheServerPolicy() throws Exception {
        Result byUrl = new Result();
        DSSPolicyManager.getDSSParams(server.baseUrl(), byUrl);
        assertTrue(((DSSParams) byUrl.await()).isSelfRegistrationEnabled());
        DSSUser user = (DSSUser) register();
        server.setSelfRegistration(false);
        server.setKeyActivationRequired(true);
        Result byUser = new Result();
        DSSPolicyManager.getDSSParams(user, byUser);
        DSSParams params = (DSSParams) byUser.await();
        assertFalse(params.isSelfRegistrationEnabled());
        assertTrue(params.isKeyActivationRequired());
        // Throws if params cannot be serialized, which would fail the test.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(params);
    }

    @Test
    public void signParamsGiveTheCaPoliciesAndTheExtendedOnesItsNamePolicy() throws Exception {
        DSSUser user = store((DSSUser) register());
        Result plain = new Result();
        DSSPolicyManager.getDSSSignParams(user, plain);
        DSSSignServerParams.CaPolicies[] policies = ((DSSSignServerParams) plain.await()).getCaPolicies();
        // The plain sign parameters list one CA with an empty name policy; only the extended call
        // fills it, with three entries.
        assertEquals(1, policies.length);
        assertEquals("Test CA", policies[0].getName());
        assertEquals(0, policies[0].getNamePolicy().length);
        Result extended = new Result();
        DSSPolicyManager.getDSSSignParamsExtended(user, extended);
        DSSSignServerParams.CaPolicies ca = ((DSSSignServerParams) extended.await()).getCaPolicies()[0];
        assertEquals(3, ca.getNamePolicy().length);
        assertEquals("2.5.4.3", ca.getNamePolicy()[0].getOid());
    }

    @Test
    public void registrationErrors() throws Exception {
        // A kinit key that still needs its activation code is refused before any request.
        Result kinit = new Result();
        DSSUsersManagerNonQual.createDSSUserWithInitQR(null, null,
                new DSSQRCodeKinit(server.createKinit(null, true)), server.baseUrl(), "Phone", null, kinit);
        assertEquals(10, ((DSSError) kinit.await()).getType());

        // An activated kinit code that holds no imported kInit.
        DSSQRCodeKinit.QRContentState.activated.init = null;
        Result noInit = new Result();
        DSSUsersManagerNonQual.createDSSUserWithInitQR(null, null, new DSSQRCodeKinit("kid", "uid", server.baseUrl(),
                false, DSSQRCodeKinit.QRContentState.activated), server.baseUrl(), "Phone", null, noInit);
        assertEquals(34, ((DSSError) noInit.await()).getType());

        // A registration whose notAfter has already passed.
        server.setRegistrationTtl(-1);
        assertEquals(19, ((DSSError) register()).getType());

        // Self-registration off, for a new user and for an extra device.
        server.setSelfRegistration(false);
        // With self-registration off the server refuses, giving network error 10, a different type
        // from the local DSSError 10 of the kinit case above.
        assertEquals(10, ((DSSNetworkError) register()).getType());
        Result approval = new Result();
        DSSUsersManagerNonQual.createDSSUserWithApproval(null, null, server.baseUrl(), "Phone", null,
                server.createUser("u"), approval);
        assertEquals(10, ((DSSNetworkError) approval.await()).getType());
    }
}
