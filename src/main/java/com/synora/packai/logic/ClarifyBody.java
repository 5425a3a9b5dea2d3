package com.synora.packai.logic;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build the body of a {@code [Clarify]} reply from tool args.
 *
 * <ul>
 *   <li>{@code guess} set → single-slot confirm using the item label.
 *       {@code candidates} (if also set) are ignored — guess wins.</li>
 *   <li>{@code guess} blank + {@code candidates} set → up to N lines,
 *       each a display label + mod namespace hint.</li>
 *   <li>Both blank → localized "couldn't decide" body.</li>
 * </ul>
 */
public final class ClarifyBody {
    private ClarifyBody() {}

    public static String build(AskLoopState loop, Map<String, String> displayByRaw) {
        // Without a loop there is no reply language, so the unclear body uses whatever normalize
        // yields for null.
        if (loop == null) return buildUnclear(ReplyLang.normalize(null));
        String lang = loop.lang();
        ClarifyArgs.PendingClarify pending = loop.pendingClarify();
        if (pending == null) return buildUnclear(lang);
        return buildFrom(pending.guess(), pending.candidates(), displayByRaw, lang, pending.why());
    }

    /**
     * True when clarify was refused this loop and the model still emitted nothing.
     * Caller shows the unclear body + uncertain mark instead.
     */
    public static boolean clarifyRefusedBlank(AskLoopState loop, String answer) {
        return loop != null
                && loop.clarifyRefused()
                && (answer == null || answer.isBlank());
    }

    /** Fallback when the model ends a refused-clarify turn with empty text. */
    public static String buildFallback(AskLoopState loop, Map<String, String> displayByRaw) {
        String lang = loop == null ? ReplyLang.normalize(null) : loop.lang();
        return buildUnclear(lang);
    }

    /** Unit-test seam: labels already resolved. Guess wins when both set. */
    static String buildFrom(String guess, List<String> candidates,
                            Map<String, String> displayByRaw, String lang) {
        return buildFrom(guess, candidates, displayByRaw, lang, "");
    }

    /**
     * Unit-test seam with model {@code why}. Gates apply:
     * <ul>
     *   <li>blanked when {@code why} contains an id-shape ({@code namespace:path}),</li>
     *   <li>blanked when it contains a marker such as {@code [[}, {@code {{}, {@code <!--},
     *       {@code [Sources]} or a chat-template token {@code <|},</li>
     *   <li>truncated to 160 chars,</li>
     *   <li>hidden when its script does not match the reply language.</li>
     * </ul>
     */
    static String buildFrom(String guess, List<String> candidates,
                            Map<String, String> displayByRaw, String lang, String why) {
        WhyPick pick = sanitizeWhy(why);
        String w = pick.text();
        // A truncated why is still shown. Only a blanked why or one in the wrong script is
        // dropped.
        boolean showWhy = !w.isBlank() && !langMismatch(w, lang);
        String core = buildFromCore(guess, candidates, displayByRaw, lang);
        if (!showWhy) return core;
        // If the localized core text is blank, the why stands alone instead of being followed by
        // an empty line.
        if (core.isBlank()) return w;
        return w + "\n" + core;
    }

    /** Sanitized {@code why} text and the reason it was blanked or truncated (empty when kept as is). */
    record WhyPick(String text, String reason) {}

    /**
     * Both sides need at least two characters, so "create:gear" and even a time like "10:30"
     * match, while "a:bc" does not.
     */
    private static final Pattern ID_SHAPE = Pattern.compile(
            "(?i)\\b[a-z0-9_]{2,}:[a-z0-9_/]{2,}\\b");
    /** Localized sources header. */
    private static final String SRC_HEADER_ZH = "【來源】";
    /** Crude CJK presence check — sufficient for zh vs en gating. */
    private static final Pattern CJK = Pattern.compile("[\\u4e00-\\u9fff]");

    static WhyPick sanitizeWhy(String why) {
        if (why == null) return new WhyPick("", "empty");
        String w = why.trim();
        if (w.isEmpty()) return new WhyPick("", "empty");
        if (containsForbiddenMarker(w)) return new WhyPick("", "marker");
        if (ID_SHAPE.matcher(w).find()) return new WhyPick("", "id");
        // For example, a 200-char why keeps its first 160 chars and is marked truncated.
        if (w.length() > 160) return new WhyPick(w.substring(0, 160), "truncated");
        return new WhyPick(w, "");
    }

    static boolean langMismatch(String why, String lang) {
        if (why == null || why.isBlank()) return false;
        String norm = lang == null ? "" : lang.trim().toLowerCase(Locale.ROOT);
        boolean hasCjk = CJK.matcher(why).find();
        // Any zh code needs at least one CJK ideograph, and every other code, blank included,
        // needs none. Only the basic ideograph block is checked, so kana-only text counts as
        // non-CJK.
        if (norm.startsWith("zh")) return !hasCjk;
        // en / unknown non-zh → reject CJK text as wrong language
        return hasCjk;
    }

