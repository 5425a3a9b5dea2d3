package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.Item;

/**
 * Renderer-agnostic route "stage marks" for one {@link ObtainPaths.Path}.
 *
 * <p>Walks the first path's steps, numbers each craft step, tags its product as
 * {@link Role#PRODUCT} and the first item of each input group as {@link Role#MATERIAL}, carries
 * the {@code actionLabel} on the product, and caps the total at {@value #MAX_MARKS}.
 *
 * <h3>Cap priority</h3>
 * Marks are emitted in reverse step storage order (step 1 = last stored step). When over the cap,
 * the step-1 marks and the final product (highest step number) are kept, and the remaining slots
 * are filled in natural order. The survivors stay in their original order;
 * {@link Result#truncatedCount} reports how many were dropped.
 */
public final class RouteMarks {

    /** Hard cap on simultaneously-marked items. */
    public static final int MAX_MARKS = 12;

    /** Stage role of a mark: product = step output, material = step input. */
    public enum Role { PRODUCT, MACHINE, MATERIAL }

    /**
     * One stage mark: the item to mark, what kind of mark, and (for products) the machine label from
     * {@code Edge.actionLabel()}.
     *
     * @param stepNo       1-based step number carried by this mark.
     * @param item         item to mark — an input item for {@link Role#MATERIAL}, the step's output
     *                     for {@link Role#PRODUCT}.
     * @param role         stage kind.
     * @param machineLabel action label, present only on {@link Role#PRODUCT} marks whose edge has a
     *                     non-blank {@code actionLabel}; null otherwise.
     * @param incomplete   forwarded from {@link ObtainPaths.Path#complete()} (negated).
     */
    public record Mark(
            int stepNo,
            Item item,
            Role role,
            String machineLabel,
            boolean incomplete) {
    }

    /**
     * Pipeline output for one path.
     *
     * @param marks         the (possibly truncated) stage marks, in natural route order
     * @param truncatedCount how many marks were dropped by {@link #MAX_MARKS}
     * @param incomplete    the path's incompleteness flag
     */
    public record Result(
            List<Mark> marks,
            int truncatedCount,
            boolean incomplete) {
    }

    private RouteMarks() {
    }

    /**
     * Build capped stage marks for the first path. No paths or no steps yield an empty {@code Result}.
     */
    public static Result build(List<ObtainPaths.Path> paths) {
        if (paths == null || paths.isEmpty()) {
            return new Result(List.of(), 0, false);
        }
        // Only the first path is marked; any others are ignored.
        ObtainPaths.Path path = paths.get(0);
        boolean incomplete = !path.complete();
        List<ObtainPaths.Step> steps = path.steps();
        if (steps == null || steps.isEmpty()) {
            return new Result(List.of(), 0, incomplete);
        }

        List<Mark> full = new ArrayList<>();
        int n = steps.size();
        // Walk in reverse storage order: the last stored step is step 1.
        for (int rev = 0; rev < n; rev++) {
            // With 3 stored steps, index 2 becomes step 1 and index 0 becomes step 3, the final
            // product.
            int stepNo = rev + 1; // first user action = 1
            ObtainPaths.Step step = steps.get(n - 1 - rev);
            ObtainGraph.Edge edge = step.edge();
            // A step with a null edge adds no marks but still uses its number, so step numbers can
            // have gaps.
            if (edge == null) continue;
            String machineLabel = null;
            if (edge.actionLabel() != null && !edge.actionLabel().isBlank()) {
                machineLabel = edge.actionLabel();
            }
            // Each step's product is added before its materials. truncate depends on this order.
            full.add(new Mark(stepNo, edge.output(), Role.PRODUCT, machineLabel, incomplete));
            // The first item of each input group is a material mark.
            List<List<Item>> groups = step.groups();
            // Edge groups are used only when the step has none at all. An empty step list means
            // the step has no materials.
            if (groups == null) groups = edge.inputGroups();
            if (groups != null) {
                for (List<Item> group : groups) {
                    if (group == null || group.isEmpty()) continue;
                    // Only the first alternative of each group is marked.
                    full.add(new Mark(stepNo, group.get(0), Role.MATERIAL, null, incomplete));
                }
            }
        }
        return truncate(full, incomplete);
    }

    /**
     * Cap to {@link #MAX_MARKS}, then re-sort the survivors back into natural route order.
     *
     * <p>Mandatory marks are the final product (highest step number) and every step-1 mark while
     * they fit MAX_MARKS; remaining slots are filled in natural order. If the mandatory set itself
     * exceeds the cap, the final product plus the first step-1 marks in route order are kept up to
     * the cap.
     */
    private static Result truncate(List<Mark> full, boolean incomplete) {
        // At or under the cap, the marks are returned unchanged with truncatedCount 0.
        if (full.size() <= MAX_MARKS) {
            return new Result(List.copyOf(full), 0, incomplete);
        }
        int maxStepNo = 0;
        for (Mark m : full) {
            if (m.stepNo() > maxStepNo) maxStepNo = m.stepNo();
        }
        // Mandatory set: indices of step-1 marks plus the final product mark (largest
        // stepNo product). If no product exists, step-1 only.
        Set<Integer> mandatory = new HashSet<>();
        for (int i = 0; i < full.size(); i++) {
            if (full.get(i).stepNo() == 1) mandatory.add(i);
        }
        int finalProductIdx = -1;
        // Scanning from the end takes the last product at the highest step number, which is the
        // final step's output.
        for (int i = full.size() - 1; i >= 0; i--) {
            Mark m = full.get(i);
            if (m.role() == Role.PRODUCT && m.stepNo() == maxStepNo) {
                mandatory.add(i);
                finalProductIdx = i;
                break;
            }
        }
        Set<Integer> keep;
        // Step 1 alone overflows the cap. For example, a product with 12 materials makes 13 step-1
        // marks, or 14 mandatory marks with the final product, so the result is the final product
        // plus the first 11 step-1 marks.
        if (mandatory.size() > MAX_MARKS) {
            // Fallback: keep final product + first step-1 marks up to the cap.
            keep = new HashSet<>();
            if (finalProductIdx >= 0) keep.add(finalProductIdx);
            for (int i = 0; i < full.size() && keep.size() < MAX_MARKS; i++) {
                if (full.get(i).stepNo() == 1) keep.add(i);
            }
        } else {
            keep = new HashSet<>(mandatory);
            for (int i = 0; i < full.size() && keep.size() < MAX_MARKS; i++) {
                // The fill runs from index 0, so earlier steps win the free slots and the marks of
                // later intermediate steps are dropped.
                if (!keep.contains(i)) keep.add(i); // natural route order fill
            }
        }
        List<Integer> order = new ArrayList<>(keep);
        // HashSet order is arbitrary, so sorting the indices is what restores route order.
        order.sort(Integer::compareTo); // restore route order
        List<Mark> out = new ArrayList<>(order.size());
        for (int idx : order) out.add(full.get(idx));
        // For example, 20 marks reduced to 12 gives truncatedCount 8.
        int truncatedCount = full.size() - out.size();
        return new Result(List.copyOf(out), truncatedCount, incomplete);
    }
}
