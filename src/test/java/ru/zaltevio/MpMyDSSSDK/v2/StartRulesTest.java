package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidkeystore.AndroidKeyStoreProvider;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

@RunWith(RobolectricTestRunner.class)
public class StartRulesTest extends JobTestHost {

    private static final String TAG = "dialog_security_warning_fragment_tag";

    /** Qualified initialize answering "yes" to each warning; the result and how many warnings were shown. */
    private String qualifiedStart(boolean doNotAsk) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Object> init = new AtomicReference<>();
        MyDss.initialize(false, app, MyDss.RootCertificateType.Development, 15, new MyDss.InitializationCallback() {
            @Override public void success() { init.set("success"); }
            @Override public void error(@NonNull DSSError error) { init.set(error.getType()); }
            @Override public void onAppearanceReady(@NonNull Appearance appearance) { }
        });
        AtomicReference<Intent> warning = new AtomicReference<>();
        idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) warning.set(next);
            return warning.get() != null || init.get() != null;
        });
        assertNotNull("no security warnings screen", warning.get());
        FragmentActivity activity = Robolectric.buildActivity(__ui_activities_DSSSecurityWarningsActivity.class,
                warning.get()).setup().get();
        AtomicReference<DialogFragment> shown = new AtomicReference<>();
        int answered = 0;
        for (; init.get() == null && answered < 3; answered++) {
            idleUntil(() -> init.get() != null || (activity.getSupportFragmentManager().findFragmentByTag(TAG) != null
                    && activity.getSupportFragmentManager().findFragmentByTag(TAG) != shown.get()));
            if (init.get() != null) break;
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
            shown.set(dialog);
            View box = dialog.requireDialog().findViewById(R.id.dsssdk_checkbox_do_not_ask_again);
            if (doNotAsk && box.getVisibility() == View.VISIBLE) box.performClick();
            dialog.requireDialog().findViewById(R.id.dsssdk_button_yes).performClick();
            idleUntil(() -> init.get() != null || activity.getSupportFragmentManager().findFragmentByTag(TAG) != dialog);
        }
        idleUntil(() -> init.get() != null);
        return init.get() + " after " + answered + " warnings";
    }

    @Test
    public void doNotAskAgainSkipsThoseWarningsOnTheNextStart() throws Exception {
        AndroidKeyStoreProvider.install();
        // Developer mode, no antivirus (and whatever else SecurityChecker finds here), each ticked "don't ask".
        assertTrue((qualifiedStart(true)).matches("success after [23] warnings"));
        MyDss.destroy();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("p1c2o3n4t5r6o7l8", 0)
                .getBoolean("antivirus_do_not_ask", false));
        // Developer mode still warns; the checks answered "don't ask again" are no longer asked.
        assertEquals("success after 1 warnings", qualifiedStart(false));
    }

    @Test
    public void unlockedHandlesAreDroppedAfterTimeoutInBackground() throws Exception {
        startSdk();
        AtomicReference<Object> reg = new AtomicReference<>();
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "device", null, userCallback(reg));
        idleUntil(() -> reg.get() != null);
        assertTrue("registration: " + reg.get(), reg.get() instanceof DSSUser);
        AtomicReference<Object> stored = new AtomicReference<>();
        DSSUsersManagerNonQual.store((DSSUser) reg.get(), "name", "Passw0rd!", userCallback(stored));
        idleUntil(() -> stored.get() != null);
        assertTrue("store: " + stored.get(), stored.get() instanceof DSSUser);
        DSSUser user = (DSSUser) stored.get();
        assertTrue(user.isReadyToSign());

        _MyDssCore core = _MyDssCore.getInstance();
        _MyDssCore.timeoutMillis = 200;
        core.stopApp();
        core.startApp();
        assertTrue("dropped before the timeout", user.isReadyToSign());

        core.stopApp();
        Thread.sleep(300);
        core.startApp();
        assertFalse("kept after the timeout", user.isReadyToSign());
    }
}
