/*
 * Removes wrong-script text from an answer line by line, chosen by a language code. For English it
 * deletes runs of eight or more code points from the Han, fullwidth and CJK punctuation ranges.
 * For Chinese it deletes lowercase Latin words of six or more letters that sit between Han
 * characters. Each changed line then goes through tidy, which repairs the spacing and punctuation
 * the deletion left, and isContentless decides whether what remains is dropped as a whole line.
 * Unchanged lines pass through exactly, and the original instance comes back when nothing changed
 * or everything would be stripped.
 */
package com.synora.packai.logic;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strips contiguous runs of wrong-script prose from answer bodies: long CJK runs from English
 * answers, and lowercase Latin words between Han characters from Chinese answers.
 */
public final class AnswerLanguageGuard {

    /** Test-only switch that disables stripping. */
    static boolean testStripDisabled = false;

    /**
     * These are the Han ideograph ranges (CJK Unified Ideographs and Extension A), the same bounds
     * isHan checks, written for use inside a character class.
     */
    private static final String HAN = "\u4e00-\u9fff\u3400-\u4dbf";
    /**
     * Fullwidth and halfwidth forms plus CJK symbols and punctuation count toward a run's length,
     * so a Chinese sentence together with its punctuation forms one run.
     */
    private static final String CJK_AUX = "\uff00-\uffef\u3000-\u303f";

    private static final Pattern CJK_RUN =
            Pattern.compile("[" + HAN + CJK_AUX + "]+");
    /**
     * Latin words under six letters never match, so they always survive in Chinese answers; longer
     * matches are further filtered by isWholeToken and sandwichedInHan.
     */
    private static final Pattern LATIN_WORD =
            Pattern.compile("[A-Za-z]{6,}");

    private static final Pattern MULTI_SPACE = Pattern.compile("[ \\t]{2,}");
    private static final Pattern SPACE_BEFORE_PUNCT = Pattern.compile(" +([,.;:!?%\\)\\]\\}])");
    private static final Pattern SPACE_AFTER_OPEN = Pattern.compile("([\\(\\[{]) +");
    /**
     * Collapses a separator repeated with only blanks between, e.g. ", ," becomes ","; the
     * backreference requires the same character, so ",;" is left alone.
     */
    private static final Pattern DUP_SEPARATOR = Pattern.compile("([,;:])(?:[ \\t]*\\1)+");
    private static final Pattern LEADING_SEPARATOR = Pattern.compile("^[,;:、，]+[ \\t]*");
    private static final Pattern EMPTY_BRACKETS = Pattern.compile("\\([ \\t]*\\)|\\[[ \\t]*\\]|\\{[ \\t]*\\}");

    /**
     * Characters that isContentless treats as carrying no content: ASCII and CJK punctuation,
     * brackets, dashes and bullets.
     */
    private static final String MARKERS = ",.;:!?()[]{}<>-_–—*#+|/\\•·" + '、' + '，' + '。' + '：' + '；' + '！' + '？'
            + '（' + '）' + '【' + '】' + '「' + '」';

    private AnswerLanguageGuard() {}

