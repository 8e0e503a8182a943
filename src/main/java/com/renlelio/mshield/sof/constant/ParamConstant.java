package com.renlelio.mshield.sof.constant;

/**
 * PIN retry counts for new applications (the server's pinNum replaces them) and the names of the
 * two forms an outside encryption key pair comes in.
 */
public class ParamConstant {
    public static int szAdminPinRetryCount = 10;
    public static int szUserPinRetryCount = 10;
    /** The key pair is wrapped together with its encryption certificate. */
    public static String ENC_P7_NAME = "P7";
    /** The key pair is wrapped alone (GM form). */
    public static String ENC_GM_NAME = "GM";
}
