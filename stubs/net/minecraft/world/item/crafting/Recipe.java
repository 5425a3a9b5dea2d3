// Stand-in of Minecraft 1.19.2's Recipe for the Pack AI build: only the members the mod calls
// (no Container bound: the stand-in recipes are never matched against an inventory).
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C> {
    /** getResultItem. */
    ItemStack m_8043_();

    /** getIngredients: none unless the recipe says so. */
    default NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122779_();
    }

    /** getToastSymbol: the crafting table (empty when the world has no crafting table item). */
    default ItemStack m_8042_() {
        // Minecraft builds this stack from Blocks.CRAFTING_TABLE directly, with no registry
        // lookup.
        return new ItemStack(Registry.f_122827_.m_7745_(new ResourceLocation("minecraft", "crafting_table")));
    }

    /** getId. */
    ResourceLocation m_6423_();

    /** getType. */
    RecipeType<?> m_6671_();
}
