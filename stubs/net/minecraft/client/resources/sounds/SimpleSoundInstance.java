// Stand-in of Minecraft 1.19.2's SimpleSoundInstance for the Pack AI build: only the members the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** A sound event to play (nothing is heard in the stand-in host, so it keeps nothing). */
public class SimpleSoundInstance implements SoundInstance {
    /** [forUI]: a GUI sound. */
    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) {
        // Discards sound and pitch, unlike the game.
        return new SimpleSoundInstance();
    }
}
