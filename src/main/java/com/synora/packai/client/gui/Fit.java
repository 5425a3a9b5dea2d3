package com.synora.packai.client.gui;

import java.util.function.ToIntFunction;

/**
 * Pure string fitting for the widget tree: shrink a label to a pixel budget by appending an
 * ellipsis, using only a width functor so this stays free of Minecraft/GL ({@code Font}/{@code
 * GuiComponent}) and unit-testable by mocking the width.
 *
 * <p>This fits to a real pixel width and never cuts inside a code point (surrogate pair).
 */
public final class Fit {

    private static final String ELLIPSIS = "...";

    private Fit() {}

    /**
     * The longest prefix of {@code s} (cut on a code-point boundary) such that
     * {@code width(prefix) + width(ellipsis) <= avail}, with {@code "..."} appended whenever any
     * character was dropped. Returns {@code ""} when not even the ellipsis fits ({@code avail <= 0}
     * or {@code width(ellipsis) > avail}). Returns {@code s} unchanged when it already fits.
     *
     * <p>Binary-searches the longest fitting prefix; widths of a prefix are monotonically
     * non-decreasing as it grows, so the search is valid. O(log n) width calls.
     */
    public static String fit(String s, int avail, ToIntFunction<String> widthOf) {
        if (avail <= 0) return "";
        if (s == null) s = "";
        // The full string is measured without an ellipsis first, so a string that fits exactly
        // keeps every character.
        if (widthOf.applyAsInt(s) <= avail) return s;          // already fits intact

        int ellW = widthOf.applyAsInt(ELLIPSIS);
        if (ellW > avail) return "";                            // can't even show the ellipsis

        // Code-point boundaries: cuts[k] is the index cutting off the first k code points.
        int cpCount = s.codePointCount(0, s.length());
        // For "a" followed by one supplementary character, cuts is {0, 1, 3}, so no substring
        // splits the surrogate pair.
        int[] cuts = new int[cpCount + 1];
        cuts[0] = 0;
        for (int i = 1; i <= cpCount; i++) cuts[i] = s.offsetByCodePoints(0, i);

        // best starts at 0 because ellW <= avail here, so the ellipsis alone always fits.
        int lo = 0, hi = cpCount, best = 0;
        while (lo <= hi) {
            // The unsigned shift halves the sum without overflowing.
            int mid = (lo + hi) >>> 1;
            String base = s.substring(0, cuts[mid]);
            if (widthOf.applyAsInt(base) + ellW <= avail) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        String base = s.substring(0, cuts[best]);
        // With no character fitting beside it, only the ellipsis is returned.
        return base.isEmpty() ? ELLIPSIS : base + ELLIPSIS;
    }
}
