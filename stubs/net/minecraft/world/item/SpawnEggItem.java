// Stand-in of Minecraft 1.19.2's SpawnEggItem for the Pack AI build: the spawn egg of an entity type.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new ConcurrentHashMap<>();

    /** Stand-in constructor (the real one also takes colours and properties); becomes the type's egg. */
    public SpawnEggItem(EntityType<?> type) {
        super(64);
        BY_ID.put(type, this);
    }

    /** byId: the egg of an entity type, or null when it has none. */
    @Nullable
    public static SpawnEggItem m_43213_(@Nullable EntityType<?> type) {
        return type == null ? null : BY_ID.get(type);
    }
}
