// Stand-in of Minecraft 1.19.2's ShapelessRecipe for the Pack AI build: ingredients in any order and a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    /** Stand-in constructor (the real one also takes a group). */
    public ShapelessRecipe(ResourceLocation id, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public ResourceLocation m_6423_() { return id; }

    @Override
    public ItemStack m_8043_() { return result; }

    @Override
    public NonNullList<Ingredient> m_7527_() { return ingredients; }
}
