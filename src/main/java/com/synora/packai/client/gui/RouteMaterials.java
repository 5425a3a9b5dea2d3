package com.synora.packai.client.gui;

import com.synora.packai.client.routes.RouteStoreCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

/**
 * Pure, client-only computation that flattens a {@link
 * com.synora.packai.client.routes.RouteStoreCodec.SavedRoute} into (a) the grand
 * total of every leaf (raw) ingredient you need and (b) the total volume of every
 * fluid the chain moves, plus a player-inventory counter. No MC server calls;
 * everything operates on the immutable route snapshot.
 */
public final class RouteMaterials {
    private RouteMaterials() {
    }

    /**
     * Maps engine machine labels ({@code packai.*} lang keys via {@link
     * com.synora.packai.logic.MachineLabels}) to display text; falls back to the raw
     * string when localizing fails.
     */
    @Nullable
    public static String displayMachineLabel(@Nullable String actionLabel) {
        return displayMachineLabel(actionLabel, null);
    }

    /**
     * Resolves the machine name from the stored label and type id. Unknown-machine
     * placeholders are dropped so the type id can still supply a name.
     */
    @Nullable
    public static String displayMachineLabel(
            @Nullable String actionLabel,
            @Nullable String typeId) {
        String label = actionLabel;
        // A localized unknown-machine placeholder is discarded so MachineLabels.resolve can fall
        // back to the type id for the name.
        if (label != null && !label.isBlank() && isUnknownMachinePlaceholder(label)) {
            label = null;
        }
        net.minecraft.resources.ResourceLocation typeLoc =
                typeId == null || typeId.isBlank() ? null : net.minecraft.resources.ResourceLocation.m_135820_(typeId);
        return localizePackaiMachineKey(com.synora.packai.logic.MachineLabels.resolve(
                label, typeLoc, com.synora.packai.logic.ReplyLang.current()));
    }

    /** Localizes {@code packai.*} keys from {@link com.synora.packai.logic.MachineLabels}. */
    @Nullable
    private static String localizePackaiMachineKey(@Nullable String raw) {
        // Only packai.-prefixed keys are translated; any other label, including null or blank,
        // comes back unchanged.
        if (raw == null || raw.isBlank() || !raw.startsWith("packai.")) {
            return raw;
        }
        try {
            return net.minecraft.network.chat.Component.m_237115_(raw).getString();
        } catch (Throwable ignored) {
            return raw;
        }
    }

    /** True when {@code label} is one of the localized unknown-machine placeholders. */
    private static boolean isUnknownMachinePlaceholder(String label) {
        // Compares against the placeholder text in the current language, so a label stored while
        // another language was active is not recognised.
        return label.equals(net.minecraft.network.chat.Component.m_237115_("packai.route_tree.machine_unknown").getString())
                || label.equals(net.minecraft.network.chat.Component.m_237115_("packai.route_library.machine.unknown").getString());
    }

    /** One leaf's aggregated requirement and your current stock. */
    public record Row(String id, int total, int have, int missing, int depth, @Nullable String machineLabelOrNull) {
    }

    private static final class Acc {
        final String id;
        int total;
        int depth;
        /** First resolved machine label of a craft that consumes this raw input. */
        @Nullable
        String machineLabel;

        Acc(String id, int depth) {
            this.id = id;
            this.depth = depth;
        }
    }

    /** Aggregates the full raw-input tree of {@code route}; {@code haveById} supplies stock. */
    public static List<Row> compute(RouteStoreCodec.SavedRoute route, ToIntFunction<String> haveById) {
        if (route == null || route.steps() == null || route.steps().isEmpty()) {
            return List.of();
        }
        List<RouteStoreCodec.StepDto> steps = route.steps();
        // Root: the route's item (steps are stored target first).
        String rootId = route.itemId();
        if (rootId == null || rootId.isBlank()) return List.of();
        Map<String, Acc> acc = new HashMap<>();
        // The walk starts at one unit of the root at depth 0; each child's need is the parent's
        // need times its per-craft count.
        walk(rootId, 1, 0, steps, new HashSet<>(), acc);
        List<Row> out = new ArrayList<>();
        for (Acc a : acc.values()) {
            // Negative stock from the counter is treated as zero.
            int have = Math.max(0, haveById.applyAsInt(a.id));
            // Missing is never negative, so a surplus shows 0 rather than a minus count.
            int missing = Math.max(0, a.total - have);
            out.add(new Row(a.id, a.total, have, missing, a.depth, a.machineLabel));
        }
        // Shallowest rows come first, then by id, because HashMap iteration order is unspecified.
        out.sort(Comparator.comparingInt(Row::depth).thenComparing(Row::id));
        return List.copyOf(out);
    }

    // --- Fluid totals (same tree walk as items, but sums step.fluids) ---

    /** One fluid's aggregated volume and shallowest chain depth. */
    public record FluidRow(String fluidId, int totalMb, int depth) {
    }

