// Stand-in of Minecraft 1.19.2's SoundEvents for the Pack AI build: only the members the mod calls.
package net.minecraft.sounds;

public final class SoundEvents {
    /** [UI_BUTTON_CLICK] */
    public static final SoundEvent f_12490_ = new SoundEvent();
}
