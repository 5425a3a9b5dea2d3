/*
 * Maps recipe-category uids to lists of machine item ids, and turns those ids into short localized
 * "also needs" reply notes. The map is loaded on the first lookup and then kept in CACHE until
 * invalidate() clears it. The config file is used when it can be read; otherwise the bundled
 * resource is used. notesFor builds on requiredIdsFor. It resolves each id through the item
 * registry and renders the item's display name with ReplyLang.
 */
package com.synora.packai.client.jei;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synora.packai.PackAiMod;
import com.synora.packai.logic.ReplyLang;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Per-category machine requirements.
 *
 * <p>Bundled defaults live in {@code assets/packai/machine_requirements.json};
 * a config override at {@code config/packai/machine_requirements.json} REPLACES
 * the defaults wholesale (not deep-merged).</p>
 */
public final class MachineRequirements {

    /** Lowercased category uid → immutable machine ids. */
    private static volatile Map<String, List<String>> CACHE;

    private MachineRequirements() {
    }

    /**
     * Drop the in-memory cache so the next call reloads from disk / resources.
     */
    public static void invalidate() {
        // Clearing is enough, because the next requiredIdsFor sees null and reloads. A config edit
        // therefore takes effect only after this call.
        CACHE = null;
    }

    /**
     * @return machine item ids required by the category,
     *         or an empty list when the category has no entry. Never null.
     */
    static List<String> requiredIdsFor(String catUid) {
        if (catUid == null) {
            return List.of();
        }
        // The volatile field is read once into a local, so the null check and the lookup use the
        // same map. Two threads arriving together may both load; each gets a complete map and the
        // last write stays.
        Map<String, List<String>> map = CACHE;
        if (map == null) {
            map = loadRequirements();
            CACHE = map;
        }
        // Keys were lowercased when parsed, so lowercasing here makes the lookup case-insensitive.
        // For example, "Mod:Smelting" finds the entry written as "mod:smelting".
        List<String> ids = map.get(catUid.toLowerCase(Locale.ROOT));
        return ids == null ? List.of() : ids;
    }

    /**
     * @return up to two distinct reply {@code also_needs} notes; empty on any error.
     */
    static List<String> notesFor(String catUid) {
        // Any failure, from the registry or from ReplyLang, yields an empty list instead of
        // propagating into reply building.
        try {
            List<String> ids = requiredIdsFor(catUid);
            if (ids.isEmpty()) {
                return List.of();
            }
            String lang = ReplyLang.current();
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            List<String> out = new ArrayList<>();
            for (String id : ids) {
                if (id == null || id.isBlank()) {
                    continue;
                }
                ResourceLocation rl = ResourceLocation.m_135820_(id);
                // Ids this registry check rejects are logged at warn on every call, because the
                // rejection is not cached.
                if (rl == null || !Registry.f_122827_.m_7804_(rl)) {
                    PackAiMod.LOGGER.warn("[packai] machine_requirements bad item id {}", id);
                    continue;
                }
                ItemStack stack = new ItemStack(Registry.f_122827_.m_7745_(rl));
                if (stack.m_41619_()) {
                    continue;
                }
                String note = ReplyLang.tr(lang, "packai.reply.also_needs", stack.m_41786_().getString());
                // Deduplication is by rendered note text, not by id, so two ids whose items share
                // a display name give one note. Example: ids [a, a, b, c] with distinct names give
                // notes for a and b, then the loop stops at the cap of two.
                if (note == null || note.isBlank() || seen.contains(note)) {
                    continue;
                }
                seen.add(note);
                out.add(note);
                if (out.size() >= 2) {
                    break;
                }
            }
            return List.copyOf(out);
        } catch (Throwable t) {
            return List.of();
        }
    }

    /**
     * A config file that exists but holds malformed JSON does not fall back to the bundled
     * resource. The parse error reaches the outer catch, and the resulting empty map is cached by
     * requiredIdsFor until invalidate.
     */
    private static Map<String, List<String>> loadRequirements() {
        try {
            String text = null;
            try {
                Path cfg = FMLPaths.GAMEDIR.get().resolve("config/packai/machine_requirements.json");
                if (Files.isRegularFile(cfg)) {
                    text = Files.readString(cfg, StandardCharsets.UTF_8);
                }
            } catch (Throwable ignored) {
                // A config read failure is not logged; it only sends the load on to the bundled
                // resource.
                text = null;
            }
            if (text == null) {
                try (InputStream in = MachineRequirements.class.getClassLoader()
                        .getResourceAsStream("assets/packai/machine_requirements.json")) {
                    // With neither a readable config nor a bundled resource, the map is empty and
                    // every category has no requirements.
                    if (in == null) {
                        return Map.of();
                    }
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return parseRequirements(text);
        } catch (Throwable t) {
            PackAiMod.LOGGER.debug("machine_requirements load failed: {}", t.toString());
            return Map.of();
        }
    }

    private static Map<String, List<String>> parseRequirements(String text) {
        JsonElement root = JsonParser.parseString(text);
        if (!root.isJsonObject()) {
            return Map.of();
        }
        JsonObject obj = root.getAsJsonObject();
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            // Keys beginning with an underscore are skipped, so they never become categories.
            if (key.startsWith("_")) {
                continue;
            }
            // Lowercasing can make two keys collide; the later one in the file replaces the
            // earlier.
            key = key.toLowerCase(Locale.ROOT);
            JsonElement val = entry.getValue();
            if (val == null || !val.isJsonArray()) {
                continue;
            }
            JsonArray arr = val.getAsJsonArray();
            List<String> ids = new ArrayList<>();
            for (JsonElement el : arr) {
                // Only primitive elements are kept, and getAsString turns numbers and booleans
                // into text too. A value such as 5 is therefore kept as the id "5".
                if (el == null || !el.isJsonPrimitive()) {
                    continue;
                }
                ids.add(el.getAsString());
            }
            // Each list is copied into an immutable one, so callers of requiredIdsFor cannot alter
            // the cache. An empty array stays as an empty entry.
            out.put(key, List.copyOf(ids));
        }
        return out;
    }
}
