// Stand-in of Minecraft 1.19.2's Mth for the Pack AI build: only the members the mod calls.
package net.minecraft.util;

public final class Mth {
    /** [clamp(int)] */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** [clamp(double)] */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
