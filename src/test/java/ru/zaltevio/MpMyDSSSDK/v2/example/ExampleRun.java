/*
 * Runs the host activity's SDK flow under Robolectric until the host reports a result. It installs
 * the in-memory key store provider, builds the host, and idles the main looper for up to 60
 * seconds. Each activity the host starts in that time is built from its intent, and its security
 * warning dialog is confirmed through the yes button. The test passes when the result begins with
 * "done", and MyDss.destroy() runs after the test either way.
 */
package ru.zaltevio.MpMyDSSSDK.v2.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidkeystore.AndroidKeyStoreProvider;
import ru.zaltevio.MpMyDSSSDK.v2.MyDss;
import ru.zaltevio.MpMyDSSSDK.v2.R;

/** Runs the README example: {@code mvn -o -q test -Dtest=ExampleRun}. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @After
    public void tearDown() {
        MyDss.destroy();
    }

    @Test
    public void runsTheExample() throws Exception {
        // Installed first because setup() already runs the host's create, start and resume steps.
        AndroidKeyStoreProvider.install();
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 60_000;
        while (host.result == null && System.currentTimeMillis() < deadline) {
            // Robolectric's main looper runs queued tasks only when idled, so each pass delivers
            // whatever the host or SDK has posted.
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the intent removes it from the queue, so each started activity is built only
            // once.
            Intent next = shadowOf(host).getNextStartedActivity();
            if (next != null) {
                // The user answers the SDK's warnings screen with "OK".
                FragmentActivity warnings = Robolectric
                        .buildActivity(Class.forName(next.getComponent().getClassName())
                                .asSubclass(FragmentActivity.class), next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                DialogFragment dialog = (DialogFragment) warnings.getSupportFragmentManager()
                        .findFragmentByTag("dialog_security_warning_fragment_tag");
                assertNotNull(dialog);
                TextView ok = dialog.requireDialog().findViewById(R.id.dsssdk_button_yes);
                System.out.println("Warning shown, pressing " + ok.getText());
                ok.performClick();
            }
            // The pause gives background work time between idles. After the deadline the assertion
            // fails with the result, or null, as its message.
            Thread.sleep(20);
        }
        assertTrue(String.valueOf(host.result), host.result != null && host.result.startsWith("done"));
    }
}
