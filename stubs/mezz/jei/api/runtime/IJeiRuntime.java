// Stand-in of JEI 11's IJeiRuntime for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

/** What a plugin gets once JEI runs: managers, helpers and the bookmark overlay. */
public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IIngredientManager getIngredientManager();

    IBookmarkOverlay getBookmarkOverlay();

    IJeiHelpers getJeiHelpers();
}
