package com.synora.packai.logic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.SharedConstants;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persists and restores the derived {@link ObtainGraph} at
 * {@code <gameDir>/config/packai/obtain_graph_cache.json} (or its {@code .gz} sidecar).
 *
 * <p>{@code SCHEMA_VERSION} is written as the {@code "schemaVersion"} JSON key.
 *
 * <ul>
 *   <li>{@link LoadKind#HIT} — fingerprint matches and the cached recipe count equals
 *       the live count.</li>
 *   <li>{@link LoadKind#HIT_TOLERANT} — fingerprint matches and the count differs by at
 *       most {@link #RECIPE_COUNT_TOLERANCE}.</li>
 *   <li>{@link LoadKind#MISS} — no file, fingerprint differs, or the count diverges by
 *       more than {@link #RECIPE_COUNT_TOLERANCE}.</li>
 *   <li>{@link LoadKind#CORRUPT} — bad schema or undecodable graph.</li>
 *   <li>{@link LoadKind#STALE} is not produced here.</li>
 * </ul>
 */
public final class ObtainGraphCache {

    /** Schema version of the cache file. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Builder-logic version, baked into the fingerprint so caches written by older
     * {@link ObtainGraph} build / serialize logic no longer match.
     */
    public static final int BUILDER_VERSION = 4;

    /**
     * Largest live-vs-cached recipe-count delta that still reuses a fingerprint-matched
     * cache ({@link LoadKind#HIT_TOLERANT}); a larger delta classifies as MISS.
     */
    static final int RECIPE_COUNT_TOLERANCE = 32;

    /**
     * Hard size cap on the written cache payload. {@link #tryLoad} does not enforce it.
     */
    public static final int MAX_CACHE_BYTES = 8 * 1024 * 1024;

    /**
     * Sidecar {@code .gz} compression threshold.
     *
     * <p>Serialized JSON at or below this size is written plain to the base path and the
     * sidecar is deleted; above it the JSON is GZIP-compressed into
     * {@code obtain_graph_cache.json.gz} and the base file is deleted. Loading tries the
     * {@code .gz} sidecar first, then the base path.
     */
    public static final int GZIP_THRESHOLD_BYTES = 2 * 1024 * 1024;

    /** Test-only override for {@link #GZIP_THRESHOLD_BYTES} (avoid slow 2 MB fixtures). */
    static int harnessGzipThresholdBytes = -1;

    /** Effective threshold for write path — {@link #harnessGzipThresholdBytes} when {@code >= 0}. */
    static int effectiveGzipThresholdBytes() {
        // A negative value, the default -1, means no override. 0 is a valid override that sends
        // every non-empty payload to the .gz sidecar, since the test is length > threshold.
        return harnessGzipThresholdBytes >= 0 ? harnessGzipThresholdBytes : GZIP_THRESHOLD_BYTES;
    }

    /**
     * Outcome of {@link #tryLoad}, carried by the {@code obtain.cache_load=} marker.
     */
    public enum LoadKind {
        /** Fingerprint + recipe-count match, graph decoded. */
        HIT,
        /**
         * Fingerprint matched but the live recipe count diverged ≤ {@value
         * ObtainGraphCache#RECIPE_COUNT_TOLERANCE}; the disk graph is reused.
         */
        HIT_TOLERANT,
        /** No cache file, fingerprint differs, or the recipe count diverged too far. */
        MISS,
        /** Legacy name; not produced by this class. */
        STALE,
        /** Schema mismatch or undecodable graph. Never throws. */
        CORRUPT
    }

    /**
     * Result of a load attempt. {@code graph} is non-null only for {@link LoadKind#HIT}
     * / {@link LoadKind#HIT_TOLERANT}; {@code cachedRecipeCount} is the count stored in
     * the cache file for those kinds and {@code -1} otherwise.
     */
    public record LoadResult(LoadKind kind, ObtainGraph graph, int cachedRecipeCount) {
        /** 2-arg form — the count is unknown. */
        public LoadResult(LoadKind kind, ObtainGraph graph) {
            // -1 is the same unknown-count value that the non-hit kinds carry.
            this(kind, graph, -1);
        }

        /** Only HIT / HIT_TOLERANT carry a graph. */
        public LoadResult {
            // This compact constructor also runs for the 2-arg form. A graph passed with MISS,
            // STALE or CORRUPT is dropped, so graph != null implies HIT or HIT_TOLERANT.
            graph = (kind == LoadKind.HIT || kind == LoadKind.HIT_TOLERANT) ? graph : null;
        }
    }

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ObtainGraphCache() {}

    /** Default cache path: {@code <gameDir>/config/packai/obtain_graph_cache.json}. */
    public static Path cacheFile(Path gameDir) {
        return gameDir.resolve("config").resolve("packai").resolve("obtain_graph_cache.json");
    }

    /** Default cache path resolved from the live game directory. */
    public static Path defaultCacheFile() {
        return cacheFile(FMLPaths.GAMEDIR.get());
    }

    /** Sidecar .gz path from base cache path — {@code <base>.gz}. */
    static Path gzipCachePath(Path jsonCacheFile) {
        // The suffix is appended, not substituted, so obtain_graph_cache.json becomes
        // obtain_graph_cache.json.gz.
        return Path.of(jsonCacheFile.toString() + ".gz");
    }

    /** Fingerprint for {@code gameDir}; same as {@link #computeFingerprint(Path, int)} with count 0. */
    public static String computeFingerprint(Path gameDir) {
        // recipeCount is not a segment, so every count gives the same string.
        return computeFingerprint(gameDir, 0);
    }

    /**
     * Mod/KubeJS environment stamp + MC version + Forge version + schema version +
     * builder version + datapack-dir hash, with the {@code "notags"} tag segment.
     * {@code recipeCount} is not part of the fingerprint; the count is checked
     * separately on load.
     */
    public static String computeFingerprint(Path gameDir, int recipeCount) {
        String modsStamp = computeEnvironmentStamp(gameDir);
        String mcVersion = SharedConstants.m_183709_().getName();
        String forgeVersion = forgeVersionString();
        String datapackHash = datapackDirHash(gameDir);
        // The fingerprint has seven '|'-separated segments: mods stamp, MC, Forge, schema,
        // builder, datapack hash and "notags". Example: "<16 hex>|<mc>|<forge>|1|4|<40
        // hex>|notags".
        return joinFingerprint(modsStamp, mcVersion, forgeVersion, datapackHash);
    }

    /**
     * Short hash over every item tag name and its element count, sorted by tag name
     * so the result is deterministic across runs of the same state.
     */
    public static String computeTagsStamp() {
        ITagManager<Item> tagMgr = ForgeRegistries.ITEMS.tags();
        java.util.List<String> lines = new java.util.ArrayList<>();
        tagMgr.getTagNames()
                .sorted(java.util.Comparator.comparing(k -> k.f_203868_().toString()))
                .forEach(key -> {
                    ITag<Item> tag = tagMgr.getTag(key);
                    // A null tag counts as 0, so its name still contributes a line.
                    int size = tag != null ? tag.size() : 0;
                    lines.add(key.f_203868_().toString() + ":" + size);
                });
        // Sorting the full "name:size" strings fixes one order regardless of how the tag stream
        // was ordered.
        lines.sort(String::compareTo);
        String body = String.join("\n", lines);
        // Only 16 hex chars, that is 64 bits of the SHA-1, are kept.
        return stampHex16(body);
    }

    /**
     * Classifies the cached recipe count against the live one:
     *
     * <ul>
     *   <li>{@link LoadKind#HIT}: counts are equal.</li>
     *   <li>{@link LoadKind#HIT_TOLERANT}: {@code |diskCount − wantRecipeCount|
     *       <= }{@link #RECIPE_COUNT_TOLERANCE}.</li>
     *   <li>{@link LoadKind#MISS}: the divergence exceeds the tolerance.</li>
     * </ul>
     */
    static LoadKind classifyRecipeCountForLoad(int diskRecipeCount, int wantRecipeCount) {
        // Example: disk 1000 and live 1032 gives delta 32, which is HIT_TOLERANT. Live 1033 gives
        // delta 33, which is MISS.
        int delta = Math.abs(diskRecipeCount - wantRecipeCount);
        // The MISS test runs first, so the zero-delta HIT is reached only when the delta is within
        // tolerance.
        if (delta > RECIPE_COUNT_TOLERANCE) return LoadKind.MISS;
        if (delta == 0) return LoadKind.HIT;
        return LoadKind.HIT_TOLERANT;
    }

    /** True once the {@code #forge:ingots/iron} sentinel tag has members. */
    public static boolean tagsLookReady() {
        return sentinelIronIngotTagSize() > 0;
    }

    /**
     * Size of the {@code #forge:ingots/iron} item tag, or {@code 0} when the tag is
     * absent or empty.
     */
    public static int sentinelIronIngotTagSize() {
        // A null tag and an empty tag both yield 0.
        var tag = ForgeRegistries.ITEMS.tags().getTag(SENTINEL_IRON_INGOTS);
        return tag == null ? 0 : tag.size();
    }

    /**
     * This field is initialized during class initialization like the other static fields. Its
     * place below the methods that read it does not matter, since those run only afterwards.
     */
    private static final TagKey<Item> SENTINEL_IRON_INGOTS = TagKey.m_203882_(
            ForgeRegistries.ITEMS.getRegistryKey(),
            new ResourceLocation("forge", "ingots/iron"));

    /**
     * Pure deterministic joiner over already-gathered scan inputs, with the
     * {@code "notags"} tag segment.
     */
    static String joinFingerprint(String modsStamp, String mcVersion,
            String forgeVersion, String datapackHash) {
        return joinFingerprint(modsStamp, mcVersion, forgeVersion,
                datapackHash, "notags");
    }

    /** Full form including the tag stamp segment, placed last. */
    static String joinFingerprint(String modsStamp, String mcVersion,
            String forgeVersion, String datapackHash, String tagsStamp) {
        // Segment order is part of the stored value, so reordering makes every existing cache a
        // MISS. A null tagsStamp becomes "notags", the same as the 4-arg form.
        return modsStamp + "|" + mcVersion + "|" + forgeVersion
                + "|" + SCHEMA_VERSION + "|" + BUILDER_VERSION + "|"
                + datapackHash + "|"
                + (tagsStamp != null ? tagsStamp : "notags");
    }

    /**
     * Fingerprint match gate: exact equality, both non-null.
     */
    public static boolean fingerprintMatches(String stored, String current) {
        return stored != null && current != null && stored.equals(current);
    }

    /**
     * Attempt a cache load. The fingerprint is compared FIRST; only an exact match
     * proceeds to count-tolerance classification (HIT / HIT_TOLERANT / MISS) and
     * graph rehydration.
     *
     * @return a {@link LoadResult}; {@code HIT}/{@code HIT_TOLERANT} carry the decoded graph.
     */
    public static LoadResult tryLoad(String wantFingerprint, int wantRecipeCount) {
        // This path passes MAX_CACHE_BYTES, but the load path does not check it.
        return tryLoad(defaultCacheFile(), wantFingerprint, wantRecipeCount, MAX_CACHE_BYTES);
    }

    static LoadResult tryLoad(Path file, String wantFingerprint, int wantRecipeCount, long maxBytesIgnored) {
        // A null file or fingerprint gives MISS without touching the disk.
        if (file == null || wantFingerprint == null) {
            LOGGER.info("obtain.cache_load=miss");
            return new LoadResult(LoadKind.MISS, null);
        }
        Path gzFile = gzipCachePath(file);
        // A HIT or HIT_TOLERANT from the sidecar returns at once. A MISS or CORRUPT from it falls
        // through, so a valid plain file still gets a chance.
        if (Files.isRegularFile(gzFile)) {
            LoadResult fromGz = tryLoadFromFile(gzFile, true, wantFingerprint, wantRecipeCount);
            if (fromGz.kind() == LoadKind.HIT || fromGz.kind() == LoadKind.HIT_TOLERANT) {
                return fromGz;
            }
            if (fromGz.kind() == LoadKind.STALE) {
                return fromGz;
            }
        }
        // If the sidecar gave MISS or CORRUPT and there is no plain file, the result is MISS. The
        // sidecar's CORRUPT outcome is not passed on.
        if (!Files.isRegularFile(file)) {
            LOGGER.info("obtain.cache_load=miss");
            return new LoadResult(LoadKind.MISS, null);
        }
        return tryLoadFromFile(file, false, wantFingerprint, wantRecipeCount);
    }

    private static LoadResult tryLoadFromFile(Path file, boolean gzip, String wantFingerprint, int wantRecipeCount) {
        try {
            String raw = readCacheUtf8(file, gzip);
            // A root that is not a JSON object throws here and is reported as CORRUPT by the catch
            // below.
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            // The schema is checked before the fingerprint, so a wrong schema reports CORRUPT even
            // if the fingerprint also differs. A non-numeric schemaVersion throws and also ends as
            // CORRUPT.
            if (!root.has("schemaVersion") || root.get("schemaVersion").getAsInt() != SCHEMA_VERSION) {
                LOGGER.info("obtain.cache.corrupt reason=schema");
                LOGGER.info("obtain.cache_load=corrupt");
                return new LoadResult(LoadKind.CORRUPT, null);
            }
            // A missing fingerprint reads as "". That never equals a fingerprint built by
            // joinFingerprint, which always contains '|' separators.
            String fp = root.has("fingerprint") ? root.get("fingerprint").getAsString() : "";
            if (!fingerprintMatches(fp, wantFingerprint)) {
                // Both full fingerprints are logged, so the differing segment can be read from the
                // log.
                LOGGER.info("obtain.cache_fp=mismatch stored=" + fp + " want=" + wantFingerprint);
                LOGGER.info("obtain.cache_load=miss");
                return new LoadResult(LoadKind.MISS, null);
            }
            // A file without recipeCount reads as -1. With a live count of 31 the delta is 32,
            // which is HIT_TOLERANT; with a live count of 32 or more it is MISS.
            int recipeCount = root.has("recipeCount") ? root.get("recipeCount").getAsInt() : -1;
            // The count is classified before decodeGraph runs, so a count that diverges too far
            // never pays the decode cost.
            LoadKind countKind = classifyRecipeCountForLoad(recipeCount, wantRecipeCount);
            // Count divergence above the tolerance is a MISS (triggers a fresh build).
            if (countKind == LoadKind.MISS) {
                LOGGER.info("obtain.cache_load=miss");
                return new LoadResult(LoadKind.MISS, null);
            }
            ObtainGraph graph = decodeGraph(root);
            if (graph == null) {
                LOGGER.info("obtain.cache.corrupt reason=decode");
                LOGGER.info("obtain.cache_load=corrupt");
                return new LoadResult(LoadKind.CORRUPT, null);
            }
            if (countKind == LoadKind.HIT_TOLERANT) {
                // Count diverged within tolerance: reuse the disk graph and carry the
                // cached count for the caller's marker.
                return new LoadResult(LoadKind.HIT_TOLERANT, graph, recipeCount);
            }
            LOGGER.info("obtain.cache_load=hit edges={}", graph.edgeCount());
            return new LoadResult(LoadKind.HIT, graph, recipeCount);
        } catch (Throwable t) {
            LOGGER.info("obtain.cache.corrupt", t);
            LOGGER.info("obtain.cache_load=corrupt");
            return new LoadResult(LoadKind.CORRUPT, null);
        }
    }

    /**
     * Both branches decode UTF-8, matching the bytes tryWrite produces.
     */
    private static String readCacheUtf8(Path file, boolean gzip) throws java.io.IOException {
        if (!gzip) {
            return Files.readString(file, StandardCharsets.UTF_8);
        }
        try (InputStream raw = Files.newInputStream(file);
                GZIPInputStream in = new GZIPInputStream(raw)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Attempt to persist the graph. Bails (returns 0 bytes written) if serializing fails or
     * the payload would exceed {@link #MAX_CACHE_BYTES}. Returns the byte count written.
     */
    public static long tryWrite(ObtainGraph graph, String fingerprint, int recipeCount) {
        return tryWrite(defaultCacheFile(), graph, fingerprint, recipeCount, MAX_CACHE_BYTES);
    }

    static long tryWrite(Path file, ObtainGraph graph, String fingerprint, int recipeCount, long maxBytes) {
        // 0 is the only failure signal. A successful write always returns a positive byte count.
        if (file == null || graph == null || fingerprint == null) {
            LOGGER.info("obtain.cache_write=error");
            return 0L;
        }
        // This is logged before encoding, so it appears even when the write then fails.
        LOGGER.info("obtain.cache_fp=store fp=" + fingerprint);
        try {
            JsonObject root = encodeGraph(graph, fingerprint, recipeCount);
            String json = GSON.toJson(root);
            byte[] uncompressed = json.getBytes(StandardCharsets.UTF_8);

            // The test is strictly greater. With the default threshold, 2,097,152 bytes of JSON
            // stay plain and 2,097,153 bytes go to the .gz sidecar.
            boolean gzip = uncompressed.length > effectiveGzipThresholdBytes();
            byte[] payload;
            Path target;
            Path gzTarget = gzipCachePath(file);
            if (gzip) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The try-with-resources closes the GZIPOutputStream before toByteArray() is read.
                // Closing writes the GZIP trailer, so reading the buffer inside the block would
                // give a truncated stream.
                try (GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
                    gzos.write(uncompressed);
                }
                payload = baos.toByteArray();
                target = gzTarget;
            } else {
                payload = uncompressed;
                target = file;
            }

            // The cap applies to the bytes actually written, which is the compressed size when
            // gzip is chosen. JSON above 8 MB is still stored if it compresses below the cap.
            if (payload.length > maxBytes) {
                LOGGER.info("obtain.cache_write=skip reason=cap bytes={} limit={}", payload.length, maxBytes);
                return 0L;
            }
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Only one format is kept on disk. Loading tries the .gz sidecar before the plain
            // file, so a leftover sidecar with a matching fingerprint would otherwise be loaded
            // instead of a newer plain file.
            if (gzip) {
                Files.deleteIfExists(file);
            } else {
                Files.deleteIfExists(gzTarget);
            }
            // Files.write with no options creates the file or truncates an existing one.
            Files.write(target, payload);
            // This is the size on disk, the compressed size when gzip was used, not the JSON
            // length.
            return payload.length;
        } catch (Throwable t) {
            LOGGER.info("obtain.cache_write=error", t);
            return 0L;
        }
    }

    // ---- Encode (ObtainGraph → JSON) ----

    static JsonObject encodeGraph(ObtainGraph graph, String fingerprint, int recipeCount) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("fingerprint", fingerprint);
        root.addProperty("recipeCount", recipeCount);
        // builtAt changes on every write, so two writes of the same graph never give identical
        // bytes. It is not read back on load.
        root.addProperty("builtAt", Long.toString(System.currentTimeMillis()));
        root.addProperty("edgeCount", graph.edgeCount());
        root.addProperty("edgesWithFluids", graph.edgesWithFluids());
        root.addProperty("fluidOnlyEdges", graph.fluidOnlyEdges());
        root.addProperty("distinctFluids", graph.distinctFluids());
        root.addProperty("containerSuspects", graph.containerSuspects());
        root.addProperty("fluidUnresolvedEdges", graph.fluidUnresolvedEdges());
        root.addProperty("completeFlipEnabled", graph.completeFlipEnabled());

        JsonArray items = new JsonArray();
        java.util.List<String> known = new java.util.ArrayList<>();
        // The ids are sorted so the written order does not depend on the set's iteration order.
        for (Item item : graph.knownItems()) known.add(ObtainGraph.itemKey(item));
        known.sort(String::compareTo);
        for (String id : known) items.add(id);
        root.add("items", items);

        JsonArray edges = new JsonArray();
        List<Item> outputs = new ArrayList<>(graph.byOutput().keySet());
        // Outputs are sorted by item key, and edges under one output keep their list order.
        outputs.sort(java.util.Comparator.comparing(ObtainGraph::itemKey));
        for (Item output : outputs) {
            for (ObtainGraph.Edge e : graph.byOutput().get(output)) {
                edges.add(encodeEdge(e));
            }
        }
        root.add("edges", edges);

        // Serialize the fluid-producer index grouped by fluid id (fluid ids sorted;
        // edges in their list order).
        JsonArray fluidProducers = new JsonArray();
        List<String> fluidIds = new ArrayList<>(graph.fluidProducers().keySet());
        fluidIds.sort(String::compareTo);
        for (String fluidId : fluidIds) {
            JsonObject block = new JsonObject();
            block.addProperty("fluidId", fluidId);
            JsonArray feList = new JsonArray();
            for (ObtainGraph.FluidEdge fe : graph.fluidProducers().get(fluidId)) {
                feList.add(encodeFluidEdge(fe));
            }
            block.add("edges", feList);
            fluidProducers.add(block);
        }
        root.add("fluidProducers", fluidProducers);
        return root;
    }

    private static JsonObject encodeEdge(ObtainGraph.Edge e) {
        JsonObject o = new JsonObject();
        o.addProperty("recipeId", e.recipeId().toString());
        o.addProperty("typeId", e.typeId().toString());
        o.addProperty("output", ObtainGraph.itemKey(e.output()));
        o.addProperty("outputCount", e.outputCount());
        o.add("inputGroups", encodeItemGroups(e.inputGroups()));
        o.add("inputCounts", encodeInputCounts(e.inputCounts()));
        if (e.actionLabel() != null) o.addProperty("actionLabel", e.actionLabel());
        o.add("fluids", encodeFluidReqs(e.fluids()));
        o.add("requirements", encodeRequirements(e.requirements()));
        o.addProperty("inputsPartial", e.inputsPartial());
        return o;
    }

    private static JsonObject encodeFluidEdge(ObtainGraph.FluidEdge fe) {
        JsonObject o = new JsonObject();
        o.addProperty("recipeId", fe.recipeId().toString());
        o.addProperty("typeId", fe.typeId().toString());
        o.addProperty("fluidId", fe.fluidId());
        o.addProperty("amountMb", fe.amountMb());
        o.add("itemGroups", encodeItemGroups(fe.itemGroups()));
        o.add("fluidInputs", encodeFluidReqs(fe.fluidInputs()));
        if (fe.actionLabel() != null) o.addProperty("actionLabel", fe.actionLabel());
        return o;
    }

    /** One count per input slot; a null count is written as 1. */
    private static JsonArray encodeInputCounts(List<Integer> counts) {
        JsonArray arr = new JsonArray();
        if (counts == null) return arr;
        for (Integer c : counts) arr.add(c == null ? 1 : c);
        return arr;
    }

    private static JsonArray encodeItemGroups(List<List<Item>> groups) {
        JsonArray arr = new JsonArray();
        if (groups == null) return arr;
        for (List<Item> group : groups) {
            JsonArray g = new JsonArray();
            // A null group is written as an empty array, so group positions are preserved.
            if (group != null) for (Item item : group) g.add(ObtainGraph.itemKey(item));
            arr.add(g);
        }
        return arr;
    }

    private static JsonArray encodeFluidReqs(List<ObtainGraph.FluidReq> fluids) {
        JsonArray arr = new JsonArray();
        if (fluids == null) return arr;
        for (ObtainGraph.FluidReq fr : fluids) {
            // Null entries are skipped, so the written list can be shorter than the graph's list.
            if (fr == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("fluidId", fr.fluidId());
            o.addProperty("amountMb", fr.amountMb());
            arr.add(o);
        }
        return arr;
    }

    private static JsonArray encodeRequirements(List<ObtainGraph.Requirement> reqs) {
        JsonArray arr = new JsonArray();
        if (reqs == null) return arr;
        for (ObtainGraph.Requirement r : reqs) {
            if (r == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("kind", r.kind());
            o.addProperty("id", r.id());
            o.addProperty("amount", r.amount());
            // The unit key is omitted when null. decodeRequirements reads it back as "", not null.
            if (r.unit() != null) o.addProperty("unit", r.unit());
            arr.add(o);
        }
        return arr;
    }

    // ---- Decode (JSON → ObtainGraph) ----

    /**
     * Rebuild a frozen graph via {@link ObtainGraph#fromCached}. Each id is resolved to
     * the live item; edges whose output no longer resolves are dropped. Returns
     * {@code null} on any decode failure (the caller treats it as corrupt).
     */
    static ObtainGraph decodeGraph(JsonObject root) {
        try {
            // Header fields are read without presence checks so a missing field
            // throws and the decode fails instead of defaulting to zero.
            int edgeCount = root.get("edgeCount").getAsInt();
            int edgesWithFluids = root.get("edgesWithFluids").getAsInt();
            int fluidOnlyEdges = root.get("fluidOnlyEdges").getAsInt();
            int distinctFluids = root.get("distinctFluids").getAsInt();
            int containerSuspects = root.get("containerSuspects").getAsInt();
            int fluidUnresolvedEdges = root.get("fluidUnresolvedEdges").getAsInt();
            boolean completeFlipEnabled = root.get("completeFlipEnabled").getAsBoolean();

            Set<Item> knownItems = new LinkedHashSet<>();
            // A missing items array decodes as empty, unlike the header fields above.
            if (root.has("items")) {
                for (JsonElement el : root.getAsJsonArray("items")) {
                    Item item = resolveItem(el.getAsString());
                    if (item != null) knownItems.add(item);
                }
            }

            Map<Item, List<ObtainGraph.Edge>> byOutput = new LinkedHashMap<>();
            int decodedEdges = 0;
            if (root.has("edges")) {
                for (JsonElement el : root.getAsJsonArray("edges")) {
                    ObtainGraph.Edge edge = decodeEdge(el.getAsJsonObject());
                    if (edge == null) continue; // undecodable or output unresolved → drop the edge
                    decodedEdges++;
                    byOutput.computeIfAbsent(edge.output(), k -> new ArrayList<>()).add(edge);
                    // Edge outputs join knownItems even if they are absent from the items array.
                    knownItems.add(edge.output());
                }
            }
            Map<Item, List<ObtainGraph.Edge>> frozen = new LinkedHashMap<>();
            for (Map.Entry<Item, List<ObtainGraph.Edge>> e : byOutput.entrySet()) {
                // List.copyOf yields unmodifiable lists for the frozen graph.
                frozen.put(e.getKey(), List.copyOf(e.getValue()));
            }

            // Rebuild the fluid-producer index, one block per fluid id.
            Map<String, List<ObtainGraph.FluidEdge>> fluidProducers = new LinkedHashMap<>();
            if (root.has("fluidProducers")) {
                for (JsonElement blockEl : root.getAsJsonArray("fluidProducers")) {
                    JsonObject block = blockEl.getAsJsonObject();
                    // A block without fluidId throws and fails the whole decode, so the cache is
                    // CORRUPT. A bad edge, by contrast, is only dropped.
                    String fluidId = block.get("fluidId").getAsString();
                    List<ObtainGraph.FluidEdge> list = new ArrayList<>();
                    if (block.has("edges")) {
                        for (JsonElement feEl : block.getAsJsonArray("edges")) {
                            ObtainGraph.FluidEdge fe = decodeFluidEdge(feEl.getAsJsonObject());
                            // A fluid edge that fails to decode is dropped without a log line,
                            // unlike decodeEdge.
                            if (fe != null) list.add(fe);
                        }
                    }
                    // If two blocks carry the same fluidId, the later block replaces the earlier
                    // one.
                    fluidProducers.put(fluidId, List.copyOf(list));
                }
            }

            // Dropped edges are tolerated, but a mismatch with the header count is logged.
            if (decodedEdges != edgeCount) {
                LOGGER.warn("obtain.cache.decode count_mismatch header={} decoded={}",
                        edgeCount, decodedEdges);
            }
            // The header counts, not decodedEdges, are passed on. Example: a header of 120 with
            // 118 decoded logs a warning and still builds the graph with edgeCount 120.
            return ObtainGraph.fromCached(frozen, fluidProducers, knownItems,
                    edgeCount, edgesWithFluids, fluidOnlyEdges, distinctFluids,
                    containerSuspects, fluidUnresolvedEdges, completeFlipEnabled);
        } catch (Throwable t) {
            LOGGER.info("obtain.cache.corrupt reason=graph", t);
            return null;
        }
    }

    private static ObtainGraph.Edge decodeEdge(JsonObject o) {
        try {
            // An invalid id makes the ResourceLocation constructor throw, and the edge is dropped
            // with a warning.
            ResourceLocation recipeId = new ResourceLocation(o.get("recipeId").getAsString());
            ResourceLocation typeId = new ResourceLocation(o.get("typeId").getAsString());
            Item output = resolveItem(o.get("output").getAsString());
            // An unresolved output drops the edge without a log line.
            if (output == null) return null;
            int outputCount = o.get("outputCount").getAsInt();
            // Absent or non-array inputGroups / inputCounts decode as empty.
            List<List<Item>> inputGroups = (o.has("inputGroups") && o.get("inputGroups").isJsonArray())
                    ? decodeItemGroups(o.getAsJsonArray("inputGroups")) : List.of();
            List<Integer> inputCounts = (o.has("inputCounts") && o.get("inputCounts").isJsonArray())
                    ? decodeInputCounts(o.getAsJsonArray("inputCounts")) : List.of();
            // actionLabel is optional — absent or JSON null decodes as null.
            String actionLabel = (o.has("actionLabel") && !o.get("actionLabel").isJsonNull())
                    ? o.get("actionLabel").getAsString() : null;
            // An absent fluids or requirements key gives a null array and an empty list. A present
            // but non-array value throws, and the edge is dropped.
            List<ObtainGraph.FluidReq> fluids = decodeFluidReqs(o.getAsJsonArray("fluids"));
            List<ObtainGraph.Requirement> requirements = decodeRequirements(o.getAsJsonArray("requirements"));
            // inputsPartial is optional; absent means false.
            boolean inputsPartial = o.has("inputsPartial") && o.get("inputsPartial").getAsBoolean();
            return new ObtainGraph.Edge(recipeId, typeId, output, outputCount,
                    inputGroups, inputCounts, actionLabel, fluids, requirements, inputsPartial);
        } catch (Throwable t) {
            LOGGER.warn("obtain.cache.decode edge_failed recipe={} err={}",
                    o.has("recipeId") ? o.get("recipeId") : "?", t.toString());
            return null;
        }
    }

    private static ObtainGraph.FluidEdge decodeFluidEdge(JsonObject o) {
        try {
            ResourceLocation recipeId = new ResourceLocation(o.get("recipeId").getAsString());
            ResourceLocation typeId = new ResourceLocation(o.get("typeId").getAsString());
            String fluidId = o.get("fluidId").getAsString();
            int amountMb = o.get("amountMb").getAsInt();
            List<List<Item>> itemGroups = decodeItemGroups(o.getAsJsonArray("itemGroups"));
            List<ObtainGraph.FluidReq> fluidInputs = decodeFluidReqs(o.getAsJsonArray("fluidInputs"));
            String actionLabel = (o.has("actionLabel") && !o.get("actionLabel").isJsonNull())
                    ? o.get("actionLabel").getAsString() : null;
            return new ObtainGraph.FluidEdge(recipeId, typeId, fluidId, amountMb,
                    itemGroups, fluidInputs, actionLabel);
        } catch (Throwable t) {
            return null;
        }
    }

    private static List<List<Item>> decodeItemGroups(JsonArray arr) {
        List<List<Item>> groups = new ArrayList<>();
        // Absent/null = no item inputs.
        if (arr == null) return List.of();
        for (JsonElement gEl : arr) {
            // A group that is not an array throws, which drops the whole edge.
            JsonArray g = gEl.getAsJsonArray();
            List<Item> group = new ArrayList<>();
            for (JsonElement idEl : g) {
                Item item = resolveItem(idEl.getAsString());
                // Unresolved items are removed, so a group can end up empty but keeps its
                // position.
                if (item != null) group.add(item);
            }
            groups.add(List.copyOf(group));
        }
        return List.copyOf(groups);
    }

    /** Decodes per-slot counts; a non-numeric entry decodes as 1 so the list keeps one entry per slot. */
    private static List<Integer> decodeInputCounts(JsonArray arr) {
        List<Integer> out = new ArrayList<>();
        if (arr == null) return List.of();
        for (JsonElement el : arr) {
            if (el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
                out.add(el.getAsInt());
            } else {
                out.add(1);
            }
        }
        return List.copyOf(out);
    }

    private static List<ObtainGraph.FluidReq> decodeFluidReqs(JsonArray arr) {
        List<ObtainGraph.FluidReq> out = new ArrayList<>();
        if (arr == null) return List.of();
        for (JsonElement el : arr) {
            // A missing fluidId or amountMb throws, which drops the enclosing edge.
            JsonObject o = el.getAsJsonObject();
            out.add(new ObtainGraph.FluidReq(
                    o.get("fluidId").getAsString(), o.get("amountMb").getAsInt()));
        }
        return List.copyOf(out);
    }

    private static List<ObtainGraph.Requirement> decodeRequirements(JsonArray arr) {
        List<ObtainGraph.Requirement> out = new ArrayList<>();
        if (arr == null) return List.of();
        for (JsonElement el : arr) {
            JsonObject o = el.getAsJsonObject();
            // unit is optional → default "".
            String unit = (o.has("unit") && !o.get("unit").isJsonNull())
                    ? o.get("unit").getAsString() : "";
            out.add(new ObtainGraph.Requirement(
                    o.get("kind").getAsString(), o.get("id").getAsString(),
                    o.get("amount").getAsInt(), unit));
        }
        return List.copyOf(out);
    }

    /** Resolve a registry id back to a live item; {@code null} if it's gone (or the
     *  id is malformed) — the caller drops just that item. */
    private static Item resolveItem(String id) {
        // Null and blank ids are treated as unresolvable without a registry lookup.
        if (id == null || id.isBlank()) return null;
        // A null key is treated as unresolvable.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) {
            return null;
        }
        // Forge answers air for an id that is gone.
        Item item = ForgeRegistries.ITEMS.getValue(key);
        return item == Items.f_41852_ ? null : item;
    }

    /** 16-hex stamp over the installed mod jars and KubeJS server/client scripts;
     *  {@code "unknown"} when neither source yields any line.
     *
     *  <ul>
     *    <li>{@code <mods dir>/*.jar} from {@link FMLPaths#MODSDIR}: name + size.</li>
     *    <li>{@code <gameDir>/kubejs/server_scripts/**.js} + {@code .../client_scripts/**.js}:
     *        relative path + size + content SHA-1.</li>
     *  </ul>
     */
    static String computeEnvironmentStamp(Path gameDir) {
        java.util.List<String> modLines = modJarLines();
        java.util.List<String> kubeLines = kubeJsScriptLines(gameDir);

        // Sort each source so the JOIN order stays deterministic.
        modLines.sort(String::compareTo);
        kubeLines.sort(String::compareTo);

        StringBuilder body = new StringBuilder();
        if (!modLines.isEmpty()) body.append(String.join("\n", modLines));
        if (!kubeLines.isEmpty()) {
            // The newline separator is added only between the two sources, so script-only input
            // has no leading newline.
            if (body.length() > 0) body.append('\n');
            body.append(String.join("\n", kubeLines));
        }
        // With no mod lines and no script lines, the stamp is the literal "unknown" rather than a
        // hash.
        if (body.length() == 0) return "unknown";
        return stampHex16(body.toString());
    }

    /** Per-jar line {@code <jarName>:<size>} for the {@code .jar} files in the mods directory,
     *  read from the file system. */
    private static java.util.List<String> modJarLines() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        try {
            Path modsDir = FMLPaths.MODSDIR.get();
            if (modsDir == null || !Files.isDirectory(modsDir)) return lines;
            try (java.util.stream.Stream<Path> stream = Files.list(modsDir)) {
                stream.filter(p -> {
                    // The ".jar" match ignores case, so "Foo.JAR" counts. The name is written with
                    // its original case.
                    String name = p.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                    return name.endsWith(".jar") && Files.isRegularFile(p);
                }).forEach(p -> {
                    try {
                        // Jar contents are not read; only the file name and byte size enter the
                        // line.
                        lines.add(p.getFileName().toString() + ":" + Files.size(p));
                    } catch (IOException ignored) {
                        // skip on size-read IO error
                    }
                });
            }
        } catch (Throwable t) {
            LOGGER.info("obtain.cache mods stamp failed", t);
        }
        return lines;
    }

    /** Per-file line {@code <relPath>:<size>:<sha1Of(content)>} for {@code <gameDir>/kubejs/.../*.js},
     *  so a script content edit changes the stamp. */
    private static java.util.List<String> kubeJsScriptLines(Path gameDir) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        if (gameDir == null) return lines;
        Path kube = gameDir.resolve("kubejs");
        // Both directories are relativized against the kubejs root. Lines therefore start with
        // "server_scripts/" or "client_scripts/", and same-named files in each stay distinct.
        collectKubeJsScripts(kube.resolve("server_scripts"), kube, lines);
        collectKubeJsScripts(kube.resolve("client_scripts"), kube, lines);
        return lines;
    }

    private static void collectKubeJsScripts(Path dir, Path kubeRoot, java.util.List<String> lines) {
        if (!Files.isDirectory(dir)) return;
        try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".js"))
                    .sorted(java.util.Comparator.comparing(p -> kubeRoot.relativize(p).toString()))
                    .forEach(p -> {
                        try {
                            // Separators are normalized to '/' so the same script tree yields the
                            // same lines on every platform.
                            String rel = kubeRoot.relativize(p).toString().replace('\\', '/');
                            long size = Files.size(p);
                            // Files.readString throws on bytes that are not valid UTF-8. That
                            // script is then skipped and adds no line to the stamp.
                            String contentSha = sha1Hex(Files.readString(p, StandardCharsets.UTF_8));
                            lines.add(rel + ":" + size + ":" + contentSha);
                        } catch (IOException ignored) {
                            // skip on read error
                        }
                    });
        } catch (IOException ignored) {
            // skip on walk error
        }
    }

    /** First 16 hex chars of {@code sha1Hex(body)}, or the whole value if shorter. */
    private static String stampHex16(String body) {
        String full = sha1Hex(body);
        // SHA-1 hex is 40 chars, so the shorter branch is taken only for the 7-char "unknown"
        // fallback.
        return full.length() >= 16 ? full.substring(0, 16) : full;
    }

    private static String sha1Hex(String body) {
        try {
            // "SHA-1" is a MessageDigest algorithm every Java platform must provide. Any failure
            // here still returns "unknown".
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] dig = md.digest(body.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(dig);
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * Hash of the datapack directory layout: every regular file's relative path + size,
     * sorted by relative path for determinism. Returns {@code "empty"} when there is no
     * datapack directory or it holds no files, {@code "unknown"} on failure.
     */
    static String datapackDirHash(Path gameDir) {
        try {
            // A null gameDir gives "unknown", while a missing datapacks directory gives "empty".
            // These are two distinct fingerprint segments.
            if (gameDir == null) return "unknown";
            Path dp = gameDir.resolve("datapacks");
            if (!Files.isDirectory(dp)) return "empty";
            java.util.List<String> lines = new java.util.ArrayList<>();
            try (java.util.stream.Stream<Path> walk = Files.walk(dp)) {
                walk.filter(Files::isRegularFile)
                        .sorted(java.util.Comparator.comparing(p -> dp.relativize(p).toString()))
                        .forEach(p -> {
                            try {
                                String rel = dp.relativize(p).toString().replace('\\', '/');
                                // Only the relative path and byte size enter each line. An edit
                                // that keeps a file's size leaves the hash unchanged.
                                lines.add(rel + ":" + Files.size(p));
                            } catch (IOException ignored) {
                                // file vanished between walk + size — skip
                            }
                        });
            }
            if (lines.isEmpty()) return "empty";
            // The lines are re-sorted after '\' is replaced by '/', so the order, and with it the
            // hash, is the same on every platform. The stream sort above used raw platform
            // separators.
            lines.sort(String::compareTo);
            // This segment is the full 40-hex SHA-1, unlike the 16-char mods and tags stamps.
            return sha1Hex(String.join("\n", lines));
        } catch (Throwable t) {
            LOGGER.info("obtain.cache datapack hash failed", t);
            return "unknown";
        }
    }

    private static String forgeVersionString() {
        try {
            // Every step is reflective, so a missing class or method lands in the catch and yields
            // "unknown" instead of failing the fingerprint.
            Class<?> modListCl = Class.forName("net.minecraftforge.fml.ModList");
            Object modList = modListCl.getMethod("get").invoke(null);
            Object opt = modListCl.getMethod("getModContainerById", String.class).invoke(modList, "forge");
            // A null or empty Optional for the "forge" container also gives "unknown".
            if (opt == null) return "unknown";
            boolean present = (boolean) opt.getClass().getMethod("isPresent").invoke(opt);
            if (!present) return "unknown";
            Object container = opt.getClass().getMethod("get").invoke(opt);
            Object info = container.getClass().getMethod("getModInfo").invoke(container);
            Object ver = info.getClass().getMethod("getVersion").invoke(info);
            return ver == null ? "unknown" : ver.toString();
        } catch (Throwable t) {
            // Two runs that both fail here produce the same "unknown" segment, so their
            // fingerprints can still match.
            return "unknown";
        }
    }

}
