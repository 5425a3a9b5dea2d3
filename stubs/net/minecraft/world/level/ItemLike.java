// Stand-in of Minecraft 1.19.2's ItemLike for the Pack AI build: only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (items themselves, blocks). */
public interface ItemLike {
    /** [asItem] */
    Item m_5456_();
}
