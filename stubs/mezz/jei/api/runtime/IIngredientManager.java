// Stand-in of JEI 11's IIngredientManager for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

/** Wraps raw ingredients into typed ones. */
public interface IIngredientManager {
    <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> ingredientType, V ingredient);
}
