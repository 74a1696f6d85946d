package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
        assertTrue(qualifiedStart(true).matches("success after [23] warnings"));
        MyDss.destroy();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("p1c2o3n4t5r6o7l8", 0)
                .getBoolean("antivirus_do_not_ask", false));
        // Developer mode still warns; the checks answered "don't ask again" are no longer asked.
        assertEquals("success after 1 warnings", qualifiedStart(false));
    }

    /**
     * In a sandbox of its own, as in a new process: the process lifecycle counts its started activities in static
     * state, which the activities that other tests leave started would keep in the foreground.
     */
    @Test
    @Config(instrumentedPackages = "androidx.lifecycle")
    public void unlockedHandlesAreDroppedAfterTimeoutInBackground() throws Exception {
        startSdk();
        DSSUser user = registerAndStore();
        assertTrue(user.isReadyToSign());
        MyDssCore.timeoutMillis = 2000;

        // The app's only activity goes to the background and comes back within the timeout, then after it.
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        background(app, 0);
        assertTrue("dropped before the timeout", user.isReadyToSign());
        background(app, 2500);
        assertFalse("kept after the timeout", user.isReadyToSign());
    }

    /** Stops the activity (the process goes to the background once its pause is settled), waits, starts it again. */
    private static void background(ActivityController<Activity> app, long millis) throws InterruptedException {
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(millis);
        app.restart().resume();
    }
}
