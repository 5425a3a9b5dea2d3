/*
 * Turns item ids into stacks, makes count-one copies of stacks for icons, and tests a stack's tag
 * for keys that define a variant. The id path goes through the item registry.
 */
package com.synora.packai.logic;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Item helpers: id → stack, an icon-safe copy of a stack, and whether a stack carries data that
 * makes it a variant of its item.
 */
public final class ItemResolver {

    /**
     * Tag keys that do not make a variant (wear, anvil cost, custom name/lore), as
     * {@link NbtQualifier} treats them: a tag holding only these is the base item.
     */
    private static final Set<String> NON_VARIANT_KEYS = Set.of("Damage", "RepairCost", "display");

    private ItemResolver() {
    }

    /** A stack of one for a registered item id; empty for a blank, bad or unregistered id, or air. */
    public static ItemStack stackFromId(String id) {
        // Every failure path returns the same static stack instead of null.
        if (id == null || id.isBlank()) return ItemStack.f_41583_;
        // Trimmed first, so " mod:item " resolves like "mod:item".
        ResourceLocation rl = ResourceLocation.m_135820_(id.trim());
        // An unparsable id or one the registry lacks returns before any lookup.
        if (rl == null || !Registry.f_122827_.m_7804_(rl)) return ItemStack.f_41583_;
        Item item = Registry.f_122827_.m_7745_(rl);
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        return new ItemStack(item);
    }

    /** A copy of the stack with count 1 to draw as an icon; never null, empty for null or empty input. */
    public static ItemStack safeIcon(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        // The copy is set to 1, so the icon shows no count; the caller's stack keeps its count.
        copy.m_41764_(1);
        return copy;
    }

    /**
     * True when the stack's tag holds a key beyond {@link #NON_VARIANT_KEYS}, i.e. the data defines
     * a variant (a type, an upgrade, stored contents) rather than wear or a name.
     */
    public static boolean hasVariantData(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || tag.m_128456_()) return false;
        // Example: a tag holding only Damage and display gives false; any other key alongside them
        // makes it true.
        for (String key : tag.m_128431_()) {
            if (!NON_VARIANT_KEYS.contains(key)) return true;
        }
        return false;
    }
}
