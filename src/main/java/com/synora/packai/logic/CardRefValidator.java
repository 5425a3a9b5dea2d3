package com.synora.packai.logic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strip card cites that do not exist in the pack.
 *
 * <p>Signal: the upper bound of a ref exceeds {@code cardsOut} (card count in this pack).
 * A ref whose max &lt;= cardsOut is kept — even if the model picked the wrong card id,
 * we cannot prove that from syntax alone.
 * Out-of-range high ids (the hallucination pattern) are removed.
 *
 * <p>Patterns removed: {@code (card N)} / {@code [card:N]} / {@code card N} /
 * ranges. Seams are rejoined with punctuation-aware spacing; empty brackets cleaned up.
 */
public final class CardRefValidator {
    private CardRefValidator() {}

    /** Test-only: bypass stripping entirely so unit tests can assert the prompt-only layer. */
    static boolean testDisableStrip = false;

    private static final char SEAM = '\u0001';

    private static final Pattern CARD_REF = Pattern.compile(
            "(?<![\\p{L}\\p{N}_])(?:"
            + "\\(\\s*cards?\\s+(\\d+)(?:\\s*[-–—~]\\s*(\\d+))?\\s*\\)"
            + "|\\[\\s*card\\s*:\\s*(\\d+)(?:\\s*[-–—~]\\s*(\\d+))?\\s*\\]"
            + "|cards?\\s+(\\d+)(?:\\s*[-–—~]\\s*(\\d+))?(?!\\d)(?!\\.\\d)"
            + ")",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern EMPTY_BRACKETS = Pattern.compile("\\([ \\t]*\\)|\\[[ \\t]*\\]");

    /**
     * Remove out-of-range card cites; keep in-range refs untouched.
     *
     * @param cardsOut number of cards in this pack; when &lt;= 0 every card ref is removed
     */
    public static String stripOutOfRangeCardRefs(String body, int cardsOut) {
        if (body == null || body.isEmpty()) return body == null ? "" : body;
        if (testDisableStrip) return body;

        Matcher m = CARD_REF.matcher(body);
        StringBuilder sb = new StringBuilder(body.length());
        int last = 0;
        boolean changed = false;
        while (m.find()) {
            if (!isOutOfRange(m, cardsOut)) continue;
            sb.append(body, last, m.start());
            sb.append(SEAM);
            last = m.end();
            changed = true;
        }
        if (!changed) return body;
        sb.append(body, last, body.length());
        return EMPTY_BRACKETS.matcher(tidySeams(sb.toString())).replaceAll("");
    }

    /** True when a concrete card the model tried to cite does not exist in this pack. */
    private static boolean isOutOfRange(Matcher m, int cardsOut) {
        long max = -1;
        for (int g = 1; g <= 5; g += 2) {
            if (m.group(g) == null) continue;
            long a = parseRef(m.group(g));
            long b = m.group(g + 1) == null ? a : parseRef(m.group(g + 1));
            max = Math.max(max, Math.max(a, b));
        }
        if (max < 0) return false;
        return cardsOut <= 0 || max > cardsOut;
    }

    /** Saturating parse so an absurdly long digit run is treated as out-of-range, not a crash. */
    private static long parseRef(String digits) {
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Rejoin seams with punctuation-aware spacing.
     * After a removed ref we hit another word → one space.
     * Before/after trailing punctuation or line breaks → no stray gap.
     */
    private static String tidySeams(String s) {
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != SEAM) {
                out.append(c);
                i++;
                continue;
            }
            // Drop inline spaces left by the removed ref.
            int keep = out.length();
            while (keep > 0 && isInlineSpace(out.charAt(keep - 1))) keep--;
            int next = i + 1;
            while (next < s.length() && isInlineSpace(s.charAt(next))) next++;
            char prev = keep > 0 ? out.charAt(keep - 1) : '\n';
            char following = next < s.length() ? s.charAt(next) : '\n';
            out.setLength(keep);
            // Space only when neither side is an opening bracket, closing punctuation or line break.
            if (!isClosingPunctuation(following) && following != '\n'
                    && !isOpening(prev) && prev != '\n') {
                out.append(' ');
            }
            i = next;
        }
        return out.toString();
    }

    private static boolean isInlineSpace(char c) {
        return c == ' ' || c == '\t';
    }

    private static boolean isOpening(char c) {
        return c == '(' || c == '[' || c == '（' || c == '【';
    }

    private static boolean isClosingPunctuation(char c) {
        return switch (c) {
            case ',', '.', ':', ';', '!', '?', ')', ']', '}', '，', '。', '、', '：', '；', '！', '？' -> true;
            default -> false;
        };
    }
}
