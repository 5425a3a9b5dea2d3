/*
 * Answers exactly as ItemResolver.hasVariantData, to which it delegates; the excluded key set
 * lives only in ItemResolver.
 */
package com.synora.packai.logic;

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
        return ItemResolver.hasVariantData(stack);
    }
}
