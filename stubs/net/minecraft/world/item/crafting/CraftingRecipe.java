// Stand-in of Minecraft 1.19.2's CraftingRecipe for the Pack AI build: recipes of the crafting table.
package net.minecraft.world.item.crafting;

/**
 * Bound to Recipe<Object> here, where Minecraft's CraftingRecipe extends
 * Recipe<CraftingContainer>.
 */
public interface CraftingRecipe extends Recipe<Object> {
    /** getType: crafting. */
    @Override
    default RecipeType<?> m_6671_() {
        return RecipeType.f_44107_;
    }
}
