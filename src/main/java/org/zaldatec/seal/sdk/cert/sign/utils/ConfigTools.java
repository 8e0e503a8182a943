/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

public class ConfigTools {}
