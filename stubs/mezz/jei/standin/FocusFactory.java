// Stand-in of JEI 11's focus factory, focuses and focus groups (internal) for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.standin;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

/** Builds focuses and focus groups. */
public final class FocusFactory implements IFocusFactory {
    static final IFocusGroup EMPTY = new Group(List.of());

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        // No check is made here, so an empty or invalid ingredient still gives a focus, whereas
        // JEI rejects an invalid focus value with an IllegalArgumentException.
        return new Focus<>(new TypedIngredient<>(ingredientType, ingredient), role);
    }

    @Override
    public IFocusGroup createFocusGroup(Collection<? extends IFocus<?>> focuses) {
        return focuses == null || focuses.isEmpty() ? EMPTY : new Group(List.copyOf(focuses));
    }

    record Focus<V>(ITypedIngredient<V> getTypedValue, RecipeIngredientRole getRole) implements IFocus<V> {
    }

    record Group(List<IFocus<?>> getAllFocuses) implements IFocusGroup {
        @Override
        public boolean isEmpty() {
            return getAllFocuses.isEmpty();
        }
    }
}
