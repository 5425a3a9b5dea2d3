// Stand-in of JEI 11's IRecipeLayoutBuilder for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

/** What a category's setRecipe fills: slots at positions, and whether the recipe is shapeless. */
public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);

    void setShapeless();
}
