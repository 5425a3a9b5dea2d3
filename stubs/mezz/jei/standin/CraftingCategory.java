// Stand-in of JEI 11's crafting category of the vanilla plugin for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.standin;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

/** minecraft:crafting: a 3x3 input grid and one output; catalyst crafting table. */
public final class CraftingCategory extends VanillaCategory<CraftingRecipe> {
    CraftingCategory() {
        super(RecipeType.create("minecraft", "crafting", CraftingRecipe.class), "Crafting", "minecraft:crafting_table");
    }

    @Override
    boolean accepts(Recipe<?> recipe) {
        return recipe instanceof CraftingRecipe;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, CraftingRecipe recipe, IFocusGroup focuses) {
        NonNullList<Ingredient> inputs = recipe.m_7527_();
        int width;
        // Only vanilla ShapedRecipe counts as shaped here, so other shaped crafting recipes take
        // the shapeless path and get the shapeless marker, whereas JEI also reads the width of
        // Forge's IShapedRecipe.
        if (recipe instanceof ShapedRecipe shaped) {
            width = shaped.m_44220_();
        } else {
            // Shapeless recipes fill the smallest square that holds them, row by row.
            builder.setShapeless();
            width = inputs.size() > 4 ? 3 : inputs.size() > 1 ? 2 : 1;
        }
        Ingredient[] grid = new Ingredient[9];
        for (int i = 0; i < inputs.size(); i++) {
            int row = i / width;
            int col = i % width;
            if (row < 3 && col < 3) {
                grid[row * 3 + col] = inputs.get(i);
            }
        }
        // All nine cells get a slot; cells without an ingredient (or with an empty one) stay empty.
        for (int i = 0; i < 9; i++) {
            var slot = builder.addSlot(RecipeIngredientRole.INPUT, 1 + (i % 3) * 18, 1 + (i / 3) * 18);
            if (grid[i] != null) {
                slot.addIngredients(grid[i]);
            }
        }
        builder.addSlot(RecipeIngredientRole.OUTPUT, 95, 19).addItemStack(recipe.m_8043_());
    }
}
