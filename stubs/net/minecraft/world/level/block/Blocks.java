// Stand-in of Minecraft 1.19.2's Blocks for the Pack AI build: only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    /** [AIR] */
    public static final Block f_50016_ = new Block(new ResourceLocation("minecraft", "air"));
}
