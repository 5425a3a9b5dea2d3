// Stand-in of JEI 11's IRecipeManager for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.recipe;

import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;

/** Looks up categories, recipes and catalysts, and builds recipe layouts. */
public interface IRecipeManager {
    IRecipeCategoriesLookup createRecipeCategoryLookup();

    <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType);

    IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType);

    <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe,
            IFocusGroup focusGroup);
}
