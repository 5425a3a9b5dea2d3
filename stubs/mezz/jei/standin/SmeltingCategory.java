// Stand-in of JEI 11's furnace (smelting) category of the vanilla plugin for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.standin;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;

/** minecraft:smelting: one input, one output; catalyst furnace. */
public final class SmeltingCategory extends VanillaCategory<SmeltingRecipe> {
    SmeltingCategory() {
        super(RecipeType.create("minecraft", "smelting", SmeltingRecipe.class), "Smelting", "minecraft:furnace");
    }

    /** Recipes of the level's smelting type. */
    @Override
    boolean accepts(Recipe<?> recipe) {
        return recipe instanceof SmeltingRecipe
                && recipe.m_6671_() == net.minecraft.world.item.crafting.RecipeType.f_44108_;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, SmeltingRecipe recipe, IFocusGroup focuses) {
        var input = builder.addSlot(RecipeIngredientRole.INPUT, 1, 1);
        if (!recipe.m_7527_().isEmpty()) {
            input.addIngredients(recipe.m_7527_().get(0));
        }
        builder.addSlot(RecipeIngredientRole.OUTPUT, 61, 19).addItemStack(recipe.m_8043_());
    }
}
