package com.synora.packai.logic;

/**
 * PURE cycling clock for tag-expansion slots: maps a tick count to the option index a slot shows.
 * No Minecraft deps → testable.
 */
public final class SlotCycler {

    private SlotCycler() {}

    /** Ticks per cycling step (20 = one option/second). */
    public static final int TICKS_PER_STEP = 20;

    /** The cycling index for one slot. {@code size<=0} → 0. Never negative (floorMod). */
    public static int index(long gameTicks, int size) {
        // Returning early also avoids a modulo by zero below.
        if (size <= 0) return 0;
        long step = gameTicks / TICKS_PER_STEP;
        // Integer division, then wrap: 45 ticks with size 3 gives step 2, index 2, and 65 ticks
        // gives step 3, index 0.
        return (int) Math.floorMod(step, (long) size);
    }
}
