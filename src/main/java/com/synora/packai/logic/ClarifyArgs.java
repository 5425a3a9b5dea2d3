package com.synora.packai.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synora.packai.client.chat.ChatSession;
import com.synora.packai.config.PackAiConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parse {@code ask_clarify} tool args into a {@link PendingClarify}.
 * Stateless; the side-effecting wrapper {@link #record} holds per-turn/per-chat gates.
 */
public final class ClarifyArgs {
    private ClarifyArgs() {}

    public record PendingClarify(
            String guess,
            List<String> candidates,
            String why
    ) {
        public PendingClarify {
            guess = guess == null ? "" : guess.trim();
            // Empty input becomes the shared empty list. Otherwise List.copyOf makes an
            // unmodifiable copy, which throws on null elements.
            candidates = candidates == null || candidates.isEmpty()
                    ? List.of()
                    : List.copyOf(candidates);
            why = why == null ? "" : why.trim();
        }

        /** Usable = has a guess or at least one candidate. */
        public boolean hasMaterial() {
            return !guess.isBlank() || !candidates.isEmpty();
        }
    }

    public static final int MAX_CANDIDATES = 4;

    /** Oversized raw args are rejected wholesale, never truncated. */
    public static final int RAW_ARGS_MAX_CHARS = 2048;

    public static final String TOOL_OK = "ok";
    public static final String TOOL_LIMIT = "limit";
    public static final String TOOL_MISS = "miss";

    /**
     * Side-effecting clarify record with per-turn + per-chat gates.
     * Returns {@link #TOOL_OK}: stored, output nothing else this turn.
     * Returns {@link #TOOL_LIMIT}: already asked this chat — turn forced to answer now.
     * Returns {@link #TOOL_MISS}: unusable args.
     */
    public static String record(AskLoopState loop, String rawArgsJson) {
        if (loop == null) return TOOL_MISS;
        // Disabled clarify reports a miss rather than a limit, and it leaves the refusal flag
        // untouched.
        if (!PackAiConfig.clarifyEnabled()) return TOOL_MISS;
        // Already asked once this chat: refuse and make the loop answer instead.
        if (ChatSession.clarifyAsked()) {
            loop.setClarifyRefused(true);
            return TOOL_LIMIT;
        }
        PendingClarify pending = parse(rawArgsJson);
        // Unusable args change nothing on the loop: any earlier pending clarify and refusal flag
        // stay as they were.
        if (pending == null || !pending.hasMaterial()) return TOOL_MISS;
        loop.setPendingClarify(pending);
        // Successful clarify supersedes a prior refusal on this loop.
        loop.setClarifyRefused(false);
        return TOOL_OK;
    }

    /**
     * Parse raw tool arguments JSON into a {@link PendingClarify}.
     * Returns null when args are blank, not a JSON object, oversized, or unusable.
     * Never throws — malformed input yields null.
     */
    public static PendingClarify parse(String rawArgsJson) {
        if (rawArgsJson == null || rawArgsJson.isBlank()) return null;
        // Length is checked before any trim, so surrounding whitespace counts toward the cap here.
        // preserveRawArgsJson trims first.
        if (rawArgsJson.length() > RAW_ARGS_MAX_CHARS) return null;
        try {
            JsonElement el = JsonParser.parseString(rawArgsJson);
            if (el == null || !el.isJsonObject()) return null;
            JsonObject o = el.getAsJsonObject();
            String guess = stringField(o, "guess");
            String why = stringField(o, "why");
            List<String> candidates = stringListField(o, "candidates", MAX_CANDIDATES);
            PendingClarify p = new PendingClarify(guess, candidates, why);
            return p.hasMaterial() ? p : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Validate raw {@code ask_clarify} arguments for exact history preservation.
     * Returns the trimmed JSON object when usable; empty when blank, oversized, or not an object.
     */
    public static String preserveRawArgsJson(String argsJson) {
        if (argsJson == null || argsJson.isBlank()) return "";
        // The cap applies to the trimmed text, and the trimmed form is what gets returned, not the
        // original string.
        String trimmed = argsJson.trim();
        if (trimmed.length() > RAW_ARGS_MAX_CHARS) return "";
        try {
            JsonElement el = JsonParser.parseString(trimmed);
            if (el == null || !el.isJsonObject()) return "";
            return trimmed;
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String stringField(JsonObject o, String key) {
        if (o == null || key == null || !o.has(key)) return "";
        JsonElement e = o.get(key);
        // Numbers and booleans are primitives, so they come back in string form. Objects and
        // arrays yield empty.
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return "";
        try {
            return e.getAsString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Extract {@code array} of strings, capped to {@code max} entries. Non-array → empty list. */
    private static List<String> stringListField(JsonObject o, String key, int max) {
        if (o == null || key == null || !o.has(key) || max <= 0) return List.of();
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) return List.of();
        JsonArray arr = e.getAsJsonArray();
        ArrayList<String> out = new ArrayList<>(Math.min(arr.size(), max));
        for (JsonElement item : arr) {
            // The cap counts kept entries only, so blank or non-string items do not use up one of
            // the four slots.
            if (out.size() >= max) break;
            if (item == null || item.isJsonNull() || !item.isJsonPrimitive()) continue;
            try {
                String s = item.getAsString().trim();
                if (!s.isBlank()) out.add(s);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Mod namespace for an Item ID like {@code "create:andesite_alloy"} → {@code "create"}.
     * Returns empty string for inputs without a namespace prefix.
     */
    public static String modOf(String idOrLabel) {
        if (idOrLabel == null || idOrLabel.isBlank()) return "";
        String s = idOrLabel.trim();
        int colon = s.indexOf(':');
        // colon <= 0 rejects both a missing colon and a leading one such as ":gear". For example,
        // " Create:gear" gives "create".
        if (colon <= 0) return "";
        return s.substring(0, colon).toLowerCase(Locale.ROOT);
    }
}
