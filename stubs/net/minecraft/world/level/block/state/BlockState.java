// Stand-in of Minecraft 1.19.2's BlockState for the Pack AI build: only the members the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A block's state; the stand-in has no properties, so each block has exactly one. */
public class BlockState {
    private final Block block;

    /** Stand-in constructor; use {@code Block.m_49966_()} for a block's state. */
    public BlockState(Block block) {
        this.block = block;
    }

    /** [getBlock] */
    public Block m_60734_() {
        return block;
    }

    /** [isAir] */
    public boolean m_60795_() {
        // Only plain air counts here; in Minecraft cave air and void air are air too.
        return block == Blocks.f_50016_;
    }

    @Override
    public String toString() {
        return "Block{" + block.id() + "}";
    }
}
