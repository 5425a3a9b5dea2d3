package com.synora.packai.logic;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * "How do I obtain X?" producer graph. Maps each output item to the recipes that
 * produce it (per-item list, capped, plus a global cap).
 *
 * <p>Construction takes a {@link List} of already-filtered recipes so the caller
 * can stream batches in. Every capture is defensive: one bad recipe must never
 * abort the build.
 */
public final class ObtainGraph {

    private static final org.apache.logging.log4j.Logger LOGGER = org.apache.logging.log4j.LogManager.getLogger();

    /** Per-output-item edge cap. */
    public static final int MAX_EDGES_PER_ITEM = 32;
    /** Global edge cap (memory bound). */
    public static final int MAX_EDGES = 200_000;

    /** Per-fluid producer list cap. */
    public static final int MAX_FLUID_EDGES_PER_FLUID = 4;

    /** Skip complete flip if more than this fraction of fluid edges are unresolved. */
    public static final double COMPLETE_FLIP_MAX_UNRESOLVED_RATIO = 0.10;

    public record FluidReq(String fluidId, int amountMb) {
    }

    /** Structured non-item crafting requirement (e.g. energy). */
    public record Requirement(String kind, String id, int amount, String unit) {
    }

    /** A fluid-producing recipe: output fluid + sample inputs (items AND fluids). */
    public record FluidEdge(ResourceLocation recipeId, ResourceLocation typeId,
                            String fluidId, int amountMb,
                            List<List<Item>> itemGroups, List<FluidReq> fluidInputs,
                            String actionLabel) {
    }

