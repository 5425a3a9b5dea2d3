// Stand-in of Minecraft 1.19.2's EntityType for the Pack AI build: only the members the mod calls.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * An entity type: its id and its box size. Types are interned by id, so one id is one type (the
 * spawn-egg lookup keys on the type).
 */
public class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new ConcurrentHashMap<>();

    private final ResourceLocation id;
    private final float width;
    private final float height;

    private EntityType(ResourceLocation id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    /** Stand-in: the type with this id, created with the given box size on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityType<T> register(String id, float width, float height) {
        ResourceLocation rl = new ResourceLocation(id);
        return (EntityType<T>) BY_ID.computeIfAbsent(rl.toString(), k -> new EntityType<>(rl, width, height));
    }

    /** [getDescriptionId]: {@code entity.<namespace>.<path>}. */
    public String m_20675_() {
        return "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** [getWidth] */
    public float m_20678_() {
        return width;
    }

    /** [getHeight] */
    public float m_20679_() {
        return height;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
