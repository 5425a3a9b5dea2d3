// Stand-in of JEI 11's IFocus for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

/** An ingredient looked up in one role (as a recipe's output or input). */
public interface IFocus<V> {
    ITypedIngredient<V> getTypedValue();

    RecipeIngredientRole getRole();
}
