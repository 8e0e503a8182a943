/*
 * Pins the rules of ValidationUtil.isValidIdCard and getGender. An 18-character number needs a
 * matching check character, and a 15-digit one has none. Both need a real birth date that is not
 * in the future, and the gender comes from the parity of one digit.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class ValidationUtilTest {

    /** The 18-digit number with its check digit computed over the first 17. */
    private static String withCheckDigit(String first17) {
        // Each of the 17 digits is multiplied by its weight, and sum % 11 indexes the check
        // string. For example, 11010519491231002 sums to 167, and 167 % 11 = 2, which picks X.
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (first17.charAt(i) - '0') * weights[i];
        }
        return first17 + "10X98765432".charAt(sum % 11);
    }

    @Test
    public void checkDigitMustMatchTheWeightedSum() {
        assertTrue(ValidationUtil.isValidIdCard("11010519491231002X"));
        // A lowercase x is accepted as the check character as well.
        assertTrue(ValidationUtil.isValidIdCard("11010519491231002x"));
        assertTrue(ValidationUtil.isValidIdCard("440308199003071235"));
        assertFalse(ValidationUtil.isValidIdCard("110105194912310021"));
        assertFalse(ValidationUtil.isValidIdCard("440308199003071230"));
    }

    @Test
    public void birthDateMustBeARealDayNotInTheFuture() {
        assertTrue(ValidationUtil.isValidIdCard(withCheckDigit("11010520000229001")));
        // 2000 is a leap year but 1900 is not, so 29 February 1900 does not exist; month 13 and
        // next year fail too.
        assertFalse(ValidationUtil.isValidIdCard(withCheckDigit("11010519000229001")));
        assertFalse(ValidationUtil.isValidIdCard(withCheckDigit("11010519491301001")));
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        assertFalse(ValidationUtil.isValidIdCard(withCheckDigit("110105" + nextYear + "0101001")));
        // The 15-digit form has a two-digit year and no check digit, so only its date, 30
        // February, makes it fail.
        assertFalse(ValidationUtil.isValidIdCard("110105490230002"));
    }

    @Test
    public void lengthIs18Or15AndTheBodyIsDigits() {
        assertTrue(ValidationUtil.isValidIdCard("110105491231002"));
        assertFalse(ValidationUtil.isValidIdCard(null));
        assertFalse(ValidationUtil.isValidIdCard("11010519491231002"));
        assertFalse(ValidationUtil.isValidIdCard("11010519491231002X1"));
        // X is accepted only as the 18th character, not in a 15-digit number or inside the body.
        assertFalse(ValidationUtil.isValidIdCard("11010549123100X"));
        assertFalse(ValidationUtil.isValidIdCard("1101051949123100AX"));
    }

    @Test
    public void genderIsTheParityOfTheSequenceDigit() {
        // The sequence digit is the 17th character of an 18-character number and the last of a
        // 15-digit one; odd gives 1 and even gives 2.
        assertEquals(2, ValidationUtil.getGender("11010519491231002X"));
        assertEquals(1, ValidationUtil.getGender("440308199003071235"));
        assertEquals(2, ValidationUtil.getGender("110105491231002"));
        assertEquals(1, ValidationUtil.getGender("110105491231003"));
    }
}
