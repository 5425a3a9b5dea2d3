/*
 * Casts rays from the player's eye to decide which block or entity they are looking at, returning
 * a FocusTarget. probe() combines a block ray with an entity sweep: the entity wins only when
 * strictly nearer than the block hit, and a block counts only within pick reach. probeBlockOnly,
 * probeEntityOnly and pickWinner split that same decision into separate steps. The other helpers
 * drive a panel: when to probe, which target to show, which label key to use and when the shown
 * target changed. All three probes return none() when client fields are missing or probing is
 * disabled in the config.
 */
package com.synora.packai.client.focus;

import com.synora.packai.config.PackAiConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only world probe for "check whatever I'm looking at".
 * No reflection here; everything is plain vanilla {@code Minecraft} / raycasts.
 */
public final class FocusProbe {

    /** upper clamp for the entity look range */
    public static final double RAY_MAX = 64.0;

    private FocusProbe() {}

    /**
     * Run one probe. Returns a fresh {@link FocusTarget}; caller compares
     * {@link FocusTarget#id} to know whether the target changed. Entity look-range is clamped
     * to {@code [4, RAY_MAX]}.
     */
    public static FocusTarget probe(Minecraft mc, double entityRangeBlocks) {
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91072_ == null) return FocusTarget.none();
        if (!PackAiConfig.focusProbeEnabled()) return FocusTarget.none();
        // Clamp examples: 2 becomes 4, 100 becomes 64, and 10 stays 10.
        double range = Math.min(Math.max(entityRangeBlocks, 4.0), RAY_MAX);
        double pick = mc.f_91072_.m_105286_();   // game mode pick range
        Vec3 eye = mc.f_91074_.m_20299_(1.0f);
        Vec3 view = mc.f_91074_.m_20252_(1.0f);

