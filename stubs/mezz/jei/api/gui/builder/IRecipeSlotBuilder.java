// Stand-in of JEI 11's IRecipeSlotBuilder for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** One slot of a recipe layout; each call adds the ingredients the slot cycles through. */
public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder addIngredients(Ingredient ingredient);

    IRecipeSlotBuilder addItemStack(ItemStack itemStack);

    IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks);

    <I> IRecipeSlotBuilder addIngredients(IIngredientType<I> ingredientType, List<I> ingredients);
}
