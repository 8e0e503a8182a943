package org.zaldatec.seal.sdk.cert.sign.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Resident identity card numbers: 18 characters (17 digits, then a check digit or X) or the older 15 digits,
 * with the birth date at characters 7 to 14 (7 to 12, year 19xx, in the 15-digit form).
 */
public class ValidationUtil {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_DIGITS = "10X98765432";

    /** Whether idCard is a valid resident identity card number: length, digits, birth date and check digit. */
    public static boolean isValidIdCard(String idCard) {
        if (idCard == null || (idCard.length() != 18 && idCard.length() != 15)) {
            return false;
        }
        boolean old = idCard.length() == 15;
        String digits = old ? idCard : idCard.substring(0, 17);
        if (!digits.matches("[0-9]+")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setLenient(false);
        try {
            Date birth = format.parse(old ? "19" + idCard.substring(6, 12) : idCard.substring(6, 14));
            if (birth.after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        if (old) {
            return true;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (digits.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_DIGITS.charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }

    /**
     * The gender the number encodes, coded as CertUser.gender is (0, its default, stays "not known"): 1 male
     * (odd sequence digit, the 17th of 18 or the 15th of 15), 2 female (even). Call it on numbers isValidIdCard accepts.
     */
    public static int getGender(String idCard) {
        int digit = idCard.charAt(idCard.length() == 15 ? 14 : 16) - '0';
        return digit % 2 == 1 ? 1 : 2;
    }
}
