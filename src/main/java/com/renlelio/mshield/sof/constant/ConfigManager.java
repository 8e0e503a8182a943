package com.renlelio.mshield.sof.constant;

/**
 * Address of the box service interface that the service client posts to.
 */
public class ConfigManager {
    public static String INTERFACE_URL;
}
