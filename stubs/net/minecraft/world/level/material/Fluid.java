// Stand-in of Minecraft 1.19.2's Fluid for the Pack AI build: a fluid type that knows its bucket.
package net.minecraft.world.level.material;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public abstract class Fluid {
    @Nullable private final ResourceLocation bucketId;

    /** Stand-in constructor: the id of the bucket item, null for a fluid without one. */
    protected Fluid(@Nullable ResourceLocation bucketId) {
        this.bucketId = bucketId;
    }

    /** getBucket: the bucket item as registered, air when there is none. */
    public Item m_6859_() {
        return bucketId == null ? Items.f_41852_ : Registry.f_122827_.m_7745_(bucketId);
    }
}
