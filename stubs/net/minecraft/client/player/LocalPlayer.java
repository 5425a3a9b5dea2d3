// Stand-in of Minecraft 1.19.2's LocalPlayer for the Pack AI build: only the members the mod calls.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

/** The client's own player; place and aim it with {@code setPos} / {@code lookAt} / {@code setRot}. */
public class LocalPlayer extends Player {
    /** Stand-in constructor (the real one takes the client, level, connection and stats). */
    public LocalPlayer(String name) {
        super(name);
    }
}