    private static boolean containsForbiddenMarker(String w) {
        if (w.contains("[[") || w.contains("{{")) return true;
        if (w.contains("<!--") || w.contains("-->")) return true;
        if (w.contains("[Sources]") || w.contains(SRC_HEADER_ZH)) return true;
        // § starts Minecraft formatting codes in chat text.
        if (w.contains("§")) return true;
        if (w.contains("```")) return true;
        if (w.contains("<|") || w.contains("＜｜")) return true;
        // A blank line is refused so the why stays a single paragraph. Single newlines pass.
        if (w.contains("\n\n")) return true;
        return false;
    }

    private static String buildFromCore(String guess, List<String> candidates,
                                        Map<String, String> displayByRaw, String lang) {
        String g = guess == null ? "" : guess.trim();
        List<String> cands = candidates == null ? List.of() : candidates;
        Map<String, String> names = displayByRaw == null ? Map.of() : displayByRaw;

        if (!g.isBlank()) {
            // The trimmed guess is used as the lookup key, and an id with no display entry is
            // shown as written.
            String label = names.getOrDefault(g, g);
            return ReplyLang.tr(lang, "packai.reply.clarify.confirm", label).trim();
        }

        if (!cands.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(ReplyLang.tr(lang, "packai.reply.clarify.which").trim());
            int n = 0;
            for (String raw : cands) {
                if (raw == null || raw.isBlank()) continue;
                // The count is capped again because this seam can receive lists that did not come
                // through parse. Blanks are skipped before counting, so numbering stays
                // contiguous.
                if (n >= ClarifyArgs.MAX_CANDIDATES) break;
                n++;
                String label = names.getOrDefault(raw.trim(), raw.trim());
                String mod = ClarifyArgs.modOf(raw);
                // Without a namespace the hint repeats the label. For example, raw "gear" renders
                // as "1) gear — gear".
                if (mod.isBlank()) mod = label;
                if (sb.length() > 0) sb.append('\n');
                sb.append(String.format(Locale.ROOT, "%d) %s — %s", n, label, mod));
            }
            return sb.toString().trim();
        }

        return buildUnclear(lang);
    }

    /** Both guess + candidates empty — honest we can't answer. */
    static String buildUnclear(String lang) {
        return ReplyLang.tr(lang, "packai.reply.clarify.unclear").trim();
    }

    /** Localized "uncertain" marker text. */
    public static String uncertainMark(String lang) {
        return ReplyLang.tr(lang, "packai.reply.clarify.uncertain").trim();
    }

    /** Append the "uncertain" marker to an answer body unless it is already there. */
    public static String appendUncertain(String body, String lang) {
        String mark = uncertainMark(lang);
        if (mark.isBlank()) return body == null ? "" : body;
        String base = body == null ? "" : body.trim();
        if (base.isBlank()) return mark;
        // Using contains rather than endsWith means a mark anywhere in the body stops a second one
        // from being added.
        if (base.contains(mark)) return base;
        return base + "\n" + mark;
    }

    /**
     * Whether an answer should carry the uncertain mark: clarify enabled, online,
     * already asked, and no local material found.
     */
    public static boolean shouldMarkUncertain(boolean clarifyEnabled,
                                              boolean offline,
                                              boolean clarifyAsked,
                                              boolean hasLocalMaterial) {
        return clarifyEnabled && !offline && clarifyAsked && !hasLocalMaterial;
    }

    /**
     * Attach the localized uncertain marker after the answer body and before
     * {@link ReplySources#HEADER}, or at the end when there is no sources footer.
     */
    public static String appendUncertainBeforeFooter(String body, String lang) {
        String mark = uncertainMark(lang);
        if (mark.isBlank()) return body == null ? "" : body;
        String base = body == null ? "" : body;
        if (base.contains(mark)) return base;
        Matcher footer = ReplySources.HEADER.matcher(base);
        if (!footer.find()) {
            // Without a footer the whole body is trimmed. With one, only the text before the
            // header is trimmed.
            String trimmed = base.trim();
            if (trimmed.isEmpty()) return mark;
            return trimmed + "\n" + mark;
        }
        int at = footer.start();
        // Trailing whitespace before the footer is dropped. For example, "Answer\n\n" + header
        // becomes "Answer\n" + mark + "\n" + header.
        String pre = base.substring(0, at).stripTrailing();
        String post = base.substring(at);
        StringBuilder out = new StringBuilder();
        if (!pre.isEmpty()) out.append(pre).append('\n');
        out.append(mark);
        // This newline is added only when the matched header text does not already begin with one,
        // so the mark never shares a line with it.
        if (!post.startsWith("\n")) out.append('\n');
        out.append(post);
        return out.toString();
    }
}
