// Stand-in of Minecraft 1.19.2's ShapedRecipe for the Pack AI build: a width x height grid of
// ingredients (blank cells are Ingredient.f_43901_) and a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final int width;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /** Stand-in constructor (the real one also takes a group and the height). */
    public ShapedRecipe(ResourceLocation id, int width, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.width = width;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public ResourceLocation m_6423_() { return id; }

    @Override
    public ItemStack m_8043_() { return result; }

    /** getIngredients: row by row, width * height cells. */
    @Override
    public NonNullList<Ingredient> m_7527_() { return ingredients; }

    /** getWidth. */
    public int m_44220_() { return width; }
}
