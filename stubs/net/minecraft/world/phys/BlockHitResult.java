// Stand-in of Minecraft 1.19.2's BlockHitResult for the Pack AI build: only the members the mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** A block ray-cast result: BLOCK with the entry point into the block, or MISS at the ray's end. */
public class BlockHitResult extends HitResult {
    private final BlockPos pos;
    private final boolean miss;

    /** Stand-in constructor (the real one also takes the hit face). */
    public BlockHitResult(Vec3 location, BlockPos pos, boolean miss) {
        super(location);
        this.pos = pos;
        this.miss = miss;
    }

    /** [getBlockPos] */
    public BlockPos m_82425_() {
        return pos;
    }

    /** [getType] */
    public Type m_6662_() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
