/*
 * Stand-in for the CSP's licence (outside code that can't be had here). The licence check stays in force: there is
 * no licence here, so it reports no serial number and refuses every key; it makes and stores none.
 */
package ru.cprocsp.ACSP.tools.license;

public final class ACSPLicense {

    /** Status of a key that is not accepted. */
    private static final int LICENSE_INVALID = 5;

    /** @return the serial number of the installed licence, null as none is installed */
    public String getSerialNumber() {
        return null;
    }

    /** @return a non-zero status: no key is accepted, and nothing is saved */
    public int checkAndSave(String key, boolean save) {
        return LICENSE_INVALID;
    }
}