        // The block ray runs to the longer of pick reach and entity range, so a wall beyond pick
        // reach still hides entities behind it. With pick 4.5 and range 16, the ray is 16 long. A
        // wall at 10 blocks then hides an entity at 12, yet the wall itself is not returned.
        double rayLen = Math.max(pick, range);
        BlockHitResult bh = mc.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(view.m_82490_(rayLen)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.f_91074_));
        boolean bhHit = bh != null && bh.m_6662_() != HitResult.Type.MISS;
        // A miss becomes Double.MAX_VALUE, so any entity hit beats it.
        double bhSq = bhHit ? bh.m_82450_().m_82557_(eye) : Double.MAX_VALUE;

        // Entities are searched only up to the nearer of the range and the block hit, both as
        // squared distances.
        double maxSq = Math.min(range * range, bhSq);
        Vec3 to = eye.m_82549_(view.m_82490_(range));
        AABB box = mc.f_91074_.m_20191_().m_82369_(to.m_82546_(eye)).m_82400_(1.0);
        EntityHitResult eh = ProjectileUtil.m_37287_(mc.f_91074_, eye, to, box,
                e -> !e.m_5833_() && e.m_6087_(), maxSq);
        if (eh != null) {
            double d2 = eh.m_82450_().m_82557_(eye);
            // The comparison is strict, so an entity exactly as far as the block loses to the
            // block.
            if (d2 < bhSq) {
                return FocusTarget.entity(eh.m_82443_(), Math.sqrt(d2), range);
            }
        }
        // A block hit between pick reach and the entity range only blocks entities. With pick 4.5,
        // a hit at squared distance 25 exceeds 20.25, so the result is none().
        if (bhHit && bhSq <= pick * pick) {
            return FocusTarget.block(bh, mc.f_91073_.m_8055_(bh.m_82425_()), Math.sqrt(bhSq));
        }
        return FocusTarget.none();
    }

    /** Block-only probe within pick range. */
    public static FocusTarget probeBlockOnly(Minecraft mc, double entityRangeBlocks) {
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91072_ == null) return FocusTarget.none();
        if (!PackAiConfig.focusProbeEnabled()) return FocusTarget.none();
        double pick = mc.f_91072_.m_105286_();
        Vec3 eye = mc.f_91074_.m_20299_(1.0f);
        Vec3 view = mc.f_91074_.m_20252_(1.0f);
        BlockHitResult bh = mc.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(view.m_82490_(pick)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.f_91074_));
        boolean bhHit = bh != null && bh.m_6662_() != HitResult.Type.MISS;
        if (!bhHit) return FocusTarget.none();
        double bhSq = bh.m_82450_().m_82557_(eye);
        if (bhSq <= pick * pick) {
            return FocusTarget.block(bh, mc.f_91073_.m_8055_(bh.m_82425_()), Math.sqrt(bhSq));
        }
        return FocusTarget.none();
    }

    /** Entity-only probe (mirrors {@link #probe} entity leg, without block occlusion). */
    public static FocusTarget probeEntityOnly(Minecraft mc, double entityRangeBlocks) {
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null) return FocusTarget.none();
        if (!PackAiConfig.focusProbeEnabled()) return FocusTarget.none();
        double range = Math.min(Math.max(entityRangeBlocks, 4.0), RAY_MAX);
        Vec3 eye = mc.f_91074_.m_20299_(1.0f);
        Vec3 view = mc.f_91074_.m_20252_(1.0f);
        Vec3 to = eye.m_82549_(view.m_82490_(range));
        double maxSq = range * range;
        AABB box = mc.f_91074_.m_20191_().m_82369_(to.m_82546_(eye)).m_82400_(1.0);
        EntityHitResult eh = ProjectileUtil.m_37287_(mc.f_91074_, eye, to, box,
                e -> !e.m_5833_() && e.m_6087_(), maxSq);
        if (eh == null) return FocusTarget.none();
        double d2 = eh.m_82450_().m_82557_(eye);
        return FocusTarget.entity(eh.m_82443_(), Math.sqrt(d2), range);
    }

    /** Winner rule for the 2-probe split: whichever hit is strictly closer, prefer block on ties. */
    public static FocusTarget.Kind pickWinner(boolean blockHit, double blockDistSq, double pickReach,
                                              boolean entityHit, double entityDistSq) {
        // Examples with pick 4.5: block at 9 and entity at 9 gives BLOCK (tie). Entity at 4 beats
        // block at 9 and gives ENTITY. A block at 25 with no entity gives NONE, because it lies
        // beyond reach.
        double bhSq = blockHit ? blockDistSq : Double.MAX_VALUE;
        if (entityHit && entityDistSq < bhSq) return FocusTarget.Kind.ENTITY;
        if (blockHit && blockDistSq <= pickReach * pickReach) return FocusTarget.Kind.BLOCK;
        return FocusTarget.Kind.NONE;
    }

    /** Tracked state from presence + distance vs look range. */
    public static FocusTarget.State trackedState(boolean present, double distance, double range) {
        if (!present) return FocusTarget.State.GONE;
        // A distance exactly equal to the range still counts as OK.
        if (distance > range) return FocusTarget.State.TOO_FAR;
        return FocusTarget.State.OK;
    }

    /** Re-resolve a tracked entity by id; health is null for non-living entities. */
    public static FocusTarget resolveTracked(Minecraft mc, int entityId, String lastLabel, double range) {
        // A missing client or entity yields a GONE target that keeps the last label, with distance
        // 0.
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null) return FocusTarget.gone(lastLabel, entityId, 0.0);
        Entity e = mc.f_91073_.m_6815_(entityId);
        if (e == null) return FocusTarget.gone(lastLabel, entityId, 0.0);
        double dist = e.m_20270_(mc.f_91074_);
        FocusTarget.State st = trackedState(true, dist, range);
        // Out of range, the target is built by tooFar so the label and health come from the live
        // entity but the state is TOO_FAR. Within range, entity() gives state OK.
        if (st == FocusTarget.State.TOO_FAR) {
            Float hp = null;
            Float maxHp = null;
            if (e instanceof LivingEntity living) {
                hp = living.m_21223_();
                maxHp = living.m_21233_();
            }
            return FocusTarget.tooFar(e.m_5446_().getString(), entityId, dist, hp, maxHp);
        }
        return FocusTarget.entity(e, dist, range);
    }

    /** Panel probe runs every 2 ticks, starting at tick 2. */
    public static boolean panelProbeDue(int tick) {
        // Ticks 0, 1 and 3 give false; ticks 2, 4 and 6 give true.
        return tick >= 2 && tick % 2 == 0;
    }

    /** Focus-row label key for the shown target. */
    public static String panelLineKey(FocusTarget target) {
        // Kind NONE is checked before state, because none() carries state OK.
        if (target == null || target.kind() == FocusTarget.Kind.NONE) return "packai.focus.none";
        if (target.state() == FocusTarget.State.GONE) return "packai.focus.entity_gone";
        if (target.state() == FocusTarget.State.TOO_FAR) return "packai.focus.too_far";
        return "packai.focus.current";
    }

    /** Panel row content: a tracked entity outranks probes (raycast would drop off it). */
    public static FocusTarget panelShown(FocusTarget previous, FocusTarget probed,
                                         FocusTarget tracked, boolean holdReselect) {
        // A tracked result always replaces a previously shown entity with a valid id, even when
        // holdReselect is false. Failing that, holdReselect keeps any non-NONE previous target
        // instead of the new probe.
        if (previous != null && previous.kind() == FocusTarget.Kind.ENTITY && previous.entityId() >= 0 && tracked != null) {
            return tracked;
        }
        if (holdReselect && previous != null && previous.kind() != FocusTarget.Kind.NONE) {
            return previous;
        }
        return probed == null ? FocusTarget.none() : probed;
    }

    /** True when the shown target's kind, state or identity changes. */
    public static boolean panelSigChanged(FocusTarget previous, FocusTarget next) {
        if (next == null) return false;
        if (previous == null) return true;
        // Only kind, state and id count. Changes to label, distance or health alone return false,
        // and two null ids count as equal.
        if (previous.kind() != next.kind() || previous.state() != next.state()) return true;
        String a = previous.id();
        String b = next.id();
        return a == null ? b != null : !a.equals(b);
    }
}
