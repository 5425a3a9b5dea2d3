package com.synora.packai.logic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Whether a stack's data holds keys that make it a variant of its item. */
public final class ItemVariantKeys {
    private ItemVariantKeys() {
    }

    /**
     * True when the stack's tag has a key other than Damage, RepairCost or display (the keys that
     * leave a stack the base item, as {@link NbtQualifier} treats them).
     */
    public static boolean hasVariantKeys(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return false;
        }
        for (String key : tag.m_128431_()) {
            if (!"Damage".equals(key) && !"RepairCost".equals(key) && !"display".equals(key)) {
                return true;
            }
        }
        return false;
    }
}
