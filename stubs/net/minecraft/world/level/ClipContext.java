// Stand-in of Minecraft 1.19.2's ClipContext for the Pack AI build: only the members the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The segment of a block ray cast and what it collides with. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    /** Only the segment matters here: the blocks are all full cubes and the level holds no fluids. */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
    }

    /** [getFrom] */
    public Vec3 m_45702_() {
        return from;
    }

    /** [getTo] */
    public Vec3 m_45693_() {
        return to;
    }

    /** Which block shape the ray collides with; the stand-in's blocks are all full cubes. */
    public enum Block { OUTLINE }

    /** Which fluids the ray collides with; the stand-in level holds no fluids. */
    public enum Fluid { NONE }
}