    /**
     * @param body assistant body
     * @param langCode language code; only codes starting with en or zh are handled
     */
    public static String stripForeignRuns(String body, String langCode) {
        if (body == null || body.isEmpty() || testStripDisabled) {
            return body;
        }
        // Codes are matched by prefix after trimming and lowercasing, so "en-US" or " ZH_cn"
        // qualify; a null code becomes empty and matches neither.
        String lang = langCode == null ? "" : langCode.trim().toLowerCase(Locale.ROOT);
        boolean english = lang.startsWith("en");
        boolean chinese = lang.startsWith("zh");
        if (!english && !chinese) {
            return body;
        }
        // Limit -1 keeps trailing empty strings, so a body ending in a newline still ends in one
        // after rejoining; a \r is not split on and stays part of its line.
        String[] lines = body.split("\n", -1);
        StringBuilder out = new StringBuilder(body.length());
        boolean changed = false;
        boolean first = true;
        for (String line : lines) {
            String stripped = english ? dropCjkRuns(line) : dropSandwichedLatin(line);
            // Untouched lines skip tidy, so their own spacing is never altered.
            if (stripped.equals(line)) {
                if (!first) out.append('\n');
                first = false;
                out.append(line);
                continue;
            }
            changed = true;
            stripped = tidy(line, stripped);
            // A line reduced to markers, blanks or a bare list number is removed together with its
            // newline, e.g. "2. " followed by a stripped run leaves "2." and the line disappears.
            if (isContentless(stripped)) {
                continue;
            }
            if (!first) out.append('\n');
            first = false;
            out.append(stripped);
        }
        if (!changed) {
            return body;
        }
        String result = out.toString();
        // Stripping never empties an answer: a blank result falls back to the original body.
        return result.isBlank() ? body : result;
    }

    // ── English (no CJK) ────────────────────────────────────────────────────

    private static String dropCjkRuns(String line) {
        Matcher m = CJK_RUN.matcher(line);
        if (!m.find()) return line;
        StringBuilder sb = new StringBuilder(line.length());
        int last = 0;
        // The probe find above consumed the first match; reset restarts scanning at index 0 so
        // that run is processed too.
        m.reset();
        while (m.find()) {
            String run = line.substring(m.start(), m.end());
            // Runs under eight code points, such as a two-character term inside English prose, are
            // copied verbatim, and last moves past them.
            if (run.codePointCount(0, run.length()) < 8) {
                sb.append(line, last, m.end());
                last = m.end();
                continue;
            }
            sb.append(line, last, m.start());
            // A space is inserted only when word characters touch the removed run on both sides,
            // e.g. "abc" plus eight Han characters plus "def" gives "abc def" rather than
            // "abcdef"; the m.start() > last test also keeps charAt from reading index -1 when the
            // run starts the line.
            boolean glueLeft = m.start() > last && isWordChar(line.charAt(m.start() - 1));
            boolean glueRight = m.end() < line.length() && isWordChar(line.charAt(m.end()));
            if (glueLeft && glueRight) sb.append(' ');
            last = m.end();
        }
        sb.append(line, last, line.length());
        return sb.toString();
    }

    // ── Chinese (ASCII-latin prose runs) ────────────────────────────────────

