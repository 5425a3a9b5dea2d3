/*
 * Looks up reply text in per-language tables that are read lazily from the class path and cached
 * for the life of the process. tr chooses the table for a language code, returns the key when the
 * entry is absent, and otherwise fills printf-like placeholders with a small formatter of its own.
 * The heading, miss and fallback helpers wrap tr and turn a missing key into blank text. normalize
 * and current use the same table lookup to decide whether a language is supported, so the first
 * check of a code also loads its file.
 */
package com.synora.packai.logic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synora.packai.PackAiMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Reply text from the mod's own lang files ({@code assets/packai/lang/<lang>.json} on the class
 * path), without the client's I18n, so the ask worker and the graph worker can localise off the
 * client thread and in a language other than the client's.
 *
 * <p>A language is supported when its lang file exists. {@link #tr} never borrows text from
 * another language: a key the given language lacks comes back as the key itself, which callers
 * (AskHistoryFilter, NbtTypeHint) read as "no translation".</p>
 */
public final class ReplyLang {

    /** The reply language when the client's is unknown or has no lang file. */
    static final String DEFAULT_LANG = "en_us";

    /** Lang code → key → text; a missing or unreadable file caches as an empty table. */
    private static final Map<String, Map<String, String>> TABLES = new ConcurrentHashMap<>();

    private ReplyLang() {
    }

    /**
     * The text of {@code key} in {@code lang} with the args filled in: {@code %s} takes the next
     * arg in order, {@code %N$s} takes arg N, {@code %%} is a percent sign. A placeholder without
     * an arg stays as written (AskHistoryFilter reads the text before the first {@code %s}).
     * Returns the key itself when the language has no such key; a null or blank lang means
     * {@link #DEFAULT_LANG}.
     */
    public static String tr(String lang, String key, Object... args) {
        if (key == null) return "";
        // tr only trims and lower-cases; it does not turn '-' into '_' as normalize does. A code
        // such as zh-cn therefore has no table here, and every key comes back as itself.
        String code = lang == null || lang.isBlank() ? DEFAULT_LANG : lang.trim().toLowerCase(Locale.ROOT);
        String template = table(code).get(key);
        if (template == null) return key;
        // A null varargs array, as from tr(lang, key, (Object[]) null), is treated as no args.
        return fill(template, args == null ? new Object[0] : args);
    }

    /** The client's language mapped to a supported reply language; {@link #DEFAULT_LANG} without a client. */
    public static String current() {
        // A client set to "en-GB" is tried as "en_gb" and falls back to DEFAULT_LANG when no such
        // file exists.
        return normalize(clientLanguageCode());
    }

    /**
     * A language code as a supported reply language: lower-cased, {@code -} read as {@code _};
     * null, blank or a language without a lang file gives {@link #DEFAULT_LANG}.
     */
    public static String normalize(String code) {
        if (code == null || code.isBlank()) return DEFAULT_LANG;
        String c = code.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        // An unsupported code is cached as an empty table, so its file is looked for only once per
        // run.
        return table(c).isEmpty() ? DEFAULT_LANG : c;
    }

    /**
     * A readable leaf of a registry id: the path after the namespace and the last {@code /},
     * underscores as spaces. {@code "mymod:tools/iron_gear"} gives {@code "iron gear"}.
     */
    public static String idToLabel(String registryId) {
        if (registryId == null) return "";
        String s = registryId.trim();
        // lastIndexOf keeps only the text after the last colon and last slash. An id with neither
        // is used whole, so "iron_gear" gives "iron gear".
        int colon = s.lastIndexOf(':');
        if (colon >= 0) s = s.substring(colon + 1);
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        return s.replace('_', ' ').trim();
    }

    /** The unknown-item text ({@code packai.reply.unknown_item}). */
    public static String unknownItem(String lang) {
        return tr(lang, "packai.reply.unknown_item");
    }

    /** The "cannot tell how to obtain it" sentence; blank when the language lacks it. */
    public static String obtainUnknown(String lang) {
        return textOrBlank(lang, "packai.reply.obtain_unknown");
    }

    /** The sentence that points at the cards below, swapped in for {@link #obtainUnknown}; blank when missing. */
    public static String cardsBelowOnly(String lang) {
        return textOrBlank(lang, "packai.reply.cards_below_only");
    }

    /** The "how to get" section heading (markdown {@code ## ...}); blank when missing. */
    public static String sectionHowToGet(String lang) {
        return textOrBlank(lang, "packai.reply.section.how_to_get");
    }

    /** The "how to use" section heading (markdown {@code ## ...}); blank when missing. */
    public static String sectionHowToUse(String lang) {
        return textOrBlank(lang, "packai.reply.section.how_to_use");
    }

    /** The fallback body shown when no answer could be produced; blank when missing. */
    public static String askBodyUnavailable(String lang) {
        return textOrBlank(lang, "packai.reply.ask_body_unavailable");
    }

    /**
     * The reason text for an ask miss ({@code llm_empty}, {@code llm_error}, {@code jei_empty},
     * {@code model_miss}), key {@code packai.reply.ask_miss.<reason>}; blank when missing.
     */
    public static String askMissReason(String lang, String reasonKey) {
        if (reasonKey == null || reasonKey.isBlank()) return "";
        // The reason is trimmed before it is appended, so " llm_error " and "llm_error" read the
        // same key.
        return textOrBlank(lang, "packai.reply.ask_miss." + reasonKey.trim());
    }

    /**
     * The client's selected language code ({@code Options.languageCode}), or null without a
     * client. A plain field read, so other threads may call it.
     */
    static String clientLanguageCode() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null) return null;
        return mc.f_91066_.f_92075_;
    }

    /** The untranslated text of a key: blank instead of the key when the language lacks it. */
    private static String textOrBlank(String lang, String key) {
        String s = tr(lang, key);
        // A translation that happens to equal its own key is treated as missing too.
        return key.equals(s) ? "" : s;
    }

    private static Map<String, String> table(String code) {
        // Only plain lang codes name a file; anything else (path characters) has no table.
        if (!code.matches("[a-z0-9_]+")) return Map.of();
        // computeIfAbsent reads each file at most once per code. A failed read caches Map.of() as
        // well, so the file is not retried while the process runs.
        return TABLES.computeIfAbsent(code, c -> readLangJson("assets/packai/lang/" + c + ".json"));
    }

    /**
     * Reads a flat lang JSON object (key → string) from the class path. A missing or unreadable
     * resource gives an empty map; non-string values are skipped. Shared with {@link OfficialDisplay}.
     */
    static Map<String, String> readLangJson(String resourcePath) {
        // try-with-resources closes the stream. A missing resource gives null and an empty table
        // without a warning, while a parse or read error is logged below.
        try (InputStream in = ReplyLang.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) return Map.of();
            JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (root == null || !root.isJsonObject()) return Map.of();
            JsonObject o = root.getAsJsonObject();
            Map<String, String> out = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonElement v = e.getValue();
                // Numbers, booleans, arrays, nested objects and JSON null values are skipped, so
                // only string entries can be looked up.
                if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                    out.put(e.getKey(), v.getAsString());
                }
            }
            // The table is copied into an immutable map before it is shared through the cache
            // across threads.
            return Map.copyOf(out);
        } catch (Exception e) {
            PackAiMod.LOGGER.warn("Pack AI lang file {} unreadable: {}", resourcePath, e.toString());
            return Map.of();
        }
    }

    /** Fills {@code %s}, {@code %N$s} and {@code %%}; see {@link #tr}. */
    private static String fill(String template, Object[] args) {
        // A template with no '%' is returned unchanged, whatever args are given.
        if (template.indexOf('%') < 0) return template;
        StringBuilder sb = new StringBuilder(template.length() + 16);
        int next = 0;
        int n = template.length();
        for (int i = 0; i < n; i++) {
            char c = template.charAt(i);
            // A '%' as the last character has nothing after it and is copied literally.
            if (c != '%' || i + 1 >= n) {
                sb.append(c);
                continue;
            }
            char d = template.charAt(i + 1);
            if (d == '%') {
                sb.append('%');
                i++;
            } else if (d == 's') {
                // Sequential args are used in order, and unmatched ones stay as written: "%s of
                // %s" with the single arg "x" gives "x of %s".
                if (next < args.length) {
                    sb.append(str(args[next++]));
                } else {
                    sb.append("%s");
                }
                i++;
            } else if (Character.isDigit(d)) {
                // Positional form %N$s (1-based); anything else after the digits is copied as is.
                int j = i + 1;
                while (j < n && Character.isDigit(template.charAt(j))) j++;
                // Positional forms read args without moving the sequential counter. With args (a,
                // b), "%2$s" gives "b". "%3$s" and "%0$s" find no arg and are copied as written.
                if (j + 1 < n && template.charAt(j) == '$' && template.charAt(j + 1) == 's') {
                    int index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                    if (index >= 0 && index < args.length) {
                        sb.append(str(args[index]));
                    } else {
                        sb.append(template, i, j + 2);
                    }
                    // i now points at the 's'; the loop's i++ moves past it.
                    i = j + 1;
                } else {
                    // For a form such as "%5d", only the '%' is copied here, and the digits and
                    // letter follow as plain characters, leaving "%5d" intact.
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String str(Object arg) {
        // A null arg fills its placeholder with an empty string rather than "null".
        return arg == null ? "" : String.valueOf(arg);
    }
}
