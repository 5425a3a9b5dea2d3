// Stand-in of JEI 11's typed ingredient (internal) for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.standin;

import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

/** An ingredient with its type. */
public final class TypedIngredient<T> implements ITypedIngredient<T> {
    private final IIngredientType<T> type;
    private final T ingredient;

    TypedIngredient(IIngredientType<T> type, T ingredient) {
        this.type = type;
        this.ingredient = ingredient;
    }

    @Override
    public IIngredientType<T> getType() {
        return type;
    }

    @Override
    public T getIngredient() {
        return ingredient;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> Optional<V> getIngredient(IIngredientType<V> ingredientType) {
        return ingredientType == (Object) type ? Optional.of((V) ingredient) : Optional.empty();
    }
}
