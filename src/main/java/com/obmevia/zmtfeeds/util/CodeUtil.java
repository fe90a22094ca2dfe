package com.obmevia.zmtfeeds.util;

/**
 * Small checks the SDK shares.
 */
public class CodeUtil {

    /** True for null and for "". */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
