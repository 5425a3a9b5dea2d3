// Stand-in of Minecraft 1.19.2's TooltipFlag for the Pack AI build.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** Only the normal (not advanced) tooltip is asked for. */
    enum Default implements TooltipFlag {
        /**
         * Minecraft also has ADVANCED.
         */
        NORMAL
    }
}
