// Stand-in of Minecraft 1.19.2's WorldData for the Pack AI build: only the members the mod calls.
package net.minecraft.world.level.storage;

public interface WorldData {
    /** [getLevelName] */
    String m_5462_();
}
