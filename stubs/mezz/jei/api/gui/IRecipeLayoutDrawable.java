// Stand-in of JEI 11's IRecipeLayoutDrawable for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.gui;

import mezz.jei.api.recipe.category.IRecipeCategory;

/** A laid-out recipe as JEI would draw it. */
public interface IRecipeLayoutDrawable<R> {
    IRecipeCategory<R> getRecipeCategory();

    R getRecipe();
}