    /** One edge: output item + the recipe's inputs, in the slot-aligned grouped shape. */
    public record Edge(ResourceLocation recipeId, ResourceLocation typeId,
                       Item output, int outputCount, List<List<Item>> inputGroups,
                       List<Integer> inputCounts,
                       String actionLabel, List<FluidReq> fluids, List<Requirement> requirements,
                       boolean inputsPartial) {

        public Edge {
            inputGroups = inputGroups != null ? List.copyOf(inputGroups) : List.of();
            // Must run after the line above: normalizeInputCounts reads inputGroups.size(), so a
            // null inputGroups has to be replaced by List.of() first or this throws. For example,
            // 3 groups with raw [2, null] become [countOrOne(2), 1, 1], and 1 group with raw [5,
            // 7] is cut to [countOrOne(5)].
            inputCounts = normalizeInputCounts(inputGroups, inputCounts);
            fluids = fluids != null ? List.copyOf(fluids) : List.of();
            requirements = requirements != null ? List.copyOf(requirements) : List.of();
        }

        public Edge(ResourceLocation recipeId, ResourceLocation typeId,
                    Item output, int outputCount, List<List<Item>> inputGroups,
                    String actionLabel, List<FluidReq> fluids, boolean inputsPartial) {
            // An empty counts list makes every slot count 1 through normalizeInputCounts.
            this(recipeId, typeId, output, outputCount, inputGroups, List.of(), actionLabel,
                    fluids, List.of(), inputsPartial);
        }

        public Edge(ResourceLocation recipeId, ResourceLocation typeId,
                    Item output, int outputCount, List<List<Item>> inputGroups,
                    String actionLabel, List<FluidReq> fluids,
                    List<Requirement> requirements, boolean inputsPartial) {
            this(recipeId, typeId, output, outputCount, inputGroups, List.of(), actionLabel,
                    fluids, requirements, inputsPartial);
        }

        /** Pad/truncate inputCounts to match inputGroups; missing or null → 1, others via countOrOne. */
        static List<Integer> normalizeInputCounts(List<List<Item>> inputGroups, List<Integer> raw) {
            int n = inputGroups.size();
            List<Integer> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                if (raw != null && i < raw.size() && raw.get(i) != null) {
                    out.add(RecipeIo.countOrOne(raw.get(i)));
                } else {
                    out.add(1);
                }
            }
            return List.copyOf(out);
        }
    }

    private final Map<Item, List<Edge>> byOutput;
    private final Map<String, List<FluidEdge>> fluidProducers;
    private final Set<Item> knownItems;
    private final int edgeCount;
    private final int edgesWithFluids;
    private final int fluidOnlyEdges;
    private final int distinctFluids;
    private final int containerSuspects;
    /** Fluid edges in which no fluid input has a recorded producer or is natural (unresolved). */
    private final int fluidUnresolvedEdges;
    /** True when unresolved ratio is low enough for complete flip (or vacuous zero fluid edges). */
    private final boolean completeFlipEnabled;

    private ObtainGraph(Map<Item, List<Edge>> byOutput,
                        Map<String, List<FluidEdge>> fluidProducers,
                        Set<Item> knownItems, int edgeCount,
                        int edgesWithFluids, int fluidOnlyEdges,
                        int distinctFluids, int containerSuspects,
                        int fluidUnresolvedEdges, boolean completeFlipEnabled) {
        this.byOutput = byOutput;
        this.fluidProducers = fluidProducers;
        this.knownItems = knownItems;
        this.edgeCount = edgeCount;
        this.edgesWithFluids = edgesWithFluids;
        this.fluidOnlyEdges = fluidOnlyEdges;
        this.distinctFluids = distinctFluids;
        this.containerSuspects = containerSuspects;
        this.fluidUnresolvedEdges = fluidUnresolvedEdges;
        this.completeFlipEnabled = completeFlipEnabled;
    }

    /** Full capped edge map (output item → edge list), safe to index directly. */
    public Map<Item, List<Edge>> byOutput() {
        return byOutput;
    }

    /** Capped fluid producer map (fluid id → ranked producer list). */
    public Map<String, List<FluidEdge>> fluidProducers() {
        return fluidProducers;
    }

    /**
     * Ranked producer for a fluid id, avoiding a direct cycle: the first ranked edge whose
     * inputs (item groups) do NOT contain {@code consumer}, else null.
     * null when {@code fluidId} has no recorded producer or every producer cycles.
     */
    public FluidEdge pickFluidProducer(String fluidId, Item consumer) {
        if (fluidId == null || fluidId.isBlank()) return null;
        List<FluidEdge> candidates = fluidProducers.getOrDefault(fluidId, List.of());
        if (candidates.isEmpty()) {
            return null;
        }
        for (FluidEdge fe : candidates) {
            // Only item groups are checked, so a cycle through a fluid input, or a longer cycle,
            // is not detected. Candidates arrive ranked by priority bucket and then recipe id, so
            // the first one that does not cycle is the best ranked.
            if (!producerInputsContain(fe, consumer)) {
                return fe;
            }
        }
        return null;
    }

    private static boolean producerInputsContain(FluidEdge fe, Item consumer) {
        if (fe == null || consumer == null) {
            return false;
        }
        for (List<Item> group : fe.itemGroups()) {
            if (group != null && group.contains(consumer)) {
                return true;
            }
        }
        return false;
    }

    /** Every kept output item plus every item appearing in a kept edge's inputs. */
    public Set<Item> knownItems() {
        return knownItems;
    }

    /** Total kept edges (post per-item cap and global cap). */
    public int edgeCount() {
        return edgeCount;
    }

    /** Edges whose recipe carries a fluid input. */
    public int edgesWithFluids() {
        return edgesWithFluids;
    }

    /** Fluid edges with no item inputs. */
    public int fluidOnlyEdges() {
        return fluidOnlyEdges;
    }

    /** Distinct fluid ids seen across all fluid edges. */
    public int distinctFluids() {
        return distinctFluids;
    }

    /** Fluid edges with at least one item input that holds a fluid (e.g. a filled bucket). */
    public int containerSuspects() {
        return containerSuspects;
    }

    /** Same value as {@link #edgesWithFluids()}. */
    public int fluidEdges() {
        return edgesWithFluids;
    }

    /**
     * Fluid edges where no fluid input has a recorded producer or is a natural fluid,
     * i.e. a chain the planner cannot source at all. Distinct from {@link #containerSuspects}.
     */
    public int fluidUnresolvedEdges() {
        return fluidUnresolvedEdges;
    }

    public boolean completeFlipEnabled() {
        return completeFlipEnabled;
    }

    /** Producing edges for an item, or empty. Never null. */
    public List<Edge> edgesFor(Item item) {
        if (item == null) {
            return List.of();
        }
        return byOutput.getOrDefault(item, List.of());
    }

    /** Edges flagged as having only partially resolved inputs. */
    public int partialEdgeCount() {
        int n = 0;
        for (List<Edge> edges : byOutput.values()) {
            for (Edge e : edges) {
                if (e.inputsPartial()) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Order-independent fingerprint of all edges for cache coherence. Same capped edge
     * set → same value regardless of per-item ordering; changes when any edge's
     * inputs/counts change (unlike {@link #edgeCount()} alone).
     */
    public String canonicalContentFingerprint() {
        List<String> lines = new ArrayList<>();
        for (List<Edge> edges : byOutput.values()) {
            for (Edge edge : edges) {
                lines.add(canonicalEdgeLine(edge));
            }
        }
        lines.sort(String::compareTo);
        return sha1Hex16(String.join("\n", lines));
    }

    static String canonicalEdgeLine(Edge edge) {
        String outputId = itemKey(edge.output());
        String recipeId = edge.recipeId().toString();
        String inputs = canonicalInputGroups(edge.inputGroups());
        String counts = canonicalInputCounts(edge.inputCounts());
        String requirements = canonicalRequirements(edge.requirements());
        // typeId, actionLabel and fluids are left out of the line, so changing only those fields
        // leaves the fingerprint unchanged. Within a group, item order does not matter because ids
        // are sorted, but group order and count order are positional.
        return outputId + "|" + recipeId + "|" + edge.outputCount() + "|" + inputs + "|"
                + counts + "|" + edge.inputsPartial() + "|" + requirements;
    }

    private static String canonicalRequirements(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return "";
        }
        List<Requirement> sorted = new ArrayList<>(requirements);
        sorted.sort(Comparator.comparing(Requirement::kind, Comparator.nullsFirst(String::compareTo))
                .thenComparing(Requirement::id, Comparator.nullsFirst(String::compareTo))
                .thenComparingInt(Requirement::amount)
                .thenComparing(Requirement::unit, Comparator.nullsFirst(String::compareTo)));
        List<String> parts = new ArrayList<>();
        for (Requirement r : sorted) {
            if (r == null) {
                continue;
            }
            String kind = r.kind() != null ? r.kind() : "";
            String id = r.id() != null ? r.id() : "";
            String unit = r.unit() != null ? r.unit() : "";
            parts.add(kind + ":" + id + ":" + r.amount() + ":" + unit);
        }
        return String.join(",", parts);
    }

    private static String canonicalInputGroups(List<List<Item>> groups) {
        if (groups == null || groups.isEmpty()) {
            return "";
        }
        List<String> groupParts = new ArrayList<>();
        for (List<Item> group : groups) {
            List<String> ids = new ArrayList<>();
            if (group != null) {
                for (Item item : group) {
                    ids.add(itemKey(item));
                }
            }
            ids.sort(String::compareTo);
            groupParts.add(String.join(",", ids));
        }
        return String.join(";", groupParts);
    }

    private static String canonicalInputCounts(List<Integer> counts) {
        if (counts == null || counts.isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (Integer c : counts) {
            // A null count is written as "1", which matches the default that normalizeInputCounts
            // gives.
            parts.add(c == null ? "1" : Integer.toString(c));
        }
        return String.join(",", parts);
    }

    private static String sha1Hex16(String body) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] dig = md.digest(body.getBytes(StandardCharsets.UTF_8));
            // Keeps 16 hex chars, which is the first 8 of the 20 SHA-1 digest bytes.
            return HexFormat.of().formatHex(dig).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // When SHA-1 is unavailable, every graph gets this same value.
            return "unknown";
        }
    }

    /** True when any requirement has a non-null kind other than "energy". */
    static boolean hasBlockingRequirement(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return false;
        }
        for (Requirement r : requirements) {
            if (r != null && r.kind() != null && !"energy".equals(r.kind())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // items is the number of output items that kept at least one edge, not the size of
        // knownItems.
        return "ObtainGraph{edges=" + edgeCount + ", items=" + byOutput.size() + "}";
    }

    /** One-shot build from an already-filtered recipe list. */
    public static ObtainGraph build(List<Recipe<?>> all) {
        // One-shot builds use generation 0, and feed stamps the batch with that same value, so it
        // is always accepted.
        Builder b = new Builder(0L);
        b.feed(all);
        return b.finish();
    }

    /** Streaming, generation-guarded builder. */
    public static final class Builder {

        /** Per-snapshot cap on probe trace lines. */
        private static final int PROBE_LOG_CAP = 200;

        /** Most recent finish() duration (ms); instrumentation only. */
        static volatile long lastFinishMs;

        private final long generation;
        /** Policy and injected seams for this build. */
        private final BuildContext ctx;
        private final List<Edge> accumulated = new ArrayList<>();
        /** Per-recipe fluid-OUTPUT edges; aggregated + capped at {@link #finish()}. */
        private final List<FluidEdge> accumulatedFluidEdges = new ArrayList<>();
        /** DIAGNOSTIC PROBE: caller-supplied target item ids (empty = off). */
        private Set<ResourceLocation> probeItems = Set.of();
        private long bailEmptyResult;
        private long bailNoInputs;
        /** Recipes dropped because their only inputs equal the result (no-op variant). */
        private long bailSelfVariant;
        /** Per-recipe-type bail breakdown: which types return empty results /
         * no inputs, so a new adapter is greppable by id. */
        private final Map<String, Long> bailEmptyResultByType = new HashMap<>();
        private final Map<String, Long> bailNoInputsByType = new HashMap<>();
        /** DIAGNOSTIC PROBE: trace lines emitted this snapshot (capped). */
        private int probeLogCount;
        /** DIAGNOSTIC PROBE: one-shot "truncated" marker logged. */
        private boolean probeTruncatedLogged;
        /** First-fed timestamp for throughput progress ({@code 0} = nothing fed yet). */
        private long feedStartNs;
        /** Recipes fed so far this snapshot (progress log cadence). */
        private long fedRecipes;
        /** Requirement census counts keyed by accessor. */
        private final ConcurrentHashMap<String, Integer> resourceByAccessor = new ConcurrentHashMap<>();
        /** Requirement census counts keyed by recipe type. */
        private final ConcurrentHashMap<String, Integer> resourceByType = new ConcurrentHashMap<>();
        /** Grouped input slots (any count>1 vs total scanned). */
        private int inputCountSlotsTotal;
        private int inputCountSlotsResolved;

        public Builder(long generation) {
            this(generation, BuildContext.headless());
        }

        /** A build requires an explicit {@link BuildContext}. */
        public Builder(long generation, BuildContext ctx) {
            if (ctx == null) {
                // Rejects a missing context up front, because every feed reads ctx.census() and
                // every finish reads ctx.naturalFluids().
                throw new IllegalArgumentException("BuildContext required");
            }
            this.generation = generation;
            this.ctx = ctx;
        }

        /** DIAGNOSTIC PROBE: target item ids to trace; empty = off. */
        public void probeItems(Set<ResourceLocation> items) {
            // The ids are copied, so later changes to the caller's set do not affect probing.
            this.probeItems = items != null ? Set.copyOf(items) : Set.of();
        }

        public long generation() {
            return generation;
        }

        /** Recipes skipped because their result ItemStack was empty. */
        public long bailEmptyResult() {
            return bailEmptyResult;
        }

        /** Recipes skipped because they had no item, fluid or structured inputs. */
        public long bailNoInputs() {
            return bailNoInputs;
        }

        /**
         * Feed a batch, stamped with the build's generation.
         * Equivalent to {@link #feed(List, long)} with {@link #generation()}.
         */
        public void feed(List<Recipe<?>> batch) {
            feed(batch, generation);
        }

        /**
         * Feed a batch only if {@code feedGeneration} still matches this builder's
         * generation. A batch from another generation is dropped wholesale instead
         * of folding stale edges into the live graph.
         */
        public void feed(List<Recipe<?>> batch, long feedGeneration) {
            if (batch == null || batch.isEmpty()) return;
            // The one-argument feed always passes this builder's own generation, so only callers
            // that pass a generation explicitly can be dropped here. An empty batch returns before
            // this check and logs nothing.
            if (feedGeneration != generation) {
                LOGGER.info("obtain.graph.stale_gen dropped={}", batch.size());
                return;
            }
            for (Recipe<?> recipe : batch) {
                // Resources census (census mode only).
                if (ctx.census()) RecipeIo.censusRequirements(recipe, resourceByAccessor, resourceByType);
                Edge edge = tryEdge(recipe);
                probeRecipe(recipe, edge != null);
                if (edge != null) accumulated.add(edge);
                // Throughput progress: instrumentation only.
                if (feedStartNs == 0L) feedStartNs = System.nanoTime();
                fedRecipes++;
                // A progress line every 4096 recipes.
                if (fedRecipes % 4096 == 0) {
                    LOGGER.info("obtain.graph.progress fed={} elapsedMs={}", fedRecipes,
                            (System.nanoTime() - feedStartNs) / 1_000_000L);
                }
            }
        }

        /** Aggregate per-item caps and freeze immutable collections. */
        public ObtainGraph finish() {
            final long finishStart = System.nanoTime();
            Map<Item, List<Edge>> grouped = new LinkedHashMap<>();
            for (Edge edge : accumulated) {
                grouped.computeIfAbsent(edge.output(), k -> new ArrayList<>()).add(edge);
            }

            List<Item> items = new ArrayList<>(grouped.keySet());
            // Items are visited in registry-id order, so which items survive MAX_EDGES does not
            // depend on feed order. Items whose ids sort later are the first to be dropped once
            // the cap is reached.
            items.sort(Comparator.comparing(ObtainGraph::itemKey));

            Map<Item, List<Edge>> out = new LinkedHashMap<>();
            Set<Item> known = new LinkedHashSet<>();
            int total = 0;
            int droppedItems = 0;
            for (Item item : items) {
                if (total >= MAX_EDGES) {
                    droppedItems++;
                    continue;
                }
                List<Edge> list = grouped.get(item);
                // Sorting by priority bucket and then by recipe id places copies of the same
                // recipe id next to each other when they share a bucket. dedupeByRecipeId only
                // removes adjacent repeats, so it depends on this sort.
                list.sort(Comparator
                        .comparingInt((Edge e) -> edgePriority(e.typeId()))
                        .thenComparing(e -> e.recipeId().toString()));
                // Drop repeated adjacent edges of the same recipe id; distinct recipe ids stay.
                List<Edge> deduped = dedupeByRecipeId(list);
                int kept = deduped.size();
                // Edges beyond MAX_EDGES_PER_ITEM are dropped from the end of the sorted list, so
                // lower-priority types lose out first. For example, 40 deduped edges log dropped=8
                // and keep 32.
                if (kept > MAX_EDGES_PER_ITEM) {
                    LOGGER.info("obtain.graph.capped item={} dropped={}", itemKey(item), kept - MAX_EDGES_PER_ITEM);
                    kept = MAX_EDGES_PER_ITEM;
                }
                // The last item that fits is trimmed to the remaining room. For example, with
                // total = 199,990 and 32 kept edges, only 10 are kept. With total = 200,000 the
                // loop head already skips the item.
                if (total + kept > MAX_EDGES) {
                    kept = MAX_EDGES - total;
                }
                if (kept <= 0) {
                    droppedItems++;
                    continue;
                }
                List<Edge> slice = List.copyOf(deduped.subList(0, kept));
                out.put(item, slice);
                total += slice.size();
                known.add(item);
                // known gets only the outputs and inputs of kept edges. Items whose edges were all
                // dropped by the caps do not appear unless another kept edge names them.
                for (Edge e : slice) {
                    for (List<Item> group : e.inputGroups()) {
                        known.addAll(group);
                    }
                }
            }
            if (droppedItems > 0) {
                LOGGER.info("obtain.graph.global_cap dropped_items={} kept_edges={}", droppedItems, total);
            }

            LOGGER.info("obtain.graph.bail emptyResult={} noInputs={} selfVariant={}",
                    bailEmptyResult, bailNoInputs, bailSelfVariant);
            LOGGER.info("obtain.counts resolved={} total={}", inputCountSlotsResolved, inputCountSlotsTotal);
            // Per-type bucket of the empty-result/no-inputs bails (top 12).
            LOGGER.info("obtain.graph.bail.types top={}", formatBailTypesTop());

            // Logged only when both census maps have entries.
            if (!resourceByAccessor.isEmpty() && !resourceByType.isEmpty()) {
                LOGGER.info("obtain.graph.resources accessors={}", topN(resourceByAccessor, 12));
                LOGGER.info("obtain.graph.resources types={}", topN(resourceByType, 10));
            }

            // Built from every accumulated fluid edge, while the fluid stats below use only the
            // capped item edges in out.
            Map<String, List<FluidEdge>> fluidProducers = buildFluidProducers(accumulatedFluidEdges);

            FluidLayerStats fluidStats = computeFluidLayerStats(out);
            CompleteFlipMetrics flip = computeCompleteFlipMetrics(out, fluidProducers,
                    fluidStats.edgesWithFluids, ctx);

            lastFinishMs = (System.nanoTime() - finishStart) / 1_000_000L;
            // Map.copyOf and Set.copyOf do not keep the sorted insertion order of out and known,
            // so callers must not rely on map iteration order. canonicalContentFingerprint sorts
            // its lines for this reason.
            return new ObtainGraph(Map.copyOf(out), Map.copyOf(fluidProducers), Set.copyOf(known), total,
                    fluidStats.edgesWithFluids, fluidStats.fluidOnlyEdges, fluidStats.distinctFluids,
                    fluidStats.containerSuspects, flip.unresolvedEdges, flip.flipEnabled);
        }

        private static CompleteFlipMetrics computeCompleteFlipMetrics(Map<Item, List<Edge>> byOutput,
                Map<String, List<FluidEdge>> fluidProducers, int fluidEdges, BuildContext ctx) {
            int unresolved = 0;
            for (List<Edge> edges : byOutput.values()) {
                for (Edge e : edges) {
                    if (e.fluids() == null || e.fluids().isEmpty()) {
                        continue;
                    }
                    if (edgeFluidsAllUnresolved(e, fluidProducers, ctx.naturalFluids())) {
                        unresolved++;
                    }
                }
            }
            double ratio = fluidEdges == 0 ? 0d : (double) unresolved / (double) fluidEdges;
            LOGGER.info("obtain.fluid.unresolved_ratio edges={} unresolved={} ratio={}",
                    fluidEdges, unresolved, String.format(java.util.Locale.ROOT, "%.4f", ratio));
            // The comparison is inclusive. With 100 fluid edges, 10 unresolved gives exactly 0.10
            // and flip stays enabled, while 11 unresolved gives 0.11 and flip is skipped. Zero
            // fluid edges gives a ratio of 0, so flip is enabled.
            boolean flipEnabled = ratio <= COMPLETE_FLIP_MAX_UNRESOLVED_RATIO;
            if (!flipEnabled) {
                LOGGER.info("obtain.fluid.complete_flip=skipped ratio={}",
                        String.format(java.util.Locale.ROOT, "%.4f", ratio));
            }
            return new CompleteFlipMetrics(unresolved, flipEnabled);
        }

        private static boolean edgeFluidsAllUnresolved(Edge e, Map<String, List<FluidEdge>> fluidProducers,
                Set<String> naturalFluids) {
            for (ObtainGraph.FluidReq req : e.fluids()) {
                if (req == null || req.fluidId() == null || req.fluidId().isBlank()) {
                    continue;
                }
                if (naturalFluids.contains(req.fluidId())) {
                    return false;
                }
                List<FluidEdge> prod = fluidProducers.get(req.fluidId());
                if (prod != null && !prod.isEmpty()) {
                    return false;
                }
            }
            // An edge whose fluid ids are all null or blank never reaches an early return and is
            // counted as unresolved. One natural or produced fluid among its inputs is enough to
            // count the edge as resolved.
            return true;
        }

        private record CompleteFlipMetrics(int unresolvedEdges, boolean flipEnabled) {
        }

        private static FluidLayerStats computeFluidLayerStats(Map<Item, List<Edge>> byOutput) {
            int edgesWithFluids = 0;
            int fluidOnlyEdges = 0;
            Set<String> fluidIds = new HashSet<>();
            int containerSuspects = 0;
            // Per-item memo: many edges share the same container inputs.
            Map<Item, Boolean> containerMemo = new HashMap<>();
            for (List<Edge> edges : byOutput.values()) {
                for (Edge e : edges) {
                    if (e.fluids().isEmpty()) continue;
                    edgesWithFluids++;
                    // A fluid-only edge is a fluid edge with no item groups at all.
                    if (e.inputGroups().isEmpty()) fluidOnlyEdges++;
                    // Ids are collected from kept item edges only, not from fluid producers. A
                    // null id is counted as one distinct value.
                    for (FluidReq f : e.fluids()) fluidIds.add(f.fluidId());
                    if (edgeHasFluidContainerInput(e, containerMemo)) containerSuspects++;
                }
            }
            return new FluidLayerStats(edgesWithFluids, fluidOnlyEdges, fluidIds.size(), containerSuspects);
        }

        /**
         * Best-guess container detector: any non-null input whose ItemStack holds a fluid
         * (filled bucket, modded tank), via Forge's {@link net.minecraftforge.fluids.FluidUtil}.
         */
        private static boolean edgeHasFluidContainerInput(Edge e, Map<Item, Boolean> memo) {
            for (List<Item> group : e.inputGroups()) {
                for (Item item : group) {
                    if (item == null) continue;
                    Boolean cached = memo.get(item);
                    boolean holds = cached != null ? cached : fluidContainer(item);
                    // The result is stored whether it came from the cache or was just computed, so
                    // a failed check is remembered as false.
                    if (cached == null) memo.put(item, holds);
                    if (holds) return true;
                }
            }
            return false;
        }

        /** Does a default stack of this item hold a fluid? Any failure counts as no. */
        private static boolean fluidContainer(Item item) {
            try {
                return net.minecraftforge.fluids.FluidUtil.getFluidContained(new ItemStack(item)).isPresent();
            } catch (Throwable ignored) {
                return false;
            }
        }

        private record FluidLayerStats(int edgesWithFluids, int fluidOnlyEdges, int distinctFluids,
                                       int containerSuspects) {
        }

        /** Index + cap fluid producers per fluid id (priority ranking, ≤ MAX_FLUID_EDGES_PER_FLUID). */
        private static Map<String, List<FluidEdge>> buildFluidProducers(List<FluidEdge> raw) {
            if (raw == null || raw.isEmpty()) return Map.of();
            Map<String, List<FluidEdge>> grouped = new LinkedHashMap<>();
            for (FluidEdge fe : raw) {
                // Producers with a null or blank fluid id never enter the map, so
                // pickFluidProducer cannot return them.
                if (fe == null || fe.fluidId() == null || fe.fluidId().isBlank()) continue;
                grouped.computeIfAbsent(fe.fluidId(), k -> new ArrayList<>()).add(fe);
            }
            Map<String, List<FluidEdge>> out = new LinkedHashMap<>();
            for (Map.Entry<String, List<FluidEdge>> e : grouped.entrySet()) {
                List<FluidEdge> list = new ArrayList<>(e.getValue());
                list.sort(Comparator
                        .comparingInt((FluidEdge fe) -> edgePriority(fe.typeId()))
                        .thenComparing(fe -> fe.recipeId().toString()));
                // Producers beyond MAX_FLUID_EDGES_PER_FLUID are dropped after the priority sort.
                // For example, 6 producers of one fluid keep the 4 best ranked.
                int kept = Math.min(MAX_FLUID_EDGES_PER_FLUID, list.size());
                out.put(e.getKey(), List.copyOf(list.subList(0, kept)));
            }
            return out;
        }

        private static String topN(Map<String, Integer> counts, int limit) {
            return counts.entrySet().stream()
                    .sorted(Comparator.comparingInt(Map.Entry<String, Integer>::getValue).reversed()
                            .thenComparing(Map.Entry.comparingByKey()))
                    .limit(limit)
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(java.util.stream.Collectors.joining(","));
        }

        /** Combined top-N view of empty-result + no-inputs bails, keyed by recipe type. */
        private String formatBailTypesTop() {
            // A type that appears in both bail maps shows its summed count.
            Map<String, Long> combined = new HashMap<>();
            for (Map.Entry<String, Long> e : bailEmptyResultByType.entrySet()) {
                combined.merge(e.getKey(), e.getValue(), Long::sum);
            }
            for (Map.Entry<String, Long> e : bailNoInputsByType.entrySet()) {
                combined.merge(e.getKey(), e.getValue(), Long::sum);
            }
            return combined.entrySet().stream()
                    .sorted(Comparator.comparingLong(Map.Entry<String, Long>::getValue).reversed()
                            .thenComparing(Map.Entry.comparingByKey()))
                    .limit(12)
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(java.util.stream.Collectors.joining(","));
        }

        private void recordBailEmpty(Recipe<?> recipe) {
            bailEmptyResult++;
            bailEmptyResultByType.merge(recipe.m_6671_().toString(), 1L, Long::sum);
        }

        private void recordBailNoInputs(Recipe<?> recipe) {
            bailNoInputs++;
            bailNoInputsByType.merge(recipe.m_6671_().toString(), 1L, Long::sum);
        }

        /**
         * DIAGNOSTIC PROBE: trace the unfiltered raw output accessors (getResultItem,
         * getRollableResults, getOutputItems, getResults) for wired target items, independent
         * of tryEdge's filters. {@code built} reports whether an edge was produced.
         * No-op when off.
         */
        private void probeRecipe(Recipe<?> recipe, boolean built) {
            // This runs for every fed recipe, whether or not an edge was built, so recipes
            // filtered out by tryEdge can still be traced.
            if (probeItems.isEmpty() || recipe == null) return;
            ResourceLocation recipeId = null;
            try {
                recipeId = recipe.m_6423_();
            } catch (Throwable ignored) {
                // unreadable id; logged as "?" if we do emit.
            }
            String className = recipe.getClass().getName();
            Map<ResourceLocation, String> hits = new LinkedHashMap<>();
            collectProbeHits(recipe, hits);
            for (Map.Entry<ResourceLocation, String> e : hits.entrySet()) {
                // PROBE_LOG_CAP counts lines over the builder's lifetime, not per recipe. After
                // the cap is reached, the truncated marker is logged once and later hits are
                // dropped silently.
                if (probeLogCount >= PROBE_LOG_CAP) {
                    if (!probeTruncatedLogged) {
                        probeTruncatedLogged = true;
                        LOGGER.info("obtain.graph.probe.truncated");
                    }
                    return;
                }
                LOGGER.info("obtain.graph.probe item={} recipe={} class={} accessor={} built={}",
                        e.getKey(), recipeId != null ? recipeId : "?", className,
                        e.getValue(), built);
                probeLogCount++;
            }
        }

        private void collectProbeHits(Recipe<?> recipe, Map<ResourceLocation, String> hits) {
            // Direct ItemStack-returning accessor first.
            try {
                ItemStack direct = recipe.m_8043_();
                noteProbeStacks(direct, "getResultItem", hits);
            } catch (Throwable ignored) {
                // accessor unavailable/threw; other accessors may still match.
            }
            if (allProbeItemsFound(hits)) return;
            // Reflect the non-standard output accessors getResultItem does NOT reach.
            try {
                Object listObj = recipe.getClass().getMethod("getRollableResults").invoke(recipe);
                if (listObj instanceof List<?> list) {
                    for (Object out : list) {
                        if (out == null) continue;
                        // Each rollable entry must expose a public no-arg getStack. Any entry that
                        // lacks it ends the whole loop through the catch.
                        Object st = out.getClass().getMethod("getStack").invoke(out);
                        if (st instanceof ItemStack s) {
                            noteProbeStacks(s, "getRollableResults", hits);
                        }
                    }
                }
            } catch (Throwable ignored) {
                // recipe shape without getRollableResults+getStack.
            }
            if (allProbeItemsFound(hits)) return;
            // Output shapes some mods return from getOutputItems/getResults.
            invokeProbeMethod(recipe, "getOutputItems", hits);
            if (allProbeItemsFound(hits)) return;
            invokeProbeMethod(recipe, "getResults", hits);
        }

        private void invokeProbeMethod(Recipe<?> recipe, String methodName,
                                       Map<ResourceLocation, String> hits) {
            try {
                Object obj = recipe.getClass().getMethod(methodName).invoke(recipe);
                noteProbeObject(obj, methodName, hits);
            } catch (Throwable ignored) {
                // no such accessor on this recipe shape.
            }
        }

        private void noteProbeObject(Object obj, String accessor, Map<ResourceLocation, String> hits) {
            if (obj == null) return;
            if (obj instanceof ItemStack stack) {
                noteProbeStacks(stack, accessor, hits);
            } else if (obj instanceof ItemStack[] arr) {
                for (ItemStack stack : arr) noteProbeStacks(stack, accessor, hits);
            } else if (obj instanceof List<?> list) {
                for (Object el : list) {
                    if (el instanceof ItemStack stack) noteProbeStacks(stack, accessor, hits);
                }
            }
        }

        /** Record {@code item → accessor} for any NON-EMPTY stack of a wired target. */
        private void noteProbeStacks(ItemStack stack, String accessor,
                                     Map<ResourceLocation, String> hits) {
            if (stack == null || stack.m_41619_()) return;
            Item item = stack.m_41720_();
            if (item == null || item == Items.f_41852_) return;
            ResourceLocation key = Registry.f_122827_.m_7981_(item);
            if (key == null || !probeItems.contains(key)) return;
            // putIfAbsent keeps the first accessor that reached an item. The order is
            // getResultItem, getRollableResults, getOutputItems, getResults.
            hits.putIfAbsent(key, accessor);
        }

        private boolean allProbeItemsFound(Map<ResourceLocation, String> hits) {
            // Stops the accessor scan early once this recipe has produced a hit for every probe
            // target. hits is per recipe, so a target already found in an earlier recipe is looked
            // for again.
            return hits.size() >= probeItems.size();
        }

        private Edge tryEdge(Recipe<?> recipe) {
            if (recipe == null) return null;
            ResourceLocation id = null;
            try {
                id = recipe.m_6423_();
                ResourceLocation typeId = typeKey(recipe.m_6671_());
                // Action label before any bail; fluid producer edges carry it too.
                String actionLabel = captureActionLabel(recipe, ctx);
                // Slot-aligned grouped ingredients: inputGroups()[i] == set of slot i alternatives.
                List<RecipeIo.Group> grouped = RecipeIo.inputGroupsWithCounts(recipe);
                List<List<Item>> groups = new ArrayList<>(grouped.size());
                List<Integer> inputCounts = new ArrayList<>(grouped.size());
                for (RecipeIo.Group g : grouped) {
                    groups.add(g.items());
                    inputCounts.add(g.count());
                    // Counted for every scanned slot, including recipes that bail later, so these
                    // totals are larger than the slots in kept edges.
                    inputCountSlotsTotal++;
                    if (g.count() > 1) {
                        inputCountSlotsResolved++;
                    }
                }
                // Fluid layer: fluid inputs go on the edge; fluid outputs feed a separate
                // fluid-producer graph, recorded even when the item result bails below.
                List<FluidReq> fluidInputs = captureFluids(recipe);
                // This runs before the result checks, so a recipe with a fluid output and no item
                // result still adds fluid producers even though it is counted as an empty-result
                // bail. Fluid producers are never limited by MAX_EDGES or by item dedupe.
                captureFluidProducerEdges(recipe, id, typeId, groups, fluidInputs, actionLabel);
                ItemStack result = captureResultStack(recipe);
                if (result == null || result.m_41619_()) {
                    recordBailEmpty(recipe);
                    return null;
                }
                Item output = result.m_41720_();
                // This return is not counted in any bail counter, unlike the empty-result case
                // above.
                if (output == null || output == Items.f_41852_) return null;
                // Whether the input scan skipped any slots; read before requirements().
                boolean skippedGroup = RecipeIo.skippedInputSlots();
                // Structured non-item requirements (e.g. energy). Fluid handled separately above.
                List<Requirement> requirements = RecipeIo.requirements(recipe);
                // Drop no-op "self-variant" recipes: sole input group contains the result item.
                // Checked BEFORE bailNoInputs so unrelated recipes keep their accounting.
                if (groups.size() == 1 && groups.get(0).contains(output)) {
                    bailSelfVariant++;
                    return null;
                }
                // Item inputs are OPTIONAL. A recipe is bailed as no-inputs only when it has no
                // item groups, no fluid inputs AND no structured requirements of any kind.
                if (groups.isEmpty() && fluidInputs.isEmpty() && requirements.isEmpty()) {
                    recordBailNoInputs(recipe);
                    return null;
                }
                // Partial when slots were skipped, unrepresentable, or blocked by a requirement.
                boolean inputsPartial = skippedGroup
                        || RecipeIo.hasUnrepresentableInputs(recipe)
                        || hasBlockingRequirement(requirements);
                // List.copyOf rejects null elements, so a null group, count or requirement throws
                // here. The catch below then logs and skips the recipe.
                return new Edge(id, typeId, output, result.m_41613_(), List.copyOf(groups),
                        List.copyOf(inputCounts), actionLabel, fluidInputs, List.copyOf(requirements), inputsPartial);
            } catch (Throwable t) {
                // One broken recipe must never abort the whole build.
                LOGGER.info("obtain.graph.skip recipe={} class={} err={}",
                        id != null ? id : "?", recipe.getClass().getName(), t.getClass().getSimpleName());
                return null;
            }
        }

        /**
         * Per-recipe fluid PRODUCTION: each fluid output becomes a {@link FluidEdge} carrying the
         * recipe's sample item + fluid inputs. No-op when there is no fluid output.
         */
        private void captureFluidProducerEdges(Recipe<?> recipe, ResourceLocation id, ResourceLocation typeId,
                                               List<List<Item>> groups, List<FluidReq> fluidInputs,
                                               String actionLabel) {
            // A recipe whose id could not be read adds no fluid producers.
            if (id == null) return;
            List<List<Item>> itemGroups = groups != null ? List.copyOf(groups) : List.of();
            List<FluidReq> inputsCopy = fluidInputs != null ? List.copyOf(fluidInputs) : List.of();
            for (RecipeIo.FluidOut f : RecipeIo.fluidOutputs(recipe)) {
                if (f == null || f.fluidId() == null || f.fluidId().isBlank()) continue;
                accumulatedFluidEdges.add(new FluidEdge(id, typeId, f.fluidId(), f.amountMb(),
                        itemGroups, inputsCopy, actionLabel));
            }
        }
    }

    /**
     * Drop each edge whose recipe id equals the previous edge's, preserving order.
     * Only repeated recipe ids are dropped; distinct ids stay.
     */
    private static List<Edge> dedupeByRecipeId(List<Edge> sorted) {
        List<Edge> out = new ArrayList<>(sorted.size());
        ResourceLocation prev = null;
        for (Edge e : sorted) {
            // Only a repeat of the immediately preceding id is dropped. The same id separated by
            // another id survives.
            if (prev != null && prev.equals(e.recipeId())) continue;
            out.add(e);
            prev = e.recipeId();
        }
        return out;
    }

    private static ItemStack captureResultStack(Recipe<?> recipe) {
        List<RecipeIo.ItemOut> outs = RecipeIo.outputs(recipe);
        // Only the first listed output becomes the edge's result. Any later outputs are not
        // represented.
        if (outs.isEmpty()) return ItemStack.f_41583_;
        return outs.get(0).stack();
    }

    private static ResourceLocation typeKey(RecipeType<?> type) {
        // Unregistered or null types are keyed as minecraft:unknown, which has priority bucket 2.
        if (type == null) return new ResourceLocation("minecraft", "unknown");
        ResourceLocation key = Registry.f_122864_.m_7981_(type);
        return key != null ? key : new ResourceLocation("minecraft", "unknown");
    }

    /** Priority bucket: vanilla crafting < smelting family < other types. */
    static int edgePriority(ResourceLocation typeId) {
        // Only the path is compared, so a type from any namespace whose path is "crafting" or
        // "smelting" gets the same bucket as the vanilla one. A null type id falls into bucket 2.
        String path = typeId == null ? "" : typeId.m_135815_();
        if ("crafting".equals(path) || "crafting_shaped".equals(path) || "crafting_shapeless".equals(path)) {
            return 0;
        }
        if ("smelting".equals(path) || "blasting".equals(path) || "smoking".equals(path)
                || "campfire_cooking".equals(path)) {
            return 1;
        }
        return 2;
    }

    // --- fluid layer --------------------------------------------------------------------

    private static List<FluidReq> captureFluids(Recipe<?> recipe) {
        List<FluidReq> out = new ArrayList<>();
        for (RecipeIo.FluidOut f : RecipeIo.fluidInputs(recipe)) out.add(new FluidReq(f.fluidId(), f.amountMb()));
        return List.copyOf(out);
    }

    // --- natural fluids -----------------------------------------------------------------

    /**
     * Naturally-occurring source fluids that can be collected in the world.
     *
     * <p>Data-driven: the natural-id set is loaded once, from a
     * {@code config/packai/fluid_sources.json} file in the game directory if present, else from
     * the packai-owned resource {@code assets/packai/fluid_sources.json} on the classpath.
     * Modpack users can add fluid ids without recompiling.
     */
    public static final class FluidSources {
        private FluidSources() {
        }

        private static volatile Set<String> naturalIds = null;

        public static boolean isNaturalFluid(String fluidId) {
            if (fluidId == null || fluidId.isBlank()) {
                return false;
            }
            return naturalIds().contains(fluidId);
        }

        public static Set<String> naturalIds() {
            Set<String> cached = naturalIds;
            if (cached != null) {
                return cached;
            }
            // Two threads may both load at the same time. Each stores its own set, and the
            // volatile field makes the stored set visible to other threads. Once cached, the set
            // is never reloaded, even when it is empty because the load failed.
            Set<String> loaded = loadNaturalIds();
            naturalIds = loaded;
            return loaded;
        }

        private static Set<String> loadNaturalIds() {
            // A readable config file with a "natural" array replaces the classpath list entirely
            // rather than adding to it. An empty array in that file therefore yields an empty set
            // and no fallback. A missing file, or one without a "natural" array, falls back to the
            // classpath.
            Set<String> external = loadNaturalIdsFromConfigFile();
            if (external != null) {
                return external;
            }
            return loadNaturalIdsFromClasspath();
        }

        private static Set<String> loadNaturalIdsFromConfigFile() {
            try {
                java.nio.file.Path path = net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.get()
                        .resolve("config/packai/fluid_sources.json");
                if (!java.nio.file.Files.isRegularFile(path)) {
                    return null;
                }
                String text = java.nio.file.Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
                return parseNaturalArray(text);
            } catch (Throwable t) {
                LOGGER.info("obtain.fluid_sources.config err={}", t.getClass().getSimpleName());
                return null;
            }
        }

        private static Set<String> loadNaturalIdsFromClasspath() {
            try {
                try (java.io.InputStream in = ObtainGraph.class.getClassLoader()
                        .getResourceAsStream("assets/packai/fluid_sources.json")) {
                    if (in == null) {
                        // A missing resource gives an empty set, and that empty set is cached like
                        // any other result.
                        return Set.copyOf(new java.util.LinkedHashSet<>());
                    }
                    com.google.gson.JsonElement root = com.google.gson.JsonParser
                            .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                    Set<String> parsed = parseNaturalFromJson(root);
                    return parsed != null ? parsed : Set.copyOf(new java.util.LinkedHashSet<>());
                }
            } catch (Throwable t) {
                LOGGER.info("obtain.fluid_sources.load err={}", t.getClass().getSimpleName());
                return Set.copyOf(new java.util.LinkedHashSet<>());
            }
        }

        private static Set<String> parseNaturalArray(String json) {
            if (json == null || json.isBlank()) {
                return null;
            }
            try {
                com.google.gson.JsonElement root = com.google.gson.JsonParser.parseString(json);
                Set<String> out = parseNaturalFromJson(root);
                return out != null ? Set.copyOf(out) : null;
            } catch (Throwable t) {
                LOGGER.info("obtain.fluid_sources.parse err={}", t.getClass().getSimpleName());
                return null;
            }
        }

        private static Set<String> parseNaturalFromJson(com.google.gson.JsonElement root) {
            if (root == null || !root.isJsonObject()) {
                return null;
            }
            com.google.gson.JsonObject o = root.getAsJsonObject();
            if (!o.has("natural") || !o.get("natural").isJsonArray()) {
                return null;
            }
            Set<String> out = new java.util.LinkedHashSet<>();
            com.google.gson.JsonArray arr = o.getAsJsonArray("natural");
            for (com.google.gson.JsonElement el : arr) {
                // Non-string and blank entries are skipped, and duplicates collapse in the set.
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                    String id = el.getAsString();
                    if (id != null && !id.isBlank()) {
                        out.add(id);
                    }
                }
            }
            return out;
        }
    }

    // --- action label resolution ----------------------------------------------------------

    /** Max chars kept for the {@code actionLabel} field at build time. */
    private static final int ACTION_LABEL_CAP = 40;

    /**
     * Build an {@code actionLabel} from the recipe's toast symbol: the symbol item's official
     * display name ({@link OfficialDisplay#officialName(String, String)}), stripped to plain
     * text, trimmed and capped at {@link #ACTION_LABEL_CAP} chars.
     *
     * <p>Returns {@code null} when the recipe class does not override {@code getToastSymbol},
     * the symbol is empty, or anything throws. A missing or translation-key-shaped name
     * falls back to the unknown-item text.
     */
    private static String captureActionLabel(Recipe<?> recipe, BuildContext ctx) {
        try {
            Method m = recipe.getClass().getMethod("m_8042_");
            // getMethod also finds the inherited public method. If its declaring class is Recipe
            // itself, the recipe class does not override getToastSymbol, and the recipe gets no
            // label.
            if (m.getDeclaringClass() == Recipe.class) {
                return null;
            }
            ItemStack toast = recipe.m_8042_();
            if (toast == null || toast.m_41619_()) {
                return null;
            }
            Item toastItem = toast.m_41720_();
            if (toastItem == null || toastItem == Items.f_41852_) {
                return null;
            }
            String id = itemKey(toastItem);
            String name = OfficialDisplay.officialName(id, ctx.langCode());
            if (name == null || name.isBlank() || OfficialDisplay.isTranslationKeyShaped(name)) {
                name = ReplyLang.unknownItem(ctx.langCode());
            }
            name = Plainify.stripMcFormat(name);
            if (name == null || name.isBlank()) {
                return ReplyLang.unknownItem(ctx.langCode());
            }
            name = name.trim();
            if (name.length() <= ACTION_LABEL_CAP) {
                return name;
            }
            // Hard cut at 40 chars with no ellipsis.
            return name.substring(0, ACTION_LABEL_CAP);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Canonical store id of an item (registry id as string). */
    static String itemKey(Item item) {
        if (item == null) return "";
        ResourceLocation key = Registry.f_122827_.m_7981_(item);
        return key == null ? "" : key.toString();
    }

    // --- frozen cache accessors ---------------------------------------------------------

    /**
     * Re-hydrate a graph from raw cache fields. Collections are copied immutably;
     * null collections become empty.
     */
    public static ObtainGraph fromCached(Map<Item, List<Edge>> byOutput,
                                         Map<String, List<FluidEdge>> fluidProducers,
                                         Set<Item> knownItems,
                                         int edgeCount,
                                         int edgesWithFluids, int fluidOnlyEdges,
                                         int distinctFluids, int containerSuspects,
                                         int fluidUnresolvedEdges,
                                         boolean completeFlipEnabled) {
        // edgeCount and the fluid counters are trusted as passed. They are not recomputed from the
        // maps.
        return new ObtainGraph(byOutput == null ? Map.of() : Map.copyOf(byOutput),
                fluidProducers == null ? Map.of() : Map.copyOf(fluidProducers),
                knownItems == null ? Set.of() : Set.copyOf(knownItems),
                edgeCount, edgesWithFluids, fluidOnlyEdges, distinctFluids, containerSuspects,
                fluidUnresolvedEdges, completeFlipEnabled);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ObtainGraph that)) return false;
        // Equality and hashCode look only at byOutput and edgeCount. Two graphs that differ only
        // in fluid data or counters compare equal.
        return edgeCount == that.edgeCount && Objects.equals(byOutput, that.byOutput);
    }

    @Override
    public int hashCode() {
        return Objects.hash(byOutput, edgeCount);
    }
}
