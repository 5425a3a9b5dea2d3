// Stand-in of Minecraft 1.19.2's SoundManager for the Pack AI build: only the members the mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing: no sound is heard in the stand-in host. */
public class SoundManager {
    /** [play] */
    public void m_120367_(SoundInstance sound) {
    }
}
