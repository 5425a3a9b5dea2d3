// Stand-in of JEI 11's IRecipeCategoriesLookup for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;

import mezz.jei.api.recipe.category.IRecipeCategory;

/** A category query: optionally with hidden ones, optionally limited to categories a focus appears in. */
public interface IRecipeCategoriesLookup {
    IRecipeCategoriesLookup includeHidden();

    IRecipeCategoriesLookup limitFocus(Collection<? extends IFocus<?>> focuses);

    Stream<IRecipeCategory<?>> get();
}
