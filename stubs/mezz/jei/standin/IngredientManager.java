// Stand-in of JEI 11's ingredient manager (internal) for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.standin;

import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import net.minecraft.world.item.ItemStack;

/** Wraps ingredients; empty stacks and nulls give no typed ingredient. */
public final class IngredientManager implements IIngredientManager {
    @Override
    public <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> ingredientType, V ingredient) {
        if (ingredientType == null || ingredient == null) {
            return Optional.empty();
        }
        if (ingredient instanceof ItemStack stack && stack.m_41619_()) {
            return Optional.empty();
        }
        // Apart from nulls and empty stacks, no validity check is made here, so any value of any
        // type is wrapped, whereas JEI also asks the type's ingredient helper whether the value is
        // valid.
        return Optional.of(new TypedIngredient<>(ingredientType, ingredient));
    }
}
