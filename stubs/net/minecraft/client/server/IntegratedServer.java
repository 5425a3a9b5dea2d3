// Stand-in of Minecraft 1.19.2's IntegratedServer for the Pack AI build: only the members the mod calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** The single-player server; the stand-in only carries the world's level name. */
public class IntegratedServer extends MinecraftServer {
    /** Stand-in constructor: a server for the saved world named {@code levelName}. */
    public IntegratedServer(String levelName) {
        super(() -> levelName);
    }
}
