// Stand-in of Minecraft 1.19.2's MinecraftServer for the Pack AI build: only the members the mod calls.
package net.minecraft.server;

import net.minecraft.world.level.storage.WorldData;

/** A game server; it holds the saved world's data. */
public abstract class MinecraftServer {
    private final WorldData worldData;

    protected MinecraftServer(WorldData worldData) {
        this.worldData = worldData;
    }

    /** [getWorldData] */
    public WorldData m_129910_() {
        return worldData;
    }
}
