/*
 * Depth-first search over ObtainGraph recipe edges that collects up to maxPaths chains of Steps
 * leading from a target item down to inputs with no recipe. find seeds the search with the target.
 * search tries a few edges per item, follows the first expandable input of each edge, and records
 * a Path when a chain reaches a raw item, loops, reaches MAX_DEPTH or has nothing left to expand.
 * The stack list holds the items on the current chain and is pushed and popped around each
 * recursion; found is shared by the whole search and stops it once full. The count helpers total
 * fluid, requirement and partial-input slots over the finished paths.
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.item.Item;

public final class ObtainPaths {

    public record Step(ObtainGraph.Edge edge,
                       List<List<Item>> groups,
                       List<ObtainGraph.FluidEdge> fluidSources,
                       List<Integer> inputCounts) {
        /**
         * Null lists become empty lists and the rest are copied. The counts are normalized against
         * the groups assigned just above, so both stay aligned.
         */
        public Step {
            groups = groups != null ? List.copyOf(groups) : List.of();
            fluidSources = fluidSources != null ? List.copyOf(fluidSources) : List.of();
            inputCounts = normalizeStepInputCounts(groups, inputCounts);
        }

        public Step(ObtainGraph.Edge edge, List<List<Item>> groups) {
            this(edge, groups, List.of(), List.of());
        }

        public Step(ObtainGraph.Edge edge, List<List<Item>> groups,
                    List<ObtainGraph.FluidEdge> fluidSources) {
            this(edge, groups, fluidSources, List.of());
        }

        static List<Integer> normalizeStepInputCounts(List<List<Item>> groups, List<Integer> raw) {
            return ObtainGraph.Edge.normalizeInputCounts(groups, raw);
        }

        /**
         * Without a graph, a step is complete unless it has no edge or the edge's inputs are
         * partial.
         */
        public boolean complete() {
            return complete(null);
        }

        public boolean complete(ObtainGraph graph) {
            if (edge == null || edge.inputsPartial()) return false;
            // Fluid sources are checked only when the graph has completeFlipEnabled on; then every
            // non-natural, non-blank fluid needs a matching source.
            if (graph == null || !graph.completeFlipEnabled()) return true;
            List<ObtainGraph.FluidReq> fluids = edge.fluids();
            if (fluids == null || fluids.isEmpty()) return true;
            List<ObtainGraph.FluidEdge> sources = fluidSources();
            for (ObtainGraph.FluidReq fr : fluids) {
                if (fr == null || fr.fluidId() == null || fr.fluidId().isBlank()) continue;
                if (ObtainGraph.FluidSources.isNaturalFluid(fr.fluidId())) continue;
                if (fluidSourceFor(sources, fr.fluidId()) == null) return false;
            }
            return true;
        }

        private static ObtainGraph.FluidEdge fluidSourceFor(List<ObtainGraph.FluidEdge> sources, String fluidId) {
            if (sources == null || fluidId == null) return null;
            for (ObtainGraph.FluidEdge fe : sources) {
                if (fe != null && fluidId.equals(fe.fluidId())) return fe;
            }
            return null;
        }

        public List<ObtainGraph.FluidEdge> fluidSources() {
            return fluidSources == null ? List.of() : fluidSources;
        }
    }

    /**
     * complete is false whenever the chain was cut short, looped, or contained an incomplete step.
     */
    public record Path(Item target, List<Step> steps, boolean complete) {}

    /**
     * With a cap of 6, a path holds at most 6 steps.
     */
    public static final int MAX_DEPTH = 6;
    public static final int MAX_BRANCHES_PER_ITEM = 3;
    public static final int DEFAULT_MAX_PATHS = 2;
    /**
     * Groups with more members than this are never expanded, and skipping one marks the path
     * incomplete.
     */
    public static final int MAX_EXPAND_GROUP = 8;

    private ObtainPaths() {}

    public static List<Path> find(ObtainGraph graph, Item target) {
        return find(graph, target, DEFAULT_MAX_PATHS);
    }

    public static List<Path> find(ObtainGraph graph, Item target, int maxPaths) {
        if (graph == null || target == null || maxPaths <= 0) return List.of();
        // A target with no edges yields no paths at all, rather than an empty path.
        if (graph.edgesFor(target).isEmpty()) return List.of();

        List<Path> found = new ArrayList<>(maxPaths);
        List<Item> stack = new ArrayList<>();
        stack.add(target);
        search(graph, target, target, 0, stack, new ArrayList<>(), found, maxPaths, false);
        return List.copyOf(found);
    }

    private static void search(ObtainGraph graph, Item target, Item current, int depth,
                               List<Item> stack, List<Step> steps, List<Path> found, int maxPaths,
                               boolean forcedIncomplete) {
        // found is shared across all recursion levels, so once it is full every pending branch
        // stops.
        if (found.size() >= maxPaths) return;

        List<ObtainGraph.Edge> edges = graph.edgesFor(current);
        // A raw item ends the chain, which is complete only if nothing earlier forced it
        // incomplete.
        if (edges.isEmpty()) {
            found.add(new Path(target, List.copyOf(steps), !forcedIncomplete));
            return;
        }

        if (depth >= MAX_DEPTH) {
            found.add(new Path(target, List.copyOf(steps), false));
            return;
        }

        int branches = Math.min(MAX_BRANCHES_PER_ITEM, edges.size());
        // Example: with 5 edges only the first 3 are tried, and the loop also stops as soon as
        // found is full.
        for (int i = 0; i < branches && found.size() < maxPaths; i++) {
            var edge = edges.get(i);
            ExpandPick pick = firstExpandable(graph, edge, stack);
            var candidate = new Step(edge, edge.inputGroups(),
                    resolveFluidSources(graph, edge), edge.inputCounts());
            // Incompleteness carries downward: once set, every path below this step is recorded as
            // incomplete.
            boolean nextForced = forcedIncomplete
                    || pick.skippedLargeGroup()
                    || !candidate.complete(graph);
            var child = pick.child();

            // Cycle: the chain is recorded without this step and flagged incomplete.
            if (child != null && stack.contains(child)) {
                found.add(new Path(target, List.copyOf(steps), false));
                continue;
            }
            // Every input is already on the chain, so this edge only loops back; it is handled
            // like a cycle.
            if (child == null && !edge.inputGroups().isEmpty() && !hasNonStackInput(edge, stack)) {
                found.add(new Path(target, List.copyOf(steps), false));
                continue;
            }

            List<Step> nextSteps = new ArrayList<>(steps.size() + 1);
            nextSteps.addAll(steps);
            nextSteps.add(candidate);

            // No input can be expanded, but some input is new or the edge has none, so this step
            // ends the chain.
            if (child == null) {
                found.add(new Path(target, List.copyOf(nextSteps), !nextForced));
                continue;
            }

            // The push and pop keep stack equal to the current chain for each sibling branch.
            stack.add(child);
            search(graph, target, child, depth + 1, stack, nextSteps, found, maxPaths,
                    nextForced);
            stack.remove(stack.size() - 1);
        }
    }

    private static boolean hasNonStackInput(ObtainGraph.Edge edge, List<Item> stack) {
        for (var group : edge.inputGroups()) {
            if (group == null) continue;
            for (var ing : group) {
                if (!stack.contains(ing)) return true;
            }
        }
        return false;
    }

    private record ExpandPick(Item child, boolean skippedLargeGroup) {}

    /**
     * Returns the first ingredient not on the chain that has its own edges. The large-group flag
     * reflects only the groups scanned before that pick.
     */
    private static ExpandPick firstExpandable(ObtainGraph graph, ObtainGraph.Edge edge, List<Item> stack) {
        boolean skippedLarge = false;
        for (var group : edge.inputGroups()) {
            if (group == null) continue;
            if (group.size() > MAX_EXPAND_GROUP) {
                skippedLarge = true;
                continue;
            }
            for (var ing : group) {
                if (stack.contains(ing)) continue;
                if (graph.edgesFor(ing).isEmpty()) continue;
                return new ExpandPick(ing, skippedLarge);
            }
        }
        return new ExpandPick(null, skippedLarge);
    }

    /**
     * Picks one producer per fluid, using the edge's output as the consumer. Fluids with no
     * producer are left out, and complete() and the renderer then treat them as unresolved.
     */
    private static List<ObtainGraph.FluidEdge> resolveFluidSources(ObtainGraph graph, ObtainGraph.Edge edge) {
        if (graph == null || edge == null || edge.fluids() == null || edge.fluids().isEmpty()) {
            return List.of();
        }
        Item consumer = edge.output();
        List<ObtainGraph.FluidEdge> out = new ArrayList<>();
        for (ObtainGraph.FluidReq req : edge.fluids()) {
            if (req == null || req.fluidId() == null || req.fluidId().isBlank()) continue;
            ObtainGraph.FluidEdge picked = graph.pickFluidProducer(req.fluidId(), consumer);
            if (picked != null) out.add(picked);
        }
        return List.copyOf(out);
    }

    public static int countFluidLines(List<Path> paths) {
        return countFluidSlots(paths, true);
    }

    public static int countFluidUnresolved(List<Path> paths) {
        return countFluidSlots(paths, false);
    }

    /**
     * Counts each non-blank fluid requirement as resolved or unresolved by whether the step has a
     * matching source; natural fluids are counted too.
     */
    private static int countFluidSlots(List<Path> paths, boolean resolved) {
        if (paths == null || paths.isEmpty()) return 0;
        int n = 0;
        for (var path : paths) {
            if (path == null || path.steps() == null) continue;
            for (var step : path.steps()) {
                if (step == null || step.edge() == null || step.edge().fluids() == null) continue;
                for (ObtainGraph.FluidReq fr : step.edge().fluids()) {
                    if (fr == null || fr.fluidId() == null || fr.fluidId().isBlank()) continue;
                    boolean has = step.fluidSources().stream().filter(Objects::nonNull)
                            .anyMatch(fe -> fr.fluidId().equals(fe.fluidId()));
                    if (resolved == has) n++;
                }
            }
        }
        return n;
    }

    public static int countReqEnergy(List<Path> paths) {
        return countRequirementSlots(paths, true);
    }

    public static int countReqExtra(List<Path> paths) {
        return countRequirementSlots(paths, false);
    }

    /**
     * Counts steps whose edge has partial inputs, across all paths.
     */
    public static int countReqIncomplete(List<Path> paths) {
        if (paths == null || paths.isEmpty()) return 0;
        int n = 0;
        for (var path : paths) {
            if (path == null || path.steps() == null) continue;
            for (var step : path.steps()) {
                if (step == null || step.edge() == null) continue;
                if (step.edge().inputsPartial()) n++;
            }
        }
        return n;
    }

    /**
     * Splits requirements with a non-null kind into energy and other; amounts are not checked
     * here.
     */
    private static int countRequirementSlots(List<Path> paths, boolean energy) {
        if (paths == null || paths.isEmpty()) return 0;
        int n = 0;
        for (var path : paths) {
            if (path == null || path.steps() == null) continue;
            for (var step : path.steps()) {
                if (step == null || step.edge() == null || step.edge().requirements() == null) continue;
                for (ObtainGraph.Requirement r : step.edge().requirements()) {
                    if (r == null || r.kind() == null) continue;
                    boolean isEnergy = "energy".equals(r.kind());
                    if (energy == isEnergy) n++;
                }
            }
        }
        return n;
    }
}
