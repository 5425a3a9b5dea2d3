// Stand-in of EMI's EmiFavorites for the Pack AI build: only the members the mod (EmiFavoriteBridge, by reflection) reaches.
package dev.emi.emi.runtime;

import java.util.ArrayList;
import java.util.List;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

/** The favorites sidebar's list, in order. */
public final class EmiFavorites {
    static final List<EmiIngredient> FAVORITES = new ArrayList<>();

    /** Empty stacks cannot be favorited, nor an ingredient that already is a favorite. */
    public static boolean canFavorite(EmiIngredient ingredient, EmiRecipe recipe) {
        if (ingredient == null || (ingredient instanceof EmiStack stack && stack.isEmpty())) {
            return false;
        }
        return !FAVORITES.contains(ingredient);
    }

    /** Inserts at the index (clamped to the list); an existing equal favorite is moved there. */
    public static void addFavoriteAt(EmiIngredient ingredient, int index) {
        if (ingredient == null) {
            return;
        }
        FAVORITES.remove(ingredient);
        FAVORITES.add(Math.max(0, Math.min(index, FAVORITES.size())), ingredient);
    }

    public static void removeFavorite(EmiIngredient ingredient) {
        FAVORITES.remove(ingredient);
    }

    /** Stand-in accessor for tests and the host: the current favorites, in order. */
    public static List<EmiIngredient> favorites() {
        return List.copyOf(FAVORITES);
    }
}
