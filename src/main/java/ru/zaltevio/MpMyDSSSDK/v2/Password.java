/*
 * Maps a stored integer to a password policy and tests a password against it. NoPolicy, Weak and
 * Medium all need only six characters, while Strong needs eight characters with an uppercase
 * letter, a lowercase letter and a digit.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

final class Password {

    /**
     * Password security policy.
     */
    public enum PasswordPolicy {
        NoPolicy, Weak, Medium, Strong
    }

    /**
     * The value is used as the enum ordinal, so 0 gives NoPolicy and 3 gives Strong; any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    protected static PasswordPolicy getPolicy(final int value) {
        return PasswordPolicy.values()[value];
    }

    protected static boolean meetsPolicy(
            final String password, final PasswordPolicy policy) {
        switch (policy) {
            case NoPolicy:
            case Weak:
            case Medium:
                // At least 6 characters in length.
                return password.length() >= 6;
            case Strong:
                // At least 8 characters in length, including
                // uppercase, lowercase, numbers.
                return password.length() >= 8 &&
                        containsUppercase(password) &&
                        containsLowercase(password) &&
                        containsDigit(password);
            default:
                return false;
        }
    }

    private static boolean containsDigit(final String password) {
        // matches() must cover the whole string, so the surrounding .* let the digit sit anywhere:
        // "abc1" passes. Only ASCII ranges count, here and in the letter checks below.
        final String matchingRegex = ".*[0-9].*";
        return password.matches(matchingRegex);
    }

    private static boolean containsLowercase(final String password) {
        final String matchingRegex = ".*[a-z].*";
        return password.matches(matchingRegex);
    }

    private static boolean containsUppercase(final String password) {
        final String matchingRegex = ".*[A-Z].*";
        return password.matches(matchingRegex);
    }
}
