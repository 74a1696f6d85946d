/*
 * Checks Password.meetsPolicy on literal strings for each policy level, without an Android runtime
 * or SDK start.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordPolicyTest {

    @Test
    public void strongPolicyNeedsLengthUpperLowerAndDigit() {
        // "Abcdef12" has 8 characters with upper case, lower case and digits; each false case
        // below removes exactly one of these.
        assertTrue(Password.meetsPolicy("Abcdef12", Password.PasswordPolicy.Strong));
        assertFalse(Password.meetsPolicy("abcdef12", Password.PasswordPolicy.Strong));
        assertFalse(Password.meetsPolicy("ABCDEF12", Password.PasswordPolicy.Strong));
        assertFalse(Password.meetsPolicy("Abcdefgh", Password.PasswordPolicy.Strong));
        // Seven characters with upper case, lower case and digits still fail Strong, so the length
        // requirement is at least 8.
        assertFalse(Password.meetsPolicy("Abcde12", Password.PasswordPolicy.Strong));
    }

    @Test
    public void weakerPoliciesNeedSixCharacters() {
        // Six characters pass Medium with no upper case or digit, and five characters fail even
        // NoPolicy, so six is the floor for both.
        assertTrue(Password.meetsPolicy("abcdef", Password.PasswordPolicy.Medium));
        assertFalse(Password.meetsPolicy("abcde", Password.PasswordPolicy.NoPolicy));
    }
}
