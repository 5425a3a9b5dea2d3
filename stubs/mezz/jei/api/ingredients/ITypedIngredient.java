// Stand-in of JEI 11's ITypedIngredient for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.ingredients;

import java.util.Optional;

/** An ingredient together with its type. */
public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    <V> Optional<V> getIngredient(IIngredientType<V> ingredientType);
}
