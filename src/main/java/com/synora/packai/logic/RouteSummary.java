package com.synora.packai.logic;

import com.synora.packai.client.routes.RouteStoreCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure totals report for one route. */
public final class RouteSummary {
    private RouteSummary() {
    }

    public record Material(String itemId, int count) {
    }

    public record Machine(String typeId, String label, int steps) {
    }

    public record Totals(int distinctMaterials, int totalItems, int machines) {
    }

    /** Empty input -> empty report with zero totals and {@code empty=true}. */
    public record Data(List<Material> materials, List<Machine> machines, Totals totals, boolean empty) {
    }

    /**
     * Build the summary report. Null/empty inputs produce the empty report.
     * Order: {@link LinkedHashMap} encounter order for both materials and machines.
     */
    public static Data of(List<RouteStoreCodec.StepDto> steps) {
        if (steps == null || steps.isEmpty()) {
            return new Data(List.of(), List.of(), new Totals(0, 0, 0), true);
        }
        Map<String, Integer> materialCounts = new LinkedHashMap<>();
        Map<String, MachineAgg> machineAggs = new LinkedHashMap<>();
        for (RouteStoreCodec.StepDto step : steps) {
            if (step == null) continue;
            mergeMaterials(step, materialCounts);
            mergeMachine(step, machineAggs);
        }
        List<Material> materials = new ArrayList<>();
        int totalItems = 0;
        for (Map.Entry<String, Integer> e : materialCounts.entrySet()) {
            int c = e.getValue();
            materials.add(new Material(e.getKey(), c));
            totalItems += c;
        }
        List<Machine> machines = new ArrayList<>();
        for (MachineAgg agg : machineAggs.values()) {
            machines.add(new Machine(agg.typeId, agg.label, agg.steps));
        }
        Totals totals = new Totals(materials.size(), totalItems, machines.size());
        return new Data(materials, machines, totals, false);
    }

    /**
     * Merge step materials into {@code out}. Prefers {@code inputItems} ({@code {id,count}});
     * falls back to {@code inputs} as one material each with count 1.
     */
    private static void mergeMaterials(RouteStoreCodec.StepDto step, Map<String, Integer> out) {
        List<RouteStoreCodec.InputDto> items = step.inputItems();
        if (items != null && !items.isEmpty()) {
            for (RouteStoreCodec.InputDto in : items) {
                if (in == null || in.id() == null || in.id().isBlank()) continue;
                int c = in.count() <= 0 ? 1 : in.count();
                out.merge(in.id(), c, Integer::sum);
            }
            return;
        }
        List<String> inputs = step.inputs();
        if (inputs == null) return;
        for (String in : inputs) {
            if (in == null || in.isBlank()) continue;
            out.merge(in, 1, Integer::sum);
        }
    }

    private static void mergeMachine(RouteStoreCodec.StepDto step, Map<String, MachineAgg> out) {
        String typeId = step.typeId() != null ? step.typeId() : "";
        String actionLabel = step.actionLabel();
        String keyLabel = actionLabel != null ? actionLabel : typeId;
        String key = typeId + "\u0000" + keyLabel;
        MachineAgg agg = out.get(key);
        if (agg == null) {
            String display = (actionLabel != null && !actionLabel.isBlank()) ? actionLabel : typeId;
            agg = new MachineAgg(typeId, display);
            out.put(key, agg);
        }
        agg.steps++;
    }

    private static final class MachineAgg {
        final String typeId;
        final String label;
        int steps;

        MachineAgg(String typeId, String label) {
            this.typeId = typeId;
            this.label = label;
        }
    }
}
