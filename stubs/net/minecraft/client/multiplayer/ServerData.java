// Stand-in of Minecraft 1.19.2's ServerData for the Pack AI build: only the members the mod calls.
package net.minecraft.client.multiplayer;

/** A multiplayer server entry. */
public class ServerData {
    /** [name] */
    public String f_105362_;
    /** [ip] */
    public String f_105363_;

    public ServerData(String name, String ip, boolean lan) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
    }
}
