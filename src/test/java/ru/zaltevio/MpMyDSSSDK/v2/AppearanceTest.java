/*
 * Robolectric tests that initializing the SDK with the Development root opens a security warning
 * dialog that follows host customization. One test sets colours through the Appearance handed to
 * the initialization callback. The other swaps a layout in through the layouts mapper. Both share
 * warningDialog, which starts initialization, builds the launched warnings activity by hand and
 * waits until the dialog fragment is attached.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidkeystore.AndroidKeyStoreProvider;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest extends JobTestHost {

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
    }

    /** Initializes with the Development root and returns the warning dialog it opens. */
    private DialogFragment warningDialog(java.util.function.Consumer<Appearance> onAppearance) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Success and error are ignored because only the dialog is inspected. The colour test
        // passes only if changes made in onAppearance are applied before the dialog is built.
        MyDss.initialize(true, app, MyDss.RootCertificateType.Development, 15, new MyDss.InitializationCallback() {
            @Override public void success() {}

            @Override public void error(@NonNull DSSError error) {}

            @Override public void onAppearanceReady(@NonNull Appearance appearance) {
                onAppearance.accept(appearance);
            }
        });
        Intent[] started = new Intent[1];
        // Robolectric does not launch started activities, so the SDK's intent is captured and the
        // activity is built from it below. The one-element array lets the lambda hand the intent
        // out.
        idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        FragmentActivity activity = Robolectric.buildActivity(__ui_activities_DSSSecurityWarningsActivity.class, started[0]).setup().get();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog_security_warning_fragment_tag") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog_security_warning_fragment_tag");
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void appearanceHandedToTheHostColoursTheWarningDialog() throws InterruptedException {
        DialogFragment dialog = warningDialog(a -> a.getLabels().getModalTitle().color = R.color.dsssdk_color_red);
        TextView title = dialog.requireDialog().findViewById(R.id.dsssdk_label_warning_title);
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.dsssdk_color_red), title.getCurrentTextColor());
    }

    @Test
    public void customLayoutFromTheLayoutsMapperBuildsTheWarningDialog() throws InterruptedException {
        java.util.Map<Integer, Integer> custom = MyDss.getLayoutsMapper().getDialogs().getCustomLayouts();
        // Maps the development-mode dialog's string key to the message layout. The finally block
        // removes the entry so that the shared mapper does not change later tests.
        custom.put(R.string.dsssdk_dialog_development_mode, R.layout.dsssdk_dialog_message);
        try {
            DssDialogFragment<?> dialog = (DssDialogFragment<?>) warningDialog(a -> {});
            // This view exists only in the swapped-in layout, so finding it shows that the custom
            // layout was inflated.
            assertNotNull(dialog.rootView.findViewById(R.id.dsssdk_label_message_title));
        } finally {
            custom.remove(R.string.dsssdk_dialog_development_mode);
        }
    }
}
