package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordPolicyTest {

    @Test
    public void strongPolicyNeedsLengthUpperLowerAndDigit() {
        assertTrue(_Password.meetsPolicy("Abcdef12", _Password.PasswordPolicy.Strong));
        assertFalse(_Password.meetsPolicy("abcdef12", _Password.PasswordPolicy.Strong));
        assertFalse(_Password.meetsPolicy("ABCDEF12", _Password.PasswordPolicy.Strong));
        assertFalse(_Password.meetsPolicy("Abcdefgh", _Password.PasswordPolicy.Strong));
        assertFalse(_Password.meetsPolicy("Abcde12", _Password.PasswordPolicy.Strong));
    }

    @Test
    public void weakerPoliciesNeedSixCharacters() {
        assertTrue(_Password.meetsPolicy("abcdef", _Password.PasswordPolicy.Medium));
        assertFalse(_Password.meetsPolicy("abcde", _Password.PasswordPolicy.NoPolicy));
    }
}
