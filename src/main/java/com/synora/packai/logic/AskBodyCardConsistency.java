/*
 * Rewrites an assistant reply so its wording matches the cards shown with it, walking the body
 * line by line and preserving \n, \r\n and \r breaks. When at least one card is shown, a line that
 * is exactly the localized obtain-unknown sentence is replaced by the localized cards-below
 * sentence, keeping its indentation. For fallback or clarify replies, lines equal to the localized
 * how-to-get or how-to-use headings are removed, with or without a #, a list number or a trailing
 * colon. Localized strings come from ReplyLang, and the original body instance is returned
 * whenever nothing changed.
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps assistant prose consistent with how many cards render alongside it.
 *
 * <p>Swaps the {@code obtain_unknown} sentence for {@code cards_below_only} when cards follow,
 * and strips orphan structural section headings from clarify/fallback bodies.
 */
public final class AskBodyCardConsistency {

    private AskBodyCardConsistency() {}

    /**
     * @param body assistant body
     * @param cardsOut number of cards shown with the body
     * @param fallbackOrClarify true when reply kind is {@code fallback} or {@code clarify}
     * @return repaired body (same instance when unchanged)
     */
    public static String reconcile(String body, String lang, int cardsOut, boolean fallbackOrClarify) {
        // Null maps to empty; the swap runs first, then heading removal runs only for fallback or
        // clarify replies.
        if (body == null || body.isEmpty()) return body == null ? "" : body;
        String out = swapObtainUnknownWhenCards(body, lang, cardsOut);
        if (fallbackOrClarify) {
            out = stripOrphanSectionHeadings(out, lang);
        }
        return out;
    }

    /** Swaps the obtain-unknown line regardless of card count. */
    static String harnessSwapDenialRegardlessOfCards(String body, String lang) {
        // MAX_VALUE only serves to pass the cardsOut > 0 gate.
        return swapObtainUnknownWhenCards(body, lang, Integer.MAX_VALUE);
    }

    static String swapObtainUnknownWhenCards(String body, String lang, int cardsOut) {
        // A card count of zero or less leaves the sentence in place.
        if (body == null || body.isEmpty() || cardsOut <= 0) return body == null ? "" : body;
        String unknown = ReplyLang.obtainUnknown(lang);
        String below = ReplyLang.cardsBelowOnly(lang);
        // If either localized text is missing or blank there is nothing to swap, so the body is
        // returned untouched.
        if (unknown == null || unknown.isBlank() || below == null || below.isBlank()) return body;
        String unknownTrim = unknown.trim();
        String belowTrim = below.trim();
        StringBuilder out = new StringBuilder(body.length());
        int n = body.length();
        boolean changed = false;
        // i <= n lets an empty last line after a trailing break be visited, and lineBreakEnd
        // returns n + 1 when a line has no break, which ends the loop; e.g. "a\r\nb" yields "a"
        // with break "\r\n", then "b" with next = 5 > 4.
        for (int i = 0; i <= n; ) {
            int lineEnd = i;
            while (lineEnd < n
                    && body.charAt(lineEnd) != '\n'
                    && body.charAt(lineEnd) != '\r') {
                lineEnd++;
            }
            String line = body.substring(i, lineEnd);
            String trimmed = line.strip();
            int next = lineBreakEnd(body, lineEnd, n);
            if (isObtainUnknownSentenceLine(trimmed, unknownTrim)) {
                changed = true;
                String indent = leadingWhitespace(line);
                // Only the line text changes: the indent is put back and the original break
                // characters are copied after it.
                out.append(indent).append(belowTrim);
                if (next <= n) out.append(body, lineEnd, next);
            } else {
                out.append(line);
                if (next <= n) out.append(body, lineEnd, next);
            }
            if (next > n) break;
            i = next;
        }
        return changed ? out.toString() : body;
    }

    static boolean isObtainUnknownSentenceLine(String trimmed, String unknownTrim) {
        if (trimmed == null || trimmed.isEmpty() || unknownTrim == null || unknownTrim.isEmpty()) return false;
        // Trailing sentence punctuation (ASCII or fullwidth ! and ?, plus . and the ideographic
        // full stop) and outer whitespace are ignored, so the sentence matches ending in "!"
        // instead of "." or with no end mark; the match is case-sensitive and must cover the whole
        // line.
        if (stripTrailing(trimmed).equals(stripTrailing(unknownTrim))) return true;
        if (unknownTrim.endsWith(".") && trimmed.equals(unknownTrim)) return true;
        if (trimmed.endsWith(".") && trimmed.equals(unknownTrim)) return true;
        return unknownTrim.endsWith(".") && trimmed.endsWith(".") && trimmed.equals(unknownTrim);
    }

    private static String stripTrailing(String s) {
        if (s == null || s.isEmpty()) return s == null ? "" : s;
        int end = s.length();
        while (end > 0) {
            char c = s.charAt(end - 1);
            if (c == '.' || c == '\u3002' || c == '\uff01' || c == '\uff1f'
                    || c == '!' || c == '?') end--;
            else break;
        }
        // Only a contiguous run of end marks is cut; in "Done. ." the blank stops the loop,
        // leaving "Done." after the strip.
        return s.substring(0, end).strip();
    }

