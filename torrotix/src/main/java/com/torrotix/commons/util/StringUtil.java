package com.torrotix.commons.util;

/**
 * String helpers
 */
public class StringUtil {

    /**
     * @return <code>true</code> when the string is null or ""
     */
    public static boolean isEmpty(String string) {
        // Whitespace such as " " counts as not empty.
        return string == null || string.length() == 0;
    }
}
