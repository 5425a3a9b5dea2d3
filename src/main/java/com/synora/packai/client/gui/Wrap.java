/*
 * Breaks a string into display lines no wider than a pixel limit, measuring text only through the
 * caller's width function. textLines gets its tokens from segments, which cuts at whitespace and
 * then isolates each punctuation character. It packs those tokens greedily and re-inserts one
 * space only where whitespace separated them in the source. Tokens wider than the limit go through
 * hardSplitSegment and maxPrefixEnd. textLinesCharSplit instead cuts at char positions with no
 * regard for words. Both return unmodifiable lists, and an empty list for null or empty text, a
 * nonpositive width or a null width function.
 */
package com.synora.packai.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

public final class Wrap {

    private Wrap() {}

    /**
     * Each segment goes on the current line unless the line is non-empty and the segment plus any
     * gap would exceed widthPx. With 6px per character and widthPx 30, "Hi, you" gives the
     * segments "Hi", "," and "you". The comma lands tight, making "Hi," at 18px; then 18 + 6 + 18
     * = 42 for " you" overflows, so the result is ["Hi,", "you"].
     */
    public static List<String> textLines(String s, int widthPx, ToIntFunction<String> widthOf) {
        if (s == null || s.isEmpty() || widthPx <= 0 || widthOf == null) {
            return List.of();
        }
        // This is empty when s holds only whitespace, such as "  \n".
        List<String> segments = segments(s);
        if (segments.isEmpty()) return List.of();

        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int lineW = 0;
        int pos = 0; // end in s of the previous segment

        for (int i = 0; i < segments.size(); i++) {
            String seg = segments.get(i);
            if (seg.isEmpty()) continue;

            // A segment starting with punctuation joins the one before it without a space, so
            // "end." or "a,b" stays tight: only whitespace in s between two segments is a gap.
            int at = s.indexOf(seg, pos);
            // Segments contain no whitespace and appear in s in order with only whitespace between
            // them, so searching from pos finds each one at its own occurrence; the first segment
            // never counts as a boundary.
            boolean wordBoundary = i > 0 && at > pos;
            pos = at + seg.length();
            int gap = (wordBoundary && line.length() > 0) ? widthOf.applyAsInt(" ") : 0;
            int segW = widthOf.applyAsInt(seg);

            // Resetting gap on a flush keeps a wrapped segment from starting its new line with a
            // space; a punctuation segment can still wrap alone onto the next line.
            if (line.length() > 0 && lineW + gap + segW > widthPx) {
                lines.add(line.toString());
                line.setLength(0);
                lineW = 0;
                gap = 0;
            }

            // A segment too wide for any line is cut into pieces that each get their own line, the
            // last piece included, so the following segment always starts a fresh line.
            if (segW > widthPx) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                    lineW = 0;
                }
                for (String part : hardSplitSegment(seg, widthPx, widthOf)) {
                    lines.add(part);
                }
                continue;
            }

            if (line.length() > 0 && gap > 0) {
                line.append(' ');
                lineW += gap;
            }
            line.append(seg);
            lineW += segW;
        }

        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return List.copyOf(lines);
    }

    /**
     * Each line grows one char at a time, remeasuring the whole substring, until it would exceed
     * widthPx. A char too wide on its own still gets a line to itself, so every pass advances
     * start by at least one and the loop ends.
     */
    public static List<String> textLinesCharSplit(String s, int widthPx, ToIntFunction<String> widthOf) {
        if (s == null || s.isEmpty() || widthPx <= 0 || widthOf == null) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        int n = s.length();
        int start = 0;
        while (start < n) {
            int fit = 0;
            while (start + fit < n) {
                int tw = widthOf.applyAsInt(s.substring(start, start + fit + 1));
                if (tw > widthPx && fit > 0) break;
                if (tw > widthPx && fit == 0) { fit = 1; break; }
                fit++;
            }
            if (fit == 0) fit = 1;
            lines.add(s.substring(start, start + fit));
            start += fit;
        }
        return List.copyOf(lines);
    }

    /**
     * Whitespace here means only space, tab, LF and CR; any other character stays inside a word.
     */
    static List<String> segments(String s) {
        List<String> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            while (i < n && isWhitespace(s.charAt(i))) i++;
            if (i >= n) break;

            int start = i;
            while (i < n && !isWhitespace(s.charAt(i))) i++;
            String word = s.substring(start, i);
            splitWordAtPunctuation(word, out);
        }
        return out;
    }

    /**
     * Each punctuation character becomes its own one-character segment and the text between them
     * is kept as runs, so "(a,b)" yields "(", "a", ",", "b" and ")".
     */
    private static void splitWordAtPunctuation(String word, List<String> out) {
        if (word.isEmpty()) return;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (isPunctuation(c)) {
                if (cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
                out.add(String.valueOf(c));
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
    }

    private static List<String> hardSplitSegment(String seg, int widthPx, ToIntFunction<String> widthOf) {
        List<String> parts = new ArrayList<>();
        int n = seg.length();
        int start = 0;
        while (start < n) {
            int end = maxPrefixEnd(seg, start, widthPx, widthOf);
            // When not even one code point fits, that single code point becomes the piece anyway,
            // which guarantees progress and keeps surrogate pairs together.
            if (end <= start) {
                end = seg.offsetByCodePoints(start, 1);
            }
            parts.add(seg.substring(start, end));
            start = end;
        }
        return parts;
    }

    // Binary search over code point boundaries for the longest prefix from start that fits widthPx.
    private static int maxPrefixEnd(String text, int start, int widthPx, ToIntFunction<String> widthOf) {
        int cpCount = text.codePointCount(start, text.length());
        // cuts[k] is the char offset after k code points from start, so every candidate prefix
        // ends on a code point boundary.
        int[] cuts = new int[cpCount + 1];
        cuts[0] = start;
        for (int i = 1; i <= cpCount; i++) {
            cuts[i] = text.offsetByCodePoints(start, i);
        }
        // The search assumes width never decreases as the prefix grows; best starts at 0, so start
        // itself is returned when nothing fits.
        int lo = 0;
        int hi = cpCount;
        int best = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            String chunk = text.substring(start, cuts[mid]);
            if (widthOf.applyAsInt(chunk) <= widthPx) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return cuts[best];
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private static boolean isPunctuation(char c) {
        // Quote characters appear in both lists, so the second list adds only the opening
        // brackets.
        return ";:,.)]}>\"'".indexOf(c) >= 0 || "([{<\"'".indexOf(c) >= 0;
    }
}
