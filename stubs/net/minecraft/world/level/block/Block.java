// Stand-in of Minecraft 1.19.2's Block for the Pack AI build: only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/** A block type with its id, its item (air when it has none) and one default state. */
public class Block implements ItemLike {
    private final ResourceLocation id;
    private final BlockState defaultState;
    private Item item;

    /** Stand-in constructor: the block's registry id (the launcher registers the block under it). */
    public Block(ResourceLocation id) {
        this.id = id;
        this.defaultState = new BlockState(this);
    }

    /** Stand-in: the id this block was made with. */
    public ResourceLocation id() {
        return id;
    }

    /** Stand-in: sets the item this block drops as / picks as (real: the BlockItem made for it). */
    public void setItem(Item item) {
        this.item = item;
    }

    /** [asItem]: the block's item, or air when it has none. */
    @Override
    public Item m_5456_() {
        return item == null ? Items.f_41852_ : item;
    }

    /** [defaultBlockState] */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** [getDescriptionId]: {@code block.<namespace>.<path>}. */
    public String m_7705_() {
        return "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** [getName]: the translated description id. */
    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
