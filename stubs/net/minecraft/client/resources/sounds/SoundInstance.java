// Stand-in of Minecraft 1.19.2's SoundInstance for the Pack AI build: only the members the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound to play. */
public interface SoundInstance {
    /** [getLocation] */
    ResourceLocation m_7904_();
}
