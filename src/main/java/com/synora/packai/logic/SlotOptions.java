package com.synora.packai.logic;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * One recipe slot's fillable options: which tag the slot was cycled through (empty when the slot is a
 * single concrete item), the options we actually SHOW, and the true total count (which can exceed the
 * shown list — the 64-option display cap).
 */
public record SlotOptions(String tagId, List<ItemStack> shown, int total) {

    /** Display cap for the shown options. */
    public static final int MAX_SHOWN = 64;

    public SlotOptions {
        // A null or blank tag becomes "", so isSingle can rely on isEmpty.
        tagId = tagId == null || tagId.isBlank() ? "" : tagId;
        // Trims to MAX_SHOWN before copying; List.copyOf rejects null elements.
        shown = shown == null ? List.of() : List.copyOf(shown.subList(0, Math.min(MAX_SHOWN, shown.size())));
        // Total never falls below the shown count: 100 options keeps total 100 with 64 shown.
        total = Math.max(total, shown.size());
    }

    /** True total number of options in this slot. */
    public int count() { return total; }

    /** True when the slot has no tag and at most one option. */
    public boolean isSingle() { return tagId.isEmpty() && total <= 1; }
}
