// Stand-in of Minecraft 1.19.2's SharedConstants for the Pack AI build: only the members the mod calls.
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion CURRENT = () -> "1.19.2";

    /** getCurrentVersion. */
    public static WorldVersion m_183709_() {
        return CURRENT;
    }
}
