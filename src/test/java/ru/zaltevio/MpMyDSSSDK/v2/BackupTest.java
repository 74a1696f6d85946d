/*
 * Robolectric tests of user and key-pair backups against the test server from JobTestHost. Before
 * each test a user is registered and stored, and the tests then make backups, restore them and
 * tamper with them. Result implements every callback involved, keeps whatever arrives as one value
 * and waits for it in await. errorType asserts that the value is a DSSError and returns its type,
 * whose message resources name the expected cases: 4 credentials empty, 5 wrong credentials, 34 no
 * keys for certificate, 45 backup incomplete, 46 file system.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoBackupCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoRestorationCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserBackupCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends JobTestHost {

    /**
     * PASSWORD protects the stored user. RECOVERY protects the backups and must be given to
     * restore them.
     */
    private static final String PASSWORD = "Qz7#kLm2$Pw9";
    private static final String RECOVERY = "recovery-Pass1";

    private DSSUser user;

    /** What a callback got: a backup string, DSSUser, KeyInfo, DSSError or DSSNetworkError. */
    private static final class Result implements DSSUserCallback, DSSUserBackupCallback, DSSKeyInfoBackupCallback,
            DSSKeyInfoRestorationCallback, DSSKeyInfoCallback {
        /**
         * Written on a callback thread and read by await on the test thread, hence volatile. A
         * value, once set, is never cleared, so each Result serves exactly one call.
         */
        volatile Object value;

        @Override public void success(@NonNull String backup) { value = backup; }
        @Override public void success(@NonNull DSSUser u) { value = u; }
        @Override public void success(@NonNull KeyInfo keyInfo) { value = keyInfo; }
        /**
         * Key-pair creation keeps only the KeyInfo, so createKeyPair can check for it the same way
         * a restored key is checked.
         */
        @Override public void success(@NonNull DSSUser u, @NonNull KeyInfo keyInfo) { value = keyInfo; }
        @Override public void error(@NonNull DSSError error) { value = error; }
        @Override public void error(@NonNull DSSNetworkError error) { value = error; }

        Object await() throws InterruptedException {
            // If the wait ends with no answer, this assertion fails with "no answer" instead of
            // leaving a null to break a cast later.
            idleUntil(() -> value != null);
            assertNotNull("no answer", value);
            return value;
        }
    }

    @Before
    public void setUp() throws Exception {
        startSdk();

        Result reg = new Result();
        DSSUsersManagerNonQual.createDSSUser(null, "alias", server.baseUrl(), "Phone", null, reg);
        assertTrue("registration: " + reg.await(), reg.value instanceof DSSUser);
        Result stored = new Result();
        // Storing under the name "main" with PASSWORD gives every test a stored user in the field
        // user, the one backups are made from.
        DSSUsersManagerNonQual.store((DSSUser) reg.value, "main", PASSWORD, stored);
        assertTrue("store: " + stored.await(), stored.value instanceof DSSUser);
        user = (DSSUser) stored.value;
    }

    private String userBackup() throws InterruptedException {
        Result r = new Result();
        DSSUsersManagerNonQual.createBackup(user, RECOVERY, r);
        assertTrue("backup: " + r.await(), r.value instanceof String);
        return (String) r.value;
    }

    private Object restoreUser(String backup, String password) throws InterruptedException {
        Result r = new Result();
        DSSUsersManagerNonQual.restoreBackup(backup, password, r);
        return r.await();
    }

    private static int errorType(Object value) {
        assertTrue("expected an error, got " + value, value instanceof DSSError);
        return ((DSSError) value).getType();
    }

    @Test
    public void userBackupRestoresTheSameUserWithItsStatusFromTheServer() throws Exception {
        String backup = userBackup();
        // The device state in the backup is not trusted: the restored status comes from the server.
        JSONObject json = new JSONObject(backup);
        // Puts in a state the server never gave. The assertions below expect the server's Active
        // status, so the state in the backup has to be ignored on restore.
        json.getJSONObject("deviceInfo").put("state", "Suspended");

        Object restored = restoreUser(json.toString(), RECOVERY);
        assertTrue("restore: " + restored, restored instanceof DSSUser);
        DSSUser copy = (DSSUser) restored;
        assertEquals(user.getDSSUserId(), copy.getDSSUserId());
        assertEquals(user.getMyDSSKeyID(), copy.getMyDSSKeyID());
        assertEquals(DSSDevice.DSSDeviceStatus.valueOf(server.deviceState(user.getMyDSSKeyID())), copy.getStatus());
        assertEquals(DSSDevice.DSSDeviceStatus.Active, copy.getStatus());
        assertTrue("restored keys are not usable", copy.isReadyToSign());
    }

    @Test
    public void restoredUserIsStoredThroughThePasswordScreen() throws Exception {
        DSSUser copy = (DSSUser) restoreUser(userBackup(), RECOVERY);
        Result stored = new Result();
        // This overload gets no password, so the SDK starts a password screen. Its activity is
        // built from the captured intent because Robolectric does not launch it.
        DSSUsersManagerNonQual.store(null, copy, "restored", stored);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no password screen", screen);
        FragmentActivity activity = Robolectric.buildActivity(__ui_activities_DSSCommonActivity.class, screen)
                .setup().get();
        // The password is typed and submitted twice. Before each round the test polls the main
        // looper for up to 10 seconds until the continue button appears.
        for (int i = 0; i < 2; i++) {
            long deadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < deadline && activity.findViewById(R.id.dsssdk_button_continue) == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            ((EditText) activity.findViewById(R.id.dsssdk_password_enter_text)).setText(PASSWORD);
            activity.findViewById(R.id.dsssdk_button_continue).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // "No thanks" to the fingerprint offer: the prompt is cancelled and the user is saved with the password.
        ((DSSFragment<?>) activity.getSupportFragmentManager().getFragments().get(0)).onWindowFocusChanged(true);
        // The stored callback hands back the user it saved, which must equal the restored copy.
        assertEquals(copy, stored.await());
        List<DSSUser> users = DSSUsersManager.listStorage();
        assertEquals(1, users.size());
        assertEquals("restored", users.get(0).getName());
        assertEquals(user.getMyDSSKeyID(), users.get(0).getMyDSSKeyID());
        // The stored copy unlocks with the password set on the screen.
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(users.get(0), PASSWORD).getType());
        assertTrue(users.get(0).isReadyToSign());
    }

    @Test
    public void userBackupWithWrongPasswordOrChangedIsRefused() throws Exception {
        String backup = userBackup();
        assertEquals(5, errorType(restoreUser(backup, "wrong-Pass1")));

        JSONObject changed = new JSONObject(backup);
        byte[] data = Base64Decoder.decode(changed.getString("encryptedData"));
        // Flipping the lowest bit of the last encrypted byte must give the same type 5 as a wrong
        // password.
        data[data.length - 1] ^= 1;
        changed.put("encryptedData", Base64Decoder.encodeBase64(data));
        assertEquals(5, errorType(restoreUser(changed.toString(), RECOVERY)));

        JSONObject otherUser = new JSONObject(backup);
        // Changing the uid in deviceInfo also gives 5, so the uid is covered by the backup's
        // check.
        otherUser.getJSONObject("deviceInfo").put("uid", "someone-else");
        assertEquals(5, errorType(restoreUser(otherUser.toString(), RECOVERY)));

        JSONObject noHmac = new JSONObject(backup);
        noHmac.remove("hmac");
        // Removing the hmac gives 45 instead. A missing field is reported as an incomplete backup,
        // not as wrong credentials.
        assertEquals(45, errorType(restoreUser(noHmac.toString(), RECOVERY)));
    }

    private KeyInfo createKeyPair() throws InterruptedException {
        Result r = new Result();
        DSSKeysManagerNonQual.createKeyPair(user, r);
        assertTrue("key pair: " + r.await(), r.value instanceof KeyInfo);
        return (KeyInfo) r.value;
    }

    private Object keyBackup(KeyInfo keyInfo, String password) throws InterruptedException {
        Result r = new Result();
        DSSKeysManagerNonQual.createBackup(keyInfo, password, r);
        return r.await();
    }

    private Object restoreKey(String backup, String password, String pin) throws InterruptedException {
        Result r = new Result();
        DSSKeysManagerNonQual.restoreBackup(backup, password, pin, r);
        return r.await();
    }

    @Test
    public void keyBackupRestoresTheContainerWithItsNewPinAndItStillSigns() throws Exception {
        KeyInfo keyInfo = createKeyPair();
        Object backup = keyBackup(keyInfo, RECOVERY);
        assertTrue("backup: " + backup, backup instanceof String);
        // Only the container goes; the stored key pair is replaced by the restored one.
        assertEquals(0, DSSKeysManagerNonQual.deleteKeyPair(keyInfo).getType());
        // With the container deleted, signing with the default PIN gives null.
        assertEquals(null, sign(keyInfo, KeyInfo.getDefaultPin(user.getDSSUserId())));

        // Restores with the new PIN 24680, which replaces the default PIN derived from the user
        // id.
        Object restored = restoreKey((String) backup, RECOVERY, "24680");
        assertTrue("restore: " + restored, restored instanceof KeyInfo);
        KeyInfo copy = (KeyInfo) restored;
        assertEquals(keyInfo.containerName, copy.containerName);
        // The restored pair is recorded with a keys source other than localGeneric, and the stored
        // list below must show that same source for the one kept key.
        assertNotEquals(KeysSourceIdentifier.localGeneric, copy.keysSourceIdentifier);
        List<KeyInfo> kept = DSSKeysManagerNonQual.getKeysForUser(user);
        assertEquals(1, kept.size());
        assertEquals(keyInfo.containerName, kept.get(0).containerName);
        assertEquals(copy.keysSourceIdentifier, kept.get(0).keysSourceIdentifier);

        byte[] signature = sign(copy, "24680");
        assertNotNull("restored key does not sign", signature);
        assertEquals(64, signature.length);
        // Only the new PIN opens the restored container, and the default PIN no longer signs.
        assertEquals(null, sign(copy, KeyInfo.getDefaultPin(user.getDSSUserId())));
    }

    @Test
    public void keyBackupRefusals() throws Exception {
        KeyInfo keyInfo = createKeyPair();
        String backup = (String) keyBackup(keyInfo, RECOVERY);
        assertEquals(5, errorType(restoreKey(backup, "wrong-Pass1", null)));
        // An empty password is refused with type 4, both when restoring and when making a backup.
        assertEquals(4, errorType(restoreKey(backup, "", null)));
        assertEquals(4, errorType(keyBackup(keyInfo, "")));

        // A keys folder without a store to restore the container into: file system error 46.
        File keys = new File(RuntimeEnvironment.getApplication().getDataDir(), "cprocsp/keys");
        try (Stream<Path> all = Files.walk(keys.toPath())) {
            // Deletes everything under cprocsp/keys, deepest paths first so that files go before
            // their folders. The keys folder itself is kept.
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(keys.toPath())).forEach(p -> p.toFile().delete());
        }
        assertEquals(46, errorType(restoreKey(backup, RECOVERY, null)));

        // Keys on a card are not backed up.
        keyInfo.keysSourceIdentifier = KeysSourceIdentifier.rutokenNFC;
        assertEquals(34, errorType(keyBackup(keyInfo, RECOVERY)));
    }
}
