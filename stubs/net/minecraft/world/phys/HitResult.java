// Stand-in of Minecraft 1.19.2's HitResult for the Pack AI build: only the members the mod calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    /** [location] */
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) {
        this.f_82445_ = location;
    }

    /** [getLocation] */
    public Vec3 m_82450_() {
        return f_82445_;
    }

    /**
     * Minecraft's Type also has ENTITY.
     */
    public enum Type { MISS, BLOCK }
}
