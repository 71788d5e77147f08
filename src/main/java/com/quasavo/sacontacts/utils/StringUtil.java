package com.quasavo.sacontacts.utils;

import java.text.Normalizer;

/**
 * String helpers for search and for section letters.
 */
public class StringUtil {

    /**
     * Index of the first case-insensitive match of key in text, counted in text's own characters;
     * -1 when there is none or either is null.
     */
    public static int caseInsensitiveIndexOf(String text, String key) {
        if (text == null || key == null) {
            return -1;
        }
        // The index is in text's own chars, since regionMatches compares char by char. An empty
        // key matches at 0.
        for (int i = 0; i + key.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, key, 0, key.length())) {
                return i;
            }
        }
        return -1;
    }

    public static boolean caseInsensitiveContains(String text, String key) {
        return caseInsensitiveIndexOf(text, key) >= 0;
    }

    /**
     * The first character (a whole code point) of the text, or "" for null or empty text.
     */
    public static String getFirstCharacter(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // offsetByCodePoints keeps a surrogate pair together, so a character outside the BMP comes
        // back whole.
        return text.substring(0, text.offsetByCodePoints(0, 1));
    }

    /**
     * The first letter as an upper-case A..Z with accents removed (É gives E); '#' for anything
     * else.
     */
    public static char getFirstLetter(String text) {
        if (text == null || text.isEmpty()) {
            return '#';
        }
        // NFD splits É into E plus a combining accent, so charAt(0) is the bare letter.
        String first = Normalizer.normalize(getFirstCharacter(text), Normalizer.Form.NFD);
        char c = Character.toUpperCase(first.charAt(0));
        // Only Latin A..Z count; digits and other scripts give '#'.
        if (c >= 'A' && c <= 'Z') {
            return c;
        }
        return '#';
    }
}
