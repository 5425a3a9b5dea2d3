/*
 * Turns a JEI recipe layout into the string id of the recipe it shows, or null. The one method
 * narrows the layout to a JEI drawable and reads its recipe. It takes the id straight from a
 * vanilla Recipe, or else through a reflective getId call. Any exception or linkage failure on the
 * way ends in null instead of propagating.
 */
package com.synora.packai.logic;

import java.lang.reflect.Method;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

/** Recipe ids behind JEI layouts. */
public final class RecipeUnlockGates {
    private RecipeUnlockGates() {
    }

    /**
     * The id ("ns:path") of the recipe a JEI layout shows, or null when the layout is not a JEI
     * layout or its recipe has no id. Vanilla recipes give {@code m_6423_}; other recipe objects
     * are asked reflectively for a public no-arg {@code getId} returning a ResourceLocation.
     */
    public static String recipeIdOf(Object jeiLayout) {
        if (!(jeiLayout instanceof IRecipeLayoutDrawable<?> drawable)) {
            return null;
        }
        try {
            Object recipe = drawable.getRecipe();
            if (recipe instanceof Recipe<?> vanilla) {
                ResourceLocation id = vanilla.m_6423_();
                return id == null ? null : id.toString();
            }
            if (recipe == null) {
                return null;
            }
            // getMethod finds only public methods, so a recipe type whose getId is not public
            // throws NoSuchMethodException here, and the caller gets null.
            Method getId = recipe.getClass().getMethod("getId");
            Object id = getId.invoke(recipe);
            return id instanceof ResourceLocation rl ? rl.toString() : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
