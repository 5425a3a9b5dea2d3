// Stand-in of Minecraft 1.19.2's SmeltingRecipe for the Pack AI build: a furnace recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    /** Stand-in constructor (the real one also takes a group, experience and cooking time). */
    public SmeltingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result) {
        super(RecipeType.f_44108_, id, ingredient, result);
    }

    /** getToastSymbol: the furnace (empty when the world has no furnace item). */
    @Override
    public ItemStack m_8042_() {
        // Minecraft builds this stack from Blocks.FURNACE directly, with no registry lookup.
        return new ItemStack(Registry.f_122827_.m_7745_(new ResourceLocation("minecraft", "furnace")));
    }
}
