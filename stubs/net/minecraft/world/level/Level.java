// Stand-in of Minecraft 1.19.2's Level for the Pack AI build: only the members the mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/** A world of blocks and entities; {@code ClientLevel} is the one implementation. */
public abstract class Level {
    /** [getBlockState]: air where nothing is placed. */
    public abstract BlockState m_8055_(BlockPos pos);

    /** [getEntity(int)] */
    @Nullable
    public abstract Entity m_6815_(int id);

    /** [getEntities(Entity, AABB, Predicate)]: entities other than {@code except} whose box meets {@code box}. */
    public abstract List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter);

    /** [clip]: the first block the context's segment enters, or a MISS at its end. */
    public abstract BlockHitResult m_45547_(ClipContext context);
}
