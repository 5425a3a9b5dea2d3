// Stand-in of Minecraft 1.19.2's SoundInstance for the Pack AI build: only the members the mod calls.
package net.minecraft.client.resources.sounds;

/** A sound to play. */
public interface SoundInstance {
}
