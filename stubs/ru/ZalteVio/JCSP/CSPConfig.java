/*
 * Stand-in for the configuration entry of the GOST CSP provider (outside code that can't be had here).
 * init starts the provider's work directory and reports 0; the licence it reports is the stand-in ACSPLicense,
 * which always refuses.
 */
package ru.ZalteVio.JCSP;

import android.content.Context;

import java.io.File;

import ru.cprocsp.ACSP.tools.license.ACSPLicense;

public final class CSPConfig {

    /** Codes of init, as its callers read them. */
    private static final int OK = 0;
    private static final int NO_CONTEXT = 1;
    private static final int CANNOT_CREATE_WORK_DIRECTORY = 4;

    private static final CSPProviderInfo PROVIDER_INFO = new CSPProviderInfo(new ACSPLicense());

    private CSPConfig() {
    }

    /**
     * Starts the provider: makes its work directory (cprocsp/etc under the app's data directory).
     * @return 0 on success, 1 without a context, 4 when the work directory cannot be made
     */
    public static int init(Context context) {
        if (context == null) {
            return NO_CONTEXT;
        }
        final File etc = new File(context.getDataDir(), "cprocsp/etc");
        if (!etc.isDirectory() && !etc.mkdirs()) {
            return CANNOT_CREATE_WORK_DIRECTORY;
        }
        return OK;
    }

    public static CSPProviderInfo getCSPProviderInfo() {
        return PROVIDER_INFO;
    }

    /** What the provider tells about itself: here only its licence. */
    public static final class CSPProviderInfo {
        private final Object license;

        CSPProviderInfo(Object license) {
            this.license = license;
        }

        public Object getLicense() {
            return license;
        }
    }
}