    private static String dropSandwichedLatin(String line) {
        Matcher m = LATIN_WORD.matcher(line);
        StringBuilder sb = new StringBuilder(line.length());
        int last = 0;
        boolean changed = false;
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            // Han characters are letters to isWordChar, so a Latin word written flush against Han
            // text with no blank fails this test and is kept; only blank-separated words can be
            // dropped.
            if (!isWholeToken(line, start, end)) continue;
            if (!sandwichedInHan(line, start, end)) continue;
            // The blanks around the removed word stay and are collapsed later by tidy, so Han + "
            // backpack " + Han becomes Han + two spaces + Han and then a single space.
            sb.append(line, last, start);
            last = end;
            changed = true;
        }
        // Returning the line itself lets stripForeignRuns see it as unchanged.
        if (!changed) return line;
        sb.append(line, last, line.length());
        return sb.toString();
    }

    /** Word is not part of a longer alphanumeric/underscore run. */
    private static boolean isWholeToken(String line, int start, int end) {
        return (start == 0 || !isWordChar(line.charAt(start - 1)))
                && (end >= line.length() || !isWordChar(line.charAt(end)));
    }

    /** Nearest non-space context is Han-script on BOTH sides, and the word is not capitalized. */
    private static boolean sandwichedInHan(String line, int start, int end) {
        // Capitalized words (proper nouns) stay Latin even in Chinese replies.
        if (Character.isUpperCase(line.charAt(start))) return false;
        // Only spaces and tabs are skipped outward; any other neighbour, including punctuation, or
        // the line's edge blocks removal.
        int i = start - 1;
        while (i >= 0 && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) i--;
        if (i < 0 || !isHan(line.charAt(i))) return false;
        int j = end;
        while (j < line.length() && (line.charAt(j) == ' ' || line.charAt(j) == '\t')) j++;
        return j < line.length() && isHan(line.charAt(j));
    }

    // ── Shared tidy + tombstone ─────────────────────────────────────────────

    private static String tidy(String original, String stripped) {
        int p = 0;
        while (p < stripped.length() && (stripped.charAt(p) == ' ' || stripped.charAt(p) == '\t')) p++;
        // Indentation is kept only when the original line was itself indented; blanks left at the
        // start by removing a leading run are dropped.
        String lead = startsWithBlank(original) ? stripped.substring(0, p) : "";
        String rest = stripped.substring(p);

        // Only drop empty brackets when the original line had none of its own.
        if (!EMPTY_BRACKETS.matcher(original).find()) {
            // Brackets whose contents were stripped are cleared, e.g. a parenthesised long CJK run
            // becomes "()" and then nothing, while a line that already had empty brackets keeps
            // all of them.
            rest = EMPTY_BRACKETS.matcher(rest).replaceAll("");
        }
        rest = MULTI_SPACE.matcher(rest).replaceAll(" ");
        // Together with the next steps, "a , , b" becomes "a,, b" here and "a, b" after
        // DUP_SEPARATOR.
        rest = SPACE_BEFORE_PUNCT.matcher(rest).replaceAll("$1");
        rest = SPACE_AFTER_OPEN.matcher(rest).replaceAll("$1");
        rest = DUP_SEPARATOR.matcher(rest).replaceAll("$1");
        // Drop a leading separator left behind by the strip, unless the original line began with one.
        if (!startsWithSeparator(original.stripLeading()) && startsWithSeparator(rest)) {
            rest = LEADING_SEPARATOR.matcher(rest).replaceFirst("");
        }
        rest = stripTrailing(rest);
        return lead + rest;
    }

    /** Nothing left worth a line slot: only leading digits followed by separators/brackets. */
    private static boolean isContentless(String line) {
        // An empty or all-blank line counts as contentless.
        String t = line.strip();
        int i = 0;
        while (i < t.length() && Character.isDigit(t.charAt(i))) i++; // leading list numbers are allowed
        while (i < t.length()) {
            char c = t.charAt(i);
            // Any non-whitespace character outside MARKERS makes the line content, e.g. "3. —" is
            // contentless but "3. ok" is not; digits after the first marker also count as content.
            if (!Character.isWhitespace(c) && MARKERS.indexOf(c) < 0) return false;
            i++;
        }
        return true;
    }

    private static boolean startsWithBlank(String s) {
        return !s.isEmpty() && (s.charAt(0) == ' ' || s.charAt(0) == '\t');
    }

    private static boolean startsWithSeparator(String s) {
        // Same separator set as LEADING_SEPARATOR: ASCII comma, semicolon and colon, plus the two
        // CJK commas.
        return !s.isEmpty() && ",;:、，".indexOf(s.charAt(0)) >= 0;
    }

    private static String stripTrailing(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\t')) end--;
        // Only spaces and tabs are removed, unlike String.stripTrailing, which also drops other
        // whitespace.
        return end == s.length() ? s : s.substring(0, end);
    }

    private static boolean isWordChar(char c) {
        // Han ideographs are letters to Character.isLetterOrDigit, which affects both the
        // space-insertion test in dropCjkRuns and isWholeToken.
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static boolean isHan(char c) {
        // Same ranges as HAN; CJK_AUX characters do not count as Han when deciding whether a word
        // is sandwiched.
        return (c >= '\u4E00' && c <= '\u9FFF') || (c >= '\u3400' && c <= '\u4DBF');
    }
}
