// Stand-in of Minecraft 1.19.2's EntityHitResult for the Pack AI build: only the members the mod calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/**
 * Declares no getType, unlike Minecraft's EntityHitResult, which reports ENTITY.
 */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    /** [getEntity] */
    public Entity m_82443_() {
        return entity;
    }
}
