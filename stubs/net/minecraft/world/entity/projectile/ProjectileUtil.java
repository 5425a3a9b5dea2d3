// Stand-in of Minecraft 1.19.2's ProjectileUtil for the Pack AI build: only the members the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    /**
     * [getEntityHitResult]: among the shooter level's entities inside {@code box} that pass the filter
     * (the shooter excluded), the nearest one whose pick box (bounding box inflated by its pick
     * radius) the segment {@code from → to} crosses within {@code maxDistSq} of {@code from}; null
     * when none.
     */
    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                           Predicate<Entity> filter, double maxDistSq) {
        Level level = shooter.f_19853_;
        if (level == null) return null;
        Entity best = null;
        Vec3 bestHit = null;
        double bestSq = maxDistSq;
        for (Entity e : level.m_6249_(shooter, box, filter)) {
            // An entity whose pick box contains the start point gets no special case here;
            // Minecraft picks it at distance zero, with the start point as the hit.
            AABB pickBox = e.m_20191_().m_82400_(e.m_6143_());
            Optional<Vec3> hit = pickBox.m_82371_(from, to);
            if (hit.isEmpty()) continue;
            double d = from.m_82557_(hit.get());
            if (d <= bestSq && (best == null || d < bestSq)) {
                best = e;
                bestHit = hit.get();
                bestSq = d;
            }
        }
        return best == null ? null : new EntityHitResult(best, bestHit);
    }
}
