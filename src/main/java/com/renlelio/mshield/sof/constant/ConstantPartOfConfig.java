package com.renlelio.mshield.sof.constant;

/**
 * Settings of the SDK: the box service address (set by HSOF_Initialize) and the SDK version.
 */
public class ConstantPartOfConfig {
    public static String base_url;
    public static String sdk_version = "1.0.0";
}
