package com.synora.packai.logic;

import com.synora.packai.client.routes.RouteStoreCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure math: route steps -> bounded input tree. No JEI, no GL, no rendering. */
public final class RouteTreeBuilder {
    /**
     * Depths 0 through 64 are allowed; a visit at depth 65 is omitted.
     */
    private static final int MAX_DEPTH = 64;

    private RouteTreeBuilder() {
    }

    /**
     * Build a tree rooted at {@code rootId}. Null/blank root or null/empty steps -> empty tree.
     *
     * <p>Each visit of an output id consumes the next unused route step producing it; ids with no
     * remaining step become {@code NOT_IN_ROUTE} nodes, and ids already on the current path become
     * {@code CYCLE} nodes.
     */
    public static RouteTreeData.Tree build(String rootId, List<RouteStoreCodec.StepDto> steps) {
        if (rootId == null || rootId.isBlank() || steps == null || steps.isEmpty()) {
            return new RouteTreeData.Tree(List.of());
        }
        List<RouteTreeData.Node> nodes = new ArrayList<>();
        // A one-element array lets recursive calls share and increment one counter.
        int[] omitted = {0};

        // One step cursor per output item: first visit consumes the first step, later visits use the
        // second, etc.
        Map<String, Deque<Integer>> byOutput = new HashMap<>();
        // Indices are queued in list order, so the earliest step for an output is used first.
        // Steps with a null or blank output can never be reached.
        for (int i = 0; i < steps.size(); i++) {
            RouteStoreCodec.StepDto s = steps.get(i);
            if (s == null || s.output() == null || s.output().isBlank()) continue;
            byOutput.computeIfAbsent(s.output(), k -> new ArrayDeque<>()).addLast(i);
        }
        // The root is at depth 0 with count 1 and has no parent, shown by -1.
        visit(rootId, -1, 0, 1, steps, byOutput, new HashSet<>(), nodes, omitted);
        return new RouteTreeData.Tree(List.copyOf(nodes), omitted[0] > 0, omitted[0]);
    }

    private static void visit(
            String id,
            int parentIndex,
            int depth,
            int count,
            List<RouteStoreCodec.StepDto> steps,
            Map<String, Deque<Integer>> byOutput,
            Set<String> onPath,
            List<RouteTreeData.Node> nodes,
            int[] omitted) {
        // omitted counts refused visits, not the nodes a refused subtree would have held.
        if (nodes.size() >= RouteTreeData.MAX_NODES) {
            omitted[0]++;
            return;
        }
        if (depth > MAX_DEPTH) {
            omitted[0]++;
            return;
        }
        // The cycle check comes before the queue is touched, so a cycle does not use up a step.
        if (onPath.contains(id)) {
            nodes.add(new RouteTreeData.Node(id, parentIndex, depth, count, RouteTreeData.Status.CYCLE, -1));
            return;
        }
        Deque<Integer> q = byOutput.get(id);
        // Consuming the step means that if two steps output "x", the first visit uses the first
        // step, the second visit uses the second, and a third becomes NOT_IN_ROUTE.
        int stepIndex = (q == null || q.isEmpty()) ? -1 : q.pollFirst();
        if (stepIndex < 0) {
            nodes.add(new RouteTreeData.Node(id, parentIndex, depth, count, RouteTreeData.Status.NOT_IN_ROUTE, -1));
            return;
        }
        // The index is taken before the add so that children can point back to this node.
        int myIndex = nodes.size();
        nodes.add(new RouteTreeData.Node(id, parentIndex, depth, count, RouteTreeData.Status.OK, stepIndex));
        RouteStoreCodec.StepDto step = steps.get(stepIndex);
        // Dedupe inputs by id (sum counts) so the same input twice is ONE edge with summed count.
        Map<String, Integer> childCounts = inputCountsById(step);
        // Each branch gets its own copy of the path, so an input shared by sibling branches is not
        // marked as a CYCLE, only a real ancestor is.
        Set<String> nextPath = new HashSet<>(onPath);
        nextPath.add(id);
        for (Map.Entry<String, Integer> e : childCounts.entrySet()) {
            // Hitting the cap mid-loop counts one omission for all remaining children, not one per
            // child.
            if (nodes.size() >= RouteTreeData.MAX_NODES) {
                omitted[0]++;
                break;
            }
            visit(e.getKey(), myIndex, depth + 1, e.getValue(), steps, byOutput, nextPath, nodes, omitted);
        }
    }

    /** {@code inputItems} -> {@code {id,count}} (summed by id); otherwise {@code inputs} -> one each. */
    private static Map<String, Integer> inputCountsById(RouteStoreCodec.StepDto step) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (step == null) return counts;
        // Non-empty inputItems take precedence, and inputs are then ignored. A count of 0 or less
        // is treated as 1.
        if (step.inputItems() != null && !step.inputItems().isEmpty()) {
            for (RouteStoreCodec.InputDto in : step.inputItems()) {
                if (in == null || in.id() == null || in.id().isBlank()) continue;
                int c = in.count() <= 0 ? 1 : in.count();
                counts.merge(in.id(), c, Integer::sum);
            }
            return counts;
        }
        if (step.inputs() != null) {
            for (String in : step.inputs()) {
                if (in == null || in.isBlank()) continue;
                counts.merge(in, 1, Integer::sum);
            }
        }
        return counts;
    }

    /** For {@code outputId}, find the latest step whose output matches. -1 if none. */
    static int findStepForOutput(List<RouteStoreCodec.StepDto> steps, String outputId) {
        // Unlike build, which uses the earliest step first, this returns the latest match. Null
        // steps are skipped.
        if (steps == null || outputId == null) return -1;
        for (int i = steps.size() - 1; i >= 0; i--) {
            RouteStoreCodec.StepDto s = steps.get(i);
            if (s != null && outputId.equals(s.output())) return i;
        }
        return -1;
    }
}
