// Stand-in of Minecraft 1.19.2's SoundEvent for the Pack AI build: only the members the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    public SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** [getLocation] */
    public ResourceLocation m_11660_() {
        return location;
    }
}
