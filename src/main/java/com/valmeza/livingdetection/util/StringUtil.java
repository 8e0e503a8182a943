/*
 * Blank-string check that hands its whole test to FileUtils.isBlank.
 */
package com.valmeza.livingdetection.util;

import app.file.util.FileUtils;

public class StringUtil {

    public static boolean isBlank(String str) {
        return FileUtils.isBlank(str);
    }
}
