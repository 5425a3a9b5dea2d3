// Stand-in of Minecraft 1.19.2's BlockItem for the Pack AI build: the item of a block.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    /** Stand-in constructor (the real one also takes Item.Properties); becomes the block's item. */
    public BlockItem(Block block, int maxStackSize) {
        super(maxStackSize);
        this.block = block;
        block.setItem(this);
    }

    /** getDescriptionId: the block's, {@code block.<namespace>.<path>}. */
    @Override
    public String m_5524_() {
        ResourceLocation id = Registry.f_122824_.m_7981_(block);
        return "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
}
