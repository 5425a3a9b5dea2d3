/*
 * Holds the settings for building an ObtainGraph and offers two ways to make one: from live client
 * config and the game directory, or from the classpath alone. The classpath path reads a bundled
 * JSON resource and keeps only the non-blank string entries of its "natural" array. Any read or
 * parse failure gives an empty set instead of an exception.
 */
package com.synora.packai.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synora.packai.config.PackAiConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * {@link ObtainGraph} 建圖環境：語系、天然流體、census 開關與遊戲目錄。
 * {@link #clientDefaults()} 读当前 client 设定；{@link #headless()} 仅类路径 fluid_sources。
 */
public record BuildContext(
        String langCode,
        Set<String> naturalFluids,
        boolean census,
        Path gameDir) {

    public BuildContext {
        // A null langCode throws NullPointerException. A null naturalFluids becomes an empty set,
        // and any other set is turned into an unmodifiable copy, so later changes by the caller do
        // not reach the record; Set.copyOf throws if the set holds a null element.
        Objects.requireNonNull(langCode, "langCode");
        naturalFluids = naturalFluids != null ? Set.copyOf(naturalFluids) : Set.of();
    }

    /** Client：沿用 {@link PackAiConfig} 与 {@link ObtainGraph.FluidSources#naturalIds()}。 */
    public static BuildContext clientDefaults() {
        return new BuildContext(
                ReplyLang.current(),
                ObtainGraph.FluidSources.naturalIds(),
                PackAiConfig.obtainCensus(),
                FMLPaths.GAMEDIR.get());
    }

    /** 无 client：英文、类路径天然流体、census 关、无游戏目录。 */
    public static BuildContext headless() {
        return new BuildContext(
                "en_us",
                loadClasspathNaturalFluids(),
                false,
                null);
    }

    private static Set<String> loadClasspathNaturalFluids() {
        // Try-with-resources closes the stream. The catch below covers a missing resource,
        // malformed JSON and I/O errors, and each of these ends in an empty set.
        try (InputStream in = BuildContext.class.getClassLoader()
                .getResourceAsStream("assets/packai/fluid_sources.json")) {
            if (in == null) return Set.of();
            JsonElement root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            Set<String> parsed = parseNaturalFromJson(root);
            // A null result means the root was not an object or had no "natural" array.
            return parsed != null ? Set.copyOf(parsed) : Set.of();
        } catch (Throwable ignored) {
            return Set.of();
        }
    }

    private static Set<String> parseNaturalFromJson(JsonElement root) {
        if (root == null || !root.isJsonObject()) {
            return null;
        }
        JsonObject o = root.getAsJsonObject();
        if (!o.has("natural") || !o.get("natural").isJsonArray()) {
            return null;
        }
        Set<String> out = new LinkedHashSet<>();
        JsonArray arr = o.getAsJsonArray("natural");
        for (JsonElement el : arr) {
            // Numbers, nested objects and nulls in the array are skipped without error. The
            // LinkedHashSet keeps first-seen order and merges duplicates, so ["minecraft:water",
            // 3, "", "minecraft:water"] gives {minecraft:water}.
            if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) continue;
            String id = el.getAsString();
            if (id != null && !id.isBlank()) {
                out.add(id);
            }
        }
        return out;
    }
}
