/*
 * Removes each § and the character after it from a string in a single pass. A string with no § is
 * returned unchanged.
 */
package com.synora.packai.logic;

/**
 * Plain text from Minecraft display strings: drops the {@code §x} formatting codes (colour,
 * bold, reset, ...) that hover names and category titles may carry.
 */
public final class Plainify {

    private Plainify() {
    }

    /**
     * The text without {@code §} and the code character after it; a trailing lone {@code §} is
     * dropped too. Null gives "", so callers may trim the result directly.
     */
    public static String stripMcFormat(String s) {
        if (s == null) return "";
        // With no section sign, the input object itself is returned without building a new string.
        if (s.indexOf('\u00a7') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7') {
                // Skip the code character that follows the section sign.
                i++;
                // Example: "§6Gold§r" gives "Gold", and "a§" gives "a", because the skip runs past
                // the end and the loop stops.
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
