package com.renlelio.mshield.sof.constant;

/**
 * The last status of the key layer, shared by every instance. A null description reads as success.
 */
public class ProcessCode {
    public static int resultCode;
    public static String resultDesc;
}