    private static final class FluidAcc {
        final String fluidId;
        int totalMb;
        int depth;

        FluidAcc(String fluidId, int depth) {
            this.fluidId = fluidId;
            this.depth = depth;
        }
    }

    /** Sums every {@link RouteStoreCodec.StepDto#fluids} entry over the scaled craft tree. */
    public static List<FluidRow> computeFluids(RouteStoreCodec.SavedRoute route) {
        if (route == null || route.steps() == null || route.steps().isEmpty()) {
            return List.of();
        }
        List<RouteStoreCodec.StepDto> steps = route.steps();
        String rootId = route.itemId();
        if (rootId == null || rootId.isBlank()) return List.of();
        Map<String, FluidAcc> acc = new HashMap<>();
        walkFluids(rootId, 1, 0, steps, new HashSet<>(), acc);
        List<FluidRow> out = new ArrayList<>();
        for (FluidAcc a : acc.values()) {
            out.add(new FluidRow(a.fluidId, a.totalMb, a.depth));
        }
        out.sort(Comparator.comparingInt(FluidRow::depth).thenComparing(FluidRow::fluidId));
        return List.copyOf(out);
    }

    /**
     * A fluid's icon is its bucket item. Returns the empty stack for an unknown id or a
     * fluid with no bucket.
     */
    @Nullable
    public static net.minecraft.world.item.ItemStack bucketStackForFluidId(String fluidId) {
        net.minecraft.world.item.Item bucket = bucketItemForFluidId(fluidId);
        if (bucket == null || bucket == net.minecraft.world.item.Items.f_41852_) {
            return net.minecraft.world.item.ItemStack.f_41583_;
        }
        return new net.minecraft.world.item.ItemStack(bucket);
    }

    /** Human-readable name for a fluid id. */
    public static String displayFluidName(String fluidId) {
        return com.synora.packai.logic.FluidNames.display(fluidId);
    }

    /**
     * The fluid's bucket item from the fluid registry, or null for an unparsable or
     * unknown id or a fluid without a bucket.
     */
    @Nullable
    private static net.minecraft.world.item.Item bucketItemForFluidId(String fluidId) {
        net.minecraft.resources.ResourceLocation loc =
                net.minecraft.resources.ResourceLocation.m_135820_(fluidId);
        if (loc == null) return null;
        net.minecraft.world.level.material.Fluid fluid =
                net.minecraft.core.Registry.f_122822_.m_7745_(loc);
        if (fluid == null) return null;
        // Fluids without a bucket report AIR.
        net.minecraft.world.item.Item bucket = fluid.m_6859_();
        if (bucket == null || bucket == net.minecraft.world.item.Items.f_41852_) {
            return null;
        }
        return bucket;
    }

