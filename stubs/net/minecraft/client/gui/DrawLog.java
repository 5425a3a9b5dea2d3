// Stand-in only (no such class in Minecraft 1.19.2): the Pack AI build's draw recorder.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing renders pixels in the stand-in host; every draw call appends one readable line here instead,
 * e.g. {@code text 12,30 "Hello" #ffffff}, {@code fill 0,0,427,240 #c0101010},
 * {@code item minecraft:stone 4,4}, {@code scissor 0,0,854,480}.
 */
public final class DrawLog {
    private static final List<String> LINES = new ArrayList<>();

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    /** A snapshot of the recorded lines, oldest first. */
    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }

    /** A coordinate: whole numbers without decimals, others with one. */
    static String num(double v) {
        long r = Math.round(v);
        return Math.abs(v - r) < 1e-6 ? Long.toString(r) : String.format(java.util.Locale.ROOT, "%.1f", v);
    }
}
