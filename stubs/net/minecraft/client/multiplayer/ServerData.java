// Stand-in of Minecraft 1.19.2's ServerData for the Pack AI build: only the members the mod calls.
package net.minecraft.client.multiplayer;

/** A multiplayer server entry. */
public class ServerData {
    /** [ip] */
    public String f_105363_;
}
