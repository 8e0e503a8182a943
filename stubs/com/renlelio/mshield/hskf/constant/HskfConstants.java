// Stand-in for the native soft SKF key device API: its constants (GM/T 0016 / GM/T 0006 values where they exist).
package com.renlelio.mshield.hskf.constant;

public class HskfConstants {
    /** User PIN type (GM/T 0016 USER_TYPE). */
    public static final int USER_PIN_TYPE = 1;
    public static final int PIN_TYPE = USER_PIN_TYPE;
    public static final int USER_TYPE = USER_PIN_TYPE;
    /** Passed both as application rights and as a PIN type, so it is the user type. */
    public static final int USER_ACCOUNT = USER_PIN_TYPE;
    public static final int ADMIN_TYPE = 0;
    public static final String DEFAULT_ADMIN_PIN = "12345678";
    public static final String ADMIN_PIN = DEFAULT_ADMIN_PIN;
    /** SGD_SM3 */
    public static final int DIGEST_ALG_ID = 0x00000001;
    public static final byte[] DEV_AUTH_DATA = "SoftSKF-DevAuth!".getBytes();
    public static final String RESERVED_APP_NAME = "RESERVED_APP";
    /** Wrapped RSA key pairs are SM4-ECB protected. */
    public static final int KEY_TYPE_RSA = 0x00000401;
    public static final int ECC_EXPORT_FLAG = 0;
}
