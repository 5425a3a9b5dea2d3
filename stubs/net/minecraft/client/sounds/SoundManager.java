// Stand-in of Minecraft 1.19.2's SoundManager for the Pack AI build: only the members the mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing; keeps the ids of the sounds asked for. */
public class SoundManager {
    private final List<String> played = new ArrayList<>();

    /** [play] */
    public synchronized void m_120367_(SoundInstance sound) {
        played.add(String.valueOf(sound.m_7904_()));
    }

    /** Stand-in: the sound ids played so far, oldest first. */
    public synchronized List<String> played() {
        return new ArrayList<>(played);
    }
}