    private static void walkFluids(String id, int need, int depth,
            List<RouteStoreCodec.StepDto> steps, Set<String> onPath, Map<String, FluidAcc> acc) {
        if (id == null || id.isBlank() || need <= 0) return;
        int stepIdx = findStepForOutput(steps, id);
        // Nothing is recorded for a raw item, because fluids come only from steps that produce
        // something.
        if (stepIdx < 0) return; // raw leaf — fluids are accumulated at cooked steps only
        // Cycle guard: an id already among this branch's ancestors is not expanded again, so A ->
        // B -> A stops.
        if (onPath.contains(id)) return;
        RouteStoreCodec.StepDto step = steps.get(stepIdx);
        accumulateStepFluids(step, need, depth, acc);
        Map<String, Integer> counts = inputCounts(step);
        // A fresh copy per call keeps only the ancestors, so sibling branches that share an
        // intermediate still each expand it.
        Set<String> nextPath = new HashSet<>(onPath);
        nextPath.add(id);
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            int perCraft = e.getValue();
            if (perCraft <= 0) continue;
            String inId = e.getKey();
            int childNeed = need * perCraft;
            // Inputs with no producing step are skipped, since walkFluids would return for them
            // without recording anything.
            int childStep = findStepForOutput(steps, inId);
            if (childStep >= 0) {
                walkFluids(inId, childNeed, depth + 1, steps, nextPath, acc);
            }
        }
    }

    private static void accumulateStepFluids(@Nullable RouteStoreCodec.StepDto step,
            int need, int depth, Map<String, FluidAcc> acc) {
        if (step == null || step.fluids() == null || need <= 0) return;
        for (RouteStoreCodec.FluidDto f : step.fluids()) {
            if (f == null || f.fluidId() == null || f.fluidId().isBlank() || f.amountMb() <= 0) continue;
            // Multiplied as long and capped at Integer.MAX_VALUE; e.g. 250 mb per craft at need 4
            // adds 1000 mb.
            long add = (long) f.amountMb() * (long) need;
            int mb = add > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) add;
            FluidAcc row = acc.computeIfAbsent(f.fluidId(), k -> new FluidAcc(k, depth));
            row.totalMb += mb;
            // When a fluid appears at several levels, the shallowest depth is kept.
            row.depth = Math.min(row.depth, depth);
        }
    }

    private static void walk(String id, int need, int depth, List<RouteStoreCodec.StepDto> steps,
            Set<String> onPath, Map<String, Acc> acc) {
        if (id == null || id.isBlank() || need <= 0) return;
        int stepIdx = findStepForOutput(steps, id);
        // Only reached when the root itself has no producing step; raw inputs below it are counted
        // in the loop so they can carry a machine label.
        if (stepIdx < 0) {
            // Raw leaf
            Acc row = acc.computeIfAbsent(id, k -> new Acc(k, depth));
            row.total += need;
            row.depth = Math.min(row.depth, depth);
            return;
        }
        // Cycle guard, checked after the leaf case so that a raw item is always counted.
        if (onPath.contains(id)) return;
        RouteStoreCodec.StepDto step = steps.get(stepIdx);
        Map<String, Integer> counts = inputCounts(step);
        Set<String> nextPath = new HashSet<>(onPath);
        nextPath.add(id);
        // Resolved once per step and attached to each raw input this step consumes.
        String machine = step != null
                ? displayMachineLabel(step.actionLabel(), step.typeId())
                : null;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            int perCraft = e.getValue();
            if (perCraft <= 0) continue;
            String inId = e.getKey();
            int childNeed = need * perCraft;
            if (findStepForOutput(steps, inId) < 0) {
                Acc row = acc.computeIfAbsent(inId, k -> new Acc(k, depth + 1));
                row.total += childNeed;
                row.depth = Math.min(row.depth, depth + 1);
                // The first craft to consume an input names its machine; later crafts that consume
                // the same input do not overwrite it.
                if (row.machineLabel == null && machine != null) {
                    row.machineLabel = machine;
                }
                continue;
            }
            walk(inId, childNeed, depth + 1, steps, nextPath, acc);
        }
    }

    /**
     * Per-craft input map for {@code step}: {@link RouteStoreCodec.StepDto#inputItems} with their
     * counts, plus bare {@link RouteStoreCodec.StepDto#inputs} strings not already listed (count 1 each).
     */
    public static Map<String, Integer> inputCounts(RouteStoreCodec.StepDto step) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (step == null) return counts;
        // Ids from inputItems take precedence, so a matching bare entry in inputs is not counted
        // twice; e.g. inputItems {iron x3} plus inputs [iron, stick] gives {iron=3, stick=1}.
        Set<String> fromInputItems = new HashSet<>();
        List<RouteStoreCodec.InputDto> items = step.inputItems();
        if (items != null) {
            for (RouteStoreCodec.InputDto in : items) {
                if (in == null || in.id() == null || in.id().isBlank()) continue;
                fromInputItems.add(in.id());
                int c = com.synora.packai.logic.RecipeIo.countOrOne(in.count());
                // Repeated inputItems entries for the same id add their counts together.
                counts.merge(in.id(), c, Integer::sum);
            }
        }
        List<String> inputs = step.inputs();
        if (inputs != null) {
            for (String in : inputs) {
                if (in == null || in.isBlank() || fromInputItems.contains(in)) continue;
                counts.merge(in, 1, Integer::sum);
            }
        }
        return counts;
    }

    private static int findStepForOutput(List<RouteStoreCodec.StepDto> steps, String outputId) {
        // Searches from the end, so when several steps share an output, the last of them is used.
        for (int i = steps.size() - 1; i >= 0; i--) {
            RouteStoreCodec.StepDto s = steps.get(i);
            if (s != null && outputId.equals(s.output())) return i;
        }
        return -1;
    }

    /** Counts matching items in the local player's inventory; 0 without a player or for an unknown id. */
    public static ToIntFunction<String> playerInventoryCounts() {
        // The player is looked up on each call, so the counter follows the current player rather
        // than the one present when it was created.
        return id -> {
            net.minecraft.client.player.LocalPlayer player =
                    net.minecraft.client.Minecraft.m_91087_().f_91074_;
            if (player == null || id == null || id.isBlank()) return 0;
            net.minecraft.world.item.Item want = RouteBookmarkInject.itemFromId(id);
            if (want == null) return 0;
            // Matches by registry key, comparing each stack's item key with the wanted one.
            net.minecraft.resources.ResourceLocation wantKey =
                    net.minecraft.core.Registry.f_122827_.m_7981_(want);
            if (wantKey == null) return 0;
            int sum = 0;
            net.minecraft.world.entity.player.Inventory inv = player.m_150109_();
            for (int i = 0; i < inv.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack stack = inv.m_8020_(i);
                if (stack.m_41619_()) continue;
                net.minecraft.resources.ResourceLocation key =
                        net.minecraft.core.Registry.f_122827_.m_7981_(stack.m_41720_());
                if (wantKey.equals(key)) sum += stack.m_41613_();
            }
            return sum;
        };
    }
}
