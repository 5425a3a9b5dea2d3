/*
 * An immutable value for one focus result, built through one factory per case. Targets that are
 * not entities use entityId -1, blockId is empty unless the target is a block, and blockPos is set
 * only for blocks. id() gives the identity that change detection compares and that traces record.
 */
package com.synora.packai.client.focus;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Immutable result of probing "what the player is looking at" for chat asks.
 * Entity targets carry the raw id so tracked re-probes can re-resolve and surface gone / too-far.
 * Health is null for non-living entities and gone targets.
 */
public record FocusTarget(Kind kind, String label, String blockId, int entityId,
                          double distance, State state,
                          @Nullable Float health, @Nullable Float maxHealth,
                          @Nullable BlockPos blockPos) {

    /**
     * None of the factories here produce ITEM.
     */
    public enum Kind { ITEM, BLOCK, ENTITY, NONE }

    public enum State { OK, GONE, TOO_FAR }

    public static FocusTarget none() {
        // The -1 entity id fails the entityId >= 0 check in FocusProbe.panelShown, so a none
        // target is never treated as tracked.
        return new FocusTarget(Kind.NONE, "", "", -1, 0.0, State.OK, null, null, null);
    }

    public static FocusTarget block(BlockHitResult hit, BlockState state, double dist) {
        String label = state.m_60734_().m_49954_().getString();
        ResourceLocation key = Registry.f_122824_.m_7981_(state.m_60734_());
        // A missing registry key leaves the id empty, and id() then returns "" just as it does for
        // NONE.
        String id = key == null ? "" : key.toString();
        return new FocusTarget(Kind.BLOCK, label, id, -1, dist, State.OK, null, null, hit.m_82425_());
    }

    /**
     * range is accepted but not stored. State is always OK here.
     */
    public static FocusTarget entity(Entity entity, double dist, double range) {
        String label = entity.m_5446_().getString();
        Float hp = null;
        Float maxHp = null;
        if (entity instanceof LivingEntity living) {
            hp = living.m_21223_();
            maxHp = living.m_21233_();
        }
        return new FocusTarget(Kind.ENTITY, label, "", entity.m_19879_(), dist, State.OK, hp, maxHp, null);
    }

    /**
     * A null label is stored as "", so label is never null for GONE or TOO_FAR targets.
     */
    public static FocusTarget gone(String label, int entityId, double lastDist) {
        return new FocusTarget(Kind.ENTITY, label == null ? "" : label, "", entityId,
                lastDist, State.GONE, null, null, null);
    }

    public static FocusTarget tooFar(String label, int entityId, double dist,
                                     @Nullable Float health, @Nullable Float maxHealth) {
        return new FocusTarget(Kind.ENTITY, label == null ? "" : label, "", entityId,
                dist, State.TOO_FAR, health, maxHealth, null);
    }

    /** stable identity used for trace sig and change detection */
    public String id() {
        // Entity identity is only the numeric id, so OK, GONE and TOO_FAR versions of one entity
        // share an id. panelSigChanged tells them apart by state.
        return switch (kind) {
            case BLOCK -> blockId == null ? "" : blockId;
            case ENTITY -> Integer.toString(entityId);
            default -> "";
        };
    }
}
