/*
 * Checks how MyDss.analyzeQR sorts JSON text into code types. A data object with kid, uid,
 * service_url, seed and nonce gives a DSSQRCodeVerification. A data object with keys and values
 * gives a DSSQRCodeNewDevice. Plain text, or a data object with only a kid, gives null.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    @Test
    public void analyzeQrTellsVerificationAndNewDeviceApart() {
        DSSQRCode verification = MyDss.analyzeQR("{\"data\":{\"kid\":\"k1\",\"uid\":\"u1\","
                + "\"service_url\":\"https://127.0.0.1:1\",\"seed\":\"s\",\"nonce\":\"n\"}}");
        assertTrue(verification instanceof DSSQRCodeVerification);
        assertEquals("u1", ((DSSQRCodeVerification) verification).getUid());

        // The "keys" object maps each field to a printable label and "values" maps the same field
        // to its content. getPrintableData therefore maps the label "Device" (from name) to
        // "Phone".
        DSSQRCode newDevice = MyDss.analyzeQR("{\"data\":{\"keys\":{\"kid\":\"Key\",\"name\":\"Device\"},"
                + "\"values\":{\"kid\":\"k2\",\"name\":\"Phone\"}}}");
        assertTrue(newDevice instanceof DSSQRCodeNewDevice);
        assertEquals("Phone", ((DSSQRCodeNewDevice) newDevice).getPrintableData().get("Device"));
    }

    @Test
    public void analyzeQrRefusesOtherText() {
        assertNull(MyDss.analyzeQR("not a qr code of the service"));
        // A kid alone matches neither shape, so analyzeQR returns null rather than a partial code.
        assertNull(MyDss.analyzeQR("{\"data\":{\"kid\":\"k1\"}}"));
        // A new-device code without data, keys, values or kid is not correct.
        assertFalse(new DSSQRCodeNewDevice("{\"data\":{}}").isCorrect());
    }
}
