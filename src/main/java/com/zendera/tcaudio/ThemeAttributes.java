/*
 * Holds a fixed list of integer attribute resource identifiers in one public static final array
 * for other code to read.
 */
package com.zendera.tcaudio;

public final class ThemeAttributes {
    public static final int[] attributeIds = new int[]{
            2130969067,
            2130969073,
            2130969150,
            2130969153,
            2130969187,
            2130969188,
            2130969189,
            2130969190,
            2130969191,
            2130969192,
            2130969317,
            2130969318
    };
}
