// Stand-in of JEI 11's IRecipeLayoutDrawable implementation for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.standin;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;

/** A recipe laid out by its category (nothing is drawn here). */
public final class RecipeLayoutDrawable<R> implements IRecipeLayoutDrawable<R> {
    private final IRecipeCategory<R> category;
    private final R recipe;

    RecipeLayoutDrawable(IRecipeCategory<R> category, R recipe) {
        this.category = category;
        this.recipe = recipe;
    }

    @Override
    public IRecipeCategory<R> getRecipeCategory() {
        return category;
    }

    @Override
    public R getRecipe() {
        return recipe;
    }
}
