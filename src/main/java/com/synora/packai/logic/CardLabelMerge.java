/*
 * Builds one input line for a recipe card. Entries are counted by id and label in first-seen
 * order, entries with a blank id or a skip match are dropped, each kind is written with its count,
 * and only the first maxKinds kinds are shown.
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recipe card input labels: identical entries are merged into {@code Name×N}, kinds joined with {@code +}.
 */
public final class CardLabelMerge {

    public record Entry(String id, String label) {
    }

    private CardLabelMerge() {
    }

    public static String merge(List<Entry> entries, Set<String> skipIds, int maxKinds) {
        if (maxKinds <= 0 || entries == null || entries.isEmpty()) return "";
        // The key pairs id with label, so one id that appears under two different labels counts as
        // two kinds.
        record MergeKey(String id, String label) {
        }
        LinkedHashMap<MergeKey, Integer> freq = new LinkedHashMap<>();
        for (Entry e : entries) {
            if (e == null) continue;
            String id = e.id() == null ? "" : e.id().trim();
            if (id.isBlank()) continue;
            if (shouldSkip(id, e.label(), skipIds)) continue;
            MergeKey key = new MergeKey(id, e.label() == null ? "" : e.label());
            freq.merge(key, 1, Integer::sum);
        }
        if (freq.isEmpty()) return "";
        // Insertion order from the LinkedHashMap means the kinds shown are the first maxKinds
        // distinct ones met in the input.
        ArrayList<Map.Entry<MergeKey, Integer>> materials = new ArrayList<>(freq.entrySet());
        int totalKinds = materials.size();
        int show = Math.min(maxKinds, totalKinds);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < show; i++) {
            Map.Entry<MergeKey, Integer> e = materials.get(i);
            if (b.length() > 0) b.append('+');
            String label = e.getKey().label();
            int n = e.getValue() == null ? 1 : e.getValue();
            b.append(labelWithCount(label, n));
        }
        // For example, the inputs A, A, B, C, D with maxKinds 2 give "A×2+B+…".
        if (totalKinds > maxKinds) {
            b.append("+…");
        }
        return b.toString();
    }

    static String labelWithCount(String label, int n) {
        if (label == null) label = "";
        if (n <= 1) return label;
        // When the label ends in a bracketed suffix, the count goes before " (", so "Iron Ingot
        // (Mod)" with n=3 becomes "Iron Ingot×3 (Mod)"; any other label gets the count at the end.
        int open = label.lastIndexOf(" (");
        if (label.endsWith(")") && open >= 0) {
            return label.substring(0, open) + "×" + n + label.substring(open);
        }
        return label + "×" + n;
    }

    private static boolean shouldSkip(String id, String label, Set<String> skipIds) {
        // Matching is case-insensitive against either the id or the label, and blank skip entries
        // are ignored.
        if (skipIds == null || skipIds.isEmpty()) return false;
        for (String skip : skipIds) {
            if (skip == null || skip.isBlank()) continue;
            if (id.equalsIgnoreCase(skip)) return true;
            if (label != null && label.equalsIgnoreCase(skip)) return true;
        }
        return false;
    }
}
