// Stand-in of Minecraft 1.19.2's Item for the Pack AI build: an item type; its id is its key in Registry.f_122827_.
package net.minecraft.world.item;

import java.util.List;
import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;

    /** Stand-in constructor (the real one takes Item.Properties); stacks of 64. */
    public Item() {
        this(64);
    }

    /** Stand-in constructor with the max stack size. */
    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    /** asItem. */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** getDescriptionId: {@code item.<namespace>.<path>} from the registry key. */
    public String m_5524_() {
        ResourceLocation id = Registry.f_122827_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** getName(ItemStack): the translated description id. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5524_());
    }

    /** getMaxStackSize. */
    public int m_41459_() {
        return maxStackSize;
    }

    /**
     * appendHoverText: the stand-in item lists its stack's scalar tag values as "Key: value" lines,
     * the way mod items describe their tag data.
     */
    public void m_7373_(ItemStack stack, @Nullable Object level, List<Component> lines, TooltipFlag flag) {
        if (!stack.m_41782_()) return;
        var tag = stack.m_41783_();
        for (String key : tag.m_128431_()) {
            Object v = tag.raw(key);
            if (v instanceof net.minecraft.nbt.CompoundTag) continue;
            String label = key.isEmpty() ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1);
            lines.add(Component.m_237113_(label + ": " + v));
        }
    }

    @Override
    public String toString() {
        return Registry.f_122827_.m_7981_(this).m_135815_();
    }
}