    /** Remove how-to-get / how-to-use section heading lines (+ one following blank line). */
    static String stripOrphanSectionHeadings(String body, String lang) {
        if (body == null || body.isEmpty()) return body == null ? "" : body;
        List<String> headings = structuralHeadingForms(lang);
        StringBuilder out = new StringBuilder(body.length());
        int n = body.length();
        boolean dropped = false;
        for (int i = 0; i <= n; ) {
            int lineEnd = i;
            while (lineEnd < n
                    && body.charAt(lineEnd) != '\n'
                    && body.charAt(lineEnd) != '\r') {
                lineEnd++;
            }
            String line = body.substring(i, lineEnd);
            String trimmed = line.strip();
            int next = lineBreakEnd(body, lineEnd, n);
            if (isStructuralHeadingLine(trimmed, headings)) {
                dropped = true;
                // The heading and its break are dropped, along with one directly following line
                // made only of spaces, tabs or ideographic spaces; a non-blank next line is kept,
                // because skipOneBlankLine then returns next unchanged.
                next = skipOneBlankLine(body, next, n);
            } else {
                out.append(line);
                if (next <= n) out.append(body, lineEnd, next);
            }
            if (next > n) break;
            i = next;
        }
        if (!dropped) return body;
        String trimmed = out.toString().strip();
        // When something was dropped, trailing whitespace is trimmed, and a body left with only
        // whitespace becomes empty.
        return trimmed.isEmpty() ? "" : out.toString().stripTrailing();
    }

    static boolean isStructuralHeadingLine(String trimmed, List<String> headings) {
        if (trimmed == null || trimmed.isEmpty()) return false;
        if (matchesHeading(trimmed, headings)) return true;
        // The second attempt removes up to three leading # and then a leading list number such as
        // "2." or "3)", so "## 3) Title:" is compared as "Title:"; a number placed before the # is
        // not removed.
        String stripped = trimmed.replaceFirst("(?i)^#{1,3}[ \\t]*", "")
                .replaceFirst("^\\d+[.)][ \\t]*", "")
                .strip();
        return matchesHeading(stripped, headings);
    }

    private static boolean matchesHeading(String line, List<String> headings) {
        for (String h : headings) {
            if (h == null || h.isEmpty()) continue;
            // Only whole-line matches count, and case is ignored.
            if (line.equals(h)) return true;
            if (line.equalsIgnoreCase(h)) return true;
        }
        return false;
    }

    static List<String> structuralHeadingForms(String lang) {
        var out = new ArrayList<String>();
        addHeadingVariants(out, ReplyLang.sectionHowToGet(lang));
        addHeadingVariants(out, ReplyLang.sectionHowToUse(lang));
        // Returns an immutable copy, so callers cannot change the heading forms.
        return List.copyOf(out);
    }

    private static void addHeadingVariants(List<String> out, String section) {
        if (section == null || section.isBlank()) return;
        String s = section.strip();
        out.add(s);
        // For a section text "## Title" the forms are "## Title", "Title", "Title:" and "Title："
        // with the fullwidth colon; text made only of # adds just itself.
        String bare = s.replaceFirst("^#{1,3}[ \\t]*", "").strip();
        if (!bare.isEmpty()) {
            out.add(bare);
            out.add(bare + ":");
            out.add(bare + "\uff1a");
        }
    }

    /** Rough sentence-end count (.!? 。！？). */
    static int countSentences(String text) {
        if (text == null || text.isBlank()) return 0;
        int count = 0;
        boolean in = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) in = true;
            // The in flag is set before the end-mark test, so every end mark counts: "Hi. Ok"
            // gives 2 (the unterminated tail adds one below), and "Wait..." gives 3.
            if (in && isSentenceEnd(c)) {
                count++;
                in = false;
            }
        }
        if (in) count++;
        return count;
    }

    private static boolean isSentenceEnd(char c) {
        return c == '.' || c == '!' || c == '?'
                || c == '\u3002' || c == '\uff01' || c == '\uff1f';
    }

    private static String leadingWhitespace(String line) {
        int i = 0;
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
        return line.substring(0, i);
    }

    private static int lineBreakEnd(String body, int lineEnd, int n) {
        // The n + 1 sentinel means no break follows; callers use it both to stop looping and to
        // skip copying a break.
        if (lineEnd >= n) return n + 1;
        // A \r\n pair is consumed as one break, so it is not seen as two lines.
        if (body.charAt(lineEnd) == '\r' && lineEnd + 1 < n && body.charAt(lineEnd + 1) == '\n') {
            return lineEnd + 2;
        }
        return lineEnd + 1;
    }

    private static int skipOneBlankLine(String body, int start, int n) {
        int i = start;
        while (i < n
                && (body.charAt(i) == ' ' || body.charAt(i) == '\t' || body.charAt(i) == '\u3000')) {
            i++;
        }
        // At end of input the blank tail is consumed, returning n, or the n + 1 sentinel when that
        // is what came in.
        if (i >= n) return i;
        if (body.charAt(i) == '\r') {
            if (i + 1 < n && body.charAt(i + 1) == '\n') return i + 2;
            return i + 1;
        }
        if (body.charAt(i) == '\n') return i + 1;
        // The next line has visible text, so nothing is skipped.
        return start;
    }
}
