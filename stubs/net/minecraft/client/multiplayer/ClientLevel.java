// Stand-in of Minecraft 1.19.2's ClientLevel for the Pack AI build: only the members the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The client's world: blocks placed at positions (each a full unit cube), entities by id and the
 * recipe manager the server sent. The launcher fills it with {@link #setBlock} and {@link #addEntity}.
 */
public class ClientLevel extends Level {
    /** Block position key (kept apart from BlockPos so the map does not lean on its equals). */
    private record Cell(int x, int y, int z) {}

    private final RecipeManager recipeManager;
    private final Map<Cell, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    /** Stand-in constructor: an empty level using the given recipes. */
    public ClientLevel(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    /** [getRecipeManager] */
    public RecipeManager m_7465_() {
        return recipeManager;
    }

    /** Stand-in: places a block (an air state clears the position). */
    public void setBlock(BlockPos pos, BlockState state) {
        Cell c = new Cell(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (state == null || state.m_60795_()) blocks.remove(c);
        else blocks.put(c, state);
    }

    /** Stand-in: adds an entity (the player too) under its id and makes this its level. */
    public void addEntity(Entity entity) {
        entity.f_19853_ = this;
        entities.put(entity.m_19879_(), entity);
    }

    /** Stand-in: every entity in the level. */
    public List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(new Cell(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }

    @Override
    @Nullable
    public Entity m_6815_(int id) {
        return entities.get(id);
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    /**
     * [clip]: walks the unit cells the segment passes through, in order, and returns the first placed
     * block with the point where the segment enters it (the start point when it starts inside one);
     * a MISS at the segment's end when it meets none.
     */
    @Override
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 a = ctx.m_45702_();
        Vec3 b = ctx.m_45693_();
        double[] o = {a.f_82479_, a.f_82480_, a.f_82481_};
        double[] d = {b.f_82479_ - o[0], b.f_82480_ - o[1], b.f_82481_ - o[2]};
        int[] cell = {(int) Math.floor(o[0]), (int) Math.floor(o[1]), (int) Math.floor(o[2])};
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            if (d[i] > 0) {
                step[i] = 1;
                tMax[i] = (cell[i] + 1 - o[i]) / d[i];
                tDelta[i] = 1.0 / d[i];
            } else if (d[i] < 0) {
                step[i] = -1;
                tMax[i] = (cell[i] - o[i]) / d[i];
                tDelta[i] = -1.0 / d[i];
            } else {
                tMax[i] = Double.POSITIVE_INFINITY;
                tDelta[i] = Double.POSITIVE_INFINITY;
            }
        }
        double tEntry = 0.0;
        while (true) {
            // Every placed block counts as a full cube, and the context's shape and fluid modes
            // are ignored; the game tests each block's shape and fluids.
            BlockState s = blocks.get(new Cell(cell[0], cell[1], cell[2]));
            if (s != null) {
                Vec3 hit = new Vec3(o[0] + d[0] * tEntry, o[1] + d[1] * tEntry, o[2] + d[2] * tEntry);
                return new BlockHitResult(hit, new BlockPos(cell[0], cell[1], cell[2]), false);
            }
            int axis = tMax[0] <= tMax[1] ? (tMax[0] <= tMax[2] ? 0 : 2) : (tMax[1] <= tMax[2] ? 1 : 2);
            if (tMax[axis] > 1.0) break;
            tEntry = tMax[axis];
            cell[axis] += step[axis];
            tMax[axis] += tDelta[axis];
        }
        return new BlockHitResult(b, new BlockPos((int) Math.floor(b.f_82479_), (int) Math.floor(b.f_82480_),
                (int) Math.floor(b.f_82481_)), true);
    }
}
