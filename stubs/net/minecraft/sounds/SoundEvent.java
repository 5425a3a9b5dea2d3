// Stand-in of Minecraft 1.19.2's SoundEvent for the Pack AI build: only the members the mod calls.
package net.minecraft.sounds;

/** A kind of sound (nothing is heard in the stand-in host, so it keeps nothing). */
public class SoundEvent {
}
