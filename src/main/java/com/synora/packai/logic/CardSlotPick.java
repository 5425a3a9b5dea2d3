package com.synora.packai.logic;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class CardSlotPick {
    private CardSlotPick() {}

    /**
     * A displayed slot either has a single stack (use fallback) or a cycling tag list
     * ({@code shown.size() > 1}). Returns the stack for {@code index}, or {@code fallback}
     * when no multi-candidates exist for that slot.
     */
    public static ItemStack pick(
            ItemStack fallback, List<SlotOptions> options, int index, long ticks) {
        if (options == null || index < 0 || index >= options.size()) return fallback;
        SlotOptions o = options.get(index);
        if (o == null || o.shown() == null || o.shown().isEmpty()) return fallback;
        // A single shown stack has nothing to cycle, so the caller's own stack is kept. Only lists
        // of two or more rotate with ticks.
        if (o.shown().size() <= 1) return fallback;
        return o.shown().get(SlotCycler.index(ticks, o.shown().size()));
    }
}
