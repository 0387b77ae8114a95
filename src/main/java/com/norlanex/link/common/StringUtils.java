/*
 * A static-only helper; its private constructor keeps it from ever being instantiated.
 */
package com.norlanex.link.common;

public class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * True for null and for a string of no characters.
     */
    public static boolean isEmpty(String string)
    {
        return string == null || string.length() == 0;
    }
}
