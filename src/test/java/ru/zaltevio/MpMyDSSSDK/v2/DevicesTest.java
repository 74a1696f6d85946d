/*
 * Exercises the SDK's device and user lifecycle calls against the test server held in server,
 * under Robolectric. The calls covered are listing devices, approving or rejecting a further
 * device, revoking, renewing, renaming, deleting and accepting account changes. setUp starts the
 * SDK and registers and stores one user named "name" before each test. Every asynchronous SDK call
 * reports into an AtomicReference through userCallback or networkCallback, and the test awaits
 * that reference before asserting. Changes made on the server are read back through
 * server.deviceState.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dssserver.DssServer;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

/**
 * Robolectric provides the Android runtime the SDK's managers run on, so these tests need no
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends JobTestHost {

    /**
     * The stored user from setUp; each test acts on it or adds further users of its own beside it.
     */
    private DSSUser user;

    @Before
    public void setUp() throws Exception {
        // startSdk runs first, so the registration below goes to a started SDK.
        startSdk();

        AtomicReference<Object> reg = new AtomicReference<>();
        // Registration alone only puts a DSSUser into reg; stored then saves it under a name,
        // which is what makes it appear in listStorage.
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "first", null, userCallback(reg));
        user = stored(reg, "name");
    }

    /**
     * Adapts DSSNetworkCallback to the AtomicReference style: success stores the string "success"
     * and failure stores the DSSNetworkError, so tests either compare the awaited value with
     * "success" or test its type.
     */
    private static DSSNetworkCallback networkCallback(AtomicReference<Object> out) {
        return new DSSNetworkCallback() {
            @Override public void success() { out.set("success"); }
            @Override public void error(@NonNull DSSNetworkError e) { out.set(e); }
        };
    }

    /** Waits for a registration and stores its user under the name. */
    private static DSSUser stored(AtomicReference<Object> reg, String name) throws InterruptedException {
        // If registration did not yield a DSSUser, the message carries what it yielded instead,
        // such as a DSSNetworkError.
        assertTrue("registration: " + await(reg), reg.get() instanceof DSSUser);
        AtomicReference<Object> stored = new AtomicReference<>();
        // The password is the same for every stored user; the renew calls below pass this same
        // value.
        DSSUsersManagerNonQual.store((DSSUser) reg.get(), name, "Passw0rd!", userCallback(stored));
        assertTrue("store: " + await(stored), stored.get() instanceof DSSUser);
        // The DSSUser delivered by store is returned, and later calls act on it rather than on the
        // registered object.
        return (DSSUser) stored.get();
    }

    /**
     * Searches the account's full device list (false; true would list only the user's own device)
     * by kid, and throws instead of returning null, so a missing device fails the test right here.
     */
    private DSSDevice device(DSSUser of, String kid) throws InterruptedException {
        for (DSSDevice d : devices(of, false)) if (kid.equals(d.kid)) return d;
        throw new AssertionError("no device " + kid);
    }

    /**
     * The result is a DSSUser once the waiting device is approved, and a DSSNetworkError while it
     * still waits or after rejection.
     */
    private static Object checkApproval(DSSUser u) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.checkApprovalStatus(u, userCallback(out));
        return await(out);
    }

    /**
     * Returns u itself on success and a DSSNetworkError once the device has been revoked.
     */
    private static Object updateStatus(DSSUser u) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManager.updateStatus(u, userCallback(out));
        return await(out);
    }

    @Test
    public void listsDevicesByUserAndKidAndUpdatesPushData() throws Exception {
        // The added device of the same account waits in ApproveRequired, so the full list holds
        // two devices while user's own list holds one.
        DSSUser second = waitingDevice(user, "second", "other");
        assertEquals(2, devices(user, false).length);
        DSSDevice[] own = devices(user, true);
        assertEquals(1, own.length);
        assertEquals(user.getMyDSSKeyID(), own[0].kid);
        assertEquals(DSSDevice.DSSDeviceStatus.Active, own[0].status);
        assertEquals(DSSDevice.DSSDeviceStatus.ApproveRequired, device(user, second.getMyDSSKeyID()).status);

        AtomicReference<Object> out = new AtomicReference<>();
        // Push token and device name change in one call; the token is read back from the local
        // user, the name from the server's device list.
        DSSDevicesManager.updateDeviceInfo(user, new PushNotificationData("token-1"), "renamed", userCallback(out));
        assertTrue("update: " + await(out), out.get() instanceof DSSUser);
        assertEquals("token-1", user.getRegisteredPushToken());
        assertEquals("renamed", device(user, user.getMyDSSKeyID()).deviceName);
    }

    @Test
    public void secondDeviceWaitsUntilApprovedOrRejected() throws Exception {
        DSSUser second = waitingDevice(user, "second", "second");
        assertEquals(DSSDevice.DSSDeviceStatus.ApproveRequired, second.getStatus());
        Object waiting = checkApproval(second);
        assertTrue("check: " + waiting, waiting instanceof DSSNetworkError);
        // While waiting, the check is refused with error type 8; after rejection, below, the type
        // is 9.
        assertEquals(8, ((DSSNetworkError) waiting).getType());

        AtomicReference<Object> approved = new AtomicReference<>();
        DSSDevicesManagerNonQual.approve(user, device(user, second.getMyDSSKeyID()), networkCallback(approved));
        assertEquals("success", await(approved));
        // checkApproval runs twice here, once for the message and once for the assertion; an
        // approved device answers both with a DSSUser.
        assertTrue("check: " + checkApproval(second), checkApproval(second) instanceof DSSUser);
        assertEquals(DSSDevice.DSSDeviceStatus.Active, second.getStatus());
        // Approval shows both in the local status and in the server's record of that kid.
        assertEquals("Active", server.deviceState(second.getMyDSSKeyID()));

        DSSUser third = waitingDevice(user, "third", "third");
        AtomicReference<Object> rejected = new AtomicReference<>();
        DSSDevicesManagerNonQual.reject(user, device(user, third.getMyDSSKeyID()), networkCallback(rejected));
        assertEquals("success", await(rejected));
        Object refused = checkApproval(third);
        assertTrue("check: " + refused, refused instanceof DSSNetworkError);
        assertEquals(9, ((DSSNetworkError) refused).getType());
        // The local status turns to Rejected only after checkApproval has seen the refusal.
        assertEquals(DSSDevice.DSSDeviceStatus.Rejected, third.getStatus());

        // A device no longer awaiting approval is refused by the server.
        AtomicReference<Object> again = new AtomicReference<>();
        DSSDevicesManagerNonQual.approve(user, device(user, second.getMyDSSKeyID()), networkCallback(again));
        assertTrue("approve again: " + await(again), again.get() instanceof DSSNetworkError);
    }

    @Test
    public void revokedDevicesAreRefusedAfterwards() throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        // This revoke reports through a network callback; the DSSUsersManager.revoke below
        // delivers the revoked DSSUser instead.
        DSSUsersManagerNonQual.revoke(user, networkCallback(out));
        assertEquals("success", await(out));
        assertEquals("Inactive", server.deviceState(user.getMyDSSKeyID()));
        // Once its device is Inactive, the user can no longer refresh its status.
        assertTrue(updateStatus(user) instanceof DSSNetworkError);

        AtomicReference<Object> reg = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "next", null, userCallback(reg));
        DSSUser next = stored(reg, "next");
        AtomicReference<Object> revoked = new AtomicReference<>();
        DSSUsersManager.revoke(next, userCallback(revoked));
        // The callback hands back the same user object that was revoked.
        assertEquals(next, await(revoked));
        assertEquals("Inactive", server.deviceState(next.getMyDSSKeyID()));
        AtomicReference<Object> twice = new AtomicReference<>();
        DSSUsersManager.revoke(next, userCallback(twice));
        // A second revoke of an already Inactive device is refused.
        assertTrue("revoke again: " + await(twice), twice.get() instanceof DSSNetworkError);
    }

    @Test
    public void renewReplacesTheOldDevice() throws Exception {
        String oldKid = user.getMyDSSKeyID();
        AtomicReference<Object> out = new AtomicReference<>();
        // With null as the new name, the clone keeps "name"; the old kid turns Inactive and the
        // clone gets a new Active kid, and storage still holds one user, so the clone takes the
        // original's place.
        DSSUsersManagerNonQual.renew(user, null, "renewed", "Passw0rd!", userCallback(out));
        assertTrue("renew: " + await(out), out.get() instanceof DSSUser);
        DSSUser clone = (DSSUser) out.get();
        assertNotEquals(oldKid, clone.getMyDSSKeyID());
        assertEquals(DSSDevice.DSSDeviceStatus.Active, clone.getStatus());
        assertEquals("name", clone.getName());
        assertEquals("Inactive", server.deviceState(oldKid));
        assertEquals("Active", server.deviceState(clone.getMyDSSKeyID()));
        assertEquals(1, DSSUsersManager.listStorage().size());

        // A revoked user cannot list its devices to approve the new one: the clone is removed.
        AtomicReference<Object> revoked = new AtomicReference<>();
        DSSUsersManagerNonQual.revoke(clone, networkCallback(revoked));
        assertEquals("success", await(revoked));
        // Cleared so that await reports the second renew's result and not the first clone.
        out.set(null);
        DSSUsersManagerNonQual.renew(clone, "fresh", "again", "Passw0rd!", userCallback(out));
        assertTrue("renew: " + await(out), out.get() instanceof DSSNetworkError);
        // The failed renew leaves storage with just the user stored in setUp.
        assertEquals(1, DSSUsersManager.listStorage().size());
        assertEquals("name", DSSUsersManager.listStorage().get(0).getName());
    }

    @Test
    public void localUsersAreRenamedUpdatedAndDeleted() throws Exception {
        AtomicReference<Object> reg = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "other", null, userCallback(reg));
        DSSUser other = stored(reg, "other");

        // rename returns a DSSError: the name of the setUp user gives type 6 and leaves the name
        // as it was, while an unused name gives type 0 and is applied.
        assertEquals(6, DSSUsersManager.rename(other, "name").getType());
        assertEquals("other", other.getName());
        assertEquals(0, DSSUsersManager.rename(other, "work").getType());
        assertEquals("work", other.getName());
        boolean found = false;
        // found becomes true if any stored user now carries the new name, so the rename reached
        // storage too.
        for (DSSUser u : DSSUsersManager.listStorage()) found |= "work".equals(u.getName());
        assertTrue(found);

        // A live, stored user refreshes to itself and stays Active.
        assertEquals(other, updateStatus(other));
        assertEquals(DSSDevice.DSSDeviceStatus.Active, other.getStatus());

        // delete gives true the first time and false for a user no longer stored; afterwards only
        // the setUp user remains.
        assertTrue(DSSUsersManager.delete(other));
        assertEquals(1, DSSUsersManager.listStorage().size());
        assertFalse(DSSUsersManager.delete(other));
    }

    @Test
    public void acceptsAccountChangesOfNotVerifiedUser() throws Exception {
        // With PROFILE verification, new users start NotVerified until acceptAccountChanges
        // without a QR code activates them.
        server.setVerification(DssServer.Verification.PROFILE);
        AtomicReference<Object> reg = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "verified", null, userCallback(reg));
        DSSUser fresh = stored(reg, "verified");
        assertEquals(DSSDevice.DSSDeviceStatus.NotVerified, fresh.getStatus());
        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.acceptAccountChanges(fresh, null, userCallback(out));
        assertEquals(fresh, await(out));
        assertEquals(DSSDevice.DSSDeviceStatus.Active, fresh.getStatus());
        assertEquals("Active", server.deviceState(fresh.getMyDSSKeyID()));
    }

    @Test
    public void acceptAccountChangesWithNonceNeedsTheUsersQr() throws Exception {
        // With PROFILE_NONCE, a QR code is needed: none gives type 34, another user's QR gives 20,
        // and only a's own QR activates a.
        server.setVerification(DssServer.Verification.PROFILE_NONCE);
        AtomicReference<Object> reg = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "a", null, userCallback(reg));
        DSSUser a = stored(reg, "a");
        // Cleared so that stored waits for b's registration instead of seeing a's result again.
        reg.set(null);
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "b", null, userCallback(reg));
        DSSUser b = stored(reg, "b");

        AtomicReference<Object> out = new AtomicReference<>();
        DSSUsersManagerNonQual.acceptAccountChanges(a, null, userCallback(out));
        assertEquals(34, ((DSSError) await(out)).getType());
        out.set(null);
        DSSUsersManagerNonQual.acceptAccountChanges(a,
                new DSSQRCodeVerification(server.verificationQr(b.getMyDSSKeyID())), userCallback(out));
        assertEquals(20, ((DSSError) await(out)).getType());
        out.set(null);
        DSSUsersManagerNonQual.acceptAccountChanges(a,
                new DSSQRCodeVerification(server.verificationQr(a.getMyDSSKeyID())), userCallback(out));
        assertEquals(a, await(out));
        assertEquals("Active", server.deviceState(a.getMyDSSKeyID()));

        // An Active user has no account changes left to accept.
        out.set(null);
        DSSUsersManagerNonQual.acceptAccountChanges(a, null, userCallback(out));
        assertEquals(19, ((DSSError) await(out)).getType());
    }
}
