package com.synora.packai.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Word-wrap layout for the route library's list rows. Pure, no-Minecraft geometry — hands
 * over a pixel-width budget plus a string-width function (e.g. {@code Font::width}).
 */
public final class RouteTextWrap {
    /** Ellipsis marker for truncated text. */
    public static final String ELLIPSIS = "...";

    private RouteTextWrap() {
    }

    /** One wrapped line per natural row, never padded or byte-split — unbounded height. */
    public static List<String> wrapLines(String text, int widthPx, ToIntFunction<String> widthOf) {
        return wrapLines(text, widthPx, widthOf, Integer.MAX_VALUE);
    }

    /**
     * Word-wraps {@code text} to {@code widthPx} using {@code widthOf} to measure, breaking at
     * spaces where possible and character-by-character for a single token wider than an entire
     * row (never drops characters). Runs of spaces collapse at line breaks and never start a new
     * line. At most {@code maxLines} lines are returned — overflow is joined onto the final line
     * and fitted to the width with {@link Fit#fit}. Returns an empty list for null/empty text,
     * a null width function or a non-positive width.
     */
    public static List<String> wrapLines(String text, int widthPx, ToIntFunction<String> widthOf,
                                         int maxLines) {
        if (text == null || text.isEmpty() || widthPx <= 0 || widthOf == null) {
            return List.of();
        }
        // A maxLines of zero or less is treated as 1.
        int cap = Math.max(1, maxLines);
        List<String> out = new ArrayList<>();
        int n = text.length();
        int start = 0;
        while (start < n) {
            // Skip any spaces that landed at the start of a fresh line.
            while (start < n && text.charAt(start) == ' ') start++;
            if (start >= n) break;

            String rest = text.substring(start);
            // The whole remainder fits on this line — done.
            if (widthOf.applyAsInt(rest) <= widthPx) {
                out.add(rest);
                break;
            }

            // Longest whole-character prefix that still fits the row width.
            int end = maxPrefixEnd(text, start, widthPx, widthOf);
            // The first character is wider than the row; stepping one code point keeps a surrogate
            // pair together.
            if (end <= start) {
                // Even a single character overflows the row width — take it anyway
                // rather than loop forever.
                end = text.offsetByCodePoints(start, 1);
            }

            // If a space follows the fitting prefix or lies inside it, break there so words aren't
            // split; otherwise hard-break the oversized token at the row width.
            int brk = end < n && text.charAt(end) == ' ' ? end : lastSpaceBefore(text, start, end);
            if (brk > start) {
                out.add(stripTrailing(text.substring(start, brk)));
                start = brk; // resume at the space so the next line's skip swallows it
            } else {
                out.add(text.substring(start, end));
                start = end;
            }
        }

        // Overflow past the cap: keep the first (cap - 1) lines and fold every remaining
        // line onto a single final line, fitted to the width.
        if (out.size() > cap) {
            // Lines are rejoined with single spaces; e.g. with cap 2 and lines a, b, c the result
            // is [a, fit("b c")].
            String tail = String.join(" ", out.subList(cap - 1, out.size()));
            List<String> cut = new ArrayList<>(out.subList(0, cap - 1));
            cut.add(Fit.fit(tail, widthPx, widthOf));
            return List.copyOf(cut);
        }
        return List.copyOf(out);
    }

    /**
     * Pixel height a row needs for {@code lineCount} wrapped lines, plus {@code padPx} of
     * padding.
     */
    public static int rowHeight(int lineCount, int lineHeightPx, int padPx) {
        return Math.max(0, lineCount) * lineHeightPx + padPx;
    }

    /**
     * The first of {@code candidates} (most-preferred first) whose width fits {@code widthPx},
     * else the LAST candidate fitted to it with {@link Fit#fit}. Returns {@code ""} for a
     * null/empty list or a null width function.
     */
    public static String pickListLabel(List<String> candidates, int widthPx,
                                       ToIntFunction<String> widthOf) {
        if (candidates == null || candidates.isEmpty() || widthOf == null) {
            return "";
        }
        for (String candidate : candidates) {
            // Null candidates are skipped rather than measured.
            if (candidate != null && widthOf.applyAsInt(candidate) <= widthPx) {
                return candidate;
            }
        }
        String last = candidates.get(candidates.size() - 1);
        return Fit.fit(last == null ? "" : last, widthPx, widthOf);
    }

    /** End index (exclusive) of the longest whole-character prefix of {@code text} from
     *  {@code start} whose width still fits {@code maxW}. */
    private static int maxPrefixEnd(String text, int start, int maxW, ToIntFunction<String> widthOf) {
        // Codepoint boundaries after `start`, so every prefix probe is a valid split.
        int cpCount = text.codePointCount(start, text.length());
        // cuts[k] is the end index after k code points; cuts[0] is the empty prefix.
        int[] cuts = new int[cpCount + 1];
        cuts[0] = start;
        for (int i = 1; i <= cpCount; i++) {
            cuts[i] = text.offsetByCodePoints(start, i);
        }
        // Widths are non-decreasing with prefix length, so binary-search for the longest
        // prefix that still fits.
        int lo = 0;
        int hi = cpCount;
        // Stays 0 when not even one code point fits, and the caller then forces a single code
        // point.
        int best = 0;
        while (lo <= hi) {
            // The unsigned shift gives the midpoint without int overflow.
            int mid = (lo + hi) >>> 1;
            if (widthOf.applyAsInt(text.substring(start, cuts[mid])) <= maxW) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return cuts[best];
    }

    /** Index of the last space strictly inside {@code (start, end)}, or -1 if there isn't one. */
    private static int lastSpaceBefore(String text, int start, int end) {
        // A space exactly at start is excluded, so a break never produces an empty line.
        for (int i = end - 1; i > start; i--) {
            if (text.charAt(i) == ' ') return i;
        }
        return -1;
    }

    /** {@code s} with trailing spaces removed. */
    private static String stripTrailing(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') end--;
        return s.substring(0, end);
    }
}
