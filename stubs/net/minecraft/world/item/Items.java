// Stand-in of Minecraft 1.19.2's Items for the Pack AI build: only the items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class Items {
    /** AIR: the empty item, the default of the item registry. */
    public static final Item f_41852_ = register("air", new Item());
    /** BARRIER. */
    public static final Item f_42127_ = register("barrier", new Item());

    private static Item register(String path, Item item) {
        return Registry.m_122965_(Registry.f_122827_, new ResourceLocation("minecraft", path), item);
    }
}
