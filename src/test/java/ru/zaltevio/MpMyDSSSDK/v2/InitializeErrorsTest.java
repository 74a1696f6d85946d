/*
 * Checks that MyDss.initialize reports its failures through the callback and that a failed start
 * can be tried again, also after destroy. The callback records 0 on success and the error type
 * otherwise, so the list keeps outcomes in call order. startSdk is not called, so server stays
 * null and tearDown skips closing it.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.annotation.NonNull;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

@RunWith(RobolectricTestRunner.class)
public class InitializeErrorsTest extends JobTestHost {

    /**
     * Outcomes in call order; a 0 would mean an initialize call succeeded.
     */
    private final List<Integer> errors = new ArrayList<>();

    private final MyDss.InitializationCallback callback = new MyDss.InitializationCallback() {
        @Override public void success() {
            errors.add(0);
        }

        @Override public void error(@NonNull DSSError error) {
            errors.add(error.getType());
        }

        @Override public void onAppearanceReady(@NonNull Appearance appearance) {
        }
    };

    @Test
    public void initializeRefusesNoContextAndAMissingRootEachTime() {
        Context context = RuntimeEnvironment.getApplication();
        // A null context is refused with error 24.
        MyDss.initialize(true, null, MyDss.RootCertificateType.Development, 15, callback);
        // No raw resource holds the production root here; a failed start can be tried again.
        MyDss.initialize(true, context, MyDss.RootCertificateType.Production, 15, callback);
        MyDss.initialize(true, context, MyDss.RootCertificateType.Production, 15, callback);
        // destroy between attempts must not change the outcome of the next one.
        MyDss.destroy();
        MyDss.initialize(true, context, MyDss.RootCertificateType.Production, 15, callback);
        // Checked without running the looper, so each error must reach the callback before
        // initialize returns.
        assertEquals(List.of(24, 22, 22, 22), errors);
    }
}
