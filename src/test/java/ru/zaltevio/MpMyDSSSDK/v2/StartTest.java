/*
 * Robolectric tests of SDK start-up with the Development root. Each test calls initialize, waits
 * for the security warnings activity it launches, builds that activity from the captured intent,
 * and presses dialog buttons. The tests then compare the sequence of initialization callbacks with
 * the expected one. Callbacks land in the events list, which JUnit starts fresh for each test
 * instance.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidkeystore.AndroidKeyStoreProvider;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends JobTestHost {

    /**
     * Callback names in arrival order, with errors recorded as "error" followed by their type.
     */
    private final List<String> events = new ArrayList<>();

    private final MyDss.InitializationCallback callback = new MyDss.InitializationCallback() {
        @Override public void success() {
            events.add("success");
        }

        @Override public void error(@NonNull DSSError error) {
            events.add("error " + error.getType());
        }

        @Override public void onAppearanceReady(@NonNull Appearance appearance) {
            events.add("appearance");
        }
    };

    @Before
    public void setUp() {
        // Runs before each test so the keystore provider is in place before initialize.
        AndroidKeyStoreProvider.install();
    }

    /** Initializes with the Development root and opens the warnings screen that it asks for. */
    private FragmentActivity startWithWarnings(boolean nonQual) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        MyDss.initialize(nonQual, app, MyDss.RootCertificateType.Development, 15, callback);
        List<Intent> started = new ArrayList<>();
        // Stops at the first started activity or at any success or error, so the wait ends even if
        // initialization finishes without opening a screen.
        idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) started.add(next);
            return !started.isEmpty() || events.contains("success") || events.stream().anyMatch(e -> e.startsWith("error"));
        });
        // By the time the warnings screen opens, only the appearance callback has run: no result
        // has come back yet.
        assertEquals(List.of("appearance"), events);
        Intent intent = started.get(0);
        assertEquals(__ui_activities_DSSSecurityWarningsActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume so that it can show its
        // dialog.
        return Robolectric.buildActivity(__ui_activities_DSSSecurityWarningsActivity.class, intent).setup().get();
    }

    private void press(FragmentActivity activity, int buttonId) throws InterruptedException {
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog_security_warning_fragment_tag") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog_security_warning_fragment_tag");
        assertNotNull(dialog);
        dialog.requireDialog().findViewById(buttonId).performClick();
        // The press is settled when a result has arrived after "appearance" or when the tagged
        // dialog is no longer the one pressed, whether it is gone or replaced by the next warning.
        idleUntil(() -> events.size() > 1
                || activity.getSupportFragmentManager().findFragmentByTag("dialog_security_warning_fragment_tag") != dialog);
    }

    @Test
    public void developmentRootWarnsAndContinueGivesSuccess() throws InterruptedException {
        FragmentActivity activity = startWithWarnings(true);
        // The developer-mode warning can only be acknowledged.
        press(activity, R.id.dsssdk_button_yes);
        // A second start while the SDK runs is refused: error 28.
        MyDss.initialize(true, RuntimeEnvironment.getApplication(), MyDss.RootCertificateType.Development, 15, callback);
        // Success comes after the single warning. The second initialize adds its error without a
        // second success.
        assertEquals(List.of("appearance", "success", "error 28"), events);
    }

    @Test
    public void stopOnTheNextQualifiedWarningGivesError27() throws InterruptedException {
        FragmentActivity activity = startWithWarnings(false);
        press(activity, R.id.dsssdk_button_yes);
        // Qualified mode then warns that no antivirus is installed; "No" blocks the SDK.
        press(activity, R.id.dsssdk_button_no);
        // Answering "No" ends initialization with an error and no success.
        assertEquals(List.of("appearance", "error 27"), events);
    }

    @Test
    public void blockingOnTheSpyAppsWarningNamesThem() throws InterruptedException {
        PackageInfo spyApp = new PackageInfo();
        spyApp.packageName = "com.teamviewer.host.market";
        // The extra installed package makes a spy-apps warning appear among the warnings, so the
        // test can block on it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(spyApp);
        // The cast exposes the view model. The loop answers "Yes" until its state value is 4, and
        // "No" is then given to that warning.
        __ui_activities_DSSSecurityWarningsActivity activity = (__ui_activities_DSSSecurityWarningsActivity) startWithWarnings(false);
        while (activity.viewModel.getStateValue() != 4) press(activity, R.id.dsssdk_button_yes);
        press(activity, R.id.dsssdk_button_no);
        assertEquals(List.of("appearance", "error 27"), events);
        // Besides the error, the screen's blocking-reason label shows the spy-apps message.
        assertEquals(activity.getString(R.string.dsssdk_message_blocked_due_spy_apps),
                ((TextView) activity.findViewById(R.id.dsssdk_label_blocking_reason)).getText().toString());
    }
}
