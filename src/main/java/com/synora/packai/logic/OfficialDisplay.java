/*
 * Finds an item's display name by building its item.* and block.* translation keys and trying them
 * in that order. For the client's language it asks the loaded Language. For any other code it
 * reads that namespace's lang file through ReplyLang and caches the table per namespace and code,
 * so each file is read once. Nothing here touches client-thread state.
 */
package com.synora.packai.logic;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;

/**
 * An item's official display name from its translation keys ({@code item.ns.path}, then
 * {@code block.ns.path}), without the client's I18n or any client-thread state, so the graph
 * worker may call it. The client's language is read through {@link Language}; another language
 * through that language's lang file of the item's namespace on the class path
 * ({@code assets/<ns>/lang/<lang>.json}).
 *
 * <p>Null when no name is known; callers then fall back to {@link ReplyLang#idToLabel} or the
 * unknown-item text.</p>
 */
public final class OfficialDisplay {

    /** A dotted lower-case key of three or more parts, e.g. {@code item.mymod.thing}. */
    private static final Pattern KEY_SHAPE = Pattern.compile("[a-z0-9_-]+(?:\\.[a-z0-9_/-]+){2,}");

    /** "ns|lang" → that namespace's lang table; missing files cache as empty. */
    private static final Map<String, Map<String, String>> NS_TABLES = new ConcurrentHashMap<>();

    private OfficialDisplay() {
    }

    /** The name in the client's current language, or null when unknown. */
    public static String officialName(String itemId) {
        List<String> keys = keysFor(itemId);
        // Empty means the id was blank or unparsable.
        if (keys.isEmpty()) return null;
        Language language = Language.m_128107_();
        if (language == null) return null;
        for (String key : keys) {
            // getOrDefault hands the key back when the language has no entry.
            String v = language.m_6834_(key);
            // A value equal to the key means no entry, so the next key is tried; for example, a
            // block item that has only a block.* entry returns that value.
            if (v != null && !v.isBlank() && !v.equals(key)) return v;
        }
        return null;
    }

    /**
     * The name in {@code lang}: the client's language (or a null/blank lang) reads the loaded
     * {@link Language}, any other reads the namespace's lang file for it. Null when unknown.
     */
    public static String officialName(String itemId, String lang) {
        // Example: with client language en_us, a lang of "EN_US" takes this branch, because the
        // comparison ignores case.
        if (lang == null || lang.isBlank() || isClientLanguage(lang)) {
            return officialName(itemId);
        }
        List<String> keys = keysFor(itemId);
        if (keys.isEmpty()) return null;
        // Lower-cased, so "ZH_TW" and "zh_tw" share one cache entry and one file path.
        String code = lang.trim().toLowerCase(Locale.ROOT);
        // keysFor already parsed this same trimmed id, so the parse succeeds here.
        String ns = ResourceLocation.m_135820_(itemId.trim()).m_135827_();
        Map<String, String> table = nsTable(ns, code);
        for (String key : keys) {
            String v = table.get(key);
            // Unlike the client branch, a value equal to the key is accepted here.
            if (v != null && !v.isBlank()) return v;
        }
        return null;
    }

    /**
     * True when a "name" is really an untranslated key, e.g. {@code item.mymod.thing} or
     * {@code block.minecraft.stone}: dotted lower-case parts, no spaces.
     */
    public static boolean isTranslationKeyShaped(String name) {
        if (name == null) return false;
        String t = name.trim();
        return !t.isEmpty() && KEY_SHAPE.matcher(t).matches();
    }

    /** The item and block translation keys of an id; empty for an unparsable id. */
    private static List<String> keysFor(String itemId) {
        if (itemId == null || itemId.isBlank()) return List.of();
        ResourceLocation rl = ResourceLocation.m_135820_(itemId.trim());
        if (rl == null) return List.of();
        // Nested paths use dots in translation keys: mymod:tools/gear → item.mymod.tools.gear.
        String tail = rl.m_135827_() + "." + rl.m_135815_().replace('/', '.');
        // item.* comes first, so an id with both entries takes its item name.
        return List.of("item." + tail, "block." + tail);
    }

    private static boolean isClientLanguage(String lang) {
        String client = ReplyLang.clientLanguageCode();
        // A missing client code counts as ReplyLang.DEFAULT_LANG before the comparison.
        if (client == null || client.isBlank()) client = ReplyLang.DEFAULT_LANG;
        return client.trim().equalsIgnoreCase(lang.trim());
    }

    private static Map<String, String> nsTable(String ns, String lang) {
        // Only plain namespaces and codes name a resource path.
        if (!ns.matches("[a-z0-9_.-]+") || !lang.matches("[a-z0-9_]+")) return Map.of();
        // computeIfAbsent reads each file once per key and keeps the table for later calls.
        return NS_TABLES.computeIfAbsent(ns + "|" + lang,
                k -> ReplyLang.readLangJson("assets/" + ns + "/lang/" + lang + ".json"));
    }
}
